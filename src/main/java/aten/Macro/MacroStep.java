/*
 * Serializable holder of a step's type byte, a flag defaulting to 0, and a Vector of chunks.
 */
package aten.Macro;

import java.io.Serializable;
import java.util.Vector;

public class MacroStep implements Serializable
{
	public byte type;
	public byte flag = 0x00;
	public Vector chunks = null;
		
	public MacroStep()
	{}
}
