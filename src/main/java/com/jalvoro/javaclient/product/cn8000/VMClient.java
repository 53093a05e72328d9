/*
 * Exposes local image files and paths to the peer as sector-addressed disks over one socket.
 * connect opens the socket and reads a status int. sendFileList then registers each VMData in the
 * FileTable, writes a header packet describing the disks and starts this thread, so connect must
 * come first. run reads length-prefixed packets, passes them through AppLauncher.scramble and
 * hands them to dispatchPacket. Type 1 packets go to the CommandQueue copy, and type 0 packets go
 * to handleCommand, which forwards sector requests to the ScreenHandler through one shared
 * VMDataStruct; read results go back through sendSectorData.
 */
package com.jalvoro.javaclient.product.cn8000;

import com.jalvoro.javaclient.AppLauncher;
import com.jalvoro.javaclient.BufferedStreamReader;
import com.jalvoro.javaclient.CommandQueue;
import com.jalvoro.javaclient.FileTable;
import com.jalvoro.javaclient.ImageFileEntry;
import com.jalvoro.javaclient.Packet;
import com.jalvoro.javaclient.ScreenHandler;
import com.jalvoro.javaclient.VMData;
import com.jalvoro.javaclient.VMDataStruct;
import com.jalvoro.javaclient.VmDisk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

public class VMClient extends Thread {
    String host;
    int port;
    Socket socket;
    BufferedStreamReader reader;
    DataOutputStream output;
    /**
     * Allocated by run at 512 KiB. A packet whose length prefix exceeds it ends the receive loop.
     */
    byte[] buffer = null;
    private CommandQueue filter = null;
    ScreenHandler listener;
    int clientId;
    /**
     * The same instance is passed to every exchangeData call, so its fields reflect only the most
     * recent command. connect links the file table into it.
     */
    VMDataStruct dataStruct;
    private FileTable fileSystem;

    /**
     * Priority 7 is above Thread.NORM_PRIORITY (5). The file table is created here but handed to
     * dataStruct only in connect.
     */
    VMClient(int clientId, ScreenHandler listener, CommandQueue queue) {
        this.filter = new CommandQueue(queue);
        this.listener = listener;
        super.setPriority(7);
        this.dataStruct = new VMDataStruct();
        this.clientId = clientId;
        this.fileSystem = new FileTable();
    }

    /**
     * The file table is closed even when closing the socket throws, because that step sits outside
     * the try.
     */
    void disconnect(JFrame frame) {
        try {
            this.output.close();
            this.socket.close();
            this.reader = null;
            this.output = null;
            this.socket = null;
        } catch (IOException ex) {
            Logger.getLogger(VMClient.class.getName()).log(Level.SEVERE, (String)null, ex);
        }
        this.fileSystem.close(frame);
    }

    /**
     * The first int sent by the peer is returned unchecked; the caller decides what it means.
     */
    int connect(String host, int port) throws IOException {
        this.dataStruct.netfilesys2 = this.fileSystem;
        this.host = host;
        this.port = port;
        this.socket = new Socket(this.host, this.port);
        this.reader = new BufferedStreamReader(new DataInputStream(this.socket.getInputStream()));
        this.output = new DataOutputStream(this.socket.getOutputStream());
        int status = this.reader.readInt();
        return status;
    }

    boolean sendFileList(List files) {
        int count = files.size();
        // Each disk adds 16 bytes after the 14-byte header, so this buffer holds every disk: 14 +
        // count * 16 bytes.
        byte[] packet = new byte[14 + count * 16];
        // header: length (4), two shorts, a flag byte and four reserved bytes
        int pos = 4;
        AppLauncher.putShort(packet, pos, 0);
        pos += 2;
        AppLauncher.putShort(packet, pos, 0);
        pos += 2;
        packet[pos] = 0;
        pos += 1;
        pos += 4;
        // The disk count occupies one byte, so the cast wraps above 255 (256 is sent as 0).
        packet[pos] = (byte)count;
        pos += 1;
        int success = 1;

        for(int fileId = 0; fileId < count; ++fileId) {
            ImageFileEntry entry = new ImageFileEntry();
            entry.setFileId(fileId);
            VMData data = (VMData)files.get(fileId);
            // Type 1 entries are paths that get the same flags value, with method 6 for mode 1 and
            // 5 otherwise. Type 0 entries are image names, with method 2 when the path ends in
            // "img" in any case and 7 otherwise.
            if (data.type == 1) {
                if (data.mode == 1) {
                    entry.setFlags(2147200000);
                    entry.setMethod(6);
                } else {
                    entry.setFlags(2147200000);
                    entry.setMethod(5);
                }

                entry.setPath(data.path);
            } else if (data.type == 0) {
                if (data.path.toLowerCase().endsWith("img")) {
                    entry.setMethod(2);
                } else {
                    entry.setMethod(7);
                }

                entry.setImageName(data.path);
            }

            // A failed addEntry clears success but the loop continues, so later entries are still
            // registered even though no packet will be sent. An entry with no disk adds no bytes,
            // and pos stays correct because the length is taken from pos, not from the buffer
            // size.
            if (this.fileSystem.addEntry(entry) < 0) {
                success = 0;
            } else {
                VmDisk disk = this.fileSystem.getDisk(fileId);
                if (disk != null) {
                    // The first field is the entry flags divided by the disk's sector size. For
                    // example, 1048576 with 512-byte sectors gives 2048.
                    AppLauncher.putInt(packet, pos, entry.getFlags() / disk.getInfo().sectorSize);
                    pos += 4;
                    int sectorSize = disk.getInfo().sectorSize;
                    AppLauncher.putInt(packet, pos, sectorSize);
                    pos += 4;
                    AppLauncher.putInt(packet, pos, data.mode);
                    pos += 4;
                    AppLauncher.putShort(packet, pos, fileId);
                    pos += 2;
                    // The trailing short is 16 for images and 32 for paths. Any other type writes
                    // nothing here, leaving a 14-byte record.
                    if (data.type == 0) {
                        AppLauncher.putShort(packet, pos, 16);
                        pos += 2;
                    } else if (data.type == 1) {
                        AppLauncher.putShort(packet, pos, 32);
                        pos += 2;
                    }
                }
            }
        }

        if (success != 0) {
            try {
                // The length field excludes its own 4 bytes. With one disk, pos ends at 14 + 16 =
                // 30, so 26 is written.
                AppLauncher.putInt(packet, 0, pos - 4);
                this.writeBytes(packet, 0, pos);
                // The receive thread starts only after the list is written. A second successful
                // call would throw IllegalThreadStateException from start.
                this.start();
                return true;
            } catch (IOException ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sends a 13-byte packet (length field 9) with second short 1. It does nothing before connect
     * or after disconnect, and write errors are ignored.
     */
    void sendHeartbeat() {
        if (this.output != null) {
            byte[] packet = new byte[16];
            int pos = 4;
            AppLauncher.putShort(packet, pos, 0);
            pos += 2;
            AppLauncher.putShort(packet, pos, 1);
            pos += 2;
            packet[pos] = 0;
            pos += 1;
            pos += 4;
            AppLauncher.putInt(packet, 0, pos - 4);

            try {
                this.writeBytes(packet, 0, pos);
            } catch (Exception ex) {
            }

        }
    }

    /**
     * The header is 15 bytes with second short 4 and the disk id. The length field counts 11
     * header bytes plus the data, so 512 data bytes give 523. The data is scrambled in place
     * before writing, so the caller's buffer is changed.
     */
    void sendSectorData(int diskId, byte[] data, int offset, int length) {
        byte[] header = new byte[16];
        int pos = 4;
        AppLauncher.putShort(header, pos, 0);
        pos += 2;
        AppLauncher.putShort(header, pos, 4);
        pos += 2;
        header[pos] = 0;
        pos += 1;
        pos += 4;
        AppLauncher.putShort(header, pos, diskId);
        pos += 2;
        int headerLength = pos - 4;
        AppLauncher.putInt(header, 0, headerLength + length);

        try {
            this.writeBytes(header, 0, pos);
            AppLauncher.scramble(data, offset, length);
            this.writeBytes(data, offset, length);
        } catch (Exception ex) {
            ;
        }

    }

    void writeBytes(byte[] data, int offset, int length) throws IOException {
        this.output.write(data, offset, length);
    }

    @Override
    public void run() {
        this.buffer = new byte[524288];

        while(true) {
            try {
                int length = this.reader.readInt();
                // Rejects negative lengths and anything larger than the 524288-byte buffer before
                // reading the payload.
                if (length < 0 || length > this.buffer.length) {
                    throw new IOException("Invalid packet length: " + length);
                }
                this.reader.readFullyRange(this.buffer, 0, length);
                // Incoming payloads go through the same scramble call as outgoing sector data, in
                // place, before parsing.
                AppLauncher.scramble(this.buffer, 0, length);
                this.dispatchPacket(this.buffer, 0, length);
            } catch (IOException ex) {
                // Any read failure ends the thread silently, so no further commands are served
                // until a new VMClient is started.
                return;
            }
        }
    }

    /**
     * The first short picks the route. Type 1 becomes a Packet with two ints (code, value)
     * followed by the remaining bytes, referenced in the receive buffer rather than copied. Other
     * types except 0 are ignored.
     */
    private void dispatchPacket(byte[] data, int offset, int length) {
        int type = AppLauncher.readShort(data, offset);
        offset += 2;
        length -= 2;
        if (type == 1) {
            Packet packet = new Packet();
            packet.code = AppLauncher.readInt(data, offset);
            length -= 4;
            offset += 4;
            packet.value = AppLauncher.readInt(data, offset);
            length -= 4;
            offset += 4;
            packet.length = length;
            packet.offset = offset;
            packet.data = data;
            if (this.filter.process(packet) != null) {
                // A non-null result from the queue is fed back into the reader, so later readInt
                // and readFullyRange calls consume it like received data.
                this.reader.append(packet.result, 0, packet.resultLength);
            }
        } else if (type == 0) {
            this.handleCommand(data, offset, length);
        }

    }

    /**
     * Layout after the type short: command short, 5 skipped bytes (matching the flag and reserved
     * bytes of outgoing headers), disk id short, then command arguments.
     */
    private void handleCommand(byte[] data, int offset, int length) {
        int command = AppLauncher.readShort(data, offset);
        offset += 2;
        length -= 2;
        offset += 5;
        length -= 5;
        int diskId = AppLauncher.readShort(data, offset);
        offset += 2;
        length -= 2;
        int sectorId;
        int sectorCount;
        VMDataStruct result;
        switch(command) {
            // Read request: the handler receives code 3 with the start sector and count, and the
            // returned buffer slice is sent back for the same disk.
            case 2:
                sectorId = AppLauncher.readInt(data, offset);
                offset += 4;
                sectorCount = AppLauncher.readInt(data, offset);
                offset += 4;
                this.dataStruct.did = diskId;
                this.dataStruct.sector_id = sectorId;
                this.dataStruct.sector_count = sectorCount;
                result = this.listener.exchangeData(this.clientId, 3, this.dataStruct);
                this.sendSectorData(diskId, result.buf, result.startpos, result.len);
                break;
            // Write setup: only the sector range is passed on with code 4, and no reply is sent.
            case 3:
                sectorId = AppLauncher.readInt(data, offset);
                offset += 4;
                sectorCount = AppLauncher.readInt(data, offset);
                offset += 4;
                this.dataStruct.did = diskId;
                this.dataStruct.sector_id = sectorId;
                this.dataStruct.sector_count = sectorCount;
                this.listener.exchangeData(this.clientId, 4, this.dataStruct);
                break;
            case 4:
                // Write data: buf points into the receive buffer, so its contents are valid only
                // until run reads the next packet.
                this.dataStruct.buf = data;
                this.dataStruct.startpos = offset;
                this.dataStruct.len = length;
                this.listener.exchangeData(this.clientId, 5, this.dataStruct);
        }

    }
}
