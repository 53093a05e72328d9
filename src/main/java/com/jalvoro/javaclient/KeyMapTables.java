package com.jalvoro.javaclient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Key bytes sent to the device for the extended Java key codes (see ValueEncoder): a press is the
 * key's ScanCodeTable code as one byte, a release 0xF0 then that byte. pressCodes and
 * releaseCodes hold these sequences by extended code.
 */
public class KeyMapTables {
    static final HashMap pressCodes = new HashMap();
    static final HashMap releaseCodes = new HashMap();
    private static final KeyMapTables instance = new KeyMapTables();

    static {
        for (Iterator i = ScanCodeTable.codes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            byte code = ((Integer) e.getValue()).byteValue();
            pressCodes.put(e.getKey(), new byte[] {code});
            releaseCodes.put(e.getKey(), new byte[] {(byte) 0xF0, code});
        }
    }

    public static KeyMapTables getInstance() {
        return instance;
    }

    /**
     * Writes the press bytes of extCode at out[off] and returns their count, 0 for an unknown key.
     */
    public int encodePress(int extCode, int off, byte[] out) {
        return copy((byte[]) pressCodes.get(Integer.valueOf(extCode)), off, out);
    }

    public int encodeRelease(int extCode, int off, byte[] out) {
        return copy((byte[]) releaseCodes.get(Integer.valueOf(extCode)), off, out);
    }

    /**
     * A press and a release of the key.
     */
    public int encodeKey(int extCode, byte[] out) {
        int len = encodePress(extCode, 0, out);
        return len + encodeRelease(extCode, len, out);
    }

    private static int copy(byte[] seq, int off, byte[] out) {
        if (seq == null) {
            return 0;
        }
        System.arraycopy(seq, 0, out, off, seq.length);
        return seq.length;
    }
}
