/*
 * Serializable record for one user macro: its name, its trigger keys, its data list and numeric
 * status fields. getKeyString and getDataString build display text through MacroManager or from
 * raw bytes, depending on the type. setState and setStateWithEnabled can ask MacroManager to
 * refresh after the change.
 */
package aten.Macro;

import com.jalvoro.javaclient.KeyEventRecord;
import com.jalvoro.javaclient.MacroManager;

import java.io.Serializable;
import java.util.Vector;

public class MacroRecord implements Serializable {
    private int state;

    public String name; //macro name
    public byte type;
    public int mode;
    public Vector keys;
    public Vector data;
    public int count;
    public int flag;
    public int kind;
    public int index;
    public boolean enabled = false;

    /**
     * Leaves name null and enabled false. mode and count keep their default of 0.
     */
    public MacroRecord() {
        keys = new Vector();
        data = new Vector();
        kind = 0;
        index = 0;
        flag = 0;
        state = 0;
        type = 0;
    }

    public MacroRecord(String nm) {
        name = nm;
        mode = 0;
        keys = new Vector();
        data = new Vector();
        flag = 0;
        state = 0;
        kind = 0;
        index = 0;
        type = 0;
    }

    public String getKeyString() {
        return MacroManager.formatKeyNames(keys);
    }

    /**
     * Type 0 formats data as key names. Type 2 shows the first element's bytes as text, capped at
     * 256 bytes. For example, a 300-byte array yields text built from bytes 0 to 255. An empty
     * list or a null array gives "". Any other type gives a fixed message.
     */
    public String getDataString() {
        if (type == 0) {
            return MacroManager.formatKeyNames(data);
        } else if (type == 2) {
            if (data.size() <= 0) {
                return "";
            }
            byte[] tmp = (byte[]) data.elementAt(0);
            int len;
            if (tmp == null) {
                return "";
            }
            len = tmp.length;
            if (len > 256) {
                len = 256;
            }
            // Decodes with the platform's default charset.
            return new String(tmp, 0, len);
        } else {
            return "Not supported macro type.";
        }
    }

    public String getName() {
        return name;
    }

    public Vector getKeys() {
        return keys;
    }

    void setKeys(Vector k) {
        keys = k;
    }

    public Vector getData() {
        return data;
    }

    void setData(Vector d) {
        data = d;
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns -1 when index is at or past the end, and otherwise sets that element's delay and
     * returns 0. A negative index makes Vector.get throw. An element that is not a KeyEventRecord
     * throws ClassCastException.
     */
    public int setDataValue(int val, int index) {
        if (index >= data.size()) {
            return -1;
        }
        ((KeyEventRecord) data.get(index)).delay = val;
        return 0;
    }

    public void setMode(int m) {
        mode = m;
    }

    public void setState(int s, boolean flag) {
        state = s;
        if (flag) {
            MacroManager.getInstance().refresh();
        }
    }

    /**
     * enabled is set before setState so that any refresh it triggers already sees the new value.
     */
    public void setStateWithEnabled(int s, boolean flag,
                                    boolean enabled) {
        this.enabled = enabled;
        setState(s, flag);
        state = s;
    }

    public int getState() {
        return state;
    }

    public boolean isEnabled() {
        return enabled;
    } 
}
