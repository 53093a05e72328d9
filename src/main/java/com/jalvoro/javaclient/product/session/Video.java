/*
 * Decodes the video stream of a remote session and sends display and pointer settings back.
 * handlePacket splits a two-byte header into a compressed flag, a packet type and a length, then
 * routes the payload to one of several paths: whole-frame accumulation, per-tile drawing, 16x16
 * block drawing, mode and control records, option changes, or a screen clear. Decoded pixels are
 * written into the raster returned by ScreenHandler.captureFrame, through FrameDecoder or
 * BlockRenderer, and each changed area is reported back with updateRegion. handleUpdate keeps
 * ImageGeometry matched to the remote mode and, once video has started, replies through
 * setMousePosition and sendScreenSize. The scratch buffers and the cursor fields (cellX/cellY,
 * frameLen, started, frameBytes) carry state from one packet to the next, so packets must be
 * handled in stream order.
 */
package com.jalvoro.javaclient.product.session;

import aten.DevicePort;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.AppLauncher;
import com.jalvoro.javaclient.ClipboardData;
import com.jalvoro.javaclient.DataFrame;
import com.jalvoro.javaclient.DisplaySettings;
import com.jalvoro.javaclient.FrameListener;
import com.jalvoro.javaclient.ImageGeometry;
import com.jalvoro.javaclient.ScreenHandler;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.WritableRaster;

public class Video implements FrameListener {
    /**
     * Current tile column and row, in 16-pixel units. The compressed paths give no coordinates and
     * instead step cellX by one, wrapping to the next row at width/16.
     */
    public int cellX;
    public int cellY;
    private TileCache tileCache;
    /**
     * Allocated on first use in drawSmallBlock with 16*16*8 ints, which is eight times the 256
     * pixels one block needs.
     */
    private int[] pixelBuf = null;
    private int blockX;
    private int blockY;
    private int blockW;
    private int blockH;
    private String title = "";

    BlockRenderer blockRenderer;
    FrameDecoder frameCoder;
    /**
     * Offsets added to a pointer point in setMousePosition. They are reset to zero after every
     * info packet and when the display is cleared.
     */
    int scrollX = 0;
    int scrollY = 0;
    /**
     * Collects one whole frame across many type 1/4 packets. frameLen counts the bytes held, and
     * frameBufSize is both the allocated size and the overflow limit checked in accumulateFrame.
     */
    byte[] frameBuf = null;
    int frameBufSize = 6000000;
    int frameLen = 0; // frame length
    int lastIndex = -1;
    int spareCount = 0;
    /**
     * Origin of the previous small block. drawSmallBlock compares the new origin with it to set
     * blockMoved.
     */
    int lastBlockX = -1;
    int lastBlockY = -1;
    boolean blockMoved = false;
    Rectangle clipRect = null;
    KNProductImp product;
    ScreenHandler screenHandler;
    ImageGeometry imageGeometry;
    ClipboardData clipboard;
    DisplaySettings displayState;
    /**
     * While this is false, drawBlock puts the decoder into stage 2. Once it is true, stage 3 is
     * used, but only for tiles that carry data.
     */
    boolean tileReady;
    /**
     * Set by onRegionUpdate. After that, accumulateFrame reports a zero-sized region at the end of
     * each frame instead of the full screen.
     */
    boolean hasViewport;
    /**
     * Recomputed on every packet as two thirds of the number of 16x16 tiles.
     */
    int maxTiles;
    boolean pointerMoved = false;
    boolean dirty = false;
    boolean hideCursor;
    /**
     * Starts false and is set true by endFrame. From then on drawBlock passes false as the last
     * argument to updateRegion.
     */
    boolean noBlend = false;
    /**
     * Chooses the tile header layout in drawBlock. The field starts at 98, the constructor resets
     * it, and control records 0x60 to 0x63 (96 to 99) can replace it later.
     */
    int protocolVersion = 98;
    int modeIndex = -1;
    private String cursorText = null;
    /**
     * Number of tiles drawn since the tile at (0,0). endFrame compares it with the session tile
     * count.
     */
    int drawCount = 0;
    boolean sentInit = false;
    int frameCount = 0;
    /**
     * 1 after a finished frame, and 2 or 1 from the tv-wall end cases in handleCompressed.
     * drawBlock turns 3 back into 0.
     */
    int displayStatus = 0;
    boolean newTvProtocol = false;
    private int clientIndex = -1;
    boolean tvWall = false;
    private boolean enabled = true;
    boolean idle = false;
    byte[] tmpBuf = new byte[4096];
    /**
     * Running byte count for the frame decoder. It is reset at the start and at the end of each
     * frame.
     */
    int frameBytes = 0;
    boolean started = false;
    WritableRaster raster;
    long frameStartTime = 0;
    int lastSessionId = -1;
    /**
     * Last device index list and last 8-byte key seen, used to detect device changes in control
     * records 6 and 9.
     */
    byte[] portAddress = new byte[8];
    byte[] lastKey = new byte[8];
    /**
     * Size of sendBuf. sendPacket replaces the buffer with a larger one when a packet plus its
     * 2-byte header does not fit.
     */
    int bufSize = 300;
    byte[] sendBuf = new byte[bufSize];
    /**
     * Reusable outgoing buffer: setMousePosition fills 30 bytes of it and hideCursor fills 2.
     */
    byte[] infoPacket = new byte[64];
    /**
     * Values from the previous info packet (colour depth, flags, mode), used to mark changes in
     * the next one. firstInfo forces the initial marker.
     */
    boolean firstInfo = true;
    int lastValue = 0;
    int lastPosition = 0;
    int lastFlags = -1;
    /**
     * Throttles the pointer info resent by handleUpdate. setMousePosition sets pointerActive and
     * clears the counter; while active, three updates only count before the fourth resends.
     */
    boolean pointerActive = false;
    int pointerMoves = 0;
    boolean spareFlag = false;
    int lastWidth = -1;
    int lastHeight = -1;

    /**
     * Stops decoding and drawing in accumulateFrame and drawBlock until resume is called. Control
     * record 6 also calls resume when the device id changes.
     */
    public void pause() {
        this.enabled = false;
    }

    public void resume() {
        this.enabled = true;
    }

    /**
     * Reads the product's callback, session geometry, state and login options, so those must
     * already be set on kNimp. The frame buffer is allocated at its full capacity up front, and
     * the decoder is attached last with this object as its second argument.
     */
    public Video(KNProductImp kNimp, int clientIdx) {
        clientIndex = clientIdx;
        // default protocol version, replaced when capability 2019 is present
        protocolVersion = 99;

        // Only capability 2019 decides between protocol 98 and 99 here; later control records can
        // still change it.
        AppContext appContext = AppContext.forTarget(clientIndex);
        if (appContext.getProductInfo().isSettingEnabled(2019)) {
            protocolVersion = 98;
        }
        modeIndex = 0;
        product = kNimp;
        screenHandler = product.callback;
        imageGeometry = product.getSession();
        clipboard = product.stateInfo;
        displayState = appContext.getSettings();
        tileCache = new TileCache();
        blockRenderer = new BlockRenderer();
        cellX = 0;
        cellY = 0;
        frameBuf = new byte[frameBufSize];
        title = "";
        frameCoder = new FrameDecoder();
        frameCoder.attach(product.loginInfo.getOptions().getSetting(2003), this);
    }

    /**
     * Header layout, with header[1] bit 7 as the compressed flag, bits 4-6 as the type, and bits
     * 0-1 over header[0] as a 10-bit length. For example, header {0x20, 0xE1} gives compressed
     * true, type 6 and length 256+32 = 288.
     */
    public int handlePacket(byte[] header, byte[] payload) { // handle incoming data packet
        boolean compressedFlag = ((header[1] >>> 7) & 1) > 0;
        int dataType;
        int dataLength;
        dataType = (header[1] & 0x70) >>> 4;
        dataLength = ((header[1] & 0x03) << 8) | (header[0] & 0xff);
        // Evaluated left to right in integer arithmetic. For 1024x768 that is 786432/256 = 3072
        // tiles, times 2 is 6144, divided by 3 is 2048.
        maxTiles = product.getSession().width * product.getSession().height / (16 * 16) * 2 / 3;
        int parsedBytes = 0;
        switch (dataType) {
            case 6: // update packet
                handleUpdate(payload, dataLength);
                break;
            case 1: // compressed update
            case 4: {
                // Types 1 and 4 return handleCompressed's result, which is 1 when a finished frame
                // took longer than 1000 to decode. Every other type returns parsedBytes.
                return handleCompressed(header, payload, compressedFlag, dataType, dataLength);
            }
            case 7: {
                // -19 is the signed-byte form of 0xED. The next byte supplies five option bits,
                // passed in the order bit 1, bit 2, bit 0, bit 3, bit 4.
                if (payload[0] == -19) {
                    product.callback.setOptions(product.callbackId,
                            (payload[1] & 2) != 0, (payload[1] & 4) != 0, (payload[1] & 1) != 0,
                            (payload[1] & 8) != 0, (payload[1] & 16) != 0);
                }

                break;
            }
            case 3: { // small block packet
                parsedBytes = drawSmallBlock(header, payload, compressedFlag, dataType, dataLength);
                break;
            }
            case 2: {
                // A zero-length clear packet is still followed by 8 bytes in the stream, which are
                // read into tmpBuf so the stream stays aligned.
                if (dataLength == 0) {
                    product.readBytes(tmpBuf, 8);
                }
                scrollY = 0;
                scrollX = 0;
                // clear display
                int clientIdx = product.callbackId;
                screenHandler.clearDisplay(clientIdx);
                product.setMousePosition((Point) null);
                break;
            }
            default:
                break;
        } // end switch
        return parsedBytes;
    } // end handlePacket

    /**
     * frameType stays -1 unless a sub-compression marker selects a frame stage. With -1 the packet
     * is drawn as a single tile by drawBlock; with 0, 1 or 2 it goes to accumulateFrame. Any
     * exception is logged and the packet yields 0.
     */
    public int handleCompressed(byte[] header, byte[] payload, boolean compressed, int dataType, int dataLength) {
        try {
            int width = product.getSession().width;
            int height = product.getSession().height;
            int packetSize = 0;
            int frameType = -1; // start (0), in progress (1), complete (2)
            // Type 1 selects frame kind 1 and type 4 selects kind 0, but only when this client is
            // the active one.
            boolean isHardwareError = (dataType == 0x01);
            if (clientIndex == aten.CC2000Agent.DeviceClientManager.getActiveClientIndex()) {
                frameCoder.setFrameKind(isHardwareError ? 1 : 0);
            }
            // Bit 2 of header[1] lies outside the two length bits. When set, one extra byte is
            // read: its low nibble is the marker and its high nibble is the count (0-15) of
            // further bytes, which are copied to tmpBuf. For example, 0x32 means marker 2 with 3
            // extra bytes, so packetSize ends at 4.
            if ((header[1] & 0x04) != 0) { // sub-compression flag set
                product.readStream(payload, dataLength, 1);
                // dataLength grows by every byte read, so it keeps marking the end of valid
                // payload, while packetSize marks where the tile or frame data starts.
                dataLength += 1;
                byte compFlag = (byte) (payload[0] & 0x0f);    // extract the sub-compression marker from byte 0
                int frameExtraBytes = (payload[0] & 0xf0) >>> 4;
                packetSize += 1;

                product.readStream(payload, dataLength, frameExtraBytes);
                dataLength += frameExtraBytes;
                System.arraycopy(payload, packetSize, tmpBuf, 0, frameExtraBytes);
                packetSize += frameExtraBytes;
                switch (compFlag) {
                    case 0:
                    case 1: {
                        // Markers 0 and 1 only adjust quality from a non-zero first extra byte.
                        // frameType stays -1, so the rest still goes to drawBlock.
                        int val = (tmpBuf[0] & 0xff);
                        if (val != 0) {
                            if (clientIndex == aten.CC2000Agent.DeviceClientManager.getActiveClientIndex()) {
                                frameCoder.setQuality(val);
                            }
                        }
                        break;
                    }

                    case 2: { // start of frame
                        // Starting a frame discards any partial frame and restarts the byte
                        // counters and the decode start flag.
                        if (frameBuf == null) {
                            frameBuf = new byte[frameBufSize];
                        }
                        frameLen = 0;
                        frameType = 0;
                        frameBytes = 0;
                        started = false;
                        frameStartTime = System.currentTimeMillis();
                        break;
                    }

                    case 3: {
                        frameType = 1;
                        break;
                    }

                    case 4:
                    case 5: { // end frame
                        if (DebugUtil.isEnabled(0)) {
                            DebugUtil.logMessage(" end frame. case 4,5,newtv_protocol:" + newTvProtocol + ", incc2ktvwall:" + tvWall + ", param:" + compFlag);
                        }
                        // Decides whether marker 4 or 5 ends the frame. Without the new tv
                        // protocol either marker does. With it, a tv-wall session needs 5 and any
                        // other session needs 4. In tv-wall mode a geometry width of 0 or 80 sets
                        // displayStatus to 2 or 1 and does not end the frame. A combination that
                        // does not match returns 0 and drops the packet.
                        boolean endFrameFlag = false;
                        if (!newTvProtocol) {
                            endFrameFlag = true;
                        } else if (newTvProtocol && tvWall && compFlag == 0x05) {
                            endFrameFlag = true;
                            if (imageGeometry.width == 0) {
                                displayStatus = 2;
                                endFrameFlag = false;
                            } else if (imageGeometry.width == 80) {
                                displayStatus = 1;
                                endFrameFlag = false;
                            }
                        } else if (newTvProtocol && !tvWall && compFlag == 0x04) {
                            endFrameFlag = true;
                        }
                        if (endFrameFlag) {
                            frameType = 2; // end frame signal
                            boolean endOfFrame = false;
                            // trailing marker check; its result is not used
                            if (frameLen > 0) {
                                int b0 = (frameBuf[frameLen - 1 - 3] & 0xff);
                                if (frameBuf[frameLen - 1 - 0] == (byte) '!' &&
                                        frameBuf[frameLen - 1 - 1] == (byte) 'C' &&
                                        frameBuf[frameLen - 1 - 2] == (byte) 'e' &&
                                        b0 != 0x87) {
                                    endOfFrame = false;
                                }
                            }
                            break;
                        } else {
                            return 0; // no match for this combination
                        }
                    }

                    // Marker 6 leaves frameType at -1, so the packet is handled as a tile.
                    case 6: {
                        break;
                    }

                    // An unknown marker drops the packet.
                    default: {
                        return 0;
                    }
                }
            }
            if (frameType >= 0) {
                return accumulateFrame(compressed, width, height, payload, dataLength, packetSize, frameType);
            } else {
                return drawBlock(compressed, width, height, payload, dataLength, packetSize, frameType);
            }
        } catch (Exception e) {
            DebugUtil.logException("", e);
            return 0;
        }
    }

    /**
     * Appends the data after the packet's header bytes to frameBuf, staging it through tmpBuf. Any
     * piece that is negative in length, larger than tmpBuf (4096) or would overrun frameBuf resets
     * accumulation, so the frame must restart with a new start marker.
     */
    public int accumulateFrame(boolean compressed, int width, int height, byte[] payload, int dataLength, int packetSize, int frameType) {
        int copyLen = dataLength - packetSize;
        if (copyLen < 0 || copyLen > tmpBuf.length || frameLen + copyLen > frameBuf.length) {
            frameLen = 0;
            started = false;
            return 0;
        }
        System.arraycopy(payload, packetSize, tmpBuf, 0, copyLen);
        System.arraycopy(tmpBuf, 0, frameBuf, frameLen, copyLen);
        frameLen += copyLen;
        // Every frame must begin with the bytes 12 34 56 78. Once four bytes are held, anything
        // else discards the buffer.
        if (frameLen >= 4 && (frameBuf[0] != 0x12 || frameBuf[1] != 0x34 ||
                frameBuf[2] != 0x56 || frameBuf[3] != 0x78)) {
            frameLen = 0;
            started = false;
            return 0;
        }

        if (frameLen > 4) { // have data past the 4-byte frame signature
            // When paused, this returns before decoding and before the end-of-frame handling,
            // leaving the bytes in frameBuf.
            if (!enabled) {
                return 0;
            }
            raster = screenHandler.captureFrame(product.callbackId).getRaster();
            // The first packet with data past the signature calls beginFrame on the bytes from
            // offset 4. Later packets call continueFrame, but only after at least 8192 bytes have
            // built up or the frame has ended.
            if (!started) {
                started = true;
                int accumLen = copyLen + frameBytes;
                frameCoder.setStage(1);
                // Decoding is skipped while the geometry height is 0, which is the case when
                // handleUpdate has not accepted a mode.
                if (imageGeometry.height > 0) {
                    frameBytes = frameCoder.beginFrame(frameBuf, 4, accumLen, false, width, height, raster);
                }
            } else {
                // For example, with frameBytes at 6000, a 3000-byte piece gives 9000 and decodes
                // now, while a 1000-byte piece gives 7000 and waits for more.
                int accumLen = copyLen + frameBytes;
                frameBytes = accumLen;
                boolean endOfFrameReached = (frameType == 2);
                if (!endOfFrameReached) {
                    if (accumLen < 8192) {
                        return 0;
                    }
                }
                if (imageGeometry.height > 0) {
                    frameBytes = frameCoder.continueFrame(accumLen, endOfFrameReached, raster);
                }
            }
        }

        // At the end of a frame, either the whole screen or, once hasViewport is set, a zero
        // rectangle is reported. All accumulation state is then cleared so the next start marker
        // begins fresh.
        if (frameType == 2) {
            frameCount++;
            if (!hasViewport) {
                if (imageGeometry.height > 0) {
                    screenHandler.updateRegion(product.callbackId, 0, 0, width, height, true);
                }
            } else {
                if (imageGeometry.height > 0) {
                    screenHandler.updateRegion(product.callbackId, 0, 0, 0, 0, true);
                }
            }

            frameLen = 0;
            raster = null;
            frameBytes = 0;
            started = false;
            int frameDuration = frameCoder.getFrameDuration();
            displayStatus = 1;
            // The return value reaches handlePacket's caller: 1 only when the decoder reports a
            // frame duration over 1000.
            if (frameDuration > 1000) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Handles one tile. With paired encoding (compressed and not protocol 99) the packet carries
     * no coordinates and the cell cursor advances. Otherwise, 2 header bytes give the cell, and
     * for protocol 98 a third byte gives the tile flags.
     */
    public int drawBlock(boolean compressed, int width, int height, byte[] payload, int dataLength, int packetSize, int frameType) {
        int tileFlags = 0x20;
        boolean usePairedEncoding = compressed;
        frameCoder.idle = false;
        if (compressed && protocolVersion == 99) {
            usePairedEncoding = false;
            frameCoder.idle = true;
        }

        if (usePairedEncoding) {
            cellX++;
            if (cellX >= (width >>> 4)) {
                cellY++;
                cellX = 0;
            }
        } else {
            product.readStream(payload, dataLength, 2);
            dataLength += 2;
            tmpBuf[0] = payload[packetSize];
            tmpBuf[1] = payload[packetSize + 1];
            packetSize += 2;
            if (protocolVersion == 98) {
                tmpBuf[2] = payload[packetSize];
                packetSize += 1;
                cellX = (tmpBuf[0] & 0xff);
                cellY = (tmpBuf[1] & 0xff);
                tileFlags = (tmpBuf[2] & 0xff);
            } else {
                // In the non-98 layout the low 7 bits are coordinates. The top bit of the first
                // byte becomes flag bit 1 and the top bit of the second becomes flag bit 0. For
                // example, 0x85 0x83 gives cell (5,3) and flags 2|1 = 3.
                cellX = (tmpBuf[0] & 0x7f);
                cellY = (tmpBuf[1] & 0x7f);
                int msb = ((tmpBuf[0] & 0xff) >> 6) & 2;
                int lsb = ((tmpBuf[1] & 0xff) >> 7) & 1;
                tileFlags = msb | lsb;
            }
        }

        // Copies the tile data to the front of tmpBuf, then zeroes the eight bytes from offset
        // tileDataLen+1 through tileDataLen+8.
        System.arraycopy(payload, packetSize, tmpBuf, 0, dataLength - packetSize);
        tmpBuf[dataLength - packetSize + 1] = 0;
        tmpBuf[dataLength - packetSize + 2] = 0;
        tmpBuf[dataLength - packetSize + 3] = 0;
        tmpBuf[dataLength - packetSize + 4] = 0;
        tmpBuf[dataLength - packetSize + 5] = 0;
        tmpBuf[dataLength - packetSize + 6] = 0;
        tmpBuf[dataLength - packetSize + 7] = 0;
        tmpBuf[dataLength - packetSize + 8] = 0;
        int tileDataLen = dataLength - packetSize;
        frameCoder.setSize(width, height);

        // Stage 2 is used until tileReady is set, and after that stage 3 for tiles that carry
        // data. A tile with no data leaves the stage unchanged.
        if (!tileReady) {
            frameCoder.setStage(2);
        } else if (tileDataLen > 0) {
            frameCoder.setStage(3);
        }

        if (enabled) {
            raster = screenHandler.captureFrame(product.callbackId).getRaster();
            // Only the active client draws. For other clients the raster is captured but nothing
            // is decoded.
            if (clientIndex != aten.CC2000Agent.DeviceClientManager.getActiveClientIndex()) {
                return 0;
            }
            if (displayStatus == 3) {
                displayStatus = 0;
            }
            // The tile at (0,0) starts a new screen pass, so the count used by endFrame restarts
            // there.
            if (cellX == 0 && cellY == 0) {
                drawCount = 0;
            }
            // The value returned by decodeTile is used as the tile edge length. If it is 16, cell
            // (5,3) updates the region at (80,48) of size 16x16.
            int tileIdx = frameCoder.decodeTile(tileFlags, cellX, cellY, tmpBuf, tileDataLen, raster);
            drawCount++;
            if (!noBlend) {
                screenHandler.updateRegion(product.callbackId, cellX * tileIdx, cellY * tileIdx, tileIdx, tileIdx, true);
            } else {
                screenHandler.updateRegion(product.callbackId, cellX * tileIdx, cellY * tileIdx, tileIdx, tileIdx, false);
            }
            raster = null;
        } else {
            return 0;
        }
        return 0;
    }

    /**
     * Redraws one 16x16 block in place. In compressed mode the cell cursor advances; otherwise two
     * bytes give the cell. A further byte then chooses the decoder, and the bytes after it are the
     * block data.
     */
    public int drawSmallBlock(byte[] header, byte[] payload, boolean compressed, int dataType, int dataLength) {
        int width = product.getSession().width;
        int height = product.getSession().height;
        int packetSize = 0;
        if (compressed) {
            cellX++;
            if (cellX >= (width >>> 4)) {
                cellY++;
                cellX = 0;
            }
        } else {
            product.readStream(payload, dataLength, 2);
            cellX = (payload[packetSize] & 0xff);
            cellY = (payload[packetSize + 1] & 0xff);
            packetSize += 2;
        }

        byte[] lengthByte = new byte[1];
        lengthByte[0] = payload[packetSize];
        packetSize += 1;

        System.arraycopy(payload, packetSize, tmpBuf, 0, dataLength - 1);
        // Cell to pixel: cell (4,2) becomes block origin (64,32). A block outside the session size
        // is dropped.
        blockX = (cellX << 4);
        blockY = (cellY << 4);

        if (blockX < 0 || blockX >= width || blockY < 0 || blockY >= height) {
            return 0;
        }
        // blockMoved is true when the new origin lies left of or above the previous one on either
        // axis, which happens when the block order wraps back.
        if (blockX >= lastBlockX && blockY >= lastBlockY) {
            blockMoved = false;
        } else {
            blockMoved = true;
        }
        lastBlockX = blockX;
        lastBlockY = blockY;
        blockW = 16;
        blockH = 16;

        blockRenderer.reset();

        if (pixelBuf == null) {
            pixelBuf = new int[16 * 16 * 8];
        }
        // The block's current pixels are read into pixelBuf and loaded into the renderer, so the
        // decoder works on top of the existing image before the result is written back.
        raster = screenHandler.captureFrame(product.callbackId).getRaster();
        AppLauncher.readPixels(raster, blockX, blockY, blockW, blockH, pixelBuf);
        blockRenderer.loadPixels(0, 0, blockW, pixelBuf);
        // A mode byte equal to 16*16-2 (254) selects decodeFill with 0x8000; any other value
        // selects decodeRaw.
        if ((short) (lengthByte[0] & 0xff) == (short) (16 * 16) - 2) {
            blockRenderer.decodeFill(tmpBuf, (short) (dataLength - 1), (short) (16 * 16),
                    true, (short) 0x8000);
        } else {
            blockRenderer.decodeRaw(tmpBuf, (short) (dataLength - 1), (short) (16 * 16),
                    false, (short) 0);
        }
        AppLauncher.releaseRaster(raster);

        AppLauncher.writePixels(blockX, blockY, blockW, blockH, pixelBuf);

        screenHandler.updateRegion(product.callbackId, blockX, blockY, blockW, blockH, true);

        return 0;
    }

    /**
     * Handles a mode and control packet. The first 10 bytes describe the screen format; the rest
     * is a list of control records that can change protocol, clipboard, titles, device identity
     * and peripheral state. Notifications for busy, clipboard and first-update are sent after the
     * list.
     */
    public int handleUpdate(byte[] payload, int dataLength) {
        int packetSize = 0;
        // format info
        product.readStream(payload, dataLength, 10);
        System.arraycopy(payload, packetSize, tmpBuf, 0, 10);
        packetSize += 10;

        // Width and height are little-endian 16-bit values, and byte 8 is the mode. For example,
        // 00 04 00 03 gives 1024x768.
        int newWidth = (tmpBuf[0] & 0xff) | ((tmpBuf[1] & 0xff) << 8);
        int newHeight = (tmpBuf[2] & 0xff) | ((tmpBuf[3] & 0xff) << 8);
        int newOffset = (tmpBuf[8] & 0xff);

        // On any change the geometry is first zeroed. The raw mode byte goes into tag, while
        // offset uses 58 mapped to 60. Only a valid mode restores width, height and offset. Mode 0
        // publishes the zeroed geometry, and 255 or an invalid mode leaves it zeroed without
        // publishing.
        if (imageGeometry.width != newWidth ||
                imageGeometry.height != newHeight ||
                imageGeometry.tag != newOffset) {
            int savedOffset = newOffset;
            imageGeometry.tag = savedOffset;
            newOffset = (newOffset == 58) ? (60) : (newOffset);
            pointerActive = false;

            imageGeometry.width = 0;
            imageGeometry.height = 0;
            imageGeometry.offset = 0;
            if (newOffset != 0 && newOffset != 255) {
                boolean valid = isValidMode(newWidth, newHeight, newOffset);
                if (valid) {
                    byte[] savedPayload = tmpBuf;
                    imageGeometry.width = newWidth;
                    imageGeometry.height = newHeight;
                    imageGeometry.offset = newOffset;
                    // When video is already running, the pointer info and screen size are sent
                    // again so the device learns about the new mode.
                    if (product.isVideoStarted()) {
                        setMousePosition((Point) null);
                        sendScreenSize(false);
                    }
                    screenHandler.setSession(product.callbackId, imageGeometry);
                }
            } else {
                if (newOffset == 0) {
                    screenHandler.setSession(product.callbackId, imageGeometry);
                }
            }
        }
        // With a known mode, byte 9 equal to zero and video started, pointer info and size are
        // resent. Within three updates after a pointer send, only the counter advances; the fourth
        // resends.
        if (imageGeometry.width > 0 && newOffset > 0 &&
                tmpBuf[9] == 0 && product.isVideoStarted()) {
            if (pointerActive && pointerMoves < 3) {
                pointerMoves++;
            } else {
                setMousePosition((Point) null);
                sendScreenSize(false);
            }
        }

        // Records start at offset 2. Each has a little-endian 16-bit code and 16-bit data, and
        // some are followed by extra bytes. For example, 04 00 02 00 is code 4 with data 2.
        int controlPos = 2;
        ClipboardData savedClipboard = new ClipboardData(clipboard);
        int rawEnable = 0;
        // busy is cleared before the list is read, and only record 0x10 sets it again. A
        // difference from the saved value afterwards triggers event 101.
        boolean savedDirty = product.busy;
        product.busy = false;
        while (controlPos < dataLength) {
            // tmpBuf is refilled from the payload on every pass, so the record offsets always
            // index the same copy.
            System.arraycopy(payload, packetSize, tmpBuf, 0, dataLength);
            int controlCode = (tmpBuf[controlPos] & 0xff)
                    | ((tmpBuf[controlPos + 1] & 0xff) << 8);
            int controlData = (tmpBuf[controlPos + 2] & 0xff)
                    | ((tmpBuf[controlPos + 3] & 0xff) << 8);
            controlPos += 4;
            switch (controlCode) {
                case 0x0000:
                    switch (controlData) {
                        case 0x60:
                        case 0x61:
                        case 0x62:
                        case 0x63: // set main data decompressor
                        {
                            // The decoder is reset only when the protocol really changes, so
                            // repeating the same value keeps its state.
                            if (protocolVersion != controlData) {
                                protocolVersion = controlData;
                                frameCoder.protocolVersion = protocolVersion;

                                frameCoder.reset();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;

                // Non-zero data sets state 0 and zero sets state 1. Comparing with the copy taken
                // before the loop then decides whether event 1 is sent.
                case 0x0001: { // clipboard
                    if (controlData != 0) {
                        clipboard.state = 0;
                        break;
                    } else {
                        clipboard.state = 1;
                        break;
                    }
                }

                case 0x0003: {
                    DataFrame dataFrame = new DataFrame();
                    // The high data byte becomes the value and the low byte the channel, sent as
                    // event 6.
                    dataFrame.value = (controlData >> 8) & 0xff;
                    dataFrame.channel = controlData & 0xff;
                    screenHandler.sendRegion(product.callbackId, 6, dataFrame);
                    break;
                }

                case 0x0004: {
                    // The mode is passed both to the product's sender and, as event 4, to the
                    // screen handler.
                    int messageType = normalizeFlag(controlData & 0xff);
                    DataFrame dataFrame = new DataFrame();
                    dataFrame.value = messageType;
                    product.sender.setMode(messageType);
                    screenHandler.sendRegion(product.callbackId, 4, dataFrame);
                    break;
                }

                case 0x0005: {
                    int offset = controlData & 0xff;
                    DataFrame dataFrame = new DataFrame();
                    dataFrame.value = offset;
                    screenHandler.sendRegion(product.callbackId, 9, dataFrame);
                    break;
                }

                case 0x0006: {
                    // A 4-byte device id follows the record. When it differs from the last one,
                    // the port menu and session title are updated from the matching device, and a
                    // paused stream resumes. The same 4 bytes are then read again as rawEnable and
                    // skipped. A value of -1 clears the cursor text.
                    int newDeviceId = AppLauncher.readInt(tmpBuf, controlPos);
                    if (newDeviceId != lastSessionId) {
                        byte[] newDeviceType = new byte[4];
                        System.arraycopy(tmpBuf, controlPos, newDeviceType, 0, 4);
                        byte[] deviceIndexList = DevicePort.toIndexList(newDeviceType);
                        portAddress = deviceIndexList;
                        lastSessionId = newDeviceId;
                        byte[] deviceIndex = aten.CC2000Agent.DeviceClientManager.getInstance()
                                .findDongleIdByIp(product.loginInfo.getHost(), deviceIndexList);
                        aten.client.PortMenu.getByIndex(clientIndex).updateForDid(deviceIndex);
                        aten.CC2000Agent.DeviceSession.getSession(clientIndex).updateTitleFromPort(deviceIndex);
                        if (!enabled) {
                            resume();
                        }
                    }
                    rawEnable = AppLauncher.readInt(tmpBuf, controlPos);
                    controlPos += 4;
                    if (rawEnable == -1) {
                        cursorText = null;
                    }
                    break;
                }

                case 0x0007: {
                    // controlData is the string length. A string that would run past tmpBuf ends
                    // parsing by moving controlPos to the end.
                    if (controlData < 0 || controlPos + controlData > tmpBuf.length) {
                        controlPos = dataLength;
                        break;
                    }
                    String utfString = AppLauncher.readString(tmpBuf, controlPos,
                            controlData);
                    // Unless the second byte of rawEnable is 0xff, any text up to and including "]
                    // " is replaced by a prefix of 1-based two-digit numbers, and bytes equal to
                    // 255 are left out. For example, rawEnable 0x0001FFFF gives "[01-02] " and
                    // 0x00010203 gives "[01-02-03-04] ".
                    if (((rawEnable >> 16) & 0xff) != 0xff) {
                        int closeIdx = utfString.indexOf("] ");
                        if (closeIdx >= 0) {
                            utfString = utfString.substring(closeIdx + 2);
                        }
                        int[] cCodeBytes = new int[4];
                        cCodeBytes[0] = ((rawEnable >> 24) & 0xff);
                        cCodeBytes[1] = ((rawEnable >> 16) & 0xff);
                        cCodeBytes[2] = ((rawEnable >> 8) & 0xff);
                        cCodeBytes[3] = ((rawEnable) & 0xff);
                        String cCode = String.format("[%02d-%02d",
                                cCodeBytes[0] + 1, cCodeBytes[1] + 1);
                        if (cCodeBytes[2] != 255) {
                            cCode += String.format("-%02d", cCodeBytes[2] + 1);
                        }
                        if (cCodeBytes[3] != 255) {
                            cCode += String.format("-%02d", cCodeBytes[3] + 1);
                        }
                        cCode += "] ";
                        utfString = cCode + utfString;
                    }
                    controlPos += controlData;
                    // The cursor text is kept only while the frame title does not contain "local
                    // cursor.".
                    if (product.frame.getTitle().indexOf("local cursor.") < 0) {
                        cursorText = utfString;
                    }
                    break;
                }

                case 0x0008: {
                    if (controlData < 0 || controlPos + controlData > tmpBuf.length) {
                        controlPos = dataLength;
                        break;
                    }
                    // The window title always goes to the context session window, but goes to
                    // product.frame only while the product reports busy.
                    title = AppLauncher.readString(tmpBuf, controlPos,
                            controlData);
                    controlPos += controlData;
                    if (product.isBusy()) {
                        product.frame.setTitle(title);
                    }
                    AppContext.forTarget(clientIndex).getSession().getWindow().setTitle(title);
                    break;
                }

                case 0x0009: {
                    byte[] username = new byte[8];
                    // The 8-byte key starts at the record's data field, two bytes back, and covers
                    // six more bytes. On a change, the device lookup updates menu and title, and
                    // the method returns at once, skipping later records and the notifications
                    // after the loop.
                    System.arraycopy(tmpBuf, controlPos - 2, username, 0, 8);
                    controlPos += 6;
                    boolean nameChanged = false;
                    for (int i = 0; i < 8; i++) {
                        if (lastKey[i] != username[i]) {
                            nameChanged = true;
                            lastKey = username;
                            break;
                        }
                    }
                    if (nameChanged) {
                        byte[] name = aten.CC2000Agent.DeviceClientManager.getInstance().findDongleIdByDevice(username);
                        aten.client.PortMenu.getByIndex(clientIndex).updateForDid(name);
                        aten.CC2000Agent.DeviceSession.getSession(clientIndex).updateTitleFromPort(name);
                        return 0;
                    }
                    break;
                }

                case 0x000a: {
                    break;
                }

                case 0x000b: {
                    // Once set, handleCompressed applies the new end-of-frame rules for the rest
                    // of this object's life.
                    newTvProtocol = true;
                    break;
                }

                case 0x000c: {
                    break;
                }

                case 0x000d: {
                    // A 16-bit length follows. The string is read only when the data is non-zero,
                    // and the message is shown even when it is empty.
                    int dataLength2 = 0;
                    String titleMessage = "";
                    dataLength2 = AppLauncher.readShort(tmpBuf, controlPos);
                    controlPos += 2;
                    if (controlData != 0) {
                        if (dataLength2 < 0 || controlPos + dataLength2 > tmpBuf.length) {
                            controlPos = dataLength;
                            break;
                        }
                        titleMessage = AppLauncher.readString(tmpBuf, controlPos, dataLength2);
                        controlPos += dataLength2;
                    }
                    AppLauncher.showMessage(titleMessage);
                    break;
                }

                case 0x000e: {
                    int messageType = controlData & 0xff;
                    messageType = normalizeFlag(messageType);
                    DataFrame dataFrame = new DataFrame();
                    dataFrame.value = messageType;
                    screenHandler.sendRegion(product.callbackId, 11, dataFrame);
                    break;
                }

                case 0x0010: { // dirty state + scratch data (4 bytes)
                    product.busy = true;
                    // Backs up 2 so the four bytes are the data field plus the next two. They are
                    // stored in reverse order, so each record of this kind takes 6 bytes in total.
                    controlPos -= 2;
                    product.wordBuf[0] = tmpBuf[controlPos + 3]; // abcd
                    product.wordBuf[1] = tmpBuf[controlPos + 2]; // -> dcba
                    product.wordBuf[2] = tmpBuf[controlPos + 1];
                    product.wordBuf[3] = tmpBuf[controlPos + 0];
                    product.peripherals.update(product.wordBuf);
                    controlPos += 4;
                    break;
                }

                default: {
                    break;
                }
            }
        }

        if (savedDirty != product.busy) {
            DataFrame dataFrame = new DataFrame();
            dataFrame.dirty = product.busy;
            dataFrame.data = product.wordBuf;
            screenHandler.sendRegion(product.callbackId, 101, dataFrame);
        }

        if (savedClipboard.state != clipboard.state) { // clipboard update
            DataFrame dataFrame = new DataFrame();
            dataFrame.payload = clipboard;
            screenHandler.sendRegion(product.callbackId, 1, dataFrame);
        }

        // Event 13 is sent only once per Video, after its first update packet.
        if (!sentInit) { // sent on first update
            DataFrame dataFrame = new DataFrame();
            dataFrame.value = 0x00;
            screenHandler.sendRegion(product.callbackId, 13, dataFrame);
            sentInit = true;
        }
        return 0;
    }

    /**
     * Every listed case assigns the value it matched and the default leaves it unchanged, so the
     * result always equals the argument.
     */
    int normalizeFlag(int value) {
        switch (value) {
            case 0x00:
                value = 0x00;
                break;
            case 0x01:
                value = 0x01;
                break;
            case 0x02:
                value = 0x02;
                break;
            case 0x03:
                value = 0x03;
                break;
            case 0x04:
                value = 0x04;
                break;
            case 0x05:
                value = 0x05;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * As with normalizeFlag, the result always equals the argument.
     */
    int normalizeMode(int value) {
        switch (value) {
            case 0x01:
                value = 0x01;
                break;
            case 0x02:
                value = 0x02;
                break;
            case 0x03:
                value = 0x03;
                break;
            case 0x04:
                value = 0x04;
                break;
            case 0x05:
                value = 0x05;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Frames a packet as [length, type, payload...] and writes it in one call. Only the low eight
     * bits of dataLength go into byte 0. A length of zero or less sends nothing. For example, the
     * 30-byte info packet goes out as 32 bytes starting 30, 0x60.
     */
    public void sendPacket(byte[] payload, int dataLength, byte packetType) {
        if (dataLength > 0) {
            if ((dataLength + 2) > bufSize) {
                bufSize = (dataLength + 2);
                sendBuf = new byte[bufSize];
            }

            sendBuf[0] = (byte) (dataLength & 0xff);
            sendBuf[1] = packetType;
            for (int i = 0; i < dataLength; i++) {
                sendBuf[2 + i] = payload[i];
            }
            product.writeBytes(sendBuf, 0, 2 + dataLength);
        }
    }

    /**
     * If any tile was drawn since the last call, a zero-sized region update is sent. displayStatus
     * becomes 1 when the count reached the session's tile count. noBlend is set on every call.
     */
    void endFrame() {
        int width = product.getSession().width;
        int height = product.getSession().height;
        // The bitwise AND of the two 0/1 values is non-zero only when the handler exists and
        // drawCount is positive.
        if (((screenHandler != null ? 1 : 0) & (drawCount > 0 ? 1 : 0)) != 0) {
            screenHandler.updateRegion(product.callbackId, 0, 0, 0, 0, true);
            if (drawCount >= product.getSession().tileCount()) {
                displayStatus = 1;
            }
            drawCount = 0;
        }
        noBlend = true;
    }

    /**
     * Builds and sends the 30-byte info packet of view position, quality, mode and display
     * options. A point with x == -1000 is a mode request carrying the mode in y, and it is ignored
     * when that mode was already sent. Any other point offsets the scroll position. View-only
     * windows send nothing.
     */
    public void setMousePosition(Point clickXY) {
        if (AppContext.forTarget(clientIndex).getSession().getWindow().isViewOnly()) {
            return;
        }
        pointerMoved = true;
        pointerActive = true;
        pointerMoves = 0;
        int newX = scrollX;
        int newY = scrollY;
        int byteCode = 0;
        if (clickXY != null && clickXY.x == -1000) {
            byteCode = clickXY.y;
            if (byteCode == lastPosition) {
                return;
            }
        } else {
            if (clickXY != null) {
                newX = newX + clickXY.x;
                newY = newY + clickXY.y;
            }
        }
        boolean mouseMoved = false;
        if (scrollX != newX || scrollY != newY) {
            mouseMoved = true;
        }
        scrollX = newX;
        scrollY = newY;

        // Quality is clamped to 25..95 (for example, 10 becomes 25 and 99 becomes 95) before it
        // goes to the active client's decoder and into the packet.
        int qualityValue = displayState.getQuality();
        qualityValue = (qualityValue < 25) ? 25 : qualityValue;
        qualityValue = (qualityValue > 95) ? 95 : qualityValue;

        if (clientIndex == aten.CC2000Agent.DeviceClientManager.getActiveClientIndex()) {
            frameCoder.setQuality(frameCoder.computeQuality(qualityValue, displayState.isColorDepthEnabled()));
        }
        // Bit 0 is auto-adjust. The first packet adds 0x80, and later packets add 0x40 when colour
        // depth or auto-adjust differ from the last packet.
        int infoFlags = 0;
        if (displayState.isAutoAdjust()) {
            infoFlags = (1);
        }
        if (firstInfo) {
            lastValue = displayState.getColorDepth();
            lastFlags = infoFlags;
            infoFlags |= 0x80;
        } else {
            if (displayState.getColorDepth() != lastValue || lastFlags != infoFlags) {
                lastValue = displayState.getColorDepth();
                lastFlags = infoFlags;
                infoFlags |= 0x40;
            }
        }

        infoPacket[0] = 0x56;
        infoPacket[1] = 0x0e;
        if (displayState.isColorDepthEnabled()) {
            infoPacket[2] = 0x01;
        } else {
            infoPacket[2] = 0x00;
        }
        infoPacket[3] = 0x02;
        // Bytes 4 to 17 are little-endian 16-bit fields: height, y, width, x, quality, offset and
        // flags.
        infoPacket[4] = (byte) (imageGeometry.height & 0xff);
        infoPacket[5] = (byte) ((imageGeometry.height & 0xff00) >>> 8);
        infoPacket[6] = (byte) (newY & 0xff);
        infoPacket[7] = (byte) ((newY & 0xff00) >>> 8);
        infoPacket[8] = (byte) (imageGeometry.width & 0xff);
        infoPacket[9] = (byte) ((imageGeometry.width & 0xff00) >>> 8);
        infoPacket[10] = (byte) (newX & 0xff);
        infoPacket[11] = (byte) ((newX & 0xff00) >>> 8);
        infoPacket[12] = (byte) (qualityValue & 0xff);
        infoPacket[13] = (byte) ((qualityValue & 0xff00) >>> 8);
        infoPacket[14] = (byte) (imageGeometry.offset & 0xff);
        infoPacket[15] = (byte) ((imageGeometry.offset & 0xff00) >>> 8);
        infoPacket[16] = (byte) (infoFlags & 0xff);
        infoPacket[17] = (byte) ((infoFlags & 0xff00) >>> 8);
        infoPacket[18] = (byte) ((10 - displayState.getColorDepth()) & 0xff);
        infoPacket[19] = (byte) ((displayState.getColorDepth() & 0xff00) >>> 8);
        if (byteCode > 0) {
            infoPacket[20] = (byte) 0x5b;
        } else {
            infoPacket[20] = (byte) 0x58;
        }
        infoPacket[21] = (byte) 0x45;
        infoPacket[22] = 0x00;
        if (mouseMoved) {
            infoPacket[23] = (byte) 1;
        } else {
            infoPacket[23] = (byte) 0;
        }
        if (displayState.hasLimit()) {
            infoPacket[24] = (byte) (displayState.getLimit() & 0xff);
            infoPacket[25] = (byte) (displayState.getLimit() >> 8 & 0xff);
        } else {
            infoPacket[24] = (byte) 0;
            infoPacket[25] = (byte) 0;
        }
        if (!displayState.isCursorShown()) {
            infoPacket[26] = (byte) 1;
            infoPacket[27] = (byte) 0;
        } else {
            infoPacket[26] = (byte) 0;
            infoPacket[27] = (byte) 0;
        }
        // Byte 29 gets 0x40 when the display mode changed since the previous packet. A mode
        // request overrides bytes 28 and 29 and records the requested mode.
        if (!firstInfo && lastPosition != displayState.getMode()) {
            infoPacket[29] = (byte) 0x40;
            lastPosition = displayState.getMode();
        } else {
            infoPacket[29] = (byte) 0x0;
            lastPosition = displayState.getMode();
        }

        infoPacket[28] = (byte) (displayState.getMode());

        if (byteCode > 0) {
            lastPosition = byteCode;
            infoPacket[28] = (byte) (byteCode);
            infoPacket[29] = (byte) (0x40);
        }

        sendPacket(infoPacket, 30, (byte) 0x60);
        firstInfo = false;
        // The scroll offsets are consumed by each packet, so each point moves relative to the
        // previous one.
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Clears pointerActive, so the next qualifying handleUpdate resends pointer info at once
     * instead of counting.
     */
    public void hideCursor() {
        pointerActive = false;
        infoPacket[0] = (byte) 0x53;
        infoPacket[1] = 0x0;
        sendPacket(infoPacket, 2, (byte) 0x70);
    }

    /**
     * Only the mode is checked; width and height do not affect the result.
     */
    public boolean isValidMode(int width, int height, int mode) {
        if (mode != 60 && mode != 70 && mode != 75 && mode != 56 && mode != 58 && mode != 72 && mode != 85 && mode != 90 && mode != 66 && mode != 76) {
            return false;
        }
        return true;
    }

    /**
     * Packs two 12-bit values into 3 bytes: value1's low byte, then its bits 8-11 together with
     * value2's low nibble in bits 4-7, then value2's bits 4-11. For example, 1024 and 768 give 00
     * 04 30. It always returns 3.
     */
    public static int writeUint24(byte[] payload, int offset, int value1, int value2) {
        int value = value1;
        payload[offset + 0] = (byte) (value & 0xff);
        payload[offset + 1] = (byte) ((value >> 8) & 0xff);
        value = value2;
        payload[offset + 1] |= (byte) ((value & 0xf) << 4);
        payload[offset + 2] = (byte) ((value >> 4) & 0xff);
        return 3;
    }

    /**
     * Sends the visible area and the remote screen size as two 3-byte records, marked 0x50 and
     * 0x51. The visible size comes from the content pane, or from the frame when the pane has no
     * size, and is capped by the remote geometry once that is known.
     */
    public void sendScreenSize(boolean forceSend) {
        int dataSize = 2;
        byte[] payload = new byte[6 + 4];

        payload[dataSize++] = (byte) 0x50;
        Dimension frameDim = product.frame.getSize();
        Dimension canvasDim = product.frame.getContentPane().getSize();
        Dimension offScreenDim;
        if (canvasDim.width == 0 || canvasDim.height == 0) {
            offScreenDim = frameDim;
        } else {
            offScreenDim = canvasDim;
        }
        int newWidth = offScreenDim.width;
        int newHeight = offScreenDim.height;
        if (imageGeometry.width > 0) {
            newWidth = Math.min(imageGeometry.width, newWidth);
        }
        if (imageGeometry.height > 0) {
            newHeight = Math.min(newHeight, imageGeometry.height);
        }
        // Sends only on a width change, a height change other than exactly 2, or when forced. For
        // example, going from 1024x766 to 1024x768 is skipped.
        if (lastWidth != newWidth ||
                (lastHeight != newHeight &&
                        Math.abs(lastHeight - newHeight) != 2) ||
                forceSend) {
            lastWidth = newWidth;
            lastHeight = newHeight;
            dataSize += writeUint24(payload, dataSize, newWidth, newHeight);
            payload[dataSize++] = (byte) 0x51;
            dataSize += writeUint24(payload, dataSize, imageGeometry.width, imageGeometry.height);
            int size = dataSize - (2);
            payload[0] = (byte) (size & 0xff);
            payload[1] = (byte) (0x50);
            product.sender.send(payload, 2, size);
        }
    }

    /**
     * Decoder callback. The region is forwarded with false as the last argument, and hasViewport
     * changes how accumulateFrame reports the end of later frames.
     */
    @Override
    public void onRegionUpdate(int frameType, int x, int y, int width, int height) {
        screenHandler.updateRegion(product.callbackId, x, y, width, height, false);
        hasViewport = true;
    }

    /**
     * Null until a record 7 sets it, and null again after a record 6 carries -1.
     */
    String getCursorText() {
        return cursorText;
    }

    public static void main(String[] args) {
    }
}
