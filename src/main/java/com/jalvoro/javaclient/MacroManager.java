/*
 * Holds a session's key macros: eight fixed system macros, the user's own macros and macros
 * imported from a byte block, each a list of key press and release records. rebuildEvents turns
 * the system and user lists into encodedEvents, which are byte sequences tagged with their list
 * and index. triggerAction later maps a position in that list either to a toolbar command on the
 * Swing event thread or to background playback through PlaybackTask. Keys are encoded and decoded
 * as 4-byte ScanCodeTable codes or as KeyMapTables bytes, chosen by configure, and getInstance
 * shares one MacroManager.
 */
package com.jalvoro.javaclient;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import aten.Macro.MacroRecord;

public class MacroManager
  implements Serializable
{
  /**
   * Source component for the KeyEvents built when extended codes are turned back into key codes
   * and names.
   */
  static JLabel keyComponent = new JLabel();

  /**
   * Set by configure: true selects the 4-byte ScanCodeTable format, false the KeyMapTables format.
   */
  private static boolean legacyKeyMode = false;
  private static KeyMapTables keyEncoder = null;
  protected int activeIndex = 0;
  private static MacroManager instance = null;

  private Vector macros = null;
  private Vector userMacros = null;
  private Vector importedMacros = null;
  private boolean modified = false;
  /**
   * Set from the Alt and Ctrl substitute macros by rebuildEvents; a code of -1 means no substitute
   * is active.
   */
  private int altKeyCode;
  private int altKeyLocation;
  private int ctrlKeyCode;
  private int ctrlKeyLocation;
  ApplicationFrame host = null;
  private boolean loaded = false;
  /**
   * Built by rebuildEvents, with enabled system macros first and then user macros; triggerAction
   * indexes into it by position.
   */
  Vector encodedEvents;
  /**
   * True while playEvents runs; playMacro refuses to start another playback in the meantime.
   */
  boolean playing = false;
  /**
   * Cursor toggle used by ActionDispatchTask: -1 until first use, then 0 or 1.
   */
  int toggleState = -1;
  final String[] macroNames = { "Exit Remote Location", "Adjust Video", "Toggle Control Panel", "Adjust Mouse", "Video Auto-Sync", "Show/Hide Local Cursor", "Substitute Ctrl Key", "Substitute Alt Key" };
  /**
   * Parallel to macroNames: row i holds the Java virtual key codes of macro i, so Exit Remote
   * Location is 113, 114, 115, that is F2, F3, F4. Rows 6 and 7 are the Ctrl and Alt substitutes,
   * each with a single key.
   */
  final int[][] macroKeyCodes = { { 113, 114, 115 }, { 116, 117, 118 }, { 114, 115, 116 }, { 119, 118, 117 }, { 117, 118, 119 }, { 115, 116 }, { 122 }, { 123 } };
  boolean eventsEnabled = true;
  /**
   * Side outputs of matchKeySequence, shared by all callers and read right after each call.
   */
  static int matchedKey;
  static int matchedLength;

  /**
   * The index is ignored; every call returns the shared instance.
   */
  public static MacroManager getDefaultInstance(int index)
  {
    return getInstance();
  }

  public static synchronized MacroManager getInstance() {
    if (instance == null) {
      instance = new MacroManager();
    }
    return instance;
  }

  /**
   * Call this before encoding or decoding. encodeWithMapper calls methods on keymap whatever the
   * flag, so it must not be null.
   */
  public static void configure(boolean flag, KeyMapTables keymap)
  {
    legacyKeyMode = flag;
    keyEncoder = keymap;
  }

  /**
   * Copies the delay, key code and location of a KeyEventRecord into the first slot of each array
   * and returns 0; any other object returns -1 and leaves the arrays untouched.
   */
  public int extractKey(Object obj, int[] duration, int[] keyCode, int[] keyLocation)
  {
    if ((obj instanceof KeyEventRecord)) {
      KeyEventRecord key = (KeyEventRecord)obj;
      duration[0] = key.delay;
      keyCode[0] = key.keyCode;
      keyLocation[0] = key.keyLocation;
      return 0;
    }

    return -1;
  }

  public void setActiveIndex(int active) {
    activeIndex = active;
  }

  /**
   * Reads macro 5, the local cursor toggle, from the shared instance rather than this one, so the
   * system macros must already be set up.
   */
  public String getCursorToggleText()
  {
    return formatKeyNames(((MacroRecord)getInstance().macros.get(5)).keys);
  }

  /**
   * Two extended codes are named directly as Windows keys; any other code goes through a KeyEvent
   * built on keyComponent and then KeyEvent.getKeyText.
   */
  public static String getKeyName(int extCode)
  {
    if (extCode == 18177)
      return "L Win";
    if (extCode == 18178)
      return "R Win";
    KeyEvent ke = ValueEncoder.toKeyEvent(keyComponent, extCode);
    int code = ke.getKeyCode();

    return KeyEvent.getKeyText(code);
  }

  /**
   * Names only the press records, separated by commas: F2 press, F2 release, F3 press, F3 release
   * gives F2,F3. A press at the first or last position gets no comma before it.
   */
  public static String formatKeyNames(Vector keys)
  {
    String ret = "";
    int size = keys.size();
    for (int i = 0; i < size; i++)
    {
      KeyEventRecord record = (KeyEventRecord)keys.get(i);
      if (record.kind == 32769)
      {
        if ((i == size - 1) || (i == 0))
          ret = ret + "" + getKeyName(record.keyCode);
        else {
          ret = ret + "," + getKeyName(record.keyCode);
        }
      }
    }
    return ret;
  }

  /**
   * Joins the names of the press records with first, and appends other after the last record
   * whatever its kind. With commas for both, F2 press, F2 release, F3 press, F3 release gives
   * F2,F3, and an empty list gives the empty literal.
   */
  static String joinKeyNames(Vector keys, String first, String other)
  {
    String ret = "";
    int size = keys.size();
    for (int i = 0; i < size; i++)
    {
      KeyEventRecord record = (KeyEventRecord)keys.get(i);
      if (record.kind == 32769)
      {
        String val;
        if (i == 0) {
          val = "";
        }
        else
        {
          val = first;
        }
        ret = ret + val + getKeyName(record.keyCode);
      }

      if (i == size - 1) {
        ret = ret + other;
      }
    }

    return ret;
  }

  /**
   * Substitute key codes start at -1, meaning none, until rebuildEvents sets them.
   */
  MacroManager() {
    this.macros = new Vector();
    this.userMacros = new Vector();
    this.importedMacros = new Vector();
    this.encodedEvents = new Vector();
    this.altKeyCode = -1;
    this.ctrlKeyCode = -1;
  }

  public void setHost(ApplicationFrame newhost) {
    this.host = newhost;
  }

  public int getAltKeyCode() {
    return this.altKeyCode;
  }

  public int getCtrlKeyCode() {
    return this.ctrlKeyCode;
  }

  public int getAltKeyLocation() {
    return this.altKeyLocation;
  }

  public int getCtrlKeyLocation() {
    return this.ctrlKeyLocation;
  }

  public Vector getMacros() {
    return this.macros;
  }

  public Vector getUserMacros() {
    return this.userMacros;
  }

  public Vector getImportedMacros() {
    return this.importedMacros;
  }

  public void refresh() {
    rebuildEvents();
    markModified();
  }

  void markModified() {
    this.modified = true;
  }

  public boolean isModified() {
    return this.modified;
  }

  /**
   * Fills the system list only when it is empty, so loaded macros are kept. Each key code becomes
   * a press record followed by a copy marked as a release, so Exit Remote Location gets six
   * records.
   */
  public void initDefaultMacros()
  {
    if (!this.macros.isEmpty()) {
      return;
    }
    this.macros.clear();
    for (int i = 0; i < this.macroNames.length; i++)
    {
      MacroRecord rec = new MacroRecord();
      rec.name = this.macroNames[i];
      rec.keys.clear();
      for (int idx = 0; idx < this.macroKeyCodes[i].length; idx++)
      {
        KeyEventRecord keyRec = new KeyEventRecord();
        keyRec.keyCode = this.macroKeyCodes[i][idx];
        keyRec.keyLocation = 1;
        // Ctrl (17) goes on the left key location; every other key uses the standard location.
        if (keyRec.keyCode == 17) {
          keyRec.keyLocation = 2;
        }
        keyRec.kind = 32769;
        rec.keys.add(keyRec);
        KeyEventRecord upRec = new KeyEventRecord(keyRec);
        upRec.kind = 32770;
        rec.keys.add(upRec);
      }
      // Rows 6 and 7, the substitutes, get kind 2; Exit Remote Location and the Alt substitute get
      // state 1, and all the rest get state 0.
      if ((i == 7) || (i == 6))
      {
        if (i == 7) {
          rec.setState(1, false);
        }
        rec.kind = 2;
      }
      else if (i == 0)
      {
        rec.setState(1, false);
      }
      else
      {
        rec.setState(0, false);
      }
      this.macros.add(rec);
    }
  }

  /**
   * A negative index rebuilds the whole system list with names translated for locale; any other
   * index resets only that macro, in place, keeping the same object.
   */
  public void resetMacrosToLocale(int index, int locale)
  {
    if (index < 0) {
      this.macros.clear();
    }
    for (int i = 0; i < this.macroNames.length; i++)
    {
      MacroRecord rec = null;
      if (index < 0) {
        rec = new MacroRecord();
      }
      else
      {
        if (i != index) {
          continue;
        }
        rec = (MacroRecord)this.macros.get(i);
      }
      rec.name = Localizer.forSession(locale).translate(this.macroNames[i]);
      rec.keys.clear();
      for (int idx = 0; idx < this.macroKeyCodes[i].length; idx++)
      {
        KeyEventRecord keyRec = new KeyEventRecord();
        keyRec.keyCode = this.macroKeyCodes[i][idx];
        keyRec.keyLocation = 1;
        if (keyRec.keyCode == 17) {
          keyRec.keyLocation = 2;
        }
        keyRec.kind = 32769;
        rec.keys.add(keyRec);
        KeyEventRecord upRec = new KeyEventRecord(keyRec);
        upRec.kind = 32770;
        rec.keys.add(upRec);
      }
      if ((i == 7) || (i == 6))
      {
        rec.setStateWithEnabled(0, false, true);
        if (i == 7) {
          rec.setState(1, false);
        }
        rec.kind = 2;
      }
      else if (i == 0)
      {
        rec.setState(1, false);
      }
      else
      {
        rec.setState(0, false);
      }
      if (index < 0)
        this.macros.add(rec);
    }
  }

  /**
   * Loads only once: after a successful read, later calls return true without touching the stream.
   * The read order, system list then user list, must match writeMacros. On failure, whatever list
   * was already read stays assigned and the data is marked modified.
   */
  public boolean readMacros(ObjectInputStream stream)
  {
    try {
      if (this.loaded) {
        return true;
      }

      this.macros = ((Vector)stream.readObject());
      this.userMacros = ((Vector)stream.readObject());
      this.modified = false;
      this.loaded = true;
      return true;
    }
    catch (Exception ex) {
      this.modified = true;
      ex.printStackTrace();
    }

    return false;
  }

  /**
   * Writes the system list and then the user list, and clears the modified flag; returns false on
   * an I/O error.
   */
  public boolean writeMacros(ObjectOutputStream stream)
  {
    try
    {
      stream.writeObject(this.macros);
      stream.writeObject(this.userMacros);
      this.modified = false;
      return true;
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return false;
  }

  public Vector getEncodedEvents()
  {
    return this.encodedEvents;
  }

  /**
   * Replays the records in order on the calling thread. Type 1 waits each record's own delay
   * before sending it; other types pause 300 ms before every tenth record, that is at indexes 9,
   * 19 and so on.
   */
  void playEvents(Component parent, int type, Vector keys)
  {
    int count = keys.size();
    this.playing = true;
    for (int i = 0; i < count; i++)
    {
      KeyEventRecord key = (KeyEventRecord)keys.get(i);
      if (type == 1) {
        DialogUtil.sleep(key.delay);
      }else{
        if (i % 10 == 9) {
          DialogUtil.sleep(300L);
        }
      }
      // Only records with bit 0x8000 set are sent: kind 0x8002 as a release and any other such
      // kind as a press. Without a host nothing is sent, but the waits still happen.
      if ((key.kind & 0x8000) != 0)
      {
        boolean press = true;
        if (Boolean.valueOf(key.kind == 0x8002).booleanValue()) {
          press = false;
        }
        if (this.host != null)
        {
          this.host.getKeyHandler().getSoftkeyFrame().softkeyPanel.sendKey(parent, 0, key.keyCode, ' ', key.keyLocation, press);
        }
      }
    }

    this.playing = false;
  }

  /**
   * Returns -1 if a playback is running or the user macro slot is null; otherwise starts a
   * background thread and returns 1 after a 100 ms pause. Type 100 means use the macro's own mode.
   */
  public int playMacro(Component parent, int type, int index) {
    if (this.playing) {
      return -1;
    }
    MacroRecord rec = (MacroRecord)this.userMacros.get(index);
    if (rec == null) {
      return -1;
    }
    if (type == 100) {
      type = rec.mode;
    }
    Vector keys = rec.getData();
    new Thread(new PlaybackTask(this, parent, type, keys)).start();

    DialogUtil.sleep(100L);

    return 1;
  }

  /**
   * Returns the number of bytes written at offset; buffer must have room for every encoded key.
   */
  public int fillKeyBuffer(Vector keys, byte[] buffer, int offset)
  {
    if (legacyKeyMode) {
      return encodeWithTable(keys, buffer, offset);
    }

    return encodeWithMapper(keys, buffer, offset);
  }

  /**
   * Writes four bytes per key that ScanCodeTable can encode and leaves out keys it gives a
   * negative code for. A release sets bit 0x8000 of the code.
   */
  private int encodeWithTable(Vector keys, byte[] buffer, int offset)
  {
    int count = keys.size();
    int bytesWritten = 0;
    for (int i = 0; i < count; i++)
    {
      KeyEventRecord key = (KeyEventRecord)keys.get(i);

      int encoded = ScanCodeTable.encode(ValueEncoder.toExtendedCode(key.keyCode, key.keyLocation));
      if (encoded >= 0)
      {
        if (key.kind == 32770)
        {
          encoded |= 32768;
        }
        DialogUtil.putInt(buffer, offset, encoded);
        offset += 4;
        bytesWritten += 4;
      }
    }
    return bytesWritten;
  }

  public int encodeWithMapper(Vector keys, byte[] buffer, int offset)
  {
    // Scratch space for one key's bytes; each encoding is then copied to buffer at the running
    // offset.
    byte[] encoded = new byte[24];

    int count = keys.size();
    int bytesWritten = 0;
    for (int i = 0; i < count; i++)
    {
      KeyEventRecord key = (KeyEventRecord)keys.get(i);

      int val = ValueEncoder.toExtendedCode(key.keyCode, key.keyLocation);

      int len = 0;
      if (key.kind == 32769)
      {
        len = keyEncoder.encodePress(val, 0, encoded);
      }
      else
      {
        len = keyEncoder.encodeRelease(val, 0, encoded);
      }

      System.arraycopy(encoded, 0, buffer, offset, len);
      offset += len;
      bytesWritten += len;
    }
    return bytesWritten;
  }

  /**
   * Appends one EncodedMacro per entry with keys. Each holds a 2-byte header and then the
   * KeyMapTables bytes of each key, 1 for a press and 2 for a release.
   */
  private void buildEncodedMacros(int type, Vector stepRecords)
  {
    byte[] encoded = new byte[256];

    int size = stepRecords.size();
    // The system list (tag 0x80000000) also recomputes the Ctrl and Alt substitutes, so both start
    // cleared here. They stay -1 unless a substitute macro with a non-zero state and a key sets
    // them.
    if (type == -2147483648)
    {
      this.altKeyCode = -1;
      this.ctrlKeyCode = -1;
    }

    for (int i = 0; i < size; i++)
    {
      MacroRecord rec = (MacroRecord)stepRecords.get(i);

      if (type == -2147483648)
      {
        int code = -1;
        int location = -1;
        // System macros with state 0 are left out of encodedEvents; the substitute rows are
        // handled in the else branch.
        if ((i != 7) && (i != 6)) {
          if (rec.getState() == 0)
            continue;
        } else {
          // substitute keys keep only their first key
          Vector keys = rec.getKeys();
          if (keys.size() > 1) {
            Object temp = keys.get(0);
            keys.removeAllElements();
            keys.add(temp);
          }
          if ((rec.getState() == 0) || (keys.size() == 0))
            continue;
          KeyEventRecord subRec = (KeyEventRecord)rec.getKeys().get(0);
          if (subRec != null)
          {
            code = subRec.keyCode;
            location = subRec.keyLocation;
          }
          if (i == 7)
          {
            this.altKeyCode = code;
            this.altKeyLocation = location;
          }
          if (i == 6)
          {
            this.ctrlKeyCode = code;
            this.ctrlKeyLocation = location;
          }
        }
      }
      byte[] buf = new byte[256];
      int offset = 0;

      // Bytes are built in the 256-byte encoded array after a 2-byte header, so a macro's key
      // bytes must fit in 254.
      int len = rec.keys.size();
      if (len > 0)
      {
        offset = 2;
        for (int idx2 = 0; idx2 < len; idx2++)
        {
          int cnt = 0;

          KeyEventRecord record = (KeyEventRecord)rec.keys.get(idx2);
          // The bytes MacroKeyFilter matches typed keys against.
          if (record.kind == 32770)
            offset += KeyMapTables.getInstance().encodeRelease(ValueEncoder.toExtendedCode(record.keyCode, record.keyLocation), offset, encoded);
          else
            offset += KeyMapTables.getInstance().encodePress(ValueEncoder.toExtendedCode(record.keyCode, record.keyLocation), offset, encoded);
        }

        // header: payload length and byte-sum checksum
        int crc = 0;
        for (int idx2 = 2; idx2 < offset; idx2++)
        {
          crc += (encoded[idx2] & 0xFF);
        }
        // A press and a release give offset 5, so byte 0 is 3 and byte 1 is the low 8 bits of the
        // sum of those 3 bytes.
        encoded[0] = (byte)(offset - 2);
        encoded[1] = (byte)crc;

        // Flags carry the macro's index within its own list, not its position in encodedEvents:
        // user macro 3 gets flags 0x40000003 even when earlier entries were skipped.
        EncodedMacro record = new EncodedMacro();
        record.sequence = new byte[offset];
        System.arraycopy(encoded, 0, record.sequence, 0, offset);

        // high bits select the macro list, low bits hold the index
        record.flags = (type | i);
        this.encodedEvents.add(record);
      }
    }
  }

  /**
   * Clears and rebuilds encodedEvents with system macros before user macros, so positions shift
   * whenever either list changes.
   */
  public void rebuildEvents()
  {
    this.encodedEvents.clear();

    buildEncodedMacros(-2147483648, this.macros);

    buildEncodedMacros(1073741824, this.userMacros);
  }

  /**
   * Ignores a position outside encodedEvents, and any call while events are disabled. Bit
   * 0x80000000 sends the low 24 bits as a toolbar action; bit 0x40000000 plays that user macro in
   * its own mode with a fresh JPanel as parent.
   */
  public void triggerAction(int index)
  {
    EncodedMacro macro;
    if ((index < 0) || (index >= this.encodedEvents.size()) || (!this.eventsEnabled))
    {
      return;
    }

    macro = (EncodedMacro)this.encodedEvents.get(index);
    if (macro == null) return;

    int flags = macro.flags;

    if ((flags & 0x80000000) != 0)
      dispatchAction(flags & 0xFFFFFF);
    else if ((flags & 0x40000000) != 0)
      playMacro(new JPanel(), 100, flags & 0xFFFFFF);
  }

  /**
   * Posts the work to the Swing event thread; the number is the system macro index, which
   * ActionDispatchTask maps to a toolbar command.
   */
  private void dispatchAction(int action)
  {
    if (this.host == null) {
      return;
    }
    SwingUtilities.invokeLater(new ActionDispatchTask(this, action));
  }

  /**
   * Compares the joined key names, each ending in a comma. A list that starts with the other
   * always conflicts; with checkIsPrefix, one appearing later inside the other does too. For
   * example, F2,F3,F4, holds F3,F4, at position 3, which counts only with checkIsPrefix, and the
   * trailing comma keeps F1, from matching inside F12,.
   */
  public boolean macrosConflict(Vector keys1, Vector keys2, boolean checkIsPrefix)
  {
    String firstKeys = joinKeyNames(keys1, ",", ",");
    String secondKeys = joinKeyNames(keys2, ",", ",");
    // An empty list gives the empty literal, so it never conflicts.
    if ((firstKeys == "") || (secondKeys == "")) {
      return false;
    }
    String modFirst = firstKeys;
    String modSecond = secondKeys;

    if (firstKeys.equals("F1")) {
      modFirst = "F1,";
    }
    if (secondKeys.equals("F1")) {
      modSecond = "F1,";
    }

    int pos1 = modFirst.indexOf(modSecond);
    if (pos1 == 0) {
      return true;
    }
    int pos2 = modSecond.indexOf(modFirst);
    if (pos2 == 0) {
      return true;
    }
    if ((checkIsPrefix) && (
      (pos1 > 0) || (pos2 > 0))) {
      return true;
    }
    return false;
  }

  /**
   * Skips the record itself by identity; whether a match later inside the names counts depends on
   * each other macro's isEnabled.
   */
  private boolean conflictsWithAny(Vector list, MacroRecord record)
  {
    int idx = 0;
    int count = list.size();
    for (int i = 0; i < count; i++)
    {
      MacroRecord existing = (MacroRecord)list.get(i);
      if (existing != record)
      {
        boolean prefix = existing.isEnabled();
        if (macrosConflict(existing.getKeys(), record.getKeys(), prefix))
         {
           idx = 1;
           break;
          }
      }
    }
    return idx != 0;
  }

  /**
   * Checks the system list first, then the user list.
   */
  public boolean conflicts(MacroRecord record)
  {
    boolean result = conflictsWithAny(this.macros, record);
    if (result) {
      return result;
    }

    result = conflictsWithAny(this.userMacros, record);
    return result;
  }

  /**
   * Case-sensitive exact match against every other record in the list; the record itself is
   * skipped by identity.
   */
  public boolean hasDuplicateName(Vector list, MacroRecord record, String name) {
    int count = list.size();
    for (int i = 0; i < count; i++)
    {
      MacroRecord existing = (MacroRecord)list.get(i);
      if ((existing != record) && 
        (existing.name.equals(name))) {
        return true;
      }
    }

    return false;
  }

  public void setEventsEnabled(boolean flag)
  {
    this.eventsEnabled = flag;
  }

  /**
   * Reads a 4-byte count, then for each macro a 4-byte name length, the name bytes in the platform
   * charset, a 4-byte key byte count of at most 512, and one 4-byte code per key. Clears the
   * imported list first and stops at the first truncated or out-of-range field, keeping the macros
   * read so far.
   */
  public void parseImportedMacros(byte[] data, int offset, int length)
  {
    this.importedMacros.clear();
    int end = data.length;
    if ((offset < 0) || (end - offset < 4)) {
      return;
    }
    int count = DialogUtil.readInt(data, offset);
    offset += 4;
    for (int i = 0; i < count; i++)
    {
      if (end - offset < 4) {
        break;
      }
      MacroRecord rec = new MacroRecord();
      // Ports name their system macro by this 1-based number.
      rec.count = i + 1;
      int nameLength = DialogUtil.readInt(data, offset);
      offset += 4;
      if ((nameLength < 0) || (nameLength > end - offset)) {
        break;
      }
      rec.name = new String(data, offset, nameLength);
      offset += nameLength;
      if (end - offset < 4) {
        break;
      }
      int keyBytes = DialogUtil.readInt(data, offset);
      offset += 4;
      if (keyBytes > 512) {
        break;
      }
      // A key byte count of 8 gives two keys; a negative count gives none.
      for (int idx = 0; idx < keyBytes; idx += 4)
      {
        if (end - offset < 4) {
          break;
        }
        KeyEventRecord keyRec = new KeyEventRecord();
        int code = DialogUtil.readInt(data, offset);
        offset += 4;
        // Bit 0x8000 marks a release; the low 15 bits are the scan code that
        // ScanCodeTable.decodeKey turns into a key code and location.
        if ((code & 0x8000) == 0) {
          keyRec.kind = 32769;
        } else {
          keyRec.kind = 32770;
        }
        int scanCode = code & 0x7FFF;
        keyRec.delay = 0;
        int[] key = ScanCodeTable.decodeKey(scanCode);
        keyRec.keyCode = key[0];
        keyRec.keyLocation = key[1];
        rec.data.add(keyRec);
      }
      this.importedMacros.add(rec);
    }
  }

  /**
   * Appends the decoded records to keys, using the format chosen by configure.
   */
  public static void decodeKeys(Vector keys, byte[] buf, int off, int len)
  {
    if (legacyKeyMode) {
      decodeWithTable(keys, buf, off, len);
    } else {
      decodeWithMapper(keys, buf, off, len);
    }
  }

  /**
   * Reads len bytes as 4-byte codes; a code ScanCodeTable cannot map (-1) is skipped.
   */
  private static void decodeWithTable(Vector keys, byte[] buf, int off, int len)
  {
    for (int i = off; i < off + len; i += 4)
    {
      int data = DialogUtil.readInt(buf, i);
      int code = ScanCodeTable.decode(data & 0x7FFF);
      int type = 32769;
      if ((data & 0x8000) != 0)
        type = 32770;
      if (code == -1)
        continue;
      KeyEvent ke = ValueEncoder.toKeyEvent(keyComponent, code);
      KeyEventRecord keyinfo = new KeyEventRecord();
      keyinfo.keyCode = ke.getKeyCode();
      keyinfo.keyLocation = ke.getKeyLocation();
      keyinfo.kind = type;

      keys.add(keyinfo);
    }
  }

  /**
   * Walks table in its iteration order and returns true at the first entry whose whole byte code
   * fits in length and equals data from offset, leaving that entry's key and length in matchedKey
   * and matchedLength. When no entry matches, the two statics hold the last entry tried.
   */
  static boolean matchKeySequence(Map table, byte[] data, int offset, int length)
  {
    boolean found = false;
    for (Map.Entry e : (Set<Map.Entry>) table.entrySet()) {
      matchedKey = ((Integer)e.getKey()).intValue();
      byte[] code = (byte[])e.getValue();
      matchedLength = code.length;
      for (int idx = 0; idx < code.length; idx++) {
        if ((idx >= length) || (code[idx] != data[(offset + idx)])) {
          found = false;
          break;
        }
        found = true;
      }
      if (found) {
        return true;
      }
    }

    return found;
  }

  /**
   * Scans buf from off, trying the press table before the release table at each position. A match
   * appends one record and skips the matched bytes; an unmatched byte is skipped on its own. For
   * example, a 3-byte press code at position 10 adds a press and resumes at 13.
   */
  public static void decodeWithMapper(Vector keys, byte[] buf, int off, int len)
  {
    HashMap regular = KeyMapTables.pressCodes;

    HashMap rf = KeyMapTables.releaseCodes;
    for (int i = off; i < off + len; i++)
    {
      int offset = 1;
      int kind = 32769;
      boolean ok = matchKeySequence(regular, buf, i, off + len - i);
      if (!ok)
      {
        ok = matchKeySequence(rf, buf, i, off + len - i);
        kind = 32770;
      }
      if (ok)
      {
        KeyEvent ke = ValueEncoder.toKeyEvent(keyComponent, matchedKey);

        offset = matchedLength;

        KeyEventRecord ker = new KeyEventRecord();
        ker.keyCode = ke.getKeyCode();
        ker.keyLocation = ke.getKeyLocation();
        ker.kind = kind;

        keys.add(ker);

        // Minus one because the loop's own increment adds the last byte.
        i += offset - 1;
      }
    }
  }
}
