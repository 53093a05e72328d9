package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class VideoSettingsTest {

	@Test
	void gainsApplyLiveCancelRevertsAndOkStoresSettings() throws Exception {
		FakeProduct product = new FakeProduct(40, 20);
		ClientSession session = FakeProduct.connect(9321, 12, product);
		ApplicationFrame window = session.getWindow();
		DisplaySettings settings = AppContext.forTarget(9321).getSettings();
		try {
			status(session);
			Graphics g = window.getImageSource().getImage().getGraphics();
			g.setColor(new Color(100, 100, 100));
			g.fillRect(0, 0, 40, 20);

			VideoSettingsDialog dialog = open(window, VideoSettingsDialog.class);
			JSlider red = beside(dialog, "redGainLabel");
			SwingUtilities.invokeAndWait(() -> release(red, 64));
			assertEquals(164, shownRed(window), "gain applied on release");
			click(dialog, "cancelButton");
			assertEquals(100, shownRed(window), "cancel reverts the gain");
			assertEquals(0, settings.getRedGain());
			assertTrue(product.sent.contains("video java.awt.Point[x=0,y=0]"));

			dialog = open(window, VideoSettingsDialog.class);
			JSlider red2 = beside(dialog, "redGainLabel");
			JTextField refresh = field(dialog, "refreshField");
			SwingUtilities.invokeAndWait(() -> release(red2, -64));
			click(dialog, "downArrowLabel");
			click(dialog, "refreshCheck");
			SwingUtilities.invokeAndWait(() -> refresh.setText("7"));
			click(dialog, "okButton");
			assertTrue(dialog.isAccepted());
			assertEquals(-64, settings.getRedGain());
			assertTrue(settings.isRefreshEnabled());
			assertEquals(7, settings.getRefreshInterval());
			assertEquals(36, shownRed(window));
			assertTrue(product.sent.contains("video java.awt.Point[x=0,y=1]"), "screen position sent");
		} finally {
			FakeProduct.close(session);
		}
	}

	@Test
	void productsWithoutFeature2018GetTheMainPanel() throws Exception {
		ClientSession session = FakeProduct.connect(9322, 25, new FakeProduct(40, 20));
		try {
			status(session);
			MainPanel panel = open(session.getWindow(), MainPanel.class);
			click(panel, "grayscaleCheck");
			click(panel, "okButton");
			assertTrue(AppContext.forTarget(9322).getSettings().isGrayscale());
			assertFalse(panel.isDisplayable());
		} finally {
			FakeProduct.close(session);
		}
	}

	static void status(ClientSession session) throws Exception {
		DataFrame frame = new DataFrame();
		frame.payload = new ClipboardData();
		SwingUtilities.invokeAndWait(() -> session.sendRegion(0, 1, frame));
	}

	static <T extends VideoSettingsDialog> T open(ApplicationFrame window, Class<T> type) throws Exception {
		SwingUtilities.invokeLater(() -> window.actionPerformed(new ActionEvent(window, 0, "Settings")));
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static void release(JSlider slider, int value) {
		slider.setValue(value);
		slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
	}

	static void click(VideoSettingsDialog dialog, String name) throws Exception {
		AbstractButton button = field(dialog, name);
		SwingUtilities.invokeAndWait(button::doClick);
		SwingUtilities.invokeAndWait(() -> { });
	}

	static int shownRed(ApplicationFrame window) throws Exception {
		int[] rgb = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			CanvasPanel canvas = window.getCanvas();
			BufferedImage out = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
			canvas.paint(out.getGraphics());
			rgb[0] = out.getRGB(canvas.getWidth() / 2, canvas.getHeight() / 2);
		});
		return new Color(rgb[0]).getRed();
	}

	/** The slider on the row of the given label. */
	static JSlider beside(VideoSettingsDialog dialog, String label) throws Exception {
		JLabel l = field(dialog, label);
		for (java.awt.Component c : l.getParent().getComponents()) {
			if (c instanceof JSlider && c.getY() == l.getY()) {
				return (JSlider) c;
			}
		}
		throw new AssertionError(label);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(VideoSettingsDialog dialog, String name) throws Exception {
		Field f = VideoSettingsDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(dialog);
	}
}
