package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

/**
 * The lock's answer to a command, ACK or NAK: [type, counter (2 bytes, little-endian)].
 */
public class LockAckPacket {
    private final int counter;

    public LockAckPacket(byte[] data) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234 (4660). Needs at least three bytes.
        counter = (data[1] & 0xff) | (data[2] & 0xff) << 8;
    }

    public int getCounter() {
        return counter;
    }
}
