/*
 * A serializable set of view parameters: an enable flag; brightness, contrast, volume and speed,
 * each defaulting to 100; smoothing; nested display settings; an offset; and a full size of 1024
 * by 768.
 */
package aten.utils.Data;

import java.io.Serializable;

public class ViewSettings implements Serializable {
	public boolean enabled = true;
	public int brightness = 100;
	public int contrast = 100;
	public boolean smooth = false;
	public int volume = 100;
	public int speed = 100;
	public DisplaySettings display = null;
	public int offsetX = 0;
	public int offsetY = 0;
	public int fullWidth = 1024;
	public int fullHeight = 768;
}
