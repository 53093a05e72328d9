package com.jalvoro.javaclient;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class IsoFileFilter extends FileFilter {
    @Override
    public boolean accept(File f) {
        // Directories pass so the chooser can still browse into them.
        if (f.isDirectory())
            return true;
        String ext = getFileExtension(f);

        if(ext != null) {
            // The extension is already lower-cased, so "ISO" matches too.
            if(ext.equals("iso")) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }
	public static String getFileExtension(File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        // null for names with no dot, a leading dot only, or a trailing dot.
        if(i>0 && i<s.length()-1)
            ext = s.substring(i+1).toLowerCase();
        return ext;
    }
    // The description of this filter
	@Override
	public String getDescription() {
        return "CD Image Files(*.iso)";
    }
}
