package de.mud.jta;

/**
 * Stand-in for the callback interface of an outside Telnet/SSH terminal library (its Viewer
 * API), with only the members this project implements: the viewer reports recorded keys, state
 * changes, broadcast availability and its ready (1) / exit (2) / OSD hotspot enter (3) and leave
 * (4) events through it.
 */
public interface ViewerCallback {
    void macroRecord(byte[] keys);

    void setStatus(int type, int state);

    void startAgent(String ip, int[] status);

    void invoke(int code);
}
