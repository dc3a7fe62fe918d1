package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

/**
 * The steps run once the lock's service is discovered: ONE turns the lock's notifications on,
 * TWO reads its firmware version.
 */
public enum LockFirmwareCommand {
    /**
     * runCommand treats every value except COMMAND_ONE as the firmware read.
     */
    COMMAND_ONE,
    COMMAND_TWO
}
