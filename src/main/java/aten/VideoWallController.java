/*
 * Drives a viewer for a single-port session or a video wall tile, through one shared instance.
 * startSession and startWall copy the 16-byte session id and the 8-byte dongle id into fields that
 * getSessionInfo, sendPacket and the wall task read later. startSession then reports access, shows
 * the port menu, loads the blade servers and sets the window state, while startWall starts a
 * TvWallTask thread. That task calls back into parseChannel, sendPacket, waitForStatus,
 * fitFontWidth and renderTvWall. renderTvWall scales an Image or an off-screen JFrame and hands
 * the pixels, prefixed by size and id, to the matching DeviceSession's frame.
 */
package aten;

import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.DeviceSession;
import aten.CC2000Agent.DeviceSession2;
import aten.CC2000Agent.PortBinding;
import aten.CC2000Agent.bytes.ByteKey;
import aten.client.ErrorReporter;
import aten.client.PortMenu;
import aten.core.AppSettings;
import aten.utils.BufferHolder;
import aten.utils.Data.DataConversion;
import aten.utils.Data.SettingsManager;

import com.jalvoro.javaclient.AppLauncher;
import com.jalvoro.javaclient.BladeServer;
import com.jalvoro.javaclient.Command;
import com.jalvoro.javaclient.Product;
import com.jalvoro.javaclient.ApplicationFrame;
import com.jalvoro.javaclient.product.cn8000.CN8000ProductImp;
import com.jalvoro.javaclient.product.session.DebugUtil;
import com.jalvoro.javaclient.product.session.KNProductImp;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

public class VideoWallController implements ConnectionHandler {


   /**
    * Created on first use by the synchronized getInstance, so every caller shares the same ids,
    * thread and flags.
    */
   private static VideoWallController instance = null;
   public int status = 0;
   /**
    * Allocated on the first start call and then overwritten in place by later calls.
    */
   public byte[] sessionId = null;
   public byte[] dongleId = null;
   /**
    * The current wall capture thread; startWall interrupts a live one before replacing it.
    */
   private Thread wallThread = null;
   /**
    * The last access flag reported through sendMessage, so that message goes out only when the
    * flag changes.
    */
   private boolean sending = false;
   private boolean wallRunning = false;
   /**
    * While false, sendPacket appends its 7 trailer bytes to access packets for KN products whose
    * video is ready.
    */
   private boolean active = false;
   int threadCount = 0;

   public void setActive(boolean s) {
      active = s;
   }

   /**
    * Private, so instances come only from getInstance. It also installs the ErrorReporter as the
    * viewer listener that startSession registers with.
    */
   private VideoWallController() {

      AppSettings.viewerListener = ErrorReporter.getInstance();
   }


   public static synchronized ConnectionHandler getInstance() {
      if (instance == null) {
         instance = new VideoWallController();
      }
      return instance;
   }


   /**
    * Reads len ASCII characters at off as a decimal number and returns it minus one, so "12" gives
    * 11 and "00" gives -1. Text that is not a number makes Integer.parseInt throw
    * NumberFormatException.
    */
   byte parseChannel(byte b[], int off, int len) {
      String s = new String(b, off, len);
      int ind = Integer.parseInt(s, 10);
      return ((byte) (ind - 1));//index start with 0
   }

   /**
    * sid must hold at least 16 bytes and did at least 8. Both are copied into the shared fields
    * first, so that sendPacket and showPort see the new ids. Always returns 0.
    */
   @Override
   public int startSession(byte[] sid, byte[] did, byte[] pos, String bladeHost,String bladePort, PortBinding portBind) {
      int viewState = 0;

      if (sessionId == null)
         sessionId = new byte[16];
      if (dongleId == null)
         dongleId = new byte[8];
      System.arraycopy(sid, 0, sessionId, 0, 16);
      System.arraycopy(did, 0, dongleId, 0, 8);
      DeviceSession2 ds = portBind.getSession();
      // Mode 6 parses session id characters 12–15 and mode 7 parses the hex text of the dongle id.
      // In both modes the value from characters 12–13 is passed to sendFlags first.
      if (ds.getConnectMode() == 6) {
         byte chn26 = parseChannel(sessionId, 12, 2);
         byte sub26 = parseChannel(sessionId, 14, 2);
         try {
            ((CN8000ProductImp) ds.getConnector().getTransport()).getProtocolWriter().sendFlags(chn26, sub26, (byte) 1);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      if (ds.getConnectMode() == 7) {
         byte chn26[] = DataConversion.bytesToHex(dongleId).getBytes();
         byte sub26 = parseChannel(chn26, 12, 2);
         byte chn = parseChannel(chn26, 14, 2);
         try {
            ((CN8000ProductImp) ds.getConnector().getTransport()).getProtocolWriter().sendFlags(sub26, chn, (byte) 1);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // viewState becomes 1 in view mode, so sendStatus below receives true only when the manager
      // is not in view mode.
      if (DeviceClientManager.getInstance().isViewMode())
         viewState = 1;

      // Reports no access; if the last reported flag was true, this also sends the access-change
      // message with type 0.
      sendPacket(dongleId, false, ds);

      AppSettings.viewerListener.registerViewer(0, ds.getConnector().getSession().getWindow());

      SettingsManager.applyModeSettings();
      // The port menu receives the session id, not the dongle id.
      showPort(sessionId);
      updateBladeServer(bladeHost, bladePort);
      sendStatus((viewState == 0), pos, ds);

      return 0;
   }

   private void showPort(byte[] did) {
      DebugUtil.logMessage("Show port: dongle id=" + new String(did));
      // The new PortMenu is not kept here, so the next lines depend on its constructor having set
      // PortMenu.instance.
      if (PortMenu.instance==null)
      {
    	  new PortMenu(AppState.mainFrame);
      }
      PortMenu.instance.updateForDid(did);
      PortMenu.instance.sendSlotCommand();
   }


   /**
    * A null list or port clears the blade list with parseSequences(null) and skips notifyKey.
    * Otherwise sevPort must be decimal text.
    */
   void updateBladeServer(String bladeList, String sevPort) {
      if (bladeList == null || sevPort == null) {
         BladeServer.getInstance().parseSequences(null);
         return;
      }
      BladeServer.getInstance().parseSequences(bladeList);
      BladeServer.getInstance().notifyKey(Integer.parseInt(sevPort, 10));
   }


   /**
    * pos holds x in bytes 0–1 and y in bytes 2–3, each high byte signed. For example,
    * {0x01,0x02,0x00,0x10} gives x = 258 and y = 16, while all 0xFF gives -1,-1, which selects
    * viewMode 1. A null pos gives viewMode 2 at 0,0.
    */
   public int sendStatus(boolean isviewmode, byte[] pos, DeviceSession2 ds) {
      int x = 0;
      int y = 0;
      int viewMode = 0;
      if (pos != null) {
         x = (int) ((pos[0] << 8) + (pos[1] & 0xff));
         y = (int) ((pos[2] << 8) + (pos[3] & 0xff));
         if (x == -1 && y == -1)
            viewMode = 1;
      } else
         viewMode = 2;


      ds.getConnector().getSession().getWindow().applyWindowState(isviewmode, x, y, viewMode);


      if (isviewmode)
      {
         byte[] retData = new byte[2];
         for (int i = 0; i < 2; i++)
            retData[i] = 0;
      }
      return (0);
   }

   /**
    * Wraps cmd in a packet with code 13 and passes it to the viewer handler as command 14. The
    * first two bytes hold the length counted from byte 2: a low byte, then 3 more bits. With an
    * 8-byte dongle id the length is 10 and 12 bytes are sent; the trailer raises these to 17 and
    * 19.
    */
   public int sendPacket(byte[] cmd, boolean hasAccess, DeviceSession2 ds) {
      // The access-change message goes out only when hasAccess differs from the flag last sent.
      if (hasAccess != sending) {
         int cType = 0;
         if (hasAccess)
            cType = 1;
         sending = hasAccess;
         sendMessage(cType, ds);
      }
      int clen = 0;

      if (cmd != null)
         clen = cmd.length;
      // The 64 spare bytes leave room for the 7-byte trailer.
      byte[] pkgBuffer = new byte[4 + clen + 64];
      int pCmd = 13;
      pkgBuffer[0] = (byte) ((clen + 2) & 0xff);
      pkgBuffer[1] = (byte) (((clen + 2) >> 8) & 7);
      pkgBuffer[2] = (byte) ((pCmd >> 8) & 0xff);
      pkgBuffer[3] = (byte) (pCmd & 0xff);
      if (clen > 0)
         System.arraycopy(cmd, 0, pkgBuffer, 4, clen);
      int len = 4 + clen;
      // The trailer is added only when there is access, the handler is a KN product with video
      // ready, and setActive has not set active.
      if (hasAccess && isKnProduct(ds) && !active) {
         pkgBuffer[len++] = 'E';
         pkgBuffer[len++] = 'T';
         pkgBuffer[len++] = 1;
         pkgBuffer[len++] = 'K';
         pkgBuffer[len++] = 2;
         pkgBuffer[len++] = 0;
         pkgBuffer[len++] = 0;
         pkgBuffer[0] = (byte) ((len - 2) & 0xff);
         pkgBuffer[1] = (byte) (((len - 2) >> 8) & 7);
      }
      Command send = new Command();
      send.data = pkgBuffer;
      send.length = len;
      send.offset = 0;

      // Outside view mode, the viewer window is shown before the packet goes out.
      if (!DeviceClientManager.getInstance().isViewMode()) {
         ds.getConnector().getSession().getWindow().setVisible(true);
      }
      int sType = 14;
      ds.getConnector().getSession().getWindow().hostWindow.getHandler().processCommand(sType, send);

      String serverName = "";
      if (AppState.aliases != null)
         serverName = AppState.aliases[0];

      // Refreshes the session title from the stored session id once one has been set.
      if (sessionId != null)
         DeviceSession.getSession(ds.getSessionId()).updateTitleFromPort(sessionId);
      return 0;
   }

   /**
    * Tells whether the viewer's handler is a KN product with video ready.
    */
   public boolean isKnProduct(DeviceSession2 ds) {
      boolean ret = false;

      Product dataHandler = ds.getConnector().getSession().getWindow().hostWindow.getHandler();
      if (dataHandler instanceof KNProductImp)
         ret = ((KNProductImp) dataHandler).isVideoReady();
      return ret;
   }

   /**
    * Command 16 carries only the type field: 1 when access was just granted, 0 when it was
    * withdrawn.
    */
   private void sendMessage(int tp, DeviceSession2 ds) {
      Command send = new Command();
      send.type = tp;
      int sType = 16;
      ds.getConnector().getSession().getWindow().getHandler().processCommand(sType, send);
   }


   /**
    * Returns -1 until a start call has stored both ids. Otherwise it copies 16 and 8 bytes into
    * the caller's arrays, which must be at least that long.
    */
   @Override
   public int getSessionInfo(byte[] sid, byte[] did) {
      if (dongleId == null || sessionId == null)
         return (-1);
      System.arraycopy(sessionId, 0, sid, 0, 16);
      System.arraycopy(dongleId, 0, did, 0, 8);

      return 0;
   }

   /**
    * Asks the viewer found by index for its status with command 17; waitForStatus interprets the
    * result.
    */
   private int queryStatus(int sessionId) {
      Command cmd = new Command();
      ApplicationFrame viewerFrame = ApplicationFrame.findInstance(sessionId);
      return viewerFrame.hostWindow.getHandler().processCommand(17, cmd);
   }

   /**
    * Stops on status 2; on status 4, after putting the handler name in errInfo[0]; on status 0
    * after 50 s; or on status 1 or 3 after 5 s. It returns the last status read, so a steady
    * status 3 returns after about 5000 ms. errInfo needs at least one slot.
    */
   int waitForStatus(String[] errInfo, int sessionId) throws InterruptedException {
      final long MAX_PASSBY_TIME = 50000;
      final long MIN_PASSBY_TIME = 5000;
      boolean done = false;
      int status = queryStatus(sessionId);
      long first = System.currentTimeMillis();
      long ms = 0;
      int count = 0;
      while (!done) {
         Thread.sleep(10);
         count++;
         status = queryStatus(sessionId);
         if (status == 2) {
            done = true;
         } else {
            if (status == 4) {
               done = true;
               errInfo[0] = ApplicationFrame.findInstance(sessionId).hostWindow.getHandler().getName();
            } else {
               long now = System.currentTimeMillis();
               long deltams = 0;
               // If the clock reads earlier than the start time, elapsed time is computed as if
               // the clock had wrapped past Long.MAX_VALUE.
               if (now >= first)
                  deltams = (now - first);
               else
                  deltams = ((Long.MAX_VALUE) - first) + now;
               if ((deltams >= MAX_PASSBY_TIME && status == 0) || (deltams >= MIN_PASSBY_TIME && ((status == 3 || status == 1)))) {
                  done = true;
               }
            }
         }
      }
      return status;
   }

   /**
    * Sends only a 24-byte header, with width and height zero and the 16-byte id at offset 8;
    * imageType is not read.
    */
   private int sendImageBytes(int imageType, byte[] sid, int sessionId) {
      byte[] imgBytes = new byte[24];
      ByteUtil.putInt(imgBytes, 0, 0);
      ByteUtil.putInt(imgBytes, 4, 0);
      System.arraycopy(sid, 0, imgBytes, 8, 16);

      DeviceSession ds = DeviceSession.getSession(sessionId);
      if (ds == null)
         return -1;
      // Delivery happens only when ByteKey.bytesEqual matches the id against the dongle id of the
      // session's port. A missing session returns -1, while a mismatch still returns 0.
      if (ByteKey.bytesEqual(sid,
              ds.getPort().getPort().dongleId)) {

         if (ds.getFrame() != null) {
            ds.getFrame().decodeFrame(imgBytes, 0, imgBytes.length);
         }

         DeviceClientManager.getInstance().handleOpen(null);
      }
      return 0;
   }

   // Paints the frame off-screen, scales it to w2 x h2 and sends the pixels to the session.
   private int captureFrame(int imageType, int w2, int h2, byte[] sbytes, javax.swing.JFrame frame, int sessionId) {
      BufferedImage image = null;
      Image image2 = null;
      javax.swing.JFrame f = frame;
      f.setAlwaysOnTop(false);
      Point p = f.getLocation();
      // Moving the frame to 4000,3000 before showing it keeps it off the visible area while it is
      // laid out and painted.
      f.setLocation(4000, 3000);
      f.setVisible(true);
      int i = 0;
      // Waits in 100 ms steps, giving up after 41 tries (about 4 s), for the frame to get a
      // nonzero size.
      while ((f.getWidth() <= 0 || f.getHeight() <= 0))   //wait for initialize of f
      {
         try {
            Thread.sleep(100);
         } catch (Exception e) {
            e.printStackTrace();
         }
         i++;
         if (i > 40)
            break;
      }

      image = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_INT_RGB);
      f.paintComponents(image.getGraphics());
      f.setVisible(false);
      f.setLocation(p);
      // getScaledInstance gives an Image, which is drawn into a new RGB buffer so that getRGB can
      // read w2 x h2 packed pixels.
      image2 = image.getScaledInstance(w2, h2, Image.SCALE_SMOOTH);
      image = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_RGB);
      image.getGraphics().drawImage(image2, 0, 0, null);

      int[] data = image.getRGB(0, 0, w2, h2, null, 0, w2);
      // The width goes at offset 0, the height at 4, the 16-byte id at 8, then 4 bytes per pixel
      // from 24. A 256 x 192 tile therefore needs 24 + 196608 bytes.
      byte[] imgBytes = new byte[8 + 4 * data.length + 16];
      ByteUtil.putInt(imgBytes, 0, w2);
      ByteUtil.putInt(imgBytes, 4, h2);
      System.arraycopy(sbytes, 0, imgBytes, 8, 16);
      ByteUtil.writeInts(imgBytes, 24, data);

      DeviceSession ds = DeviceSession.getSession(sessionId);
      if (ds == null)
         return -1;
      if (ByteKey.bytesEqual(sbytes, ds.getPort().getPort().dongleId)) {
         if (ds.getFrame() != null) {
            ds.getFrame().decodeFrame(imgBytes, 0, imgBytes.length);
         }
         DeviceClientManager.getInstance().handleOpen(null);
      }
      return 0;
   }

   /**
    * Uses the same scaling, byte layout and delivery rule as captureFrame, but starts from an
    * existing Image instead of painting a frame.
    */
   private int captureImage(int imageType, int w2, int h2, byte[] sbytes, Image image, int sessionId) {
      Image image2 = null;
      image2 = image.getScaledInstance(w2, h2, Image.SCALE_SMOOTH);
      BufferedImage image3 = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_RGB);
      image3.getGraphics().drawImage(image2, 0, 0, null);

      int[] data = image3.getRGB(0, 0, w2, h2, null, 0, w2);
      byte[] imgBytes = new byte[8 + 4 * data.length + 16];
      ByteUtil.putInt(imgBytes, 0, w2);
      ByteUtil.putInt(imgBytes, 4, h2);
      System.arraycopy(sbytes, 0, imgBytes, 8, 16);        // append sid session id fit 16
      ByteUtil.writeInts(imgBytes, 24, data);

      DeviceSession ds = DeviceSession.getSession(sessionId);
      if (ds == null)
         return -1;
      if (ByteKey.bytesEqual(sbytes, ds.getPort().getPort().dongleId)) {
         if (ds.getFrame() != null) {
            ds.getFrame().decodeFrame(imgBytes, 0, imgBytes.length);
         }
         DeviceClientManager.getInstance().handleOpen(null);
      }
      return 0;
   }

   /**
    * This grabs a Java Image object, or a Java JFrame object, and
    * converts it into a byte array for the session, scaled to the
    * requested size. Without a size or image only the header is sent.
    *
    * @param obj       The BufferHolder containing the Image or JFrame.
    * @return 0 on success, -1 on error.
    */

   int renderTvWall(int imageType, int page, int scan, Object obj, int sessionId) {
      BufferHolder bh = null;
      try {
         // A null obj casts without error and is caught by the check below; any other object that
         // is not a BufferHolder throws ClassCastException and returns -1.
         bh = (BufferHolder) obj;
         if (obj == null) {
            DebugUtil.logMessage("TV Wall error.");
            return -1;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return -1;
      }
      Object payload = bh.payload;

      // Each size outside 8–1600 wide or 8–1200 high falls back on its own to 256 or 192, so page
      // 1920 with scan 1080 gives 256 x 1080.
      if (page > 0 && scan > 0 && payload != null) {
         int w2 = 256;
         int h2 = 192;
         if (page <= 1600 && page >= 8) {
            w2 = page;
         }
         if (scan <= 1200 && scan >= 8) {
            h2 = scan;
         }
         // JFrame is tested first; a payload that is neither a JFrame nor an Image returns -1.
         if (payload instanceof JFrame) {
            return captureFrame(imageType, w2, h2, bh.bytes, (javax.swing.JFrame) payload, sessionId);
         } else {
            if (payload instanceof Image) {
               return captureImage(imageType, w2, h2, bh.bytes, (Image) payload, sessionId);
            }
         }
      } else {
         return sendImageBytes(imageType, bh.bytes, sessionId);
      }

      return -1;
   }

   /**
    * Tries plain fonts from size 15 down to 1 and keeps the first whose text width is under
    * maxWidth. That font stays set on g and its width is returned. If even size 1 is too wide,
    * size 1 stays set.
    */
   int fitFontWidth(Graphics2D g, String txt, int maxWidth) {
      int low = 15;
      int width = 100;
      for (int i = low; i > 0; i--) {
         g.setFont(new Font("Default", Font.PLAIN, i));
         width = g.getFontMetrics().stringWidth(txt);
         if (width < maxWidth)
            break;
      }
      return (width);
   }

   /**
    * Returns 0 as soon as the thread starts, without waiting for the capture. The task's holder
    * gets the first 16 bytes of sid, which the render methods place after the size header.
    */
   @Override
   public int startWall(byte[] sid, byte[] did, int screenWidth, int screenHeight, int sessionValue) {
      if (sessionId == null)
         sessionId = new byte[16];
      if (dongleId == null)
         dongleId = new byte[8];
      System.arraycopy(sid, 0, sessionId, 0, 16);
      System.arraycopy(did, 0, dongleId, 0, 8);

      ApplicationFrame viewerFrame = ApplicationFrame.findInstance(sessionValue);
      if (viewerFrame != null) {
         viewerFrame.hostWindow.setVisible(false);
      }

      // The old thread is interrupted but not waited for.
      if (wallThread != null && wallThread.isAlive())
         wallThread.interrupt();
      int sessionIndex = sessionValue;
      BufferHolder bh = new BufferHolder();
      System.arraycopy(sid, 0, bh.bytes, 0, 16);
      wallThread = new Thread(new TvWallTask(this, sessionIndex, bh, screenWidth, screenHeight));
      wallThread.start();

      return (0);
   }

   @Override
   public byte[] getPosition() {
      // Uses the active client's window location and puts x in bytes 0–1 and y in bytes 2–3, the
      // positions sendStatus reads.
      Point screenPos = ApplicationFrame.findInstance(DeviceClientManager.getActiveClientIndex()).getWindowLocation();
      byte[] ret = new byte[4];
      AppLauncher.putShort(ret, 0, screenPos.x);
      AppLauncher.putShort(ret, 2, screenPos.y);
      return (ret);
   }


   @Override
   public int init(Object param) {
      return 0;
   }

   /**
    * Sends the channel table with code 12 through the viewer's requestAccess. The length counts
    * from byte 2, so 3 channels give a 37-byte table, a length of 39 and 41 bytes sent. The
    * 1024-byte buffer fits tables of up to 84 channels.
    */
   public void sendChannelList(int sessionValue) {
      byte[] channels = buildChannelTable();
      byte[] buff = new byte[1024];
      int len = 2 + channels.length;
      buff[0] = (byte) (len & 0xff);
      buff[1] = (byte) ((len >> 8) & 7);
      int iCmd = 12;
      buff[2] = (byte) ((iCmd >> 8) & 0xff);
      buff[3] = (byte) (iCmd & 0xff);
      System.arraycopy(channels, 0, buff, 4, channels.length);

      Command send = new Command();
      send.data = buff;
      send.length = len + 2;
      send.offset = 0;
      ApplicationFrame viewerFrame = ApplicationFrame.findInstance(sessionValue);
      viewerFrame.requestAccess(send);

   }

   /**
    * Starts with a one-byte count, then 12 bytes per channel: the 8-byte id, then a byte that is 1
    * if bit 0 of the channel's flag byte is set and 2 if not. Next comes a byte that is 0 without
    * bit 1, 1 with bit 1, and 2 with bits 1 and 2, followed by two zero bytes. Flags 0x07 give 1,2
    * and flags 0x02 give 2,1.
    */
   private byte[] buildChannelTable() {
      int channels = AppState.channels.length;
      byte[] table = new byte[channels * 12 + 1];
      table[0] = (byte) channels;
      for (int i = 0; i < channels; i++) {
         System.arraycopy(AppState.channels[i][0], 0, table, i * 12 + 1, 8);
         table[i * 12 + 8 + 1] = (byte) (AppState.channels[i][1][0] & 1);
         if (table[i * 12 + 8 + 1] == 0)
            table[i * 12 + 8 + 1] = 2;
         int supv = (AppState.channels[i][1][0] >> 1) & 1;
         if (supv != 0 && ((AppState.channels[i][1][0] >> 2) & 1) != 0)
            supv = 2;
         table[i * 12 + 8 + 1 + 1] = (byte) supv;
         table[i * 12 + 8 + 2 + 1] = (byte) (0);
         table[i * 12 + 8 + 3 + 1] = (byte) (0);
      }
      return (table);
   }




}
