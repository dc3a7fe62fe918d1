package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Models;

/**
 * How the lock may be locked: 0x03 by the app, 0x7F by its button.
 */
public class LockMode {
    public static final int APP = 0x03;
    public static final int BUTTON = 0x7F;
    private final int value;

    public LockMode(byte value) {
        // Kept unsigned, so a byte 0x83 reads as 131, not -125.
        this.value = value & 0xff;
    }

    public int getValue() {
        return value;
    }
}
