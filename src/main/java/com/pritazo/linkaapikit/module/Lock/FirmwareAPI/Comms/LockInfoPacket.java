package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

import java.nio.charset.StandardCharsets;

/**
 * What the lock tells of itself, as text: [type, text...].
 */
public class LockInfoPacket {
    private final String info;

    public LockInfoPacket(byte[] data) {
        // Everything after the type byte, read as UTF-8; a one-byte packet gives empty text.
        info = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return info;
    }
}
