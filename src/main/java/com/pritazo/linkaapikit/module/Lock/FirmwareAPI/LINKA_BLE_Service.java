package com.pritazo.linkaapikit.module.Lock.FirmwareAPI;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLeQueuedService;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockFirmwareCommand;

import java.util.UUID;

/**
 * The lock's GATT service and its wire format. Commands are written to COMMAND as
 * [opcode, counter (2 bytes, little-endian), the first four bytes of the key, arguments...]; the
 * counter must grow with each command. The lock notifies on DATA frames whose first byte is their
 * type (STATUS, CONTEXT, ACK, NAK, SETTING, INFO); FIRMWARE reads as the version text.
 */
public class LINKA_BLE_Service {

    public static final UUID SERVICE = UUID.fromString("a7f30001-6b6c-4b8a-9f5e-4c494e4b4100");
    public static final UUID COMMAND = UUID.fromString("a7f30002-6b6c-4b8a-9f5e-4c494e4b4100");
    public static final UUID DATA = UUID.fromString("a7f30003-6b6c-4b8a-9f5e-4c494e4b4100");
    public static final UUID FIRMWARE = UUID.fromString("a7f30004-6b6c-4b8a-9f5e-4c494e4b4100");
    /**
     * The standard Client Characteristic Configuration descriptor, whose write turns notifications
     * on at the lock.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Command opcodes, the first byte of a COMMAND write.
     */
    public static final byte AUTH = 1, UNLOCK = 2, LOCK = 3, STOP = 4, SLEEP = 5, SIREN = 6, WRITE_SETTING = 7,
            READ_SETTING = 8, SET_KEY = 9, DELETE_BONDS = 10;
    /**
     * Frame types, the first byte of a DATA notification. Their range does not overlap the
     * opcodes.
     */
    public static final byte STATUS = 0x10, CONTEXT = 0x11, ACK = 0x12, NAK = 0x13, SETTING = 0x14, INFO = 0x15;

    public static class BluetoothGattCharacteristicBundle {
        public BluetoothGattCharacteristic command;
        public BluetoothGattCharacteristic data;
        public BluetoothGattCharacteristic firmware;
    }

    /**
     * The lock's characteristics, or null when the device has not got them.
     */
    public BluetoothGattCharacteristicBundle discoverCharacteristics(BluetoothGatt gatt, BluetoothLeQueuedService.BluetoothGattQueuedActions queuedActions) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE);
        if (service == null) {
            return null;
        }
        BluetoothGattCharacteristicBundle bundle = new BluetoothGattCharacteristicBundle();
        bundle.command = service.getCharacteristic(COMMAND);
        bundle.data = service.getCharacteristic(DATA);
        bundle.firmware = service.getCharacteristic(FIRMWARE);
        // All three are required; a lock missing any one of them is treated like a device without
        // the service.
        return bundle.command == null || bundle.data == null || bundle.firmware == null ? null : bundle;
    }

    public boolean runCommand(LockFirmwareCommand command, BluetoothGatt gatt, BluetoothGattCharacteristicBundle bundle, BluetoothLeQueuedService.BluetoothGattQueuedActions queuedActions) {
        if (gatt == null || bundle == null) {
            return false;
        }
        if (command == LockFirmwareCommand.COMMAND_ONE) {
            // Both steps are needed. setCharacteristicNotification only routes notifications to
            // this app's callback, and the descriptor write tells the lock to send them.
            BluetoothGattDescriptor config = bundle.data.getDescriptor(CLIENT_CONFIG);
            if (config == null || !gatt.setCharacteristicNotification(bundle.data, true)) {
                return false;
            }
            queuedActions.writeDescriptor(gatt, config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            // Any command other than COMMAND_ONE reads the firmware version.
            queuedActions.read(gatt, bundle.firmware);
        }
        // True means the operation was queued, not that it has finished; the result arrives
        // through the GATT callback.
        return true;
    }
}
