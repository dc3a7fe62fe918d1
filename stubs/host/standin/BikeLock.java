// Stand-in for a bike's Bluetooth LE lock (a device), driven through Robolectric's Bluetooth
// shadows: it advertises the bike's tag as its name, offers the device name for reading and the
// lock's write and notify characteristics, checks the key that each command carries, opens for the
// right one, refuses any other, and notifies its state after every command. Its key is the first
// six bytes of the SHA-256 of its name.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import gr.cytaza.gonbikeandroidnaousa.Lock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public class BikeLock extends Peripheral {
    public final String name;
    public final String address;
    public boolean open = false;
    public int commands = 0;
    private final byte[] key;
    private BluetoothGattCharacteristic notify;

    /** Starts advertising; Bluetooth must be on. */
    public BikeLock(String name, String address, int rssi) throws Exception {
        this.name = name;
        this.address = address;
        key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8)), 6);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        advertise(device, name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
    }

    @Override
    BluetoothGattService[] services() {
        BluetoothGattService access = new BluetoothGattService(Lock.GENERIC_ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic deviceName = new BluetoothGattCharacteristic(Lock.DEVICE_NAME,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        deviceName.setValue(name.getBytes(StandardCharsets.UTF_8));
        access.addCharacteristic(deviceName);
        BluetoothGattService lock = new BluetoothGattService(Lock.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        lock.addCharacteristic(new BluetoothGattCharacteristic(Lock.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(Lock.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(Lock.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        lock.addCharacteristic(notify);
        return new BluetoothGattService[]{access, lock};
    }

    @Override
    void written(byte[] command) {
        for (byte[] frame : answer(command)) notify(notify, frame);
    }

    private byte[][] answer(byte[] command) {
        commands++;
        boolean rightKey = command.length == 10 && command[0] == (byte) 0xA5 && command[1] == Lock.UNLOCK && command[2] == 6
                && Arrays.equals(Arrays.copyOfRange(command, 3, 9), key) && xor(command, 9) == command[9];
        byte[] state = Lock.frame(Lock.STATE, new byte[]{(byte) (rightKey || open ? 1 : 0)});
        open = rightKey || open;
        return rightKey ? new byte[][]{state} : new byte[][]{Lock.frame(Lock.REFUSED, new byte[0]), state};
    }

    private static byte xor(byte[] bytes, int length) {
        byte x = 0;
        for (int i = 0; i < length; i++) x ^= bytes[i];
        return x;
    }
}
