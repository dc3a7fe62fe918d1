/*
 * A bound Android service holding at most one GATT link. connect drops any earlier link and opens
 * a new one; on connection the callback discovers services, turns on notifications from the lock's
 * notify characteristic and tells the listener it is connected. Commands pass through a FIFO queue
 * guarded by its own monitor. The writing flag lets only one characteristic write be outstanding,
 * and each write callback clears it and sends the next command. Every listener call is posted to
 * the main looper.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * The link to one bike lock over Bluetooth LE: connects by address, discovers the lock's service,
 * turns its notifications on, reads the device name and writes commands one at a time from a
 * queue. What happens is handed to the Listener on the main thread.
 */
public class BluetoothLeService extends Service {

    public interface Listener {
        void onConnected();

        void onDisconnected();

        void onDeviceName(String name);

        void onData(byte[] data);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinkedList<byte[]> queue = new LinkedList<byte[]>();
    /**
     * True from the moment a write is accepted until its callback or clearQueue. It is read and
     * written only while holding the queue's monitor.
     */
    private boolean writing = false;
    private BluetoothGatt gatt;
    private String address;
    private Listener listener;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getAddress() {
        // Null while no link is held, even though the last address stays stored.
        return gatt == null ? null : address;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                post(new Runnable() {
                    public void run() {
                        listener.onDisconnected();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(Lock.SERVICE);
            // On failed discovery or a missing lock service, the listener is never told of the
            // connection.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.w("BluetoothLeService", "no lock service on " + address);
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(Lock.NOTIFY);
            // The local switch routes notifications to this callback; the descriptor write below
            // asks the lock itself to send them.
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor config = notify.getDescriptor(Lock.CLIENT_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(config);
            }
            // Posted right after the descriptor write is requested, without waiting for it to
            // finish.
            post(new Runnable() {
                public void run() {
                    listener.onConnected();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && Lock.DEVICE_NAME.equals(characteristic.getUuid())) {
                final String name = new String(characteristic.getValue(), StandardCharsets.UTF_8);
                post(new Runnable() {
                    public void run() {
                        listener.onDeviceName(name);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (queue) {
                // The flag is cleared whatever the status, so a failed write is not retried and
                // the next command goes out.
                writing = false;
            }
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue().clone();
            post(new Runnable() {
                public void run() {
                    listener.onData(data);
                }
            });
        }
    };

    private void post(Runnable event) {
        // With no listener set at posting time, the event is dropped, not kept for later.
        if (listener != null) {
            main.post(event);
        }
    }

    /**
     * Connects to the lock at this address, unless already linked to it.
     */
    public boolean connect(String address) {
        // Returns true while a gatt for this address exists. The gatt stays set after the lock
        // disconnects, until disconnect() runs.
        if (gatt != null && address.equals(this.address)) {
            return true;
        }
        disconnect();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Stored before connectGatt, so if that returns null the address remains while getAddress
        // still returns null.
        this.address = address;
        gatt = device.connectGatt(this, false, callback);
        return gatt != null;
    }

    public void disconnect() {
        clearQueue();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    public void readDeviceName() {
        BluetoothGattService access = gatt == null ? null : gatt.getService(Lock.GENERIC_ACCESS);
        if (access != null) {
            // Nothing is read before services are discovered, because getService returns null
            // until then.
            gatt.readCharacteristic(access.getCharacteristic(Lock.DEVICE_NAME));
        }
    }

    public void writeCommand(byte[] command) {
        synchronized (queue) {
            // A command queued without a link waits in the queue; the next connect clears it,
            // because connect calls disconnect first.
            queue.add(command);
        }
        writeNext();
    }

    public void clearQueue() {
        synchronized (queue) {
            queue.clear();
            writing = false;
        }
    }

    private void writeNext() {
        byte[] next;
        synchronized (queue) {
            if (writing || queue.isEmpty() || gatt == null) {
                return;
            }
            // Removed before the write is tried, so a refused write does not leave it in the
            // queue.
            next = queue.poll();
            writing = true;
        }
        BluetoothGattCharacteristic write = gatt.getService(Lock.SERVICE).getCharacteristic(Lock.WRITE);
        write.setValue(next);
        if (!gatt.writeCharacteristic(write)) {
            synchronized (queue) {
                // A refused write gets no callback, so the flag is cleared here; the rest of the
                // queue waits for the next writeCommand.
                writing = false;
            }
        }
    }
}
