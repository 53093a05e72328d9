package aten.utils.Data;

import java.io.Serializable;

/**
 * Saved macro window state; searchBy 0 = by name, 1 = by key; listTab 1 = user macros.
 */
public class WindowState implements Serializable {
	public int x, y, searchBy, listTab;
	public boolean visible;
}
