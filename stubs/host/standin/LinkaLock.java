// Stand-in for a lock of the lock kit (a device), driven through Robolectric's Bluetooth shadows.
// It advertises its name and a sensor frame, offers the kit's GATT service, and answers the kit's
// commands as the wire format of LINKA_BLE_Service says: a new session (context packet, the counter
// moved on) when notifications are turned on; commands taken only with the first four bytes of its
// admin key and a higher counter (else NAK); states, settings and acknowledgements as notifications,
// sent a moment later as a radio would. Unlocking and locking end at the limit switch.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.LINKA_BLE_Service;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class LinkaLock extends Peripheral {
    public static final byte UNLOCKING = 1, LOCKING = 2, UNLOCKED = 3, LOCKED = 4;
    public final String name, address;
    public final Map<Integer, Integer> settings = new HashMap<>();
    public byte bolt = LOCKED;
    public int battery = 80, tamper = 0, counter = 100, commands = 0;
    public boolean authenticated = false;
    private final byte[] adminKey;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGattCharacteristic data;

    public LinkaLock(String name, String address, String adminKeyHex, int rssi) {
        this.name = name;
        this.address = address;
        adminKey = new byte[4];
        for (int i = 0; i < 4; i++) adminKey[i] = (byte) Integer.parseInt(adminKeyHex.substring(2 * i, 2 * i + 2), 16);
        settings.put(1, 1234);
        settings.put(2, 17);
        settings.put(3, 3);
        settings.put(12, 3);
        settings.put(14, 600);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        advertise(device, name);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /** Flags, the name, and manufacturer data: company 0x0A5E and a 0xC1 sensor frame. */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        // Apart from the bolt byte, this sensor frame holds fixed readings that do not follow
        // later battery or tamper changes, whereas a real lock advertises its live readings.
        byte[] frame = {0x5E, 0x0A, (byte) 0xC1, 0, (byte) 215, bolt, 10, 0, 0, 0, 3, 0, 0, 62, 40, 5, 0, 0, 0};
        out.write(frame.length + 1);
        out.write(0xFF);
        out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    @Override
    BluetoothGattService[] services() {
        BluetoothGattService service = new BluetoothGattService(LINKA_BLE_Service.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(LINKA_BLE_Service.COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        data = new BluetoothGattCharacteristic(LINKA_BLE_Service.DATA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(LINKA_BLE_Service.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(LINKA_BLE_Service.FIRMWARE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        firmware.setValue("2.5.1".getBytes(StandardCharsets.UTF_8));
        service.addCharacteristic(data);
        service.addCharacteristic(firmware);
        authenticated = false;
        return new BluetoothGattService[]{service};
    }

    /** A radio connects a moment later. */
    @Override
    void connected() {
        radio.post(super::connected);
    }

    @Override
    void disconnected() {
        authenticated = false;
    }

    /** Notifications on: a new session. */
    @Override
    void subscribed() {
        counter++;
        send(LINKA_BLE_Service.CONTEXT, 2, counter & 0xff, counter >> 8);
        send(LINKA_BLE_Service.INFO, 'L', 'I', 'N', 'K', 'A', ' ', 's', 't', 'a', 'n', 'd', '-', 'i', 'n');
        status(0);
    }

    /** A notification, a moment later. */
    private void send(byte type, int... values) {
        byte[] frame = new byte[values.length + 1];
        frame[0] = type;
        for (int i = 0; i < values.length; i++) frame[i + 1] = (byte) values[i];
        radio.post(() -> {
            if (gatt != null && shadowOf(gatt).isConnected()) notify(data, frame);
        });
    }

    public void status(int reason) {
        int auth = !authenticated ? 0 : bolt == LOCKED || bolt == LOCKING ? 4 : 2;
        send(LINKA_BLE_Service.STATUS, bolt, auth, battery, tamper, reason, 215);
    }

    public void setBattery(int percent) {
        battery = percent;
        status(0);
    }

    public void setTamper(int value) {
        tamper = value;
        status(0);
    }

    @Override
    void written(byte[] frame) {
        commands++;
        int n = (frame[1] & 0xff) | (frame[2] & 0xff) << 8;
        if (frame.length < 7 || !Arrays.equals(Arrays.copyOfRange(frame, 3, 7), adminKey) || n <= counter) {
            send(LINKA_BLE_Service.NAK, counter & 0xff, counter >> 8);
            return;
        }
        counter = n;
        send(LINKA_BLE_Service.ACK, n & 0xff, n >> 8);
        switch (frame[0]) {
            case LINKA_BLE_Service.AUTH:
                if (!authenticated) {
                    authenticated = true;
                    status(0);
                    send(LINKA_BLE_Service.CONTEXT, 2, counter & 0xff, counter >> 8);
                }
                break;
            case LINKA_BLE_Service.UNLOCK:
            case LINKA_BLE_Service.LOCK:
                boolean unlock = frame[0] == LINKA_BLE_Service.UNLOCK;
                // The bolt passes through its moving state and reaches its end state at once, with
                // both status frames queued in the same call; a real lock's motor takes time
                // between the two.
                bolt = unlock ? UNLOCKING : LOCKING;
                status(1);
                bolt = unlock ? UNLOCKED : LOCKED;
                settings.put(2, settings.get(2) + 1);
                status(3);
                break;
            case LINKA_BLE_Service.READ_SETTING:
                int value = settings.getOrDefault((int) frame[7], 0);
                send(LINKA_BLE_Service.SETTING, frame[7], value, value >> 8, value >> 16, value >> 24);
                break;
            case LINKA_BLE_Service.WRITE_SETTING:
                settings.put((int) frame[7], (frame[8] & 0xff) | (frame[9] & 0xff) << 8 | (frame[10] & 0xff) << 16 | (frame[11] & 0xff) << 24);
                break;
            default:
                break;
        }
    }
}
