package aten.OSDToolBar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;
import java.util.function.Predicate;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class OSDToolBarTest {

	@Test
	void selfTestMainsShowTheToolbarFrameAndTheSettingsPanel() throws Exception {
		OSDToolBar.sharedSettings = null;
		try {
			OSDToolBar.main(new String[0]);
			waitFor(w -> w instanceof JFrame && ((JFrame) w).getLayeredPane().getComponentCount() > 0
					&& ((JFrame) w).getLayeredPane().getComponent(0) instanceof OSDToolBar);
			OSDToolBar.sharedSettings = null;
			IconControlPanel.main(new String[0]);
			waitFor(w -> w instanceof IconControlPanel);
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			});
		}
	}

	private static void waitFor(Predicate<Window> shown) throws Exception {
		for (int i = 0; i < 100 && Arrays.stream(Window.getWindows()).noneMatch(w -> w.isShowing() && shown.test(w)); i++) {
			Thread.sleep(50);
		}
		assertTrue(Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && shown.test(w)));
	}
}
