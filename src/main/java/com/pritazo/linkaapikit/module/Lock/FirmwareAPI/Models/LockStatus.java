/*
 * Keeps the bolt byte as an unsigned value and names it; toString maps 0 and any value above 5 to
 * Unknown, so 200 prints Unknown.
 */
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Models;

/**
 * The lock's bolt: 1 unlocking, 2 locking, 3 unlocked, 4 locked, 5 stalled, else unknown.
 */
public class LockStatus {
    public static final String[] NAMES = {"Unknown", "Unlocking", "Locking", "Unlocked", "Locked", "Stalled"};
    private final int value;

    public LockStatus(byte value) {
        this.value = value & 0xff;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value < NAMES.length ? NAMES[value] : NAMES[0];
    }
}
