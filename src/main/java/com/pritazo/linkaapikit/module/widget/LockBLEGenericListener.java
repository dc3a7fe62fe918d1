/*
 * Callbacks through which a LockGattUpdateReceiver reports one lock's link events, decoded frames
 * and bonding. Each takes the reporting receiver first, so one listener can serve several locks
 * and tell them apart.
 */
package com.pritazo.linkaapikit.module.widget;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockAckPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;

/**
 * What a lock's link reports, decoded, on the main thread.
 */
public interface LockBLEGenericListener {
    /**
     * Gets a frame that was empty, had a first byte outside the known range or was shorter than
     * its type needs, as lowercase hex with two digits per byte.
     */
    void onGattBadEncPkt(LockGattUpdateReceiver lockGattUpdateReceiver, String s);

    void onGattUpdateAck(LockGattUpdateReceiver lockGattUpdateReceiver, LockAckPacket lcp);

    /**
     * Comes from the system bond broadcast, not the GATT link, and only when this lock's address
     * reaches the bonded state.
     */
    void onGattUpdateBonded(LockGattUpdateReceiver lockGattUpdateReceiver);

    void onGattUpdateConnected(LockGattUpdateReceiver lockGattUpdateReceiver);

    void onGattUpdateContextPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockContextPacket lcp);

    void onGattUpdateDisconnected(LockGattUpdateReceiver lockGattUpdateReceiver);

    void onGattUpdateDiscovered(LockGattUpdateReceiver lockGattUpdateReceiver);

    void onGattUpdateFirmwareDebugInfo(LockGattUpdateReceiver lockGattUpdateReceiver, String s);

    void onGattUpdateFirmwareVersionInfo(LockGattUpdateReceiver lockGattUpdateReceiver, String string);

    void onGattUpdateInfoPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockInfoPacket lip);

    /**
     * Takes the same packet type as onGattUpdateAck; only the frame's first byte chose which of
     * the two is called.
     */
    void onGattUpdateNak(LockGattUpdateReceiver lockGattUpdateReceiver, LockAckPacket lcp);

    void onGattUpdateReadRemoteRSSI(LockGattUpdateReceiver lockGattUpdateReceiver, int rssi);

    void onGattUpdateSettingPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockSettingPacket lsp);

    void onGattUpdateStatusPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockStatusPacket lsp);
}
