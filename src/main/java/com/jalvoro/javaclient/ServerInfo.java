package com.jalvoro.javaclient;

/**
 * One server entry with display flags. A new entry starts active, unselected, unlocked, not busy
 * and unchecked.
 */
public class ServerInfo {
    public int port;
    public String name;
    public String address;
    private int type;
    private boolean active = true;
    private boolean selected = false;
    private boolean locked = false;
    private boolean busy = false;
    private boolean checked = false;

    public ServerInfo() {
      // The address starts as null, so toString shows only the name until an address is set.
      address = null;
    }

    public ServerInfo(int port, String name, int type) {
      this.port = port;
      this.name = name;
      this.type = type;
      address = null;
    }

    public boolean isType4() {
      if (type == 4)
        return true;
      return false;
    }

    public boolean isType8() {
      if (type == 8)
        return true;
      return false;
    }

    public void setType(int type) {
      this.type = type;
    }

    public void setActive(boolean active) {
      this.active = active;
    }

    public boolean isActive() {
      return active;
    }

    public void setSelected(boolean selected) {
      this.selected = selected;
    }

    public boolean isSelected() {
      return selected;
    }

    public void setLocked(boolean locked) {
      this.locked = locked;
    }

    public boolean isLocked() {
      return locked;
    }

    public void setBusy(boolean busy) {
      this.busy = busy;
    }

    public boolean isBusy() {
      return busy;
    }

    public void setChecked(boolean checked) {
      this.checked = checked;
    }

    public boolean isChecked() {
      return checked;
    }

    @Override
    public String toString() {
      String a = name;
      if (address != null && !address.equals("") && !address.equals("0.0.0.0"))
        a = name + "@" + address;
      return a;
    }
  }
