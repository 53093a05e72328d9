/*
 * A serializable record of a row and column position, two flags, and a step size that defaults to
 * 1.
 */
package aten.utils.Data;

import java.io.Serializable;

public class CursorSettings implements Serializable {
	public int row = 0;
	public int column = 0;
	public boolean active = false;
	public boolean locked = false;
	public int step = 1;
}
