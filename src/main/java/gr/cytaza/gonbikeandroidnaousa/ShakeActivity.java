/*
 * Screen that starts a rental by shaking the phone. While the screen is resumed, an accelerometer
 * listener watches for a shake, and a shake starts one Bluetooth LE scan lasting SCAN_MS. During
 * the scan, scanCallback keeps the named result with the strongest signal. When the scan ends,
 * that device's name goes to findBike under the key "tag". The scanning flag and the strongest
 * field are shared by the listener, the callback and the delayed stop.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * New rental by shaking the phone near the bike: a shake starts a lock scan, and the lock heard
 * strongest gives the bike's tag.
 */
public class ShakeActivity extends MyFragment {

    // Acceleration beyond gravity, in m/s², that counts as a shake
    static final float SHAKE_THRESHOLD = 12f;
    /**
     * Length of each scan in milliseconds.
     */
    static final long SCAN_MS = 4000;

    SensorManager sensorManager;
    boolean scanning = false;
    ScanResult strongest;

    final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            // Magnitude of acceleration less gravity: at rest about 0; (20, 10, 5) gives √525 ≈
            // 22.9 − 9.81 ≈ 13.1, a shake, while (15, 10, 5) gives about 8.9, not one.
            double beyondGravity = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
            // The flag stops the many readings of one shake from starting overlapping scans.
            if (beyondGravity > SHAKE_THRESHOLD && !scanning) {
                scan();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Unnamed devices are skipped because the name is what becomes the tag; a higher RSSI
            // is a stronger signal, so −55 replaces −70.
            if (result.getDevice().getName() != null && (strongest == null || result.getRssi() > strongest.getRssi())) {
                strongest = result;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        getBTPermissions();
        return inflater.inflate(R.layout.activity_shake, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        sensorManager.unregisterListener(shakeListener);
        super.onPause();
    }

    void scan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            alert(R.string.code_rental_fail, R.string.code_connect_to_bt);
            return;
        }
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        scanning = true;
        // Cleared so that a result from an earlier scan can never be chosen.
        strongest = null;
        scanner.startScan(scanCallback);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(scanCallback);
                // The flag is reset before the isAdded check so a later shake can scan again,
                // while nothing is shown once the fragment has left its activity.
                scanning = false;
                if (!isAdded()) {
                    return;
                }
                if (strongest == null) {
                    alert(R.string.code_bike_find_failure, R.string.code_no_lock_found);
                } else {
                    findBike("tag", strongest.getDevice().getName());
                }
            }
        }, SCAN_MS);
    }
}
