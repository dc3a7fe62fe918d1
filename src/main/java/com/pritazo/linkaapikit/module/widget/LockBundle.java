package com.pritazo.linkaapikit.module.widget;

import android.bluetooth.BluetoothGatt;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLeQueuedService;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.EncryptionKeys;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.SensorFrame;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.LINKA_BLE_Service;

import java.io.Serializable;

/**
 * What one lock controller knows of its link: the GATT handles, the key it signs with, the
 * counter, and what the lock advertised.
 */
public class LockBundle implements Serializable {

    /**
     * The lock's command counter: only a higher value than the last one is taken.
     */
    public static class CounterTracker implements Serializable {
        /**
         * Starts at -1 so the first counter seen, even 0, is taken.
         */
        private int counter = -1;

        public synchronized boolean updateCounter(int counter) {
            // An equal or lower counter is refused, so a repeated or older context packet cannot
            // move the counter back.
            if (counter <= this.counter) {
                return false;
            }
            this.counter = counter;
            return true;
        }

        public synchronized int getCounter() {
            return counter;
        }
    }

    public CounterTracker counterTracker = new CounterTracker();
    public boolean adminKeySelected = false;
    public boolean legacyEncryption = true;
    /**
     * Link handles are not serialized; after deserialization they are null and send refuses
     * commands until they are set again.
     */
    public transient BluetoothGatt gatt;
    public transient LINKA_BLE_Service.BluetoothGattCharacteristicBundle characteristicBundle;
    public transient BluetoothLeQueuedService.BluetoothGattQueuedActions queuedActions;

    private EncryptionKeys adminKey;
    private int keySlot;
    private EncryptionKeys.KeyRole keyRole;
    private int lastSent = -1;
    private String macAddress;
    private String firmwareVersion;
    private byte[] advertisedInfo;

    public void setAdminKey(EncryptionKeys key, int slot, EncryptionKeys.KeyRole role) {
        adminKey = key;
        keySlot = slot;
        keyRole = role;
    }

    /**
     * Takes the counter of the lock's new session.
     */
    public boolean applyContextPacket(LockContextPacket lcp) {
        return counterTracker.updateCounter(lcp.getCounter());
    }

    /**
     * A command frame, signed with the key and numbered after the last counter seen or sent.
     */
    public synchronized byte[] command(byte opcode, byte... args) {
        // One past the larger of last sent and last seen: sent 5, seen 9 gives 10; sent 12, seen 9
        // gives 13.
        int counter = Math.max(lastSent, counterTracker.getCounter()) + 1;
        lastSent = counter;
        // Layout: opcode, counter as two little-endian bytes (0x1234 gives 34 12), up to four key
        // bytes (zero without a key or with a shorter one), then args from index 7.
        byte[] frame = new byte[7 + args.length];
        frame[0] = opcode;
        frame[1] = (byte) counter;
        frame[2] = (byte) (counter >> 8);
        for (int i = 0; i < 4 && adminKey != null && i < adminKey.key.length; i++) {
            frame[3 + i] = adminKey.key[i];
        }
        System.arraycopy(args, 0, frame, 7, args.length);
        return frame;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setAdvertisedInfo(byte[] advertisedInfo) {
        this.advertisedInfo = advertisedInfo;
    }

    /**
     * The temperature in the advertised sensor frame (0xC1 or 0xC2), else 0.
     */
    public double getTemperature() {
        if (advertisedInfo == null) {
            return 0;
        }
        int type = new SensorFrame(advertisedInfo, 0).frameType;
        // -63 and -62 are the signed bytes 0xC1 and 0xC2; the temperature byte is in tenths, so 25
        // gives 2.5.
        return type == -63 ? advertisedInfo[4] / 10.0 : type == -62 ? advertisedInfo[3] / 10.0 : 0;
    }
}
