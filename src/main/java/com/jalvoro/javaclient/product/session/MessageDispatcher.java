package com.jalvoro.javaclient.product.session;

import com.jalvoro.javaclient.DialogUtil;
import com.jalvoro.javaclient.PacketData;
import com.jalvoro.javaclient.ServerInfo;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Message board of the session (opcode 0, type 4 records, `u16 sub, u16 len` first, as received).
 * - sub 8, chat: `u8 to, u8 from, s32 time (s), u8 last, UTF-8 text`; longer texts go in parts,
 *   last = 1 on the final one. The client sends one per selected user.
 * - sub 10, board data: `u8 kind`, then kind 1 = user list, repeated `u8 id, u8 flags,
 *   u8 nameLen, name` (flags bit 0 inactive, 1 KVM lock, 2 KM lock, 3 own entry); kind 3/4/5 =
 *   chat on/off, KVM lock, KM lock: `u8 userId, u8 state (1 on, 0 off)`, sent the same way.
 */
class MessageDispatcher {

    private KNProductImp product;
    private Vector users = new Vector();

    MessageDispatcher(KNProductImp product) {
        this.product = product;
    }

    int dispatch(PacketData e) {
        if (e.type == 2) {
            byte[] text = e.name.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < e.args.length; i++) {
                for (int off = 0; off == 0 || off < text.length; off += 1000) {
                    int n = Math.min(1000, text.length - off);
                    byte[] rec = new byte[7 + n];
                    rec[0] = (byte) ((ServerInfo) e.args[i]).port;
                    rec[1] = (byte) e.rows;
                    DialogUtil.putInt(rec, 2, (int) (System.currentTimeMillis() / 1000));
                    rec[6] = (byte) (off + n >= text.length ? 1 : 0);
                    System.arraycopy(text, off, rec, 7, n);
                    send(8, rec);
                }
            }
        } else if (e.type >= 3 && e.type <= 5) {
            send(10, new byte[] {(byte) e.type, (byte) e.rows, (byte) e.cols});
        }
        return 0;
    }

    private void send(int sub, byte[] rec) {
        int len = 6 + rec.length;
        byte[] buf = new byte[2 + len];
        buf[0] = (byte) len;
        buf[1] = (byte) (len >> 8 & 7);
        buf[3] = 4;
        buf[5] = (byte) sub;
        buf[6] = (byte) (rec.length >> 8);
        buf[7] = (byte) rec.length;
        System.arraycopy(rec, 0, buf, 8, rec.length);
        product.writeBytes(buf, 0, buf.length);
    }

    void handleMessage(byte channel, byte sourceId, int timestamp, byte[] data) {
        ServerInfo sender = find(sourceId);
        PacketData e = new PacketData();
        e.type = 2;
        e.name = (sender != null ? sender.name : "") + ":\r\n" + new String(data, StandardCharsets.UTF_8);
        e.items = users;
        e.repeat = sender != null && sender.isType4() ? 0 : 1;
        product.callback.setKeyState(product.callbackId, e);
    }

    void handleData(byte channel, byte[] buf, int off, int len) {
        PacketData e = new PacketData();
        e.type = channel;
        e.items = users;
        if (channel == 1) {
            users = new Vector();
            for (int p = off; p + 3 <= off + len; p += 3 + (buf[p + 2] & 0xFF)) {
                int flags = buf[p + 1];
                ServerInfo user = new ServerInfo(buf[p] & 0xFF, new String(buf, p + 3, buf[p + 2] & 0xFF, StandardCharsets.UTF_8), (flags & 8) != 0 ? 4 : 0);
                user.setActive((flags & 1) == 0);
                user.setSelected((flags & 2) != 0);
                user.setLocked((flags & 4) != 0);
                users.add(user);
            }
            e.items = users;
        } else if (channel >= 3 && channel <= 5 && len >= 2) {
            ServerInfo user = find(buf[off]);
            e.rows = buf[off] & 0xFF;
            e.server = user;
            if (user == null) {
                return;
            }
            boolean on = buf[off + 1] != 0;
            if (channel == 3) {
                user.setActive(on);
            } else if (channel == 4) {
                user.setSelected(on);
            } else {
                user.setLocked(on);
            }
        } else {
            return;
        }
        product.callback.setKeyState(product.callbackId, e);
    }

    private ServerInfo find(byte id) {
        for (int i = 0; i < users.size(); i++) {
            ServerInfo user = (ServerInfo) users.get(i);
            if (user.port == (id & 0xFF)) {
                return user;
            }
        }
        return null;
    }
}
