/*
 * Runs on its own thread to produce one wall tile for a viewer. For device types 6 and 7 it first
 * sends channel flags; it then tells the device whether access was granted, waits for the viewer's
 * status, takes the viewer's current image and pushes it through VideoWallController.renderTvWall.
 * The controller supplies the ids, the status polling and the rendering. The task owns only its
 * BufferHolder, whose payload it replaces before each render call. VideoWallController.startWall
 * creates a new task for each call.
 */
package aten;

import aten.CC2000Agent.DeviceSession2;
import aten.utils.BufferHolder;
import aten.utils.Data.DataConversion;

import com.jalvoro.javaclient.AppLauncher;
import com.jalvoro.javaclient.Command;
import com.jalvoro.javaclient.ApplicationFrame;
import com.jalvoro.javaclient.product.cn8000.CN8000ProductImp;
import com.jalvoro.javaclient.product.session.CrashHandler;
import com.jalvoro.javaclient.product.session.DebugUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Used by TV Wall and Video Wall.
 */
class TvWallTask implements Runnable {
    /**
     * Index used to look up both the ApplicationFrame and the DeviceSession2 of the viewer being
     * captured.
     */
    final int viewerIndex;
    /**
     * Holds the session id bytes copied in by startWall, plus the image payload this task swaps in
     * before each render.
     */
    final BufferHolder frameHolder;
    /**
     * Tile size in pixels. It sizes the error banner and is passed to renderTvWall, which clamps
     * it to 8–1600 by 8–1200.
     */
    final int width;
    final int height;
    final VideoWallController owner;

    TvWallTask(VideoWallController owner, int viewerIndex, BufferHolder bh, int screenWidth, int screenHeight) {
        this.owner = owner;
        this.viewerIndex = viewerIndex;
        this.frameHolder = bh;
        this.width = screenWidth;
        this.height = screenHeight;
    }

    @Override
    public void run() {
        // The thread number comes from the controller's shared counter, so successive wall threads
        // are named TvWall0, TvWall1 and so on.
        Thread.currentThread().setName("TvWall" + (owner.threadCount++));
        DebugUtil.logMessage("registering thread on UEHandler.");
        Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.create());
        DebugUtil.logMessage(" viewer type: " + AppState.deviceType);
        if (AppState.deviceType == 7 || AppState.deviceType == 6) {
            byte sub26, chn;

            // Type 7 reads the channel digits from the hex text of the dongle id, and type 6 from
            // the raw session id bytes. Characters 12–13 and 14–15 are parsed as decimal and
            // lowered by one, so the text "0304" gives 2 and 3.
            if (AppState.deviceType == 7) {
                byte chn26tmp[] = DataConversion.bytesToHex(owner.dongleId).getBytes();
                sub26 = owner.parseChannel(chn26tmp, 12, 2);
                chn = owner.parseChannel(chn26tmp, 14, 2);
            } else {
                sub26 = owner.parseChannel(owner.sessionId, 12, 2);
                chn = owner.parseChannel(owner.sessionId, 14, 2);
            }

            // Failures are only logged, and the 4 s pause happens only when sendFlags returns
            // normally.
            try {
                ((CN8000ProductImp) DeviceSession2.findById(viewerIndex).getConnector().getTransport()).getProtocolWriter().sendFlags(sub26, chn, (byte) 1);
                AppLauncher.sleep(4000L);
            } catch (Exception e) {
                DebugUtil.logException("", e);
            }
        }

        BufferedImage image = null;
        Command cmd = new Command();
        ApplicationFrame viewerFrame = ApplicationFrame.findInstance(viewerIndex);
        if (viewerFrame == null)
            return;               // Viewer no longer exists
        int dtType = 18;
        // The result of command 18 sets the access flag: 0 leads to sendPacket without access, and
        // any other value leads to sendPacket with access.
        int resp = viewerFrame.hostWindow.getHandler().processCommand(dtType, cmd);
        DeviceSession2 ds = DeviceSession2.findById(viewerIndex);
        if (ds != null) {
            if (ds.getConnectMode() == 9) {
            }
            if (resp == 0)
            {
                owner.sendPacket(owner.dongleId, false, ds);
            } else {
                owner.sendPacket(owner.dongleId, true, ds);
            }

        }

        // The blade server list is refreshed from global state before waiting; a null host or port
        // clears it.
        owner.updateBladeServer(AppState.bladeHost, AppState.bladePort);
        try {
            String[] errInfo = new String[1];
            // Blocks, polling every 10 ms, until status 2 or 4 arrives, or status 0 has lasted 50
            // s, or status 1 or 3 has lasted 5 s.
            int status = owner.waitForStatus(errInfo, viewerIndex);
            DeviceSession2 thisSession = DeviceSession2.findById(viewerIndex);
            // Types 7 and 6 take the frame from the CN8000 transport; other types take it from the
            // viewer window's image source.
            if (AppState.deviceType == 7 || AppState.deviceType == 6) {
                image = ((CN8000ProductImp) thisSession.getConnector().getTransport()).getCurrentImage();
            } else {
                image = viewerFrame.hostWindow.getImageSource().getImage();
                DebugUtil.logMessage("getRenderImage");
            }

            int w = viewerFrame.hostWindow.getHandler().getSession().width;
            int h = viewerFrame.hostWindow.getHandler().getSession().height;
            // A reported width of 80 is replaced by a 640 x 480 capture size.
            if (w == 80) {
                w = 640;
                h = 480;
            }
            // With a known size, status 4 draws the handler name as an error banner and stops.
            // Other statuses besides 0 and 2 skip the header-only send and go straight to the copy
            // below.
            if (status != 0 && status != 2 && w > 0 && h > 0) {
                if (status == 4) {
                    int textX = 5;
                    int textY = 0;
                    // A new RGB image starts black, so the yellow text is the only thing drawn.
                    // The text starts 5 px in at half the height, capped at 30 px; for example, a
                    // height of 200 gives y = 30.
                    BufferedImage errorImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = errorImage.createGraphics();
                    DebugUtil.logMessage("tw, err:" + errInfo[0] + ",w=" + width + ":h=" + height + ", Status=" + status);
                    owner.fitFontWidth(g, errInfo[0], width);
                    textY = height / 2;
                    if (textY > 30) textY = 30;
                    g.setColor(Color.yellow);
                    g.drawString(errInfo[0], textX, textY);
                    frameHolder.payload = errorImage;
                    owner.renderTvWall(0, width, height, frameHolder, viewerIndex);
                    return;
                }
            } else {
                // Status 0 or 2, or a size that is not positive, first sends a header-only frame,
                // because a zero size in renderTvWall goes to sendImageBytes.
                owner.renderTvWall(0, 0, 0, frameHolder, viewerIndex);
            }
            if ((w > 0) && (h > 0)) {
                // Copies the top-left (w-1) x (h-1) region of the source into a new w x h image,
                // which renderTvWall then scales to the tile size.
                BufferedImage image2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image2.createGraphics().drawImage(image, 0, 0, w - 1, h - 1, 0, 0, w - 1, h - 1, null);
                frameHolder.payload = image2;
                owner.renderTvWall(0, width, height, frameHolder, viewerIndex);
            }
        } catch (Exception e) {
            DebugUtil.logException("", e);
        }
    }
}
