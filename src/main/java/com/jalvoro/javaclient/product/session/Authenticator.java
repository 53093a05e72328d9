package com.jalvoro.javaclient.product.session;

import com.jalvoro.javaclient.BufferedStreamReader;
import com.jalvoro.javaclient.Cipher2;
import com.jalvoro.javaclient.CommandChannel;
import com.jalvoro.javaclient.DialogUtil;
import com.jalvoro.javaclient.FrameCodec;
import com.jalvoro.javaclient.KeyedCipher;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Login of a session; the client speaks first. Messages are opcode-0 frames `len, len >> 8 & 7`
 * whose payload starts with `u16 type 10`; numbers are big-endian, strings UTF-8.
 * - request: `00 0A, u8 version (3), u8 n, user, u8 n, password XOR KeyedCipher, u8 n, key,
 *   s32 flags, s32 access level`. The device answers with the session status (KNProductImp,
 *   `00 0A s32 status ...`); after a password login (isSecure) the status carries the key block,
 *   which the client confirms with verify.
 * - pre-login (option 2000): the request goes over a connection of its own, whose reply
 *   `00 0A s32 status` is read here (0x0100003C or 0x0100003D = accepted); the main connection
 *   then sends the same request again (start).
 * - verify: an encrypted opcode-0 frame (bit 3) `00 0A, 32 bytes iv1, 32 bytes iv2, s32 flags,
 *   s32 access level`, FrameCodec then Cipher2 applied.
 * - agent login (secure data given): the request with Username, ConnID as password, Key, flags 0
 *   and level -1; no key block follows.
 */
class Authenticator {

    private KNProductImp product;
    Socket channel;
    private boolean secure;
    private byte[] request;

    Authenticator(KNProductImp product) {
        this.product = product;
    }

    void reset() {
        channel = null;
        secure = false;
        request = null;
    }

    int authenticate(String host, int port) {
        try {
            channel = new Socket();
            channel.connect(new InetSocketAddress(host, port), 20000);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    boolean login(KeyedCipher cipher, String user, String password, String key, int flags, int level) {
        secure = true;
        build(cipher, user, password, key, flags, level);
        if (channel == null) {
            return product.writeBytes(request, 0, request.length) > 0;
        }
        try {
            channel.getOutputStream().write(request);
            byte[] reply = new byte[8];
            new DataInputStream(channel.getInputStream()).readFully(reply);
            int status = DialogUtil.readInt(reply, 4);
            return status == 0x0100003C || status == 0x0100003D;
        } catch (IOException e) {
            return false;
        }
    }

    boolean loginWithChannel(KeyedCipher cipher, CommandChannel info) {
        build(cipher, info.getUserName(), info.getLoginId(), info.getKey(), 0, -1);
        return product.writeBytes(request, 0, request.length) > 0;
    }

    void start(BufferedStreamReader in) {
        product.writeBytes(request, 0, request.length);
    }

    boolean isSecure() {
        return secure;
    }

    void verify(byte[] iv1, byte[] iv2, int flags, int level) {
        byte[] data = new byte[74];
        data[1] = 10;
        System.arraycopy(iv1, 0, data, 2, 32);
        System.arraycopy(iv2, 0, data, 34, 32);
        DialogUtil.putInt(data, 66, flags);
        DialogUtil.putInt(data, 70, level);
        product.decryptor.frame(data, 0, data, 0, data.length);
        byte[] out = new byte[data.length + 16];
        int len = product.padCipher.encrypt(data, data.length, out);
        byte[] buf = new byte[len + 2];
        System.arraycopy(out, 0, buf, 2, len);
        buf[0] = (byte) len;
        buf[1] = (byte) (0x08 | len >> 8 & 7);
        product.writeBytes(buf, 0, len + 2);
    }

    void postMessage(String message) {
        DialogUtil.showMessage(message);
    }

    private void build(KeyedCipher cipher, String user, String password, String key, int flags, int level) {
        byte[][] text = {bytes(user), cipher.apply(bytes(password)), bytes(key)};
        int len = 14 + text[0].length + text[1].length + text[2].length;
        request = new byte[2 + len];
        request[0] = (byte) len;
        request[1] = (byte) (len >> 8 & 7);
        request[3] = 10;
        request[4] = cipher.version;
        int p = 5;
        for (int i = 0; i < 3; i++) {
            request[p++] = (byte) text[i].length;
            System.arraycopy(text[i], 0, request, p, text[i].length);
            p += text[i].length;
        }
        DialogUtil.putInt(request, p, flags);
        DialogUtil.putInt(request, p + 4, level);
        product.setCrypto(new FrameCodec(), new Cipher2());
    }

    private static byte[] bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }
}
