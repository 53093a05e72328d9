package aten.utils.Data;

import java.io.Serializable;

/**
 * Saved OSD toolbar state; flags bit 0 = buttons shown, bit 1 = hidden by user.
 */
public class ToolBarState implements Serializable {
	public int x, y, zoomIndex, snapState, flags;
	public boolean visible, docked, soundOn, autoScanOn;
}
