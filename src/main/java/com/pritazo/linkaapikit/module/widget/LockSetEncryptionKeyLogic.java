package com.pritazo.linkaapikit.module.widget;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.EncryptionKeys;

/**
 * Writes a new key to the lock in two halves: the lower half first, the upper half once the lock
 * has acknowledged it, and the next acknowledgement finishes.
 */
public class LockSetEncryptionKeyLogic {

    /**
     * Stays true until the upper half is sent; it flips before that write is queued.
     */
    public boolean awaitingKey = true;
    public LockBundle lockBundle;
    public EncryptionKeys keyHolder;
    public boolean finished = false;
    public boolean succeeded = false;
    private final LockBLEManager manager;

    public LockSetEncryptionKeyLogic(LockBLEManager manager, LockBundle lockBundle, EncryptionKeys keyHolder) {
        this.manager = manager;
        this.lockBundle = lockBundle;
        this.keyHolder = keyHolder;
    }

    public void applyKey(LockBundle bundle, EncryptionKeys keys, EncryptionKeys.KeyPosition position) {
        if (position == EncryptionKeys.KeyPosition.UPPER) {
            awaitingKey = false;
        }
        // The position's ordinal is the byte sent, so KeyPosition's declared order fixes what the
        // lock receives; the result of setKey is not checked.
        manager.setKey(position.ordinal(), keys.half(position), bundle);
    }

    public void finish(boolean success) {
        finished = true;
        succeeded = success;
    }
}
