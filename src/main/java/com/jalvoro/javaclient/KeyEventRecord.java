package com.jalvoro.javaclient;

import java.io.Serializable;

/**
 * One recorded key event of a macro: kind 0x8001 press or 0x8002 release, delay in ms.
 */
public class KeyEventRecord implements Serializable {

    public int keyCode, keyLocation, kind, delay;

    public KeyEventRecord() {
    }

    public KeyEventRecord(KeyEventRecord o) {
        keyCode = o.keyCode;
        keyLocation = o.keyLocation;
        kind = o.kind;
        delay = o.delay;
    }

    public boolean isSameAs(KeyEventRecord o) {
        return o != null && o.keyCode == keyCode && o.keyLocation == keyLocation && o.kind == kind;
    }
}
