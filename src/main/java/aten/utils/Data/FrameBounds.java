/*
 * A serializable rectangle, 200 by 200 at the origin by default, with a visibility flag.
 */
package aten.utils.Data;

import java.io.Serializable;

public class FrameBounds implements Serializable {
	public int x = 0;
	public int y = 0;
	public int width = 200;
	public int height = 200;
	public boolean visible = true;
}
