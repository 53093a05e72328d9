/*
 * Discards every byte written to it. main uses it to silence System.out and System.err.
 */
package aten.CC2000Agent;

import java.io.OutputStream;

final class NullOutputStream extends OutputStream {
	public void write(int b) {
	};

};
