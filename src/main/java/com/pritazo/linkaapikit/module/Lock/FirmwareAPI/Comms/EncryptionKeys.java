package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

/**
 * A lock key: 16 bytes, given as hex. Commands carry its first four bytes.
 */
public class EncryptionKeys {
    public enum KeyPosition {LOWER, UPPER}

    public enum KeyRole {PRIV_ADMIN, PRIV_USER}

    public final byte[] key;

    EncryptionKeys(byte[] key) {
        this.key = key;
    }

    public static EncryptionKeys create(String hex) {
        // Two hex digits make one byte: "0a1b" gives {0x0a, 0x1b}. Null gives an empty key; an odd
        // last digit is dropped.
        byte[] key = new byte[hex == null ? 0 : hex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new EncryptionKeys(key);
    }

    /** The half of the key at that position. */
    public byte[] half(KeyPosition position) {
        // For a 16-byte key, LOWER is bytes 0–7 and UPPER is bytes 8–15.
        byte[] half = new byte[key.length / 2];
        System.arraycopy(key, position == KeyPosition.LOWER ? 0 : half.length, half, 0, half.length);
        return half;
    }
}
