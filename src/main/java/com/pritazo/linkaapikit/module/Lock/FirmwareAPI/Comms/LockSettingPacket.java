package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

/**
 * One setting of the lock: [type, index, value (4 bytes, little-endian)]. Index 1 is the PAC, 2 the
 * actuations, 3 the lock mode, 12 audio and alerts, 14 the sleep delay.
 */
public class LockSettingPacket {
    public static final int PAC = 1, ACTUATIONS = 2, LOCK_MODE = 3, AUDIO = 12, SLEEP = 14;
    private final int index;
    private final int value;

    public LockSettingPacket(byte[] data) {
        // Read unsigned, 0–255; any index is kept, not only the ones named above.
        index = data[1] & 0xff;
        // The value starts at byte 2, so the packet needs six bytes.
        value = SensorFrame.readInt(data, 2);
    }

    public int settingIndex() {
        return index;
    }

    public int value() {
        return value;
    }
}
