/*
 * Serializable public holder for one macro's type, raw bytes, flag bits and name.
 */
package aten.Macro;

import java.io.Serializable;

public class MacroData
    implements Serializable {
    public byte type = 0;
    public byte[] data = null;
    public short flags = 0;
    public String name = null;

    public MacroData() {
        super();
    }

}
