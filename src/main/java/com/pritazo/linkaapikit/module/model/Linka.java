/*
 * A lock's record, persisted through ActiveAndroid's Model, where save() writes the current field
 * values. makeLinka creates and saves a record from a scanned device. updateFromStatusData copies
 * a status packet into the fields and saves, and setAdminKeys stores both keys and saves.
 * updateRSSI only changes the fields in memory, so its values last until some later save.
 */
package com.pritazo.linkaapikit.module.model;

import com.activeandroid.Model;
import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;

import java.io.Serializable;

/**
 * One lock as the kit keeps it: its addresses, keys, settings and last reported state.
 */
public class Linka extends Model implements Serializable {
    public String lock_name = "";
    public String lock_address = "";
    public String lock_mac_address = "";
    public String fw_version = "";
    public String latitude = "";
    public String longitude = "";
    public String v1_master_key = "";
    public String v2_admin_key = "";
    public int pac = 0;
    public long actuations = 0;
    public double temperature = 0;
    public int batteryPercent = 0;
    public int lockState = 0;
    public int tamperState = 0;
    public int rssi = 0;
    public boolean isConnected = false;
    public boolean isLocked = false;
    public boolean settings_tamper_siren = false;
    public boolean settings_audible_locking_unlocking = false;

    public static Linka makeLinka(BluetoothLEDevice device) {
        Linka linka = new Linka();
        // The device address is stored twice: as lock_address, which the receivers match events
        // against, and as lock_mac_address, which getMACAddress returns.
        linka.lock_name = device.getName();
        linka.lock_address = device.getAddress();
        linka.lock_mac_address = device.getAddress();
        linka.save();
        return linka;
    }

    public String getMACAddress() {
        return lock_mac_address;
    }

    public void saveSettings() {
        save();
    }

    public void updateFromStatusData(boolean connected, LockStatusPacket lsp) {
        isConnected = connected;
        // With a null packet only the connection flag changes, but the record is still saved.
        if (lsp != null) {
            lockState = lsp.GetLockState().getValue();
            // isLocked is true only when the state value is exactly 4; every other value clears
            // it.
            isLocked = lockState == 4;
            batteryPercent = lsp.GetBatteryPercent();
            tamperState = lsp.GetTamperState();
            temperature = lsp.temperature;
        }
        save();
    }

    public void updateRSSI(boolean connected, int rssi) {
        isConnected = connected;
        this.rssi = rssi;
    }

    public void setAdminKeys(String v1MasterKey, String v2AdminKey) {
        v1_master_key = v1MasterKey;
        v2_admin_key = v2AdminKey;
        save();
    }

    /** The v2 admin key when the lock selects it, else the v1 master key. */
    public String getAdminKey(boolean adminKeySelected) {
        return adminKeySelected ? v2_admin_key : v1_master_key;
    }
}
