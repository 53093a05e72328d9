/*
 * Holds one set of viewer settings as public mutable fields: image and crop values, display, key
 * and screen modes, a three-level int table, an array of 47 enabled flags, four rect ints and
 * free-form Properties. The constructor sets directory to a base directory cached for the whole
 * process and turns every flag on. copyTable deep-copies the table. clone builds a fresh object
 * and copies every instance field, giving it its own arrays. equals compares field by field and
 * walks the arrays element by element.
 */
package aten.core;

import java.io.File;
import java.util.Objects;
import java.util.Properties;

public class CCModeSettings implements java.io.Serializable, Cloneable
{
	public static CCModeSettings instance = null;
	public int mode;
	public int port;

	public int scale = 4;

	public int quality = 75;
	public int cropX;
	public int cropY;
	public int cropSize;

	public int zoom = 0;

	public int threshold = 10;
	public boolean smooth = false;
	public int delay = 6;
	public boolean showHints = false;
	// Key scan-code table
	public int[][][] table = {
			{ {0, 0}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {255, 255} },
			{ {0, 0}, {-1, 0}, {-1, 3}, {-1, 207}, {-1, 170}, {-1, 158}, {-1, 165}, {-1, 119}, {133, 106}, {-1, 108}, {-1, 83}, {-1, -1}, {-1, -1}, {-1, -1}, {218, 255}, {-1, 255}, {-1, 254} },
			{ {-1, 1}, {-1, 2}, {29, 2}, {-1, 207}, {-1, 170}, {-1, 158}, {-1, 165}, {-1, 119}, {133, 106}, {-1, 108}, {-1, 83}, {-1, -1}, {-1, -1}, {-1, -1}, {228, 255}, {-1, 255}, {-1, 254} },
			{ {0, 0}, {-1, -1}, {-1, -1}, {-1, 207}, {-1, 170}, {-1, 158}, {-1, 165}, {-1, 119}, {-1, 106}, {142, 100}, {-1, 83}, {-1, -1}, {-1, -1}, {-1, -1}, {224, 255}, {-1, 255}, {-1, 254} },
			{ {-1, 0}, {-1, 0}, {24, 0}, {-1, 207}, {-1, 170}, {-1, 158}, {-1, 165}, {-1, 119}, {-1, 106}, {142, 100}, {-1, 83}, {-1, -1}, {-1, -1}, {-1, -1}, {229, 255}, {-1, 255}, {-1, 254} },
			{ {0, 0}, {-1, -1}, {-1, -1}, {-1, 207}, {-1, 170}, {-1, 158}, {-1, 165}, {-1, 119}, {-1, 106}, {147, 96}, {-1, 83}, {-1, -1}, {-1, -1}, {-1, -1}, {224, 255}, {-1, 255}, {-1, 254} },
			{ {-1, 2}, {20, 0}, {-1, 1}, {-1, 207}, {-1, 170}, {-1, 158}, {-1, 165}, {-1, 119}, {-1, 106}, {147, 96}, {-1, 83}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, 255}, {235, 255}, {-1, 254} },
			{ {0, 0}, {-1, -1}, {-1, -1}, {-1, 207}, {-1, 170}, {-1, 158}, {-1, 165}, {-1, 119}, {-1, 106}, {-1, 92}, {152, 91}, {-1, -1}, {-1, -1}, {210, 255}, {-1, 255}, {-1, 255}, {-1, 254} },
			{ {-1, 0}, {15, 1}, {-1, -1}, {-1, 207}, {-1, 170}, {-1, 158}, {-1, 165}, {-1, 119}, {-1, 106}, {-1, 92}, {152, 91}, {-1, -1}, {-1, -1}, {-1, 255}, {-1, 255}, {240, 255}, {-1, 254} },
			{ {0, 0}, {-1, -1}, {-1, -1}, {-1, 207}, {-1, 170}, {-1, 158}, {-1, 165}, {-1, 119}, {-1, 106}, {-1, 92}, {156, 86}, {-1, -1}, {-1, -1}, {204, 254}, {-1, 255}, {-1, 255}, {-1, 254} },
			{ {-1, 0}, {10, 0}, {-1, -1}, {-1, 207}, {-1, 170}, {-1, 158}, {-1, 165}, {-1, 119}, {-1, 106}, {-1, 92}, {156, 86}, {-1, -1}, {-1, -1}, {-1, 255}, {-1, 255}, {245, 255}, {-1, 254} },
			{ {0, 0}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {255, 255} },
			{ {0, 0}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {255, 255} },
			{ {0, 0}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {255, 255} },
			{ {0, 0}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {255, 255} },
			{ {0, 0}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {255, 255} }
	};

	/**
	 * Replaced by the constructor with the resolved base directory, so "." only remains if code
	 * assigns it later.
	 */
	public String directory = ".";
	public String imageFormat = "JPG";
	public int imageQuality = 75;

	/**
	 * Sized to 47 and filled with true by the constructor; clone and equals walk it by this
	 * object's length.
	 */
	public boolean[] enabled;

	public int displayMode = 1;

	public int keyMode = 0;

	public int screenMode = 1;

	public int colorMode = 0;

	public boolean fullScreen = false;

	public boolean showBorder = true;

	public boolean autoFit = true;

	/**
	 * Copied in clone over the clone's four slots and compared in equals over this object's
	 * length.
	 */
	public int[] rect = new int[4];
	
	public int retryCount = 3;

	public boolean transparent = false;
	public boolean iconEnabled = false;
	public boolean grayscale = false;
	public boolean showUserNumbers = false;
	public int cursorMode = 1;
	public int keyboardStyle = 0;
	public int keyboardOffset = 0;
	public int version = 0;

	public Properties properties = new Properties();

	/**
	 * Computes the directory once and keeps it in the static baseDirectory, so later constructors
	 * reuse it. It starts from the user.dir system property, then switches to the parent folder of
	 * the location this class was loaded from. If any step throws, for example the location is not
	 * a valid URI or has no parent, the stack trace is printed and user.dir stays.
	 */
	private static String resolveBaseDirectory()
	{
		if (baseDirectory != null)
			return baseDirectory;

		baseDirectory = System.getProperty("user.dir");
		try
		{
			// Prefer the directory that contains the application's code source
			baseDirectory = new File(CCModeSettings.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile()
			.getAbsolutePath();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return baseDirectory;
	}

	private static String baseDirectory = null;

	/**
	 * Each new instance resolves the directory and allocates a new enabled array, which is why
	 * clone can copy into it without allocating.
	 */
	public CCModeSettings()
	{
		directory = resolveBaseDirectory();

		enabled = new boolean[47];
		for (int i=0; i<enabled.length; i++)
			enabled[i] = true;
	}

	/**
	 * dst must already have at least src.length slots. Each row and each cell is allocated again,
	 * so dst shares no inner arrays with src. For the default table that means 16 rows of 17
	 * two-int cells.
	 */
	void copyTable(int[][][] src, int[][][] dst)
	{
		// Deep copy of the table into dst
		for (int i=0; i<src.length; i++)
		{
			dst[i] = new int[src[i].length][];
			for (int j = 0; j < src[i].length; j++)
			{
				dst[i][j] = new int[src[i][j].length];
				for (int k=0; k < src[i][j].length; k++)
					dst[i][j][k] = src[i][j][k];
			}
		}
	}

	/**
	 * Returns a deep copy sized to this table, so changes to the result never reach this object.
	 */
	public int[][][] copyTable()
	{
		int[][][] t = new int[table.length][][];
		copyTable(this.table, t);
		return t;
	}

	/**
	 * Built through the constructor rather than Object.clone, so enabled and rect already exist as
	 * new arrays and only need their values copied. The table comes from copyTable, and properties
	 * gets its own map through Properties.clone. Changing any array in the clone therefore leaves
	 * the original untouched.
	 */
	public Object clone()
	{
		CCModeSettings clone = new CCModeSettings();
		clone.mode = this.mode;
		clone.port = this.port;
		clone.scale = this.scale;
		clone.quality = this.quality;
		clone.cropX = this.cropX;
		clone.cropY = this.cropY;
		clone.cropSize = this.cropSize;
		clone.zoom = this.zoom;
		clone.threshold = this.threshold;
		clone.smooth = this.smooth;
		clone.delay = this.delay;
		clone.showHints = this.showHints;
		clone.table = this.copyTable();
		System.arraycopy(this.enabled, 0, clone.enabled, 0, this.enabled.length);
		clone.directory = this.directory;
		clone.imageFormat = this.imageFormat;
		clone.imageQuality = this.imageQuality;
		clone.displayMode = this.displayMode;
		clone.keyMode = this.keyMode;
		clone.screenMode = this.screenMode;
		clone.fullScreen = this.fullScreen;
		clone.autoFit = this.autoFit;
		clone.showBorder = this.showBorder;
		clone.colorMode = this.colorMode;
		clone.retryCount = this.retryCount;
		clone.transparent = this.transparent;
		clone.iconEnabled = this.iconEnabled;
		clone.grayscale = this.grayscale;
		clone.showUserNumbers = this.showUserNumbers;
		clone.cursorMode = this.cursorMode;
		clone.keyboardStyle = this.keyboardStyle;
		clone.keyboardOffset = this.keyboardOffset;
		clone.version = this.version;
		System.arraycopy(this.rect, 0, clone.rect, 0, clone.rect.length);
		clone.properties = (Properties)this.properties.clone();
		return clone;
	}

	/**
	 * A null argument gives false. Properties are compared first, then the scalar fields one by
	 * one, returning at the first difference.
	 */
	public boolean equals(Object o)
	{
		if (o == null) return false;
		CCModeSettings another = (CCModeSettings) o;

		if (!this.properties.equals(another.properties))
			return false;

		if (this.mode != another.mode)
			return false;
		if (this.port != another.port)
			return false;

		if (this.scale != another.scale)
			return false;
		if (this.quality != another.quality)
			return false;
		if (this.cropX != another.cropX)
			return false;
		if (this.cropY != another.cropY)
			return false;
		if (this.cropSize != another.cropSize)
			return false;
		if (this.zoom != another.zoom)
			return false;
		if (this.threshold != another.threshold)
			return false;
		if (this.smooth != another.smooth)
			return false;
		if (this.delay != another.delay)
			return false;

		if (this.showHints != another.showHints)
			return false;

		// Objects.equals counts two null strings as equal and handles null on either side.
		if (!Objects.equals(another.directory, this.directory))
			return false;
		if (!Objects.equals(another.imageFormat, this.imageFormat))
			return false;
		if (another.imageQuality != this.imageQuality)
			return false;
		if (another.displayMode != this.displayMode)
			return false;
		if (another.colorMode != this.colorMode)
			return false;
		if (another.keyMode != this.keyMode)
			return false;
		if (another.screenMode != this.screenMode)
			return false;
		if (another.fullScreen != this.fullScreen)
			return false;
		if (another.autoFit != this.autoFit)
			return false;
		if (another.showBorder != this.showBorder)
			return false;
		if (another.retryCount != this.retryCount)
			return false;
		if (another.transparent != this.transparent || another.iconEnabled != this.iconEnabled
				|| another.grayscale != this.grayscale || another.showUserNumbers != this.showUserNumbers)
			return false;
		if (another.cursorMode != this.cursorMode || another.keyboardStyle != this.keyboardStyle
				|| another.keyboardOffset != this.keyboardOffset || another.version != this.version)
			return false;

		// Compares the four rect values index by index in order.
		for (int i=0; i < rect.length; i++)
			if (another.rect[i] != this.rect[i])
				return false;

		int[][][] t1 = this.table;
		int[][][] t2 = another.table;
		// A different number of table rows gives false before the enabled flags are checked.
		if (t1.length != t2.length)
			return false;

		for (int i = 0; i < enabled.length; i++)
			if (this.enabled[i] != another.enabled[i])
				return false;

		// Lengths are checked at each level before values are read, so tables of different shapes
		// give false. A copy from copyTable assigned back matches, but changing table[1][8][0]
		// from 133 in one object makes equals return false.
		for (int i = 0; i < t1.length; i++)
		{
			if (t1[i].length != t2[i].length)
				return false;
			for (int j = 0; j < t1[i].length; j++)
			{
				if (t1[i][j].length != t2[i][j].length)
					return false;
				for (int k = 0; k < t1[i][j].length; k++)
				{
					if (t1[i][j][k] != t2[i][j][k])
						return false;
				}
			}
		}

		return true;
	}
}
