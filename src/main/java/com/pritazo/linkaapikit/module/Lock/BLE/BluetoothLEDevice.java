package com.pritazo.linkaapikit.module.Lock.BLE;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

/**
 * A lock found by a scan, with what it advertised.
 */
public class BluetoothLEDevice {

    public static class AdvData {
        private final byte[] advertisedInfo;

        AdvData(byte[] advertisedInfo) {
            this.advertisedInfo = advertisedInfo;
        }

        /** The manufacturer data, from its two-byte company id on, or null. */
        public byte[] getAdvertisedInfo() {
            return advertisedInfo;
        }
    }

    private final BluetoothDevice device;
    private final int rssi;
    private final AdvData advData;

    public BluetoothLEDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        byte[] info = null;
        // advertising data: [length, type, data (length - 1 bytes)]...; 0xFF is manufacturer data
        for (int i = 0; scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] > 0; i += (scanRecord[i] & 0xff) + 1) {
            if ((scanRecord[i + 1] & 0xff) == 0xFF) {
                // The data runs from after the type byte to the entry's end, cut off at the
                // record's end. Example: [5, 0xFF, a, b, c, d] gives [a, b, c, d].
                info = Arrays.copyOfRange(scanRecord, i + 2, Math.min(scanRecord.length, i + 1 + (scanRecord[i] & 0xff)));
            }
        }
        advData = new AdvData(info);
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return device.getName();
    }

    public int getRssi() {
        return rssi;
    }

    public AdvData getAdvData() {
        return advData;
    }
}
