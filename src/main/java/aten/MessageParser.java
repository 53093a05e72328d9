package aten;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Session block of the server's login reply (0x80), 16 bytes after the status byte:
 * sessionId(8) scanInterval(2, big-endian, seconds of auto scan per port) reserved(6).
 */
public class MessageParser {
	public byte[] sessionId = new byte[8];
	public AtomicInteger scanInterval = new AtomicInteger();

	public void parse(byte[] data, int[] offset) {
		ByteUtil.readBytes(data, offset, sessionId);
		scanInterval.set(ByteUtil.getShort(data, offset));
		offset[0] += 6;
	}
}
