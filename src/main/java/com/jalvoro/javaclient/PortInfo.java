/*
 * Plain data for one port: its number, access level, power state, frame and crop sizes, label, and
 * up to four flagged sub-indices. getPortName turns these into a dashed, one-based name such as
 * "03-02". toString builds a comma-separated summary.
 */
package com.jalvoro.javaclient;

public class PortInfo
{
 public int portNumber;
 public int accessLevel;

 public String label;

 public int width;
 public int height;
 public int cropWidth;
 public int cropHeight;


 public int subPortOne = 0;
 public int subPortTwo = 0;
 /**
  * Read both as the label mode by CellPanel and as a flagged sub-index by getPortName. A value
  * with bit 15 set matches none of CellPanel's modes.
  */
 public int displayMode = 0;
 public int subPortThree = 0;

 public int powerOn;


 public PortInfo() {
 }


 public int getDisplayMode() {
     return this.displayMode;
 }

 public String getPortName() {
     // The number is stored zero-based and shown one-based with two digits, so 2 becomes "03".
     String txt = "" + String.format("%02d", portNumber + 1);
     // Bit 15 marks a present sub-index and the low 15 bits hold it zero-based. For example,
     // portNumber 2 with subPortOne 0x8001 gives "03-02", and each later flagged field adds
     // another "-NN".
     if((this.subPortOne & 0x8000) != 0) {
         txt = txt + "-" + String.format("%02d", (this.subPortOne & 0x7fff) + 1);
     }
     if((this.subPortTwo & 0x8000) != 0) {
         txt = txt + "-" + String.format("%02d", (this.subPortTwo & 0x7fff) + 1);
     }
     if((this.displayMode & 0x8000) != 0) {
         txt = txt + "-" + String.format("%02d", (this.displayMode & 0x7fff) + 1);
     }
     if((this.subPortThree & 0x8000) != 0) {
         txt = txt + "-" + String.format("%02d", (this.subPortThree & 0x7fff) + 1);
     }
     return txt;
 }


 @Override
 public String toString()
 {
  // Example result: "Port 03-Desk,Power On,Full Access,640x480". The label part is left out when
  // the label is null or empty.
  String str = "";
  str += "Port ";
  str += getPortName();

  if ((label != null) && (label.equals("") == false))
  {
   str += "-";
   str += label;
  }

  str += ",";
  if (powerOn == 1)
   str += "Power On";
  else
   str += "Power Off";


  str += ",";

  // An access level outside 0 to 3 adds nothing, so the text shows two commas in a row.
  if (accessLevel == 0)
   str += "Full Access";

  if (accessLevel == 1)
   str += "View Only";

  if (accessLevel == 2)
   str += "No Access";

  if (accessLevel == 3)
   str += "SKIP";

  str += ",";

  str += (width + "x" + height);

  return str;
 }

}
