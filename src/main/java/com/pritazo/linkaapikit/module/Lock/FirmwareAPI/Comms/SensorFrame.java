/*
 * Decodes one sensor frame from a raw byte array into lock status, mode, uptime, temperature,
 * acceleration, level, counter and, for one frame type, a MAC address and checksum. The
 * constructor reads the byte two positions past the given offset to pick a layout, then reads
 * every field at fixed positions after it. Multi-byte values go through the static readers at the
 * bottom, which copy bytes into a ByteBuffer with a chosen byte order. If no layout matches, every
 * field is zero and the MAC string is empty.
 */
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Models.LockMode;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Models.LockStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SensorFrame {

    public final int frameType;
    /**
     * Holds the caller's array itself, so later writes to that array by the caller are visible
     * through this field.
     */
    private final byte[] data;
    private final double temperature;


    private final LockStatus status;
    private final int uptime;
    private final LockMode mode;
    private final short rawAccelX;
    private final short rawAccelY;
    private final short rawAccelZ;

    private final double accelX;
    private final double accelY;
    private final double accelZ;
    private final short rawLevel;
    private final double level;
    private final int count;
    private final short checksum;
    /**
     * Only set for a long type -62 frame; it stays null in every other case.
     */
    private byte[] macBytes;
    private String macAddress;

    public SensorFrame(byte[] data, int offset) {
        macAddress = "";
        this.data = data;
        // the frame type byte sits two bytes after the given offset
        offset += 2;
        // Needs at least 12 bytes from the type byte (indices offset to offset+11), so every field
        // read in this branch is in range. The byte at offset+1 is skipped.
        if (offset >= 0 && data.length - offset > 11 && data[offset] == -63) {
            this.frameType = -63;
            // The byte is signed, so a raw byte of -41 gives -4.1 and 25 gives 2.5.
            this.temperature = data[offset + 2] / 10.0;
            this.status = new LockStatus(this.data[offset + 3]);
            this.uptime = readInt(this.data, offset + 4);
            this.mode = new LockMode(this.data[offset + 8]);
            this.rawAccelX = this.data[offset + 9];
            this.rawAccelY = this.data[offset + 10];
            this.rawAccelZ = this.data[offset + 11];
            // Each axis is a signed byte scaled by 0.016128, so a raw 62 gives about 0.999936 and
            // a raw -62 gives about -0.999936.
            this.accelX = this.rawAccelX * 0.016128d;
            this.accelY = this.rawAccelY * 0.016128d;
            this.accelZ = this.rawAccelZ * 0.016128d;
            // Level and count need indices up to offset+16. A raw level of 7 gives 3.5. This
            // layout always leaves the checksum at 0.
            if (data.length - offset > 16) {
                this.rawLevel = this.data[offset + 12];
                this.level = this.rawLevel * 0.5d;
                this.count = readInt(this.data, offset + 13);
                this.checksum = 0;
            } else {
                this.rawLevel = 0;
                this.level = 0.0d;
                this.count = 0;
                this.checksum = 0;
            }
        } else if (offset >= 0 && data.length - offset > 10 && this.data[offset] == -62) {
            this.frameType = -62;
            this.temperature = data[offset + 1] / 10.0;
            this.status = new LockStatus(this.data[offset + 2]);
            this.uptime = readInt(this.data, offset + 3);
            this.mode = new LockMode(this.data[offset + 7]);
            this.rawAccelX = this.data[offset + 8];
            this.rawAccelY = this.data[offset + 9];
            this.rawAccelZ = this.data[offset + 10];
            this.accelX = this.rawAccelX * 0.016128d;
            this.accelY = this.rawAccelY * 0.016128d;
            this.accelZ = this.rawAccelZ * 0.016128d;
            // The raw level is always 0 in this layout, so the level computed below is always 0.0.
            this.rawLevel = 0;
            // Requires bytes up to offset+22: count at +11 to +14, six MAC bytes at +15 to +20 and
            // the checksum at +21 and +22.
            if (data.length - offset > 22) {
                this.level = this.rawLevel * 0.5d;
                this.count = readInt(this.data, offset + 11);
                this.macBytes = new byte[6];
                System.arraycopy(this.data, offset + 15, this.macBytes, 0, 6);
                // MAC address bytes are stored in reverse order
                this.macAddress = String.format("%s:%s:%s:%s:%s:%s", String.format("%02X", this.macBytes[5]), String.format("%02X", this.macBytes[4]), String.format("%02X", this.macBytes[3]), String.format("%02X", this.macBytes[2]), String.format("%02X", this.macBytes[1]), String.format("%02X", this.macBytes[0]));
                // Unlike the little-endian count and uptime, the checksum is big-endian, so bytes
                // 0x12, 0x34 give 0x1234.
                this.checksum = readShortBigEndian(this.data, offset + 21);
            } else {
                this.level = 0.0d;
                this.count = 0;
                this.checksum = 0;
            }

        }else {

                this.frameType = 0;
                this.temperature = 0.0d;
                this.status = new LockStatus((byte) 0);
                this.uptime = 0;
                this.mode = new LockMode((byte) 0);
                this.rawAccelX = 0;
                this.rawAccelY = 0;
                this.rawAccelZ = 0;
                this.accelX = 0.0d;
                this.accelY = 0.0d;
                this.accelZ = 0.0d;
                this.rawLevel = 0;
                this.level = 0.0d;
                this.count = 0;
                this.checksum = 0;


        }
    }


    /**
     * Little-endian, so bytes 01 00 00 00 give 1. The caller must ensure offset+3 is inside the
     * array.
     */
    public static int readInt(byte[] buffer, int offset) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(buffer[offset + 0]);
        bb.put(buffer[offset + 1]);
        bb.put(buffer[offset + 2]);
        bb.put(buffer[offset + 3]);
        return bb.getInt(0);
    }

    /**
     * Writes the two bytes in array order and reads them back in the given order.
     */
    private static short readShort(byte[] buffer, int offset, ByteOrder order) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(order);
        bb.put(buffer[offset + 0]);
        bb.put(buffer[offset + 1]);
        return bb.getShort(0);
    }

    public static short readShortLittleEndian(byte[] buffer, int offset) {
        return readShort(buffer, offset, ByteOrder.LITTLE_ENDIAN);
    }

    public static short readShortBigEndian(byte[] buffer, int offset) {
        return readShort(buffer, offset, ByteOrder.BIG_ENDIAN);
    }

    public int getCount() {
        return count;
    }
    /**
     * Empty unless a long -62 frame was parsed.
     */
    public  String getMacAddress() {
        return macAddress;
    }
    public double getLevel(){
        return  level;
    }
}
