/*
 * Decodes a status notification into lock state, auth state, battery, tamper, transition reason
 * and temperature, and renders them as one line. The constructor reads fixed offsets 1 to 6, so an
 * array shorter than seven bytes throws ArrayIndexOutOfBoundsException; byte 0, the type, is not
 * checked here.
 */
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Models.LockStatus;

/**
 * The lock's state: [type, lock state, auth state, battery %, tamper, transition reason,
 * temperature (signed, tenths of a degree)]. Auth state 0 is none, 2 authenticated while open,
 * 4 authenticated while closed.
 */
public class LockStatusPacket {
    public static final int REASON_LIMIT_SWITCH = 3;
    public static final int REASON_STALL_RETRACT = 13;
    /**
     * Indexed by reason codes 0 to 3; toString names code 13 separately and calls any other code
     * Unknown.
     */
    static final String[] REASONS = {"None", "App", "Button", "Limit sw"};

    public static class AuthState {
        private final int value;

        AuthState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final LockStatus lockState;
    private final AuthState authState;
    private final int battery;
    private final int tamper;
    public final int mTransitionReason;
    public final double temperature;

    public LockStatusPacket(byte[] data) {
        lockState = new LockStatus(data[1]);
        authState = new AuthState(data[2] & 0xff);
        battery = data[3] & 0xff;
        tamper = data[4] & 0xff;
        mTransitionReason = data[5] & 0xff;
        // Left signed, unlike the masked fields: byte 0xFB is -5, giving -0.5 degrees.
        temperature = data[6] / 10.0;
    }

    public LockStatus GetLockState() {
        return lockState;
    }

    public AuthState GetAuthState() {
        return authState;
    }

    public int GetBatteryPercent() {
        return battery;
    }

    public int GetTamperState() {
        return tamper;
    }

    @Override
    public String toString() {
        String reason = mTransitionReason < REASONS.length ? REASONS[mTransitionReason]
                : mTransitionReason == REASON_STALL_RETRACT ? "Stall retract" : "Unknown";
        // KitExample's authenticated() looks for the text "auth 0" in this line, so changing it
        // changes what counts as authenticated.
        return lockState + ", auth " + authState.value + ", battery " + battery + "%, tamper " + tamper + ", reason " + reason;
    }
}
