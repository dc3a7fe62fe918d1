/*
 * Serialises GATT operations: write, read and writeDescriptor each wrap their request in a
 * Runnable and queue it, and done starts the next one. The caller must call done from its GATT
 * callback when an operation finishes. A request the stack refuses (returns false) calls done
 * itself, so the queue keeps moving. busy marks that an operation is outstanding, and clear drops
 * the waiting actions and resets busy.
 */
package com.pritazo.linkaapikit.module.Lock.BLE;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.LinkedList;

public class BluetoothLeQueuedService {

    /**
     * GATT allows one operation at a time: operations wait here and each starts when the one
     * before it has called back (done).
     */
    public static class BluetoothGattQueuedActions {
        private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
        /**
         * True from the moment an action is polled until done finds the queue empty; while it is
         * true, add only queues and leaves starting the action to the next done.
         */
        private boolean busy = false;

        public void write(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            add(new Runnable() {
                public void run() {
                    characteristic.setValue(value);
                    if (!gatt.writeCharacteristic(characteristic)) done();
                }
            });
        }

        public void read(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            add(new Runnable() {
                public void run() {
                    if (!gatt.readCharacteristic(characteristic)) done();
                }
            });
        }

        public void writeDescriptor(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final byte[] value) {
            add(new Runnable() {
                public void run() {
                    descriptor.setValue(value);
                    if (!gatt.writeDescriptor(descriptor)) done();
                }
            });
        }

        private void add(Runnable action) {
            synchronized (queue) {
                queue.add(action);
                if (busy) return;
            }
            // Runs outside the lock, so the action's GATT call, and the nested done a refused
            // request makes, never run while the queue is held.
            done();
        }

        /** The running operation has called back: starts the next. */
        public void done() {
            Runnable next;
            synchronized (queue) {
                next = queue.poll();
                // An empty poll clears busy, so the next add starts its action at once instead of
                // waiting for a callback that will not come.
                busy = next != null;
            }
            if (next != null) next.run();
        }

        public void clear() {
            synchronized (queue) {
                queue.clear();
                busy = false;
            }
        }
    }
}
