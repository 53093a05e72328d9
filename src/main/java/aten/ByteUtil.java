package aten;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian byte helpers for the management-server frames and the in-process blobs.
 * An int[] offset is a cursor that is advanced past what was read or written.
 * Strings and blocks are prefixed with an unsigned 16-bit length (writeByteString: 8-bit).
 */
public class ByteUtil {

	public static void putShort(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	public static void putInt(byte[] b, int off, int v) {
		putShort(b, off, v >> 16);
		putShort(b, off + 2, v);
	}

	public static void writeInts(byte[] b, int off, int[] v) {
		for (int i = 0; i < v.length; i++)
			putInt(b, off + i * 4, v[i]);
	}

	public static int readShort(byte[] b, int off) {
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	public static int getShort(byte[] b, int[] off) {
		int v = readShort(b, off[0]);
		off[0] += 2;
		return v;
	}

	public static int readInt(byte[] b, int off) {
		return (readShort(b, off) << 16) | readShort(b, off + 2);
	}

	public static int getInt(byte[] b, int[] off) {
		int v = readInt(b, off[0]);
		off[0] += 4;
		return v;
	}

	public static byte[] intToBytes(int v) {
		byte[] b = new byte[4];
		putInt(b, 0, v);
		return b;
	}

	public static int toShort(int v) {
		return (short) v;
	}

	public static byte[] concat(byte[] a, byte[] b) {
		if (a == null)
			a = new byte[0];
		if (b == null)
			b = new byte[0];
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	public static void readBytes(byte[] src, int[] off, byte[] dst) {
		System.arraycopy(src, off[0], dst, 0, dst.length);
		off[0] += dst.length;
	}

	public static byte[] readBytes(byte[] src, int[] off) {
		byte[] dst = new byte[getShort(src, off)];
		readBytes(src, off, dst);
		return dst;
	}

	public static int readCount(byte[] src, int[] off) {
		return getShort(src, off);
	}

	public static String readString(byte[] src, int[] off) {
		return readString(src, off, "UTF8");
	}

	public static String readString(byte[] src, int[] off, String charset) {
		return new String(readBytes(src, off), Charset.forName(charset));
	}

	public static void putString(byte[] dst, int[] off, String s) {
		putEncodedString(dst, off, s, "UTF8");
	}

	public static void putEncodedString(byte[] dst, int[] off, String s, String charset) {
		byte[] b = s == null ? new byte[0] : s.getBytes(Charset.forName(charset));
		putShort(dst, off[0], b.length);
		System.arraycopy(b, 0, dst, off[0] + 2, b.length);
		off[0] += 2 + b.length;
	}

	public static void writeByteString(byte[] dst, int[] off, String s) {
		byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		dst[off[0]] = (byte) b.length;
		System.arraycopy(b, 0, dst, off[0] + 1, b.length);
		off[0] += 1 + b.length;
	}

	public static void readPixels(byte[] src, int off, int[] dst, int count) {
		for (int i = 0; i < count; i++)
			dst[i] = readInt(src, off + i * 4);
	}

	public static byte[] parseAddress(String dotted) {
		byte[] b = new byte[4];
		String[] parts = dotted.trim().split("\\.");
		for (int i = 0; i < 4 && i < parts.length; i++)
			b[i] = (byte) Integer.parseInt(parts[i].trim());
		return b;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static String formatException(Exception e) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	public static void logError(Exception e) {
		System.err.println(formatException(e));
	}
}
