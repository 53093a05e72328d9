package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class TerminalScreenTest {

	@Test
	void deviceTextLinesScrollAndCursorBlinkInTheMenuImage() {
		DisplayScaler scaler = new DisplayScaler();
		CanvasPainter painter = new CanvasPainter(9311);
		painter.setup(scaler, AppContext.forTarget(9311).getSettings());
		// as LayerManager.getMenuLayer and ClientSession.setSession set it up for 80x24
		TerminalScreen screen = new TerminalScreen(1);
		screen.attachHost(painter);
		assertEquals(640, screen.setColumnCount(80));
		assertEquals(481, screen.setRowCount(24));
		screen.resetScreen();
		screen.blinkTimer.stop();
		BufferedImage image = screen.getScreenImage();

		send(screen, line(1, "HELLO"));
		send(screen, line(6, "      "));
		assertFalse(lit(image, 0));
		assertTrue(lit(image, 1));

		send(screen, new byte[] {0x7e, 0x01, 1});
		assertTrue(lit(image, 0), "line 1 scrolled up to line 0");
		assertFalse(lit(image, 1));

		send(screen, new byte[] {0x7e, 0x00, 2, 5});
		screen.actionPerformed(null);
		assertEquals(Color.black.getRGB(), image.getRGB(18, 5 * 20 + 12));
		screen.actionPerformed(null);
		assertEquals(Color.white.getRGB(), image.getRGB(18, 5 * 20 + 12), "cursor shown at column 2");
		screen.actionPerformed(null);
		assertEquals(Color.black.getRGB(), image.getRGB(18, 5 * 20 + 12));

		send(screen, line(10, "WORLD"));
		send(screen, new byte[] {0x7e, 0x02, 1});
		assertFalse(lit(image, 10));
		assertTrue(lit(image, 11), "line 10 scrolled down to line 11");
	}

	static byte[] line(int row, String text) {
		byte[] data = new byte[2 + 2 * text.length()];
		data[1] = (byte) row;
		System.arraycopy(text.getBytes(), 0, data, 2, text.length());
		return data;
	}

	static void send(TerminalScreen screen, byte[] data) {
		screen.onData(data, 0, data.length);
	}

	static boolean lit(BufferedImage image, int row) {
		for (int y = row * 20; y < row * 20 + 20; y++) {
			for (int x = 0; x < 80; x++) {
				if ((image.getRGB(x, y) & 0xffffff) != 0) {
					return true;
				}
			}
		}
		return false;
	}
}
