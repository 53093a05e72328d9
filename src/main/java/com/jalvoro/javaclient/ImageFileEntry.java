package com.jalvoro.javaclient;

/**
 * Holds one image file's id, path, name, flags and method code; a new entry has null strings and
 * zero numbers.
 */
public class ImageFileEntry {
    private String path;
    private String imageName;
    private int method;
    private int fileId;
    private int flags;

    public ImageFileEntry() {
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    /**
     * Method codes 1 to 7 map to a name; any other value, including the 0 of a new entry, shows as
     * Error. Null path or name prints as null.
     */
    public String describe() {
        String lDescription = "File id:" + fileId + ", path:" + path + "Img name: " + imageName + ", Method: ";
        String method_s = "";
        switch (method) {
            case 1:
                method_s = "generateFullImageFileSystem";
                break;
            case 2:
                method_s = "mountFullImageFromFileSystem";
                break;
            case 3:
                method_s = "generatePartlyImageFileSystem";
                break;
            case 4:
                method_s = "mountPartlyImageFromFileSystem";
                break;
            case 5:
                method_s = "createNoImageReadOnlyFromFileSystem";
                break;
            case 6:
                method_s = "createNoImageFullAccessFromFileSystem";
                break;
            case 7:
                method_s = "mountCDImage";
                break;
            default:
                method_s = "Error";
        }
        return lDescription + method_s;
    }

    public String toString() {
        return describe();
    }
}
