package com.jalvoro.javaclient;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * The open virtual disks, keyed by file id. An entry's method picks the storage: 7 a CD image
 * (raw sectors when it starts with the sync field, else plain 2048-byte sectors), 2 a raw image
 * of 512-byte sectors, 5/6 a folder copied into a FAT32 image of the entry's flags bytes (6 takes
 * writes; they stay in the image and do not reach the folder).
 */
public class FileTable {
    Hashtable disks = new Hashtable();

    public FileTable() {
    }

    /**
     * Returns 0, or a negative value when the medium cannot be opened. For images the flags are
     * set to the byte size.
     */
    public int addEntry(ImageFileEntry entry) {
        int method = entry.getMethod();
        RemoteStorage store;
        ImageInfo info;
        File temp = null;
        long size;
        if (method == 7) {
            info = new ImageInfo(2048, 0, null);
            store = new RawCdImageReader();
            size = store.open(info, entry.getImageName(), 0);
            if (size >= 0 && ((RawCdImageReader) store).dataOffset == 8) {
                store.close();
                store = new IsoImageReader();
                size = store.open(info, entry.getImageName(), 0);
            }
        } else if (method == 2 || method == 5 || method == 6) {
            String path = entry.getImageName();
            try {
                if (method != 2) {
                    temp = buildFolderImage(new File(entry.getPath()), entry.getFlags());
                    path = temp.getPath();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            size = new File(path).length();
            info = new ImageInfo(512, size, new BlockLayout(512, 128));
            store = new FileBlockStore();
            if (store.open(info, path, 1) < 0) {
                size = -1;
            }
        } else {
            return -1;
        }
        if (size < 0) {
            if (temp != null) {
                temp.delete();
            }
            return -2;
        }
        if (temp == null) {
            entry.setFlags((int) Math.min(size, Integer.MAX_VALUE));
        }
        disks.put(Integer.valueOf(entry.getFileId()), new VmDisk(store, info, method == 2 || method == 6, temp));
        return 0;
    }

    private static File buildFolderImage(File folder, long size) throws IOException {
        File image = File.createTempFile("vmfolder", ".img");
        image.deleteOnExit();
        FileDisk disk = FileDisk.create(image, size);
        try {
            FatFileSystem fs = SuperFloppyFormatter.get(disk).setFatType(FatType.FAT32).format();
            copyFolder(folder, fs.getRoot());
            fs.close();
        } catch (IOException e) {
            image.delete();
            throw e;
        } finally {
            disk.close();
        }
        return image;
    }

    private static void copyFolder(File folder, FsDirectory dir) throws IOException {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                copyFolder(files[i], dir.addDirectory(files[i].getName()).getDirectory());
            } else if (files[i].isFile()) {
                dir.addFile(files[i].getName()).getFile().write(0, ByteBuffer.wrap(Files.readAllBytes(files[i].toPath())));
            }
        }
    }

    public VmDisk getDisk(int fileId) {
        return (VmDisk) disks.get(Integer.valueOf(fileId));
    }

    public void releaseFile(JFrame frame, int fileId) {
        VmDisk disk = (VmDisk) disks.remove(Integer.valueOf(fileId));
        if (disk != null) {
            disk.release();
        }
    }

    public void close(JFrame frame) {
        Object[] ids = disks.keySet().toArray();
        for (int i = 0; i < ids.length; i++) {
            releaseFile(frame, ((Integer) ids[i]).intValue());
        }
    }

    public void changeFileId(int oldId, int newId) {
        Object disk = disks.remove(Integer.valueOf(oldId));
        if (disk != null) {
            disks.put(Integer.valueOf(newId), disk);
        }
    }
}
