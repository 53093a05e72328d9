/*
 * Builds binary command frames for the CN8000 connection and hands them to the product's write
 * methods. Each sender fills a fresh byte array with a leading opcode and fields of fixed
 * position, and writes it whole. Frames led by 0xC9 go through the product's encryptCipher from
 * byte 1 onward, so the lead byte stays in clear. Because Cipher.update continues one running
 * operation, encrypted frames are encrypted in the order they are built. Every sender but
 * sendFlags is synchronized, and sendFlags reaches the wire through synchronized
 * sendEncryptedPacket, so two threads cannot interleave the bytes of one frame.
 */
package com.jalvoro.javaclient.product.cn8000;

import com.jalvoro.javaclient.DialogUtil;
import com.jalvoro.javaclient.Localizer;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Vector;

import javax.crypto.ShortBufferException;

public class CommandSender {

    CN8000ProductImp product;

    CommandSender(CN8000ProductImp aProduct) {
        this.product = aProduct;
    }

    synchronized void sendHeartbeat() throws IOException {
        this.product.writeByte(0x10);
    }

    /**
     * Hashes the value byte, then valueBytes1, then valueBytes2, and writes the 16-byte MD5 result
     * into target[0..15]. target must hold at least 16 bytes. Any exception ends the method
     * without reporting an error.
     */
    synchronized void computeMd5(byte[] target, byte value, byte[] valueBytes1, byte[] valueBytes2) {
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
            md.update(value);
            md.update(valueBytes1);
            md.update(valueBytes2);
            md.digest(target, 0, 16);
        } catch (Exception ex) {
        }
    }

    /**
     * Frame layout: 0xC9, command, a 2-byte big-endian length, userId, valueLen, the value bytes,
     * then each password char as two bytes, low byte first. The size 264 covers 6 header bytes
     * plus up to 255 value bytes, the most a one-byte valueLen can describe.
     */
    synchronized void sendEncryptedPacket(int command, int userId, byte[] valueBuff, int valueLen, String passwordString) throws IOException, ShortBufferException {
        int index = 0;
        byte[] buffer = new byte[264 + passwordString.length() * 2];

        buffer[index++] = (byte) 0xC9;
        buffer[index++] = (byte) command;
        // bytes 2-3 receive the payload length once it is known
        index += 2;
        buffer[index++] = (byte) userId;
        buffer[index++] = (byte) valueLen;
        int length = valueLen;

        for (int i = 0; i < length; ++i) {
            buffer[index++] = valueBuff[i];
        }
        for (int i = 0; i < passwordString.length(); ++i) {
            buffer[index++] = (byte) (passwordString.charAt(i) & 255);
            buffer[index++] = (byte) (passwordString.charAt(i) >> 8 & 255);
        }
        // The length counts the bytes after byte 3. With 6 value bytes and an empty password,
        // index ends at 12, so the length is 8 and bytes 2 and 3 hold 0x00 and 0x08.
        buffer[2] = (byte) (index - 4 >> 8 & 255);
        buffer[3] = (byte) (index - 4 & 255);
        this.product.encryptCipher.update(buffer, 1, index - 1, buffer, 1);

        this.product.writeRange(buffer, 0, index);
    }

    /**
     * Opcode 0xD0, then the type, then the value as 16 bits low byte first. For example, 0x1234 is
     * sent as 0x34 then 0x12. Higher bits are dropped.
     */
    synchronized void sendPair(int primaryType, int primaryValue) throws IOException {
        byte[] buffer = new byte[4];

        buffer[0] = (byte) 0xD0;
        buffer[1] = (byte) primaryType;
        buffer[2] = (byte) primaryValue;
        buffer[3] = (byte) (primaryValue >> 8);

        this.product.writeBytes(buffer);
    }

    /**
     * Sends a fixed 20-byte frame. Bytes 0 to 3 and 17 to 19 stay zero, booleans go as 0 or 1, and
     * x, y and width are 16-bit big-endian, unlike sendPair's order.
     */
    synchronized void sendConfig(int height, int echoRefToMic, boolean axis, boolean axisChanged, int x, int y, int width, int audioOut, int aecThreshold, int bAutoGain) throws IOException {

        byte[] buf = new byte[20];
        buf[0] = 0x00;
        buf[4] = (byte) height;
        buf[5] = (byte) echoRefToMic;
        buf[6] = (byte) (axis == false ? 0 : 1);
        buf[7] = (byte) (axisChanged == false ? 0 : 1);
        buf[8] = (byte) (x >> 8 & 0xff);
        buf[9] = (byte) x;
        buf[10] = (byte) (y >> 8 & 0xff);
        buf[11] = (byte) y;
        buf[12] = (byte) (width >> 8 & 0xff);
        buf[13] = (byte) width;
        buf[14] = (byte) audioOut;
        buf[15] = (byte) aecThreshold;
        buf[16] = (byte) bAutoGain;
        this.product.writeBytes(buf);
    }

    /**
     * Sends opcode 0x02, a zero byte, a 16-bit big-endian count, then each int as 4 big-endian
     * bytes. For example, listLen 2 gives a 12-byte frame. listLen must not exceed arg.length.
     */
    synchronized void sendIntList(int[] arg, int listLen) throws IOException {
        int index = 0;
        byte[] buffer = new byte[4 + 4 * listLen];
        buffer[index++] = (byte) 0x02;
        index++;
        buffer[index++] = (byte) (listLen >> 8 & 255);
        buffer[index++] = (byte) (listLen & 255);
        for (int i = 0; i < listLen; ++i) {
            buffer[index++] = (byte) (arg[i] >> 24 & 255);
            buffer[index++] = (byte) (arg[i] >> 16 & 255);
            buffer[index++] = (byte) (arg[i] >> 8 & 255);
            buffer[index++] = (byte) (arg[i] & 255);
        }

        this.product.writeBytes(buffer);
    }

    /**
     * Sends opcode 0x03, the zoom flag as 0 or 1, then four 16-bit big-endian values. For example,
     * 1920 goes as 0x07 0x80. Higher bits are cut off.
     */
    synchronized void sendRange(int frameRate, int itme, int minValue, int maxValue, boolean zoomHeight) throws IOException {
        int index = 0;
        byte[] buffer = new byte[10];

        buffer[index++] = (byte) 0x03;
        buffer[index++] = (byte) (zoomHeight == false ? 0 : 1);
        buffer[index++] = (byte) (frameRate >> 8 & 255);
        buffer[index++] = (byte) (frameRate & 255);
        buffer[index++] = (byte) (itme >> 8 & 255);
        buffer[index++] = (byte) (itme & 255);
        buffer[index++] = (byte) (minValue >> 8 & 255);
        buffer[index++] = (byte) (minValue & 255);
        buffer[index++] = (byte) (maxValue >> 8 & 255);
        buffer[index++] = (byte) (maxValue & 255);

        this.product.writeBytes(buffer);
    }

    /**
     * Sends the 4-byte header of an encrypted frame with a zero length field. Only bytes 1 to 3
     * pass through the cipher, and only the first 4 of the 16 allocated bytes are written.
     */
    synchronized void sendCode(int alarmInPort) throws IOException, ShortBufferException {
        byte[] buffer = new byte[16];
        buffer[0] = (byte) 0xC9;
        buffer[1] = (byte) alarmInPort;
        buffer[2] = (byte) 0;
        buffer[3] = (byte) 0;

        this.product.encryptCipher.update(buffer, 1, 3, buffer, 1);

        this.product.writeRange(buffer, 0, 4);
    }
    
    
    /**
     * Refills list with a translated "None" entry first, returns the 64-byte name at offset, and
     * appends the 64-byte names that follow a 4-byte count. buff must hold at least offset + 68
     * bytes.
     */
    String parseList(Vector list, byte[] buff, int offset, int shift) {
        byte[] buffer = new byte[64];
        list.clear();
        list.add(Localizer.forSession(this.product.getServerIndex()).translate("None"));
        System.arraycopy(buff, offset, buffer, 0, buffer.length);
        offset += buffer.length;
        String current = DialogUtil.readString(buffer, 0, buffer.length);
        int count = DialogUtil.readInt(buff, offset);
        offset += 4;
        // The count is capped at the whole 64-byte records left in buff, so a large count cannot
        // read past the end. For example, a 200-byte buff at offset 0 leaves 132 bytes, which
        // allows 2 records.
        int available = Math.max(0, (buff.length - offset) / buffer.length);
        if (count > available) {
            count = available;
        }
        for (int i = 0; i < count; ++i) {
            System.arraycopy(buff, offset, buffer, 0, buffer.length);
            offset += buffer.length;
            list.add(DialogUtil.readString(buffer, 0, 64));
        }
        return current;
    }
    
     /**
      * Wraps port, vData and channel between 0xFF filler bytes as a 6-byte payload for command
      * 0x35. The payload is sent with an empty password, giving a 12-byte frame with length 8. The
      * product is then marked as needing an update.
      */
     public void sendFlags(byte portId, byte vData, byte channelId) throws IOException, ShortBufferException {
        byte[] buffer = new byte[8];
        buffer[0] = (byte) 0xFF;
        buffer[1] = (byte) 0xFF;
        buffer[2] = portId;
        buffer[3] = vData;
        buffer[4] = channelId;
        buffer[5] = (byte) 0xFF;

        sendEncryptedPacket(0x35, this.product.getUserId(), buffer, 6, "");

        this.product.markUpdateNeeded();
    }
}
