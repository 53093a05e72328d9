package com.jalvoro.javaclient;

/**
 * One extra device of an ExtraDeviceList.
 */
public class ExtraDevice {
    public String name;
    public boolean grouped;
    public boolean available = true;
    boolean mounted;

    public boolean isGrouped() {
        return grouped;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isMounted() {
        return mounted;
    }

    public void setMounted(boolean mounted) {
        this.mounted = mounted;
    }
}
