package aten.Macro;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for macro export files: directories and *.mcr.
 */
class MacroFileFilter extends FileFilter
{
	final MacroModFrame frame;

	MacroFileFilter(MacroModFrame f)
	{
		frame = f;
	}

	public boolean accept(File f)
	{
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".mcr");
	}

	public String getDescription()
	{
		return "Macro Files (*.mcr)";
	}
}
