package com.jalvoro.javaclient.product.cn8000;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.jalvoro.javaclient.DataFrame;
import com.jalvoro.javaclient.ImageGeometry;
import com.jalvoro.javaclient.PacketData;
import com.jalvoro.javaclient.ScreenHandler;
import com.jalvoro.javaclient.VMDataStruct;
import com.jalvoro.javaclient.VMManager;
import java.awt.image.BufferedImage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The window side of a product in tests: a frame buffer, each call as a line of text, and disk
 * requests served by VMManager as ClientSession does.
 */
public class RecordingScreen implements ScreenHandler {

	public final BufferedImage image;
	public final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();
	public final LinkedBlockingQueue<PacketData> events = new LinkedBlockingQueue<PacketData>();

	public RecordingScreen(int width, int height) {
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	/** Waits for the next call that starts with prefix, skipping others. */
	public String await(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		for (String call; (call = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (call.startsWith(prefix)) {
				return call;
			}
		}
		throw new AssertionError("no call " + prefix);
	}

	public PacketData awaitEvent() throws InterruptedException {
		PacketData e = events.poll(5, TimeUnit.SECONDS);
		assertNotNull(e, "no event");
		return e;
	}

	public int rgb(int x, int y) {
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	public void setVideoMode(int id) { calls.add("closed"); }
	public void setSession(int id, ImageGeometry g) { calls.add("session " + g.width + "x" + g.height); }
	public void updateRegion(int id, int x, int y, int w, int h, boolean all) { calls.add("update " + x + "," + y + "," + w + "," + h); }
	public void setOptions(int id, boolean a, boolean b, boolean c, boolean d, boolean e) { calls.add("options"); }
	public void setKeyState(int id, PacketData e) { events.add(e); }
	public void clearDisplay(int id) { calls.add("clear"); }
	public void sendRegion(int id, int cmd, DataFrame f) { calls.add("region " + cmd + " " + f.value); }
	public VMDataStruct exchangeData(int id, int cmd, VMDataStruct d) { return VMManager.getInstance().send(cmd, d); }
	public BufferedImage captureFrame(int id) { return image; }
}
