package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

/**
 * The session the lock offers: [type, encryption version, counter (2 bytes, little-endian)].
 * Version 0 is the legacy master key, 2 the admin key, 3 the admin key with legacy framing.
 */
public class LockContextPacket {
    private final int encVer;
    private final int counter;

    public LockContextPacket(byte[] data) {
        encVer = data[1] & 0xff;
        // Little-endian, as in commands: bytes 0x05, 0x01 give 0x0105 (261). The packet needs at
        // least four bytes.
        counter = (data[2] & 0xff) | (data[3] & 0xff) << 8;
    }

    public int getEncVer() {
        return encVer;
    }

    public int getCounter() {
        return counter;
    }
}
