/*
 * A serializable bundle of toolbar, window and cursor state, plus a window rectangle that defaults
 * to 1024 by 768, a full-screen flag, a quality value and two strings.
 */
package aten.utils.Data;

import java.io.Serializable;

public class DisplaySettings implements Serializable {
	public ToolBarState screen = null;
	public WindowState zoom = null;
	public CursorSettings options = null;
	public int originX = 0;
	public int originY = 0;
	public int width = 1024;
	public int height = 768;
	public boolean fullScreen = false;
	public int quality = 0;	
	public String title = null;
	public String label = null;
}
