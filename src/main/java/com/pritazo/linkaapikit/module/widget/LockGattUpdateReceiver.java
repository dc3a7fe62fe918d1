/*
 * Connects one lock record to a listener. register puts it in the manager's receiver list and
 * listens for system bond changes; unregister undoes both, so the two calls must be paired. The
 * manager calls isFor with each event's device address and, when it matches, one of the package
 * methods, which forward to the listener. data first checks a frame's type and length, then wraps
 * it in the packet class its first byte selects.
 */
package com.pritazo.linkaapikit.module.widget;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockAckPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.LINKA_BLE_Service;
import com.pritazo.linkaapikit.module.model.Linka;

/**
 * Takes the link events of one lock from the BLE manager, decodes the lock's frames and hands
 * them to the listener; also tells when the lock is bonded.
 */
public class LockGattUpdateReceiver {

    private final Context context;
    private final LockBLEManager manager;
    private final LockBLEGenericListener listener;
    private final Linka linka;

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only a move to bonded for this lock's address is reported. A missing bond-state
            // extra counts as none, and other states are ignored.
            if (device != null && device.getAddress().equals(linka.lock_address)
                    && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
                listener.onGattUpdateBonded(LockGattUpdateReceiver.this);
            }
        }
    };

    public LockGattUpdateReceiver(Context context, LockBLEManager manager, LockBLEGenericListener listener, Linka linka) {
        this.context = context;
        this.manager = manager;
        this.listener = listener;
        this.linka = linka;
    }

    public void register() {
        // Registering twice puts this receiver in the list twice, so each event reaches the
        // listener twice.
        manager.receivers.add(this);
        context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    public void unregister() {
        manager.receivers.remove(this);
        // Android throws IllegalArgumentException for a receiver that is not registered, so this
        // must follow register.
        context.unregisterReceiver(bondReceiver);
    }

    boolean isFor(String address) {
        return address.equals(linka.lock_address);
    }

    void connected(boolean connected) {
        if (connected) listener.onGattUpdateConnected(this);
        else listener.onGattUpdateDisconnected(this);
    }

    void discovered() {
        listener.onGattUpdateDiscovered(this);
    }

    void firmwareVersion(String version) {
        listener.onGattUpdateFirmwareVersionInfo(this, version);
    }

    void rssi(int rssi) {
        listener.onGattUpdateReadRemoteRSSI(this, rssi);
    }

    void data(byte[] frame) {
        // Minimum lengths are indexed by the first byte minus STATUS. A STATUS frame of 5 bytes
        // has type 0, needs 7 bytes, and is reported as bad.
        int[] minimum = {7, 4, 3, 3, 6, 1};
        // An empty frame gets type -1 and is reported as bad with an empty hex string.
        int type = frame.length == 0 ? -1 : frame[0] - LINKA_BLE_Service.STATUS;
        if (type < 0 || type >= minimum.length || frame.length < minimum[type]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : frame) hex.append(String.format("%02x", b));
            listener.onGattBadEncPkt(this, hex.toString());
            return;
        }
        switch (frame[0]) {
            case LINKA_BLE_Service.STATUS:
                listener.onGattUpdateStatusPacketUpdated(this, new LockStatusPacket(frame));
                break;
            case LINKA_BLE_Service.CONTEXT:
                listener.onGattUpdateContextPacketUpdated(this, new LockContextPacket(frame));
                break;
            case LINKA_BLE_Service.ACK:
                listener.onGattUpdateAck(this, new LockAckPacket(frame));
                break;
            case LINKA_BLE_Service.NAK:
                listener.onGattUpdateNak(this, new LockAckPacket(frame));
                break;
            case LINKA_BLE_Service.SETTING:
                listener.onGattUpdateSettingPacketUpdated(this, new LockSettingPacket(frame));
                break;
            // Reached only by a first byte inside the checked range that matches none of the named
            // cases.
            default:
                listener.onGattUpdateInfoPacketUpdated(this, new LockInfoPacket(frame));
        }
    }
}
