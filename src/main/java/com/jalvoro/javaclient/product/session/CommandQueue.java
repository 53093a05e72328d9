/*
 * Buffers keyboard commands in a fixed ring, drains them in small batches, and sends each one as
 * an encoded, framed and encrypted packet. Callers add work through queueCommand or submitBatch,
 * and pump drains the ring through dispatchNext. dispatchNext moves entries into the pending
 * vectors, and flushPending sends them through sendCommand. init must run before anything is sent,
 * because sendCommand and sendPacket use the framer and cipher it stores. outBuf, tmpBuf and
 * valueBuf are scratch space reused by every send.
 */
package com.jalvoro.javaclient.product.session;

import aten.core.KeyMacroEntry;
import com.jalvoro.javaclient.Callback;
import com.jalvoro.javaclient.Cipher2;
import com.jalvoro.javaclient.KeyMapTables;
import com.jalvoro.javaclient.FrameCodec;
import com.jalvoro.javaclient.Packet;
import com.jalvoro.javaclient.ValueEncoder;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

class CommandQueue {

    KNProductImp product;
    KeyMapTables encoder;
    long lastPumpTime;
    /**
     * Ring size is 256 slots, but push refuses the slot that would make tail equal head, so at
     * most 255 commands are held.
     */
    final int capacity = 64*2*2;
    // ring buffer of queued commands: type, value, extra
    private int[][] ring = new int[capacity][3];
    private int head = 0;
    private int tail = 0;
    /**
     * Parallel to pendingTypes: index i of both vectors is one command waiting for flushPending.
     */
    Vector pendingValues = new Vector();
    Vector pendingTypes = new Vector();
    /**
     * Time the current pending batch began; 0 means the batch must go out on the next flush.
     */
    long batchStart = 0;
    Cipher2 cipher;
    FrameCodec framer;
    byte[] outBuf = new byte[1024];
    byte[] tmpBuf = new byte[1024];
    int outLen = 0;
    /**
     * Codes sent as presses and not yet released, kept in press order for resendActive.
     */
    Set activeIds = new LinkedHashSet();
    final Object lock = new Object();
    /**
     * Set by init from a login option; when true, every pump wakes one thread blocked in
     * submitBatch.
     */
    boolean notifyOnPush = false;
    private byte[] valueBuf = new byte[128];
    private int valueLen;

    CommandQueue(KNProductImp product) {
        this.product = product;
        this.encoder = new KeyMapTables();
    }

    void init(FrameCodec framer, Cipher2 cipher) {
        this.framer = framer;
        this.cipher = cipher;
        if (product.loginInfo.getOptions().isSettingEnabled(2014)) {
            notifyOnPush = true;
        }
    }

    /**
     * Drains the whole ring at most once per 10 ms, and only when pump is called again after that
     * interval.
     */
    void pump() {
        if (System.currentTimeMillis() - lastPumpTime > 10) {
            while (dispatchNext());
            lastPumpTime = System.currentTimeMillis();
        }
        if (notifyOnPush) {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    void queueCommand(int type, int value) {
        push(type, value, 0);
    }

    private boolean push(int type, int value, int extra) {
        // The command is written into the tail slot before the full check, which leaves tail
        // unchanged on failure. Example: head=0, tail=255 gives n=256, which wraps to 0; that
        // equals head, so push returns false.
        int n = this.tail;
        this.ring[n][0] = type;
        this.ring[n][1] = value;
        this.ring[n][2] = extra;
        ++n;
        if (n == 64*2*2) {
            n = 0;
        }
        // buffer full: the command is dropped
        if (n == this.head) {
            return false;
        }
        this.tail = n;
        return true;
    }

    public boolean dispatchNext() {
        int n = this.head;
        int n2 = this.tail;
        // Flushing first lets an older batch whose time limit has passed go out even when the ring
        // is empty.
        flushPending();
        if (n == n2) {
            return false;
        }
        addPending(this.ring[n][0], this.ring[n][1]);
        flushPending();
        ++n;
        if (n == 64*2*2) {
            n = 0;
        }
        this.head = n;
        return true;
    }

    void flushPending() {
        int size = pendingValues.size();
        if (size == 0) {
            return;
        }
        // A batch is sent once it is older than 500 ms or holds more than 6 entries. When
        // batchStart is 0, the elapsed time is the whole clock value, so the batch is sent at
        // once.
        if (System.currentTimeMillis() - batchStart > 500 || size > 6) {
            for (int i = 0; i < size; i++) {
                int value = (Integer)pendingValues.get(i);
                sendCommand(((Integer)pendingTypes.get(i)).intValue(), value);
            }
            pendingValues.clear();
            pendingTypes.clear();
        }
    }

    void addPending(int type, int value) {
        if (pendingValues.size() == 0) {
            batchStart = System.currentTimeMillis();
        }
        // Masks the value to its low 29 bits so that flag bits do not hide the key code.
        int keyCode = value & 536870911;
        // anything but a plain key press, or a modifier key, forces an immediate flush
        if (type != 0 || keyCode == 18 || keyCode == 17 || keyCode == 16) {
            batchStart = 0;
        }
        pendingValues.add(new Integer(value));
        pendingTypes.add(new Integer(type));
    }

    /**
     * Action 0 encodes a press and 1 a release, and both update activeIds. Action 2 uses encodeKey
     * and leaves activeIds unchanged.
     */
    void sendCommand(int action, int keyCode) {
        switch (action) {
            case 0: {
                valueLen = encoder.encodePress(keyCode, 0, valueBuf);
                activeIds.add(new Integer(keyCode));
                break;
            }
            case 1: {
                valueLen = encoder.encodeRelease(keyCode, 0, valueBuf);
                activeIds.remove(new Integer(keyCode));
                break;
            }
            case 2: {
                valueLen = encoder.encodeKey(keyCode, valueBuf);
                break;
            }
        }
        if (valueLen > 0) {
            // Header at offset 2: two constant bytes, then the payload length as 16-bit
            // little-endian. The payload starts at offset 6. Example: valueLen 3 gives bytes 3,0,
            // and frame covers 7 bytes.
            outBuf[2] = -86;
            outBuf[3] = 85;
            outBuf[4] = (byte)(valueLen & 255);
            outBuf[5] = (byte)(valueLen >>> 8 & 255);
            for (int i = 0; i < valueLen; i++) {
                outBuf[i + 6] = valueBuf[i];
            }
            outLen = this.framer.frame(outBuf, 2, outBuf, 2, valueLen + 4);
            // Encryption runs on a copy in tmpBuf, and the result is then copied back behind the
            // two-byte prefix.
            System.arraycopy(outBuf, 2, tmpBuf, 0, outLen);
            outLen = cipher.encrypt(tmpBuf, outLen, tmpBuf);
            System.arraycopy(tmpBuf, 0, this.outBuf, 2, outLen);
            // two-byte length header, upper bits carry the packet flags
            this.outBuf[0] = (byte)(outLen & 255);
            this.outBuf[1] = (byte)(outLen >>> 8 & 255);
            // Example: outLen 300 is 0x12C, giving byte 0 = 44 and byte 1 = 1; masking with 7
            // leaves 1, and OR 72 gives 73.
            this.outBuf[1] &= 7;
            this.outBuf[1] |= 72;
            if (product.getCommandQueue().isChannelOpen(2)) {
                Packet packet = new Packet();
                packet.data = this.outBuf;
                packet.length = outLen + 2;
                packet.offset = 0;
                product.getCommandQueue().enqueue(2, packet);
                product.sendRawPacket(packet);
            } else {
                product.writeBytes(this.outBuf, 0, outLen + 2);
            }
        }
    }

    /**
     * Snapshots and clears activeIds, then queues a release for every code that was still held.
     * The releases are sent on later pumps.
     */
    void resendActive() {
        Object[] active = activeIds.toArray();
        if (active.length > 0) {
            int[] keys = new int[active.length];
            for (int i = 0; i < active.length; i++) {
                keys[i] = (Integer)active[i];
            }
            activeIds.clear();
            for (int i = 0; i < keys.length; i++) {
                queueCommand(1, keys[i]);
            }
        }
    }

    void submitBatch(Callback callback) {
        synchronized (this.lock) {
            try {
                // Blocks until pump notifies lock, which happens only when notifyOnPush is set.
                this.lock.wait();
                for (int i = 0; i < callback.count; i++) {
                    int type = 0;
                    // Event type 402 is queued as a release; every other type is queued as a
                    // press.
                    if (callback.eventTypes[i] == 402) {
                        type = 1;
                    }
                    queueCommand(type, callback.keyCodes[i]);
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandQueue.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Locks on this object rather than on lock, so it does not wait for pump.
     */
    synchronized void sendRecords(Vector v) {
        int size = v.size();
        byte[] buf = new byte[1024];
        int length = 0;
        for (int i = 0; i < size; i++) {
            KeyMacroEntry rec = (KeyMacroEntry) v.get(i);
            int code = ValueEncoder.toExtendedCode(rec.code, rec.extra);
            valueLen = 0;
            // Actions other than these two values add no bytes for their record.
            if (rec.action == 32769) {
                valueLen = encoder.encodePress(code, 0, valueBuf);
            }
            if (rec.action == 32770) {
                valueLen = encoder.encodeRelease(code, 0, valueBuf);
            }
            System.arraycopy(valueBuf, 0, buf, length, valueLen);
            length += valueLen;
            // Stops adding records once at least 1000 bytes are collected; whatever was gathered
            // is still sent.
            if (length >= 1000) {
                break;
            }
        }
        sendPacket(buf, length, 172);
    }

    /**
     * Same framing, encryption and routing as sendCommand, but the first header byte comes from
     * code and nothing is sent when len is 0.
     */
    void sendPacket(byte[] data, int len, int code) {
        if (len > 0) {
            outBuf[2] = (byte)code;
            outBuf[3] = 85;
            outBuf[4] = (byte)(len & 255);
            outBuf[5] = (byte)(len >>> 8 & 255);
            for (int i = 0; i < len; i++) {
                outBuf[i + 6] = data[i];
            }
            outLen = framer.frame(outBuf, 2, outBuf, 2, len + 4);
            System.arraycopy(outBuf, 2, tmpBuf, 0, outLen);
            outLen = cipher.encrypt(tmpBuf, outLen, tmpBuf);
            System.arraycopy(tmpBuf, 0, outBuf, 2, outLen);
            outBuf[0] = (byte)(outLen & 255);
            outBuf[1] = (byte)(outLen >>> 8 & 255);
            outBuf[1] &= 7;
            outBuf[1] |= 72;
            if (product.getCommandQueue().isChannelOpen(2)) {
                Packet packet = new Packet();
                packet.data = outBuf;
                packet.length = outLen + 2;
                packet.offset = 0;
                product.getCommandQueue().enqueue(2, packet);
                product.sendRawPacket(packet);
            } else {
                product.writeBytes(outBuf, 0, outLen + 2);
            }
        }
    }

}
