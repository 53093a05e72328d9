package com.jalvoro.javaclient.product.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.javaclient.Cipher2;
import com.jalvoro.javaclient.CommandQueue;
import com.jalvoro.javaclient.FrameCodec;
import com.jalvoro.javaclient.Packet;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SessionCodecTest {

	/** A key frame masked and sealed by one side comes back whole on the other, and through the tunnel. */
	@Test
	void framesRoundTripThroughMaskCipherAndTunnel() {
		byte[] frame = "AA55 key bytes of one frame".getBytes();
		FrameCodec codec = new FrameCodec();
		codec.setKeys("keyA-8by".getBytes(), "keyB-8by".getBytes(), new byte[] {1, 2, 3, 4});
		byte[] masked = new byte[frame.length];
		codec.frame(frame, 0, masked, 0, frame.length);
		assertFalse(Arrays.equals(frame, masked));
		Cipher2 cipher = new Cipher2();
		cipher.init(1, "a 32-byte padding key for frames".getBytes(), 2, null);
		byte[] sealed = new byte[frame.length + 16];
		int len = cipher.encrypt(masked, masked.length, sealed);
		assertEquals(32, len);
		byte[] opened = new byte[len];
		assertEquals(-1, cipher.decryptPadded(sealed, len - 1, opened));
		byte[] plain = new byte[frame.length];
		codec.decode(plain, opened, 0, cipher.decryptPadded(sealed, len, opened));
		assertArrayEquals(frame, plain);

		byte[] key = new byte[256];
		key[0] = 9;
		CommandQueue client = new CommandQueue(2), device = new CommandQueue(2);
		for (CommandQueue q : new CommandQueue[] {client, device}) {
			q.setup(0, 1, 4);
			q.setKey(key);
			q.setCipher(cipher);
		}
		for (int i = 0; i < 2; i++) {
			Packet out = new Packet();
			out.data = frame;
			out.length = frame.length;
			client.enqueue(2, out);
			assertFalse(Arrays.equals(frame, Arrays.copyOf(out.data, frame.length)));
			Packet in = new Packet();
			in.id = 2;
			in.buffer = out.data;
			in.count = out.length;
			device.enqueue(in);
			assertArrayEquals(frame, in.data);
			in.id = 3;
			device.enqueue(in);
			assertEquals(0, in.length);
		}
		CommandQueue cn = new CommandQueue(1);
		assertFalse(cn.isChannelOpen(2));
		cn.handleControl(new byte[] {0, 0, 0, 2, 0, 0, 0, 1});
		assertTrue(cn.isChannelOpen(2));
	}

	/** Frame rectangles whose header and pixels are split over packets, tiles in both pixel sizes, sparse blocks. */
	@Test
	void decodesSplitFramesTilesAndBlocks() {
		WritableRaster raster = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB).getRaster();
		int[] seen = new int[4];
		FrameDecoder decoder = new FrameDecoder();
		decoder.attach(1, (kind, x, y, w, h) -> seen[0] = w * 100 + h);
		byte[] buf = {0x12, 0x34, 0x56, 0x78, 3, 0, 2, 0, 2, 0, 1, 0, 1, 2, 3, 4, 5, 6};
		assertEquals(5, decoder.beginFrame(buf, 4, 9, false, 32, 32, raster));
		assertEquals(11, decoder.continueFrame(5 + 6, false, raster));
		assertEquals(0, decoder.continueFrame(11 + 3, true, raster));
		assertEquals(201, seen[0]);
		assertArrayEquals(new int[] {0x010203, 0x040506}, rgb(raster, 3, 2, 2));

		byte[] tile = new byte[16 * 16 * 3];
		tile[tile.length - 1] = 7;
		assertEquals(16, decoder.decodeTile(0, 1, 1, tile, tile.length, raster));
		assertEquals(7, rgb(raster, 31, 31, 1)[0]);
		decoder.setQuality(decoder.computeQuality(50, true));
		byte[] tile565 = new byte[16 * 16 * 2];
		tile565[1] = (byte) 0xF8;
		decoder.decodeTile(0, 0, 1, tile565, tile565.length, raster);
		assertEquals(0xF80000, rgb(raster, 0, 16, 1)[0]);

		int[] block = new int[16 * 16];
		BlockRenderer blocks = new BlockRenderer();
		blocks.loadPixels(0, 0, 16, block);
		blocks.decodeRaw(new byte[] {17, 1, 2, 3, (byte) 255, 9, 9, 9}, (short) 8, (short) 256, false, (short) 0);
		assertEquals(0x010203, block[17]);
		assertEquals(0x090909, block[255]);
		blocks.decodeFill(new byte[] {4, 5, 6}, (short) 3, (short) 256, true, (short) 0x8000);
		assertEquals(0x040506, block[0]);
		assertEquals(0x040506, block[200]);
	}

	static int[] rgb(WritableRaster raster, int x, int y, int w) {
		int[] out = new int[w];
		for (int i = 0; i < w; i++) {
			int[] p = raster.getPixel(x + i, y, new int[3]);
			out[i] = p[0] << 16 | p[1] << 8 | p[2];
		}
		return out;
	}
}
