package com.jalvoro.javaclient.product.session;

import com.jalvoro.javaclient.DialogUtil;
import com.jalvoro.javaclient.ExtraDeviceList;
import com.jalvoro.javaclient.VMDataStruct;

/**
 * Virtual media over the main connection, opcode 0 type 7 (option 2009). Both ways a message is
 * `u16 7, cmd, p1 (slot), p2, p3` (p2 << 8 | p3 = disk id) followed by the data SmartViewer
 * describes for the same cmd; reads and writes carry `s32 sector, s32 count` (count sectors
 * are read). Mounts go to the slot last selected; at start the client sends cmd 8 (ready), the
 * device answers with its state (cmd 9, read by KNProductImp).
 */
class MultiViewer extends SmartViewer {

    ExtraDeviceList devices = new ExtraDeviceList();
    private byte slot;

    void start() {
        send(header(8, 0), null, 0, 0);
    }

    /**
     * The 40 ms tick; nothing is pending between device requests.
     */
    void stop() {
    }

    void selectSlot(byte slot) {
        this.slot = slot;
    }

    void handleVmData(VMDataStruct vm) {
        vm.cdata1 = vm.param2;
        vm.cdata2 = vm.param3;
        if (vm.len >= 8) {
            vm.sector_id = DialogUtil.readInt(vm.buf, vm.startpos);
            vm.sector_count = DialogUtil.readInt(vm.buf, vm.startpos + 4);
        }
        switch (vm.cmd) {
        case 1:
            read(vm, vm.sector_count, vm.getClientData());
            break;
        case 3:
            writeSector(vm);
            break;
        case 4:
            sectorInfo(vm);
            break;
        case 6:
            setSectorFlag(vm, vm.buf[vm.startpos]);
        }
    }

    @Override
    byte[] header(int cmd, int id) {
        return new byte[] {0, 7, (byte) cmd, slot, (byte) (id >> 8), (byte) id};
    }

    @Override
    byte[] reply(VMDataStruct vm) {
        return new byte[] {0, 7, vm.cmd, vm.param1, vm.param2, vm.param3};
    }
}
