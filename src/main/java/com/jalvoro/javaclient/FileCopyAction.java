/*
 * Copies the file at source to target in 2048-byte chunks as a PrivilegedAction, with run
 * delegating to copyFile.
 */
package com.jalvoro.javaclient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedAction;

final class FileCopyAction implements PrivilegedAction {
    final String target;
    final String source;

    /**
     * Argument order is target first, then source.
     */
    FileCopyAction(String target, String source) {
        this.target = target;
        this.source = source;
    }

    public Void copyFile() {
        try {
            File targetFile = new File(this.target);
            InputStream input = new FileInputStream(this.source);
            OutputStream output = new BufferedOutputStream(new FileOutputStream(targetFile));
            byte[] buffer = new byte[2048];

            while (true) {
                int read = input.read(buffer);
                // read returns -1 at end of file, which ends the loop.
                if (read <= 0) {
                    break;
                }

                output.write(buffer, 0, read);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
        }

        // Null is returned whether the copy finished or an exception was caught and dropped.
        return null;
    }

    public Object run() {
        return this.copyFile();
    }
}
