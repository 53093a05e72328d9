/*
 * A mutable holder pairing a 16-byte array with an arbitrary payload.
 */
package aten.utils;

public class BufferHolder {
	public byte[] bytes = null;
	public Object payload = null;
	public BufferHolder() {
		this.bytes = new byte[16];
		this.payload = null;
	}
}
