/*
 * Read-only table model over a Vector of VirtualDeviceEntry rows, showing address, display name
 * and, when showState is set, an in-use status.
 */
package com.jalvoro.javaclient;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

class DeviceTableModel extends DefaultTableModel {
   Vector rows;
   boolean showState;

   public boolean isCellEditable(int row, int col) {
      return false;
   }

   public int getRowCount() {
      // A null rows vector reads as an empty table.
      return this.rows == null ? 0 : this.rows.size();
   }

   public Object getValueAt(int row, int col) {
      if (this.rows == null) {
         return null;
      } else if (row >= this.rows.size()) {
         return null;
      } else {
         VirtualDeviceEntry entry = (VirtualDeviceEntry)this.rows.get(row);
         if (entry != null) {
            if (col == 0) {
               return entry.address;
            }

            if (col == 1) {
               // The alias is appended only for entries without flag 0x8000 and with a non-empty
               // alias; for example, name cd and alias x give cd(x).
               return (entry.flags & 0x8000) == 0 && entry.alias != null && !entry.alias.equals("") ? entry.name + "(" + entry.alias + ")" : entry.name;
            }

            if (col == 2) {
               if (this.showState) {
                  // Any non-zero inUse value reads as In use.
                  return entry.inUse != 0 ? "In use" : "Available";
               }

               return null;
            }
         }

         return null;
      }
   }
}
