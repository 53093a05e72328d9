package com.jalvoro.javaclient;

/**
 * Optional tunnel of a session: numbered channels that carry data only while open. Channel data
 * is RC4-encrypted (Rc4Cipher, one keystream per direction, both keyed with the 256-byte key of
 * setKey) once a key is set, then sealed with the session Cipher2 when setCipher gave one; with
 * neither it travels plain. Decoded data is fed back into the session input by the caller.
 * - product.session: setup(size, id, count) opens the channels whose bits are set in count (bit n
 *   = channel n). Device packets (opcode 0 type 11) are `u16 id, data`; the client sends keys on
 *   channel 2 the same way. An id with bit 15 set (e.g. 0x8080, the toolbar buttons) is plain.
 * - cn8000: handleControl(data) takes `s32 channel, s32 open (1/0)`; decode/encode handle the
 *   `s32 channel, s32 frameId, data` packets of type 2, process the `s32 code (channel),
 *   s32 value (frameId), data` packets of the virtual-media connection.
 */
public class CommandQueue {

    private boolean[] open = new boolean[32];
    private byte[] key;
    private Rc4Cipher inCipher;
    private Rc4Cipher outCipher;
    private Cipher2 cipher;
    private int frames;

    /**
     * side is 1 for cn8000 and 2 for product.session; the framing is the same for both.
     */
    public CommandQueue(int side) {
    }

    public CommandQueue(CommandQueue queue) {
        open = queue.open;
        setKey(queue.key);
    }

    public void setup(int size, int id, int count) {
        for (int i = 0; i < open.length; i++) {
            open[i] = (count >> i & 1) != 0;
        }
    }

    public void setKey(byte[] key) {
        this.key = key;
        try {
            if (key != null) {
                inCipher = new Rc4Cipher();
                inCipher.setKey(key);
                outCipher = new Rc4Cipher();
                outCipher.setKey(key);
            }
        } catch (Exception e) {
            inCipher = outCipher = null;
        }
    }

    public void setCipher(Cipher2 cipher) {
        this.cipher = cipher;
    }

    public void handleControl(byte[] data) {
        int channel = DialogUtil.readInt(data, 0);
        if (channel >= 0 && channel < open.length) {
            open[channel] = DialogUtil.readInt(data, 4) == 1;
        }
    }

    public boolean isChannelOpen(int channel) {
        return channel >= 0 && channel < open.length && open[channel];
    }

    public void enqueue(Packet packet) {
        packet.data = new byte[0];
        if ((packet.id & 0x8000) != 0) {
            packet.data = copy(packet.buffer, packet.offset, packet.count);
        } else if (isChannelOpen(packet.id)) {
            packet.data = unseal(packet.buffer, packet.offset, packet.count);
        }
        packet.length = packet.data.length;
    }

    public void enqueue(int channel, Packet packet) {
        packet.id = channel;
        packet.data = seal(packet.data, packet.offset, packet.length);
        packet.offset = 0;
        packet.length = packet.data.length;
    }

    public void send(int id, Packet packet) {
        packet.id = id;
        packet.data = copy(packet.buffer, packet.offset, packet.count);
        packet.length = packet.count;
    }

    public Object decode(Packet packet) {
        if (!isChannelOpen(packet.channel)) {
            return null;
        }
        packet.result = unseal(packet.data, packet.offset, packet.length);
        packet.resultLength = packet.result.length;
        return packet;
    }

    public Object encode(int channel, Packet packet) {
        packet.channel = channel;
        packet.frameId = ++frames;
        packet.result = seal(packet.data, packet.offset, packet.length);
        packet.resultLength = packet.result.length;
        return packet;
    }

    public Object process(Packet packet) {
        packet.channel = packet.code;
        packet.frameId = packet.value;
        return decode(packet);
    }

    private static byte[] copy(byte[] data, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(data, off, out, 0, len);
        return out;
    }

    private byte[] seal(byte[] data, int off, int len) {
        byte[] out = copy(data, off, len);
        try {
            if (outCipher != null) {
                outCipher.process(out, 0, len, out, 0);
            }
        } catch (Exception e) {
            return new byte[0];
        }
        if (cipher == null) {
            return out;
        }
        byte[] sealed = new byte[len + 16];
        return copy(sealed, 0, cipher.encrypt(out, len, sealed));
    }

    private byte[] unseal(byte[] data, int off, int len) {
        byte[] out = copy(data, off, len);
        if (cipher != null) {
            len = cipher.decryptPadded(out, len, out);
            out = copy(out, 0, Math.max(len, 0));
        }
        try {
            if (inCipher != null) {
                inCipher.process(out, 0, out.length, out, 0);
            }
        } catch (Exception e) {
            return new byte[0];
        }
        return out;
    }
}
