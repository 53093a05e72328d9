package com.jalvoro.javaclient;

import java.util.ArrayList;
import java.util.List;

/**
 * The extra devices a product offers in the virtual media Add menu.
 */
public class ExtraDeviceList {
    public List devices = new ArrayList();
    public boolean enabled;
    public String title;
    public int groupSize;
    public boolean writeProtect;
    public int cdMode;
}
