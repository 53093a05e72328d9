package com.jalvoro.javaclient;

/**
 * An entry of the virtual media Add menu: the text shown and its action command.
 */
public class VMNameData {
    String name;
    String cmd;

    public VMNameData(String name, String cmd) {
        this.name = name;
        this.cmd = cmd;
    }

    public String toString() {
        return name + " (" + cmd + ")";
    }
}
