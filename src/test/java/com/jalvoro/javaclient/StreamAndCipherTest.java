package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class StreamAndCipherTest {

	@Test
	void readerServesAppendedBytesBeforeTheStream() throws Exception {
		BufferedStreamReader r = new BufferedStreamReader(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 1, 2, -86, -69})));
		r.append(new byte[] {0x7F, 0x10, 1}, 0, 3);
		assertEquals(0x7F10, r.readShort());
		r.append(new byte[] {9, 2, 3}, 1, 2);
		assertEquals(0x01020300, r.readInt());
		assertEquals(0x0102, r.readUnsignedShort());
		r.append(new byte[] {5}, 0, 1);
		byte[] b = new byte[8];
		assertEquals(3, r.read(b, 0, 8));
		assertArrayEquals(new byte[] {5, -86, -69}, Arrays.copyOf(b, 3));
		assertThrows(EOFException.class, r::readByte);
	}

	@Test
	void rc4StreamMatchesArcfourAcrossCalls() throws Exception {
		byte[] key = new byte[256];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (i % 16 * 37 + 1);
		}
		byte[] plain = new byte[100];
		Arrays.fill(plain, (byte) 'k');
		Cipher arcfour = Cipher.getInstance("ARCFOUR");
		arcfour.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "ARCFOUR"));
		Rc4Cipher rc4 = new Rc4Cipher();
		rc4.setKey(key);
		byte[] out = new byte[100];
		rc4.process(plain, 0, 30, out, 0);
		rc4.process(plain, 30, 70, out, 30);
		assertArrayEquals(arcfour.doFinal(plain), out);
		assertThrows(InvalidKeyException.class, () -> rc4.setKey(new byte[16]));
	}

	@Test
	void arrayLibSelfTestPasses() {
		assertTrue(ArrayLib.selfTest(new String[0]));
	}
}
