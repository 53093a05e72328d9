/*
 * Base connection window that reads and checks the port number typed by the user and keeps a
 * time-limited list of discovered virtual devices, shown through a DeviceTableModel. updateEntry
 * refreshes or adds one entry per call and drops entries not seen for more than six seconds.
 * logout closes the session after an optional confirmation, and setConnected is an empty hook
 * here.
 */
package com.jalvoro.javaclient;

import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ConnectionFrame extends JFrame {
   DeviceTableModel tableModel;
   Vector entries;
   ClientSession session;
   Product settings;
   boolean vmEnabled;
   private JTextField portField;
   int lastPort;

   /**
    * Empty text or a value outside 1-65535 falls back to 9000; text that is not an integer makes
    * Integer.parseInt throw NumberFormatException.
    */
   int readPort() {
      String portText = this.portField.getText();
      int portValue = 0;
      if (portText.length() > 0) {
         portValue = Integer.parseInt(portText);
      }

      if (portValue < 1 || portValue > 65535) {
         portValue = 9000;
      }

      return portValue;
   }

   /**
    * Returns whether the port lies in 1-65535, with an empty field counting as 0 and so invalid.
    * The warning is shown for an invalid value only if it differs from the previous call's value
    * or silent is true. lastPort is updated on every call, so entering 0 twice with silent false
    * warns once.
    */
   boolean validatePort(boolean silent) {
      boolean valid = true;
      int ownerId = this.session.getTargetId();
      String portText = this.portField.getText();
      int portValue = 0;
      if (portText.length() > 0) {
         portValue = Integer.parseInt(portText);
      }

      if (portValue < 1 || portValue > 65535) {
         valid = false;
      }

      if (portValue != this.lastPort || silent) {
         if (!valid) {
            DialogUtil.showMessage(this, "Please enter an integer between 1 and 65535.", "Message", JOptionPane.INFORMATION_MESSAGE, ownerId);
            this.portField.selectAll();
            this.portField.requestFocus();
         }
      }

      this.lastPort = portValue;
      return valid;
   }

   void clearEntries() {
      this.entries.clear();
      this.tableModel.fireTableDataChanged();
   }

   void updateEntry(VirtualDeviceEntry newEntry) {
      boolean found = false;
      int size = this.entries.size();
      long now = System.currentTimeMillis();
      Vector expired = new Vector();
      String portKey = "";
      // Entries flagged 0x8000 are matched against their own port, which makes the port tests
      // below always pass for them; other entries must match the port field's text.
      if ((newEntry.flags & 0x8000) != 0) {
         portKey = newEntry.port;
      } else if (this.portField != null) {
         portKey = this.portField.getText();
      }

      boolean changed;
      int i;
      for(i = 0; i < size; ++i) {
         VirtualDeviceEntry entry = (VirtualDeviceEntry)this.entries.get(i);
         // A match needs the same name and the incoming entry's port equal to the key; the stored
         // entry's port is not compared.
         if (entry.name.equals(newEntry.name) && newEntry.port.equals(portKey)) {
            found = true;
            entry.lastSeen = System.currentTimeMillis();
         } else if (now - entry.lastSeen > 6000L) {
            expired.add(entry);
         }
      }

      changed = false;
      i = expired.size();

      for(int j = 0; j < i; ++j) {
         VirtualDeviceEntry entry = (VirtualDeviceEntry)expired.get(j);
         this.entries.remove(entry);
         changed = true;
      }

      // The new entry is added with a fresh timestamp only when no entry with the same name was
      // refreshed above.
      if (!found && newEntry.port.equals(portKey)) {
         newEntry.lastSeen = System.currentTimeMillis();
         this.entries.add(newEntry);
         changed = true;
      }

      if (changed) {
         this.tableModel.fireTableDataChanged();
      }

      this.tableModel.fireTableDataChanged();
      expired.clear();
   }

   public void logout() {
      // Only read-only sessions are asked. Any answer other than Yes, closing the dialog included,
      // cancels the logout.
      if (this.session.isReadOnly()) {
         int sessionId = this.session.getTargetId();
         int option = DialogUtil.showConfirm(this, "Server will be reset if you logout, are you sure to reset at this time?", "Message", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, sessionId);
         if (option != JOptionPane.YES_OPTION) {
            return;
         }
      }

      this.session.closeSession();
   }

   public void setConnected(boolean connected) {
   }
}
