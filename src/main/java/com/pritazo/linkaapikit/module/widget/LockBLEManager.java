/*
 * Keeps the GATT links to locks and the command path to them. connect opens a link whose callbacks
 * post each event to a handler, where it is delivered to every registered receiver whose isFor
 * accepts the device's address. Each link has a queue of GATT operations, stored by its gatt until
 * release; the read and write callbacks call done() on it so the next operation can start.
 * Commands go through send, which takes the signed frame from LockBundle.command and writes it
 * through the bundle's queue; the setting helpers change only the opcode and argument bytes.
 */
package com.pritazo.linkaapikit.module.widget;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLeQueuedService;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.LINKA_BLE_Service;
import com.pritazo.linkaapikit.module.helpers.LogHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The locks' Bluetooth LE links: connects, runs each link's GATT operations in turn, hands what
 * happens to the registered receivers on the main thread (or the given handler), and sends the
 * lock commands of LINKA_BLE_Service.
 */
public class LockBLEManager {

    public LINKA_BLE_Service lockService = new LINKA_BLE_Service();
    /**
     * Receivers add and remove themselves. A copy-on-write list lets that happen while a posted
     * event is iterating; the loop sees the list as it was when it began.
     */
    final List<LockGattUpdateReceiver> receivers = new CopyOnWriteArrayList<LockGattUpdateReceiver>();
    /**
     * A link's queue lives here from connect until release; resetLockState clears every queue in
     * it.
     */
    private final Map<BluetoothGatt, BluetoothLeQueuedService.BluetoothGattQueuedActions> queues = new HashMap<>();
    private final Context context;

    public LockBLEManager(Context context) {
        this.context = context;
    }

    private interface Event {
        void deliver(LockGattUpdateReceiver receiver);
    }

    /**
     * Connects to the lock at this address; its events go to the receivers through handler, or the
     * main thread when it is null.
     */
    public BluetoothGatt connect(String address, Handler handler, final BluetoothLeQueuedService.BluetoothGattQueuedActions queuedActions) {
        // With no handler given, each connect makes its own main-thread Handler, so both discovery
        // and deliveries run on the main thread.
        final Handler events = handler != null ? handler : new Handler(Looper.getMainLooper());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BluetoothGatt gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            private void post(final BluetoothGatt g, final Event event) {
                events.post(new Runnable() {
                    public void run() {
                        for (LockGattUpdateReceiver receiver : receivers) {
                            // The address is matched when the event runs, not when it happened, so
                            // a receiver registered in between still gets it.
                            if (receiver.isFor(g.getDevice().getAddress())) event.deliver(receiver);
                        }
                    }
                });
            }

            @Override
            public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    events.post(new Runnable() {
                        public void run() {
                            g.discoverServices();
                        }
                    });
                }
                // Only the connected and disconnected states reach receivers; the intermediate
                // connecting and disconnecting states are dropped.
                if (newState == BluetoothProfile.STATE_CONNECTED || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    post(g, r -> r.connected(newState == BluetoothProfile.STATE_CONNECTED));
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                post(g, r -> r.discovered());
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // done() comes first and ignores status, so a failed read still lets the queue
                // move on.
                queuedActions.done();
                // Only the firmware characteristic with a value is reported, decoded as UTF-8;
                // other reads just advance the queue.
                if (LINKA_BLE_Service.FIRMWARE.equals(c.getUuid()) && c.getValue() != null) {
                    final String version = new String(c.getValue(), StandardCharsets.UTF_8);
                    post(g, r -> r.firmwareVersion(version));
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                queuedActions.done();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                queuedActions.done();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                // Copied so the posted event keeps this frame even if the characteristic's value
                // changes before the handler runs. Notifications are not queued operations, so
                // there is no done() here.
                final byte[] frame = c.getValue().clone();
                post(g, r -> r.data(frame));
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, final int rssi, int status) {
                post(g, r -> r.rssi(rssi));
            }
        });
        // connectGatt may return null; then no queue is stored and the caller gets null.
        if (gatt != null) {
            queues.put(gatt, queuedActions);
        }
        return gatt;
    }

    public void disconnect(BluetoothGatt gatt) {
        // Only drops the link; the queue and the gatt stay until release.
        if (gatt != null) gatt.disconnect();
    }

    public void release(BluetoothGatt gatt) {
        if (gatt != null) {
            // The queue is cleared before closing, so its waiting operations are dropped along
            // with the link.
            BluetoothLeQueuedService.BluetoothGattQueuedActions queue = queues.remove(gatt);
            if (queue != null) queue.clear();
            gatt.close();
        }
    }

    /** Drops the commands that wait on every link. */
    public void resetLockState() {
        for (BluetoothLeQueuedService.BluetoothGattQueuedActions queue : queues.values()) queue.clear();
    }

    public boolean bond(BluetoothGatt gatt) {
        return gatt.getDevice().createBond();
    }

    public boolean pairDevice(BluetoothDevice device) {
        // Returns true at once when already bonded. Otherwise it returns the result of starting
        // the bond, which completes later and is seen through the bond broadcast.
        return device.getBondState() == BluetoothDevice.BOND_BONDED || device.createBond();
    }

    public void unbond(BluetoothGatt gatt) {
        if (gatt != null && gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            gatt.getDevice().removeBond();
        }
    }

    /**
     * Signs the command with the bundle's key and counter and queues it on the bundle's link.
     */
    boolean send(LockBundle bundle, byte opcode, byte... args) {
        // Without a gatt, a characteristic bundle and a queue, no frame is built, so the bundle's
        // counter is not used up by a command that is never queued.
        if (bundle.gatt == null || bundle.characteristicBundle == null || bundle.queuedActions == null) {
            LogHelper.e("LockBLEManager", "no link for command " + opcode);
            return false;
        }
        // True means queued, not written or acknowledged by the lock.
        bundle.queuedActions.write(bundle.gatt, bundle.characteristicBundle.command, bundle.command(opcode, args));
        return true;
    }

    private static byte[] setting(int index, int value) {
        // The index byte is followed by the value in four little-endian bytes: index 2 with value
        // 300 (0x12C) gives {2, 0x2C, 0x01, 0, 0}.
        return new byte[]{(byte) index, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * A new session or counter: a new session (context packet) is answered by authenticating.
     */
    public void notifyUpdate(LockBundle bundle, String reason) {
        LogHelper.i("LockBLEManager", "update: " + reason);
        // The reason must match this exact string; every other reason is only logged.
        if (reason.equals("onGattUpdateContextPacketUpdated")) {
            send(bundle, LINKA_BLE_Service.AUTH);
        }
    }

    public boolean lock(LockBundle bundle) {
        return send(bundle, LINKA_BLE_Service.LOCK);
    }

    public boolean unlock(LockBundle bundle) {
        return send(bundle, LINKA_BLE_Service.UNLOCK);
    }

    public boolean stop(LockBundle bundle) {
        return send(bundle, LINKA_BLE_Service.STOP);
    }

    public boolean sleep(LockBundle bundle) {
        return send(bundle, LINKA_BLE_Service.SLEEP);
    }

    public boolean sendSiren(int seconds, LockBundle bundle) {
        // Only the low eight bits of seconds are sent, so 300 seconds goes out as 44.
        return send(bundle, LINKA_BLE_Service.SIREN, (byte) seconds);
    }

    public boolean deleteAllBonds(LockBundle bundle) {
        return send(bundle, LINKA_BLE_Service.DELETE_BONDS);
    }

    /** Asks the lock to report the setting with this index. */
    public boolean setSetting(int index, LockBundle bundle) {
        return send(bundle, LINKA_BLE_Service.READ_SETTING, (byte) index);
    }

    /**
     * The read helpers differ only in the setting index. Any value the lock returns arrives later
     * as a frame, not as this result.
     */
    public boolean readPac(LockBundle bundle) {
        return setSetting(LockSettingPacket.PAC, bundle);
    }

    public boolean readActuations(LockBundle bundle) {
        return setSetting(LockSettingPacket.ACTUATIONS, bundle);
    }

    public boolean readAudioSetting(LockBundle bundle) {
        return setSetting(LockSettingPacket.AUDIO, bundle);
    }

    public boolean readLockSleep(LockBundle bundle) {
        return setSetting(LockSettingPacket.SLEEP, bundle);
    }

    public boolean writePac(int value, LockBundle bundle) {
        // The write helpers send the five-byte payload from setting, so the command frame is 12
        // bytes.
        return send(bundle, LINKA_BLE_Service.WRITE_SETTING, setting(LockSettingPacket.PAC, value));
    }

    public boolean writeAudioSetting(int value, LockBundle bundle) {
        return send(bundle, LINKA_BLE_Service.WRITE_SETTING, setting(LockSettingPacket.AUDIO, value));
    }

    public boolean writeLockSleep(int value, LockBundle bundle) {
        return send(bundle, LINKA_BLE_Service.WRITE_SETTING, setting(LockSettingPacket.SLEEP, value));
    }

    public boolean setLockMode(int mode, LockBundle bundle) {
        return send(bundle, LINKA_BLE_Service.WRITE_SETTING, setting(LockSettingPacket.LOCK_MODE, mode));
    }

    /** Writes one half of a new key; the lock takes it once both halves are in. */
    public boolean setKey(int position, byte[] half, LockBundle bundle) {
        // The position byte comes first, then the half: a 16-byte half gives 17 argument bytes and
        // a 24-byte frame.
        byte[] args = new byte[half.length + 1];
        args[0] = (byte) position;
        System.arraycopy(half, 0, args, 1, half.length);
        return send(bundle, LINKA_BLE_Service.SET_KEY, args);
    }
}
