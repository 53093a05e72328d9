package com.jalvoro.javaclient.product.session;

import com.jalvoro.javaclient.DialogUtil;
import com.jalvoro.javaclient.FileTable;
import com.jalvoro.javaclient.ImageFileEntry;
import com.jalvoro.javaclient.VMData;
import com.jalvoro.javaclient.VMDataStruct;
import com.jalvoro.javaclient.VmDisk;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JFrame;

/**
 * Virtual media over the main connection, opcode 0 type 6 (option 2012). Both ways a message is
 * `u16 6, dongle, cmd, sdata1, sdata2, cdata1, cdata2` (cdata1 << 8 | cdata2 = disk id), then:
 * - cmd 1 read: device `s32 sector, s32 status`, sdata1 = sector count; the client answers with
 *   frames `s32 sector, s32 byte offset, at most 1024 data bytes` until all are sent, or one frame
 *   with byte offset -1 when the disk is unknown.
 * - cmd 2 mount (client): `s32 sectors, s32 sector size, u8 mode (1 = writable), u8 type
 *   (0 image, 1 folder)`, one per disk of the list; cmd 0 (client): every disk is unmounted.
 * - cmd 3 write (device): `s32 sector, s32 count, data`.
 * - cmd 4 info (device): the client answers `s32 sectors, s32 sector size`.
 * - cmd 6 flag (device): `u8 flag`; 1 = the disk was ejected.
 */
class SmartViewer {

    KNProductImp product;
    JFrame frame;
    FileTable table;
    private Hashtable sizes = new Hashtable();

    void init(KNProductImp product, JFrame frame, FileTable table) {
        this.product = product;
        this.frame = frame;
        this.table = table;
    }

    void close() {
        table.close(frame);
    }

    void loadList(List list, boolean disableHighSpeed) {
        for (int id = 0; id < list.size(); id++) {
            VMData data = (VMData) list.get(id);
            ImageFileEntry entry = new ImageFileEntry();
            entry.setFileId(id);
            if (data.type == 1) {
                entry.setFlags(2147200000);
                entry.setMethod(data.mode == 1 ? 6 : 5);
                entry.setPath(data.path);
            } else {
                entry.setMethod(data.path.toLowerCase().endsWith("img") ? 2 : 7);
                entry.setImageName(data.path);
            }
            VmDisk disk = table.addEntry(entry) < 0 ? null : table.getDisk(id);
            if (disk != null) {
                byte[] info = new byte[10];
                DialogUtil.putInt(info, 0, entry.getFlags() / disk.getInfo().sectorSize);
                DialogUtil.putInt(info, 4, disk.getInfo().sectorSize);
                info[8] = (byte) data.mode;
                info[9] = (byte) data.type;
                sizes.put(Integer.valueOf(id), info);
                send(header(2, id), info, 0, info.length);
            }
        }
    }

    void refreshList() {
        send(header(0, 0), null, 0, 0);
        close();
    }

    void sectorInfo(VMDataStruct vm) {
        byte[] info = (byte[]) sizes.get(Integer.valueOf(vm.getClientData()));
        send(reply(vm), info == null ? new byte[8] : info, 0, 8);
    }

    void readSector(VMDataStruct vm) {
        read(vm, Math.max(1, vm.sdata1 & 0xFF), vm.getClientData());
    }

    void read(VMDataStruct vm, int count, int id) {
        VmDisk disk = table.getDisk(id);
        byte[] head = reply(vm);
        int at = head.length;
        head = Arrays.copyOf(head, at + 8);
        DialogUtil.putInt(head, at, vm.sector_id);
        if (disk == null) {
            DialogUtil.putInt(head, at + 4, -1);
            send(head, null, 0, 0);
            return;
        }
        VMDataStruct data = disk.readSectors(vm.sector_id, count);
        for (int off = 0; off < data.len; off += 1024) {
            DialogUtil.putInt(head, at + 4, off);
            send(head, data.buf, off, Math.min(1024, data.len - off));
        }
    }

    void writeSector(VMDataStruct vm) {
        write(vm, vm.startpos + 8, vm.len - 8, vm.getClientData());
    }

    void write(VMDataStruct vm, int off, int len, int id) {
        VmDisk disk = table.getDisk(id);
        if (disk != null && len > 0) {
            byte[] data = new byte[len];
            System.arraycopy(vm.buf, off, data, 0, len);
            disk.writeSectorParam(vm.sector_id, vm.sector_count);
            disk.writeSectors(data, vm.sector_id, vm.sector_count);
        }
    }

    void setSectorFlag(VMDataStruct vm, byte flag) {
        if (flag == 1) {
            table.releaseFile(frame, vm.getClientData());
        }
    }

    byte[] header(int cmd, int id) {
        return new byte[] {0, 6, 0, (byte) cmd, 0, 0, (byte) (id >> 8), (byte) id};
    }

    byte[] reply(VMDataStruct vm) {
        return new byte[] {0, 6, vm.dongle, vm.cmd, vm.sdata1, vm.sdata2, vm.cdata1, vm.cdata2};
    }

    void send(byte[] head, byte[] data, int off, int len) {
        int size = head.length + len;
        byte[] buf = new byte[2 + size];
        buf[0] = (byte) size;
        buf[1] = (byte) (size >> 8 & 7);
        System.arraycopy(head, 0, buf, 2, head.length);
        if (len > 0) {
            System.arraycopy(data, off, buf, 2 + head.length, len);
        }
        product.writeBytes(buf, 0, buf.length);
    }
}
