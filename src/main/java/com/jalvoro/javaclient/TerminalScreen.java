/*
 * Emulates a text terminal of up to 24 rows by 80 columns. It draws into a 640x480 image that is
 * pushed to a CanvasPainter after every change. onData handles one message at a time: scroll up,
 * scroll down, move the cursor, or replace one row's text and attributes. Per-row text and
 * attribute caches are kept so the cursor and scrolling can restore the cells under them. A Swing
 * timer firing every 600 ms blinks the cursor and the cells stored in cellAttrs. Expected order:
 * attachHost first, then the row and column counts, then resetScreen; disposeScreen acts only
 * after resetScreen has run.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Timer;

import com.jalvoro.javaclient.product.session.DebugUtil;

public class TerminalScreen
extends BaseScreen implements ActionListener
{
 Graphics2D canvas = null;

 /**
  * One cell is charWidth by lineHeight pixels; glyphs are drawn with their baseline 10 pixels
  * below the top of the cell.
  */
 public static int charWidth = 8;
 public static int lineHeight = 20;
 public static int cursorWidth = charWidth;
 /**
  * The cursor is a bar this tall, drawn 10 pixels below the top of its row.
  */
 public static int cursorHeight = 6;

 Font termFont = new Font("MONOSPACED", Font.PLAIN, 13);

 /**
  * normalCursor is filled with the foreground colour and invertedCursor with the background
  * colour, so drawing the second one erases the bar.
  */
 BufferedImage normalCursor;
 BufferedImage invertedCursor;
 BufferedImage screenImage;

 // Cursor position
 int cursorCol;
 /**
  * Both are -1 while no cursor has been placed; drawing and blinking skip the cursor in that
  * state.
  */
 int cursorRow;
 Timer blinkTimer;
 /**
  * Flipped on every timer tick; it selects which half of the blink is drawn.
  */
 boolean blinkOn;

 /**
  * Size of the used terminal area, set by setColumnCount and setRowCount. Clearing, scrolling and
  * full-line fills use it instead of the full image size.
  */
 int pixelWidth;
 int pixelHeight;


 // 16-color palette
 Color palette[] =
 {
  Color.black,			// 0  - black
  Color.blue,			// 1  - dark blue
  Color.green,			// 2  - dark green
  Color.cyan,			// 3  - dark cyan
  Color.red,			// 4  - dark red
  Color.magenta,		// 5  - dark magenta
  new Color(0x80, 0x40, 0),	// 6  - dark yellow (actually brown)
  new Color(0xd4, 0xd0, 0xc8),	// 7  - dark white
  new Color(0x58, 0x58, 0x58),	// 8  - bright black
  new Color(0x9f, 0x9f, 0xff),	// 9  - bright blue
  new Color(0x9f, 0xff, 0x9f),	// 10 - bright green
  new Color(0xc1, 0xff, 0xff),	// 11 - bright cyan
  new Color(0xff, 0x9f, 0x9f),	// 12 - bright red
  new Color(0xff, 0xc1, 0xff),	// 13 - bright magenta
  Color.yellow,			// 14 - bright yellow
  Color.white,			// 15 - bright white
 };

 Color foreground = palette[15];
 Color background = palette[0];

 // (X << 16 | Y) -> (ATTR << 24 | CHAR)
 Map cellAttrs = new LinkedHashMap();

 // A cache of text lines displayed on screen, used when drawing
 // the cursor over non-inverted character.
 String lineText[] = new String[24];
 /**
  * Each row gets 80 attribute bytes in attachHost. lineText entries stay null until their row
  * first arrives, and isCellInRange checks for that.
  */
 byte lineAttrs[][] = new byte[24][];

 /**
  * Starts true and becomes false only in resetScreen, so disposeScreen does nothing before the
  * screen has been reset.
  */
 boolean disposed = true;
 /**
  * Attribute bits are tested on each cell's attribute byte: CACHED adds the cell to the blink map,
  * INVERTED draws it reversed, and the other bits are not read by the code here.
  */
 public static int ATTR_CACHED		= 0x20;		// Cell is kept in cellAttrs and redrawn on each blink
 public static int ATTR_INVERTED	= 0x80;
 public static int ATTR_BOLD		= 0x01;
 public static int ATTR_UNDERLINE	= 0x04;
 private CanvasPainter screenHost;


 public TerminalScreen(int index)
 {
  super(index);
 }


 @Override
 void setZoom(float zoom)
 {
  // The argument is ignored; the scale is always 1.
  scale = 1;
 }


 @Override
 public BufferedImage getScreenImage()
 {
  return screenImage;
 }

 public void attachHost(CanvasPainter screenHost)
 {
  // Rebuilds all drawing state for a new host: the cursor images, the 640x480 screen image and its
  // Graphics. The cursor starts hidden, the blink timer is restarted, the pixel size is zero and
  // the caches are empty.
  super.resetState(false);

  this.screenHost = screenHost;

  normalCursor = new BufferedImage(cursorWidth, cursorHeight, BufferedImage.TYPE_INT_RGB);
  invertedCursor = new BufferedImage(cursorWidth, cursorHeight, BufferedImage.TYPE_INT_RGB);
  screenImage = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);

  canvas = screenImage.createGraphics();
  canvas.setFont(termFont);

  Graphics2D ng = normalCursor.createGraphics();
  ng.setColor(foreground);
  ng.fillRect(0, 0, cursorWidth, cursorHeight);
  ng.dispose();

  Graphics2D ig = invertedCursor.createGraphics();

  ig.setColor(background);
  ig.fillRect(0, 0, cursorWidth, cursorHeight);
  ig.dispose();

  cursorRow = -1;
  cursorCol = -1;

  // The old timer is stopped before it is replaced, so two timers never tick on the same screen.
  if (blinkTimer != null)
   blinkTimer.stop();
  blinkTimer = new Timer(600, this);
  blinkTimer.start();
  blinkOn = false;

  pixelWidth = 0;
  pixelHeight = 0;

  cellAttrs.clear();

  for (int i = 0; i < lineAttrs.length; i++)
   lineAttrs[i] = new byte[80];
 }


 public void disposeScreen()
 {
	 if (disposed) return;
	 DialogUtil.releaseImage(this.screenImage);
	 if (blinkTimer != null) blinkTimer.stop();

	 disposed = true;
 }

 void resetScreen()
 {
	 // The screen is cleared only over pixelWidth by pixelHeight, so the counts must be set first;
	 // after attachHost alone both are zero and nothing is cleared.
	 cursorRow = -1;
	 cursorCol = -1;
	 cellAttrs.clear();
	 canvas.setColor(Color.black);
	 canvas.fillRect(0, 0, pixelWidth, pixelHeight);

	 if (blinkTimer != null) blinkTimer.start();
	 disposed = false;
 }


 public int setColumnCount(int columns)
 {
  // Example: 80 columns give 640 pixels.
  pixelWidth = columns * charWidth;
  return pixelWidth;
 }


 public int setRowCount(int rows)
 {
  // One extra pixel is added; 24 rows give 481.
  pixelHeight = rows * lineHeight + 1;
  return pixelHeight;
 }


 public boolean isDisposed() {
	 return disposed;
 }


 /**
  * Draws one cell in reverse video: a foreground-coloured box with the character in the background
  * colour.
  */
 void drawCell(int x, int y, String chr)
 {
  canvas.setColor(foreground);
  canvas.fillRect(x, y, charWidth, lineHeight);

  canvas.setColor(background);
  canvas.drawString(chr, x, y + 10);
 }


 /**
  * When attrs is given, the attribute for character i is attrs[start + i]; this lets onData pass
  * the raw message buffer.
  */
 void drawText(int x, int y, String line, byte attrs[], int start, int clen,
  boolean fullLine)
 {
  if (fullLine)
  {
   canvas.setColor(background);
   canvas.fillRect(x, y, pixelWidth, lineHeight);
  }

  int len = line.length();
  for (int i = 0; i < len; i++)
  {
   canvas.setColor(foreground);
   canvas.setBackground(background);

   String chr = line.substring(i, i + 1);

   if (attrs == null)
   {
    canvas.drawString(chr, x + (i * charWidth), y + 10);
    continue;
   }

   // Cell key is x shifted up 16 bits, ORed with y; the cell at (16,40) gives 0x00100028.
   Integer pos = new Integer((x + i * charWidth << 16) | y);

   if ((attrs[start + i] & ATTR_CACHED) != 0)
   {
    // The value packs the attribute byte into bits 24 to 31 and the character code into the low
    // bits. The attribute is a signed byte, so high attribute bits still land in the top byte
    // after the shift.
    Integer cattr = new Integer((int)attrs[start + i] << 24 | (int)chr.toCharArray()[0]);
    cellAttrs.put(pos, cattr);
    canvas.drawString(chr, x + i * charWidth, y + 10);
    continue;
   }

   // Writing a cell without the cached bit drops any older blinking entry at that spot, so the
   // timer stops drawing over it.
   Integer cattr = (Integer)cellAttrs.remove(pos);

   if ((attrs[start + i] & ATTR_INVERTED) != 0)
   {
    drawCell(x + i * charWidth, y, chr);
    continue;
   }

   canvas.drawString(chr, x + i * charWidth, y + 10);
  }
 }


 void flushFrame()
 {
  // When the host is ready the whole 640x480 area is painted; otherwise a plain redraw is asked
  // for.
  if (screenHost.isReady())
  {
   screenHost.paintRegion(0, 0, 640, 480, true);
  }
  else
	  screenHost.redraw();
 }


 /**
  * Synchronized with actionPerformed so a blink tick never draws into the image halfway through a
  * message.
  */
 @SuppressWarnings("deprecation")
public synchronized void
 onData(byte data[], int offset, int length)
 {
  // The first two bytes are read big-endian; values not matched below are treated as a row number.
  int opcode = ((int)(data[offset] & 0xff) << 8 | (int)(data[offset + 1] & 0xff)) & 0xffff;

  // Screen scroll
  if (opcode == 0x7e01)
  {
   // The third byte counts rows; for example, 2 rows move the picture up 40 pixels.
   int shift = ((int)data[offset + 2] & 0xff) * lineHeight;
   int width = pixelWidth;
   int height = pixelHeight;

   // Erase the cursor before scrolling
   drawCursor(cursorCol, cursorRow);

   // The image is copied onto itself shifted up, then the rows that scrolled in are filled with
   // the background colour.
   canvas.drawImage(screenImage, 0, 0, width, height - shift, 0,
    shift, width, height, null);

   canvas.setColor(background);
   canvas.fillRect(0, height - shift, pixelWidth, shift);

   scrollCaches((int)data[offset + 2] & 0xff);
  }

  // Screen scroll down (reverse)
  else if (opcode == 0x7e02)
  {
   int shift = ((int)data[offset + 2] & 0xff) * lineHeight;
   int width = pixelWidth;
   int height = pixelHeight;

   // Erase the cursor before scrolling
   drawCursor(cursorCol, cursorRow);

   // Copy the screen to a temporary image before shifting it
   BufferedImage shiftImage = new BufferedImage(width + 1, height + 1, BufferedImage.TYPE_INT_RGB);
   Graphics2D shiftGraphics = (Graphics2D)shiftImage.getGraphics();
   shiftGraphics.drawImage(screenImage, 0, 0, width, height,
    0, 0, width, height, null);

   // Push it down
   Graphics2D g = (Graphics2D)canvas.create();
   g.drawImage(shiftImage, 0, shift, width, height,
    0, 0, width, height - shift, null);

   g.setColor(background);
   g.fillRect(0, 0, pixelWidth, shift);
   g.dispose();

   // A negative count tells scrollCaches to shift down.
   scrollCaches(-((int)data[offset + 2] & 0xff));
  }

  // Draw cursor
  else if (opcode == 0x7e00)
  {
   // Erase old position
   if (cursorCol != -1 && cursorRow != -1)
    drawCursor(cursorCol, cursorRow);

   cursorCol = (int)data[offset + 2] & 0xff;
   cursorRow = (int)data[offset + 3] & 0xff;
  }


  // Update line text and attributes
  else
  {
   int line = ((int)(data[offset] & 0xff) << 8 | (int)(data[offset + 1] & 0xff)) & 0xffff;

   try
   {
    // Guards against messages shorter than the two-byte header or longer than the buffer, and
    // against row numbers with no cache slot.
    if (length < 2 || offset + length > data.length) return;
    if (line >= lineText.length || lineAttrs[line] == null) return;

    // The payload holds tlen characters followed by tlen attribute bytes; a length of 162 gives an
    // 80-character row.
    int tlen = (length - 2) / 2;
    String str = new String(data, offset + 2, tlen, "ISO-8859-1");

    DebugUtil.logMessage(String.format("termainl:str all:%d--%s", line, str));

    StringBuffer sb = new StringBuffer(80);
    sb.append(str);

    // The cached row is padded with spaces to 80 columns, so the cursor can always read a
    // character at any column.
    for (int i = str.length(); i < 80; i++)
     sb.append(" ");


    lineText[line] = sb.toString();
    int attrStart = offset + tlen + 2;
    // Copies up to the row's 80-byte capacity, limited only by the end of the buffer.
    int attrLen = Math.min(lineAttrs[line].length, data.length - attrStart);
    if (attrLen > 0)
     System.arraycopy(data, attrStart, lineAttrs[line], 0, attrLen);

    // The full line is cleared first, then each character is drawn with its attribute taken from
    // the message.
    drawText(0, line * lineHeight, str, data, offset + tlen + 2, tlen, true);
   }

   catch (UnsupportedEncodingException e) {
       DebugUtil.logException("", e);
   }
  }

  // Push the updated image to the host
  flushFrame();
 }


 /**
  * Moves the text, attribute and blink-cell caches with the pixels, up by rows, or down when rows
  * is negative. Lines scrolled in are blank, as their pixels are.
  */
 void scrollCaches(int rows)
 {
  // The clones are shallow, so rows are reused by reference instead of copied. Example: rows 1
  // moves row 1 to row 0, and row 23 becomes blank.
  String[] text = lineText.clone();
  byte[][] attrs = lineAttrs.clone();
  for (int i = 0; i < lineText.length; i++)
  {
   int from = i + rows;
   boolean kept = from >= 0 && from < lineText.length;
   lineText[i] = kept ? text[from] : String.format("%80s", "");
   lineAttrs[i] = kept ? attrs[from] : new byte[80];
  }

  int shift = rows * lineHeight;
  Map moved = new LinkedHashMap();
  for (Iterator it = cellAttrs.entrySet().iterator(); it.hasNext();)
  {
   Map.Entry e = (Map.Entry)it.next();
   int p = ((Integer)e.getKey()).intValue();
   // Blinking cells move by the same pixel shift as the image; cells pushed outside 0 to
   // pixelHeight are dropped.
   int y = (p & 0xffff) - shift;
   if (y >= 0 && y < pixelHeight)
    moved.put(new Integer((p & 0xffff0000) | y), e.getValue());
  }
  cellAttrs.clear();
  cellAttrs.putAll(moved);
 }


 void drawAttrCell(int pos, int attr, boolean blink, boolean emptySpace,
  Graphics2D xcanvas)
 {
  // The attribute byte sits in the top 8 bits, the cell position in the key, and the character in
  // the low byte of attr.
  int fg = attr >> 24;
  int cx = pos >> 16;
  int cy = pos & 0xffff;

  // The blank half of the blink just fills the cell with the background colour.
  if (blink)
  {
   xcanvas.setColor(background);
   xcanvas.setBackground(background);
   xcanvas.fillRect(cx, cy, charWidth, lineHeight);
   return;
  }

  // Inverted cells are cleared first, so the redrawn glyph is not drawn over old pixels.
  if (emptySpace)
  {
   xcanvas.setColor(background);
   xcanvas.fillRect(cx, cy, charWidth, lineHeight);
  }


  xcanvas.setColor(foreground);
  xcanvas.setBackground(background);

  // The character comes only from the low byte of the value.
  byte b[] = new byte[1];
  b[0] = (byte)(attr & 0xff);
  xcanvas.drawString(new String(b), cx, cy + 10);
 }


 /**
  * Erases the cursor bar by drawing the background-filled image over it, then redraws the
  * character below it.
  */
 void drawCursor(int col, int row)
 {
  if (!isCellInRange(col, row))
   return;

  canvas.drawImage(invertedCursor, col * charWidth, row * lineHeight + 10, null);

  // Restore the character under the cursor
  String chr = lineText[row].substring(col, col + 1);

  // Cached cells are skipped here; the blink timer redraws them.
  if ((lineAttrs[row][col] & ATTR_CACHED) == 0)
   drawText(col * charWidth, row * lineHeight, chr, null, 0, 0, false);

  // Inverted cells are redrawn with drawCell, so their reverse-video box is restored over the
  // erased bar.
  if ((lineAttrs[row][col] & ATTR_INVERTED) != 0)
   drawCell(col * charWidth, row * lineHeight, chr);
 }


 private boolean isCellInRange(int col, int row)
 {
  // Rejects the -1 hidden-cursor position and rows whose text has not yet arrived.
  return row >= 0 && row < lineText.length && lineText[row] != null
   && lineAttrs[row] != null && col >= 0 && col < lineAttrs[row].length
   && col < lineText[row].length();
 }


 void drawCursorAt(int col, int row)
 {
  if (!isCellInRange(col, row))
   return;

  // Over an inverted cell the background-coloured bar is used, so the cursor stays visible against
  // the reverse-video box.
  BufferedImage img = normalCursor;
  if ((lineAttrs[row][col] & ATTR_INVERTED) != 0)
   img = invertedCursor;

  // Draws at the cursor fields, not at the arguments; the timer passes the same values.
  canvas.drawImage(img, cursorCol * charWidth, cursorRow * lineHeight + 10, null);
 }


 @Override
 public synchronized void actionPerformed(ActionEvent event)
 {
  boolean paint = false;

  // Blink cursor
  if (cursorCol != -1 && cursorRow != -1)
  {
   // When blinkOn is false the bar is erased; when it is true the bar is drawn.
   if (!blinkOn)
    drawCursor(cursorCol, cursorRow);
   else
    drawCursorAt(cursorCol, cursorRow);

   paint = true;
  }

  // Blink cached attribute cells
  int size = cellAttrs.size();

  Iterator it = cellAttrs.entrySet().iterator();
  // Exactly size entries are read; onData cannot change the map during this loop because both
  // methods are synchronized.
  for (int i = 0; i < size; i++)
  {
   Map.Entry pair = (Map.Entry)it.next();

   Integer pos = (Integer)pair.getKey();
   int attr = ((Integer)pair.getValue()).intValue();


   // Cached cells are blanked in the half where the cursor is drawn, and redrawn in the half where
   // it is erased.
   boolean blank = blinkOn;
   boolean erase = false;

   if (((attr >> 24) & ATTR_INVERTED) != 0)
   {
    erase = true;
   }

   drawAttrCell(pos.intValue(), attr, blank, erase, canvas);
   paint = true;
  }

  if (paint)
   flushFrame();

  // Flipped only after drawing, so consecutive ticks alternate between the two phases.
  blinkOn = !blinkOn;
 }

}
