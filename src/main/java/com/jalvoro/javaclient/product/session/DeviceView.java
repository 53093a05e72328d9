package com.jalvoro.javaclient.product.session;

import com.jalvoro.javaclient.FileTable;

import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * The devices a session reports through opcode-13 control data, keyed by their 2-byte number,
 * and the virtual-media disks of the session. The device opens a report with control code
 * `A0 01` and closes it with `A0 00`; records arrive only in between (isBusy).
 * Client messages are opcode-13 frames `len, 0xD0 | len >> 8 & 7, s16 size, u8 cmd, data`
 * (size = the bytes after it): `A0 01` asks for a report (start), `A1 item` selects an item
 * (2 = request the system macros).
 */
public class DeviceView {

    private KNProductImp product;
    private FileTable fileSystem = new FileTable();
    private boolean busy;
    private Hashtable items = new Hashtable();
    private byte[] raw;

    /**
     * One view per session index; the index does not change what it does.
     */
    DeviceView(int productIndex) {
    }

    void init(KNProductImp product, JFrame frame) {
        this.product = product;
    }

    void start() {
        send(0xA0, 1);
    }

    void selectItem(int item) {
        send(0xA1, item);
    }

    FileTable getFileSystem() {
        return fileSystem;
    }

    public boolean isBusy() {
        return busy;
    }

    void handleCode(byte code, byte data) {
        busy = code != 0;
    }

    void handleValue(byte[] dev, byte index, int value) {
        item(dev).put("value" + index, Integer.valueOf(value));
    }

    void handleRaw(byte[] buf, int off, int len) {
        raw = new byte[Math.max(len, 0)];
        System.arraycopy(buf, off, raw, 0, raw.length);
    }

    void handlePosition(byte[] dev, int flags, int x, int y) {
        item(dev).put("position", new int[] {flags, x, y});
    }

    void handleName(byte[] dev, int vendor, String name) {
        item(dev).put("vendor", Integer.valueOf(vendor));
        item(dev).put("name", name);
    }

    void updateName(byte[] dev, int vendor, String name) {
        handleName(dev, vendor, name);
    }

    void handleText(byte[] dev, byte type, String name, byte[] buf, int off, int len) {
        item(dev).put("text" + type, name);
    }

    void removeItem(byte[] dev) {
        items.remove(key(dev));
    }

    void clearItem(byte[] dev) {
        item(dev).clear();
    }

    void handleData(byte[] dev, byte mode, byte[] buf, int len) {
        byte[] data = new byte[Math.max(len, 0)];
        System.arraycopy(buf, 0, data, 0, data.length);
        item(dev).put("data" + mode, data);
    }

    void handleSelect(byte[] dev, int line, byte state) {
        item(dev).put("line" + line, Integer.valueOf(state));
    }

    private Integer key(byte[] dev) {
        return Integer.valueOf((dev[0] & 0xFF) << 8 | dev[1] & 0xFF);
    }

    private Hashtable item(byte[] dev) {
        Hashtable item = (Hashtable) items.get(key(dev));
        if (item == null) {
            item = new Hashtable();
            items.put(key(dev), item);
        }
        return item;
    }

    private void send(int cmd, int value) {
        product.writeBytes(new byte[] {4, (byte) 0xD0, 0, 2, (byte) cmd, (byte) value}, 0, 6);
    }
}
