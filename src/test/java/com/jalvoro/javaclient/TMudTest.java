package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;

class TMudTest {

	@Test
	void decodeGivesBackWhatEncodeScattered() {
		Random random = new Random(7);
		for (int round = 0; round < 200; round++) {
			TMud mud = new TMud();
			mud.setSize(2048);
			byte[] src = new byte[1 + random.nextInt(40)];
			random.nextBytes(src);
			byte[] zone = new byte[3096];
			int used = mud.encode(zone, src, src.length);
			byte[] dst = new byte[256];
			assertEquals(src.length, mud.decode(zone, dst, used), "round " + round);
			assertArrayEquals(src, Arrays.copyOf(dst, src.length));
		}
	}
}
