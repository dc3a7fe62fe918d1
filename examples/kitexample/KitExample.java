// The lock kit in use, under Robolectric, against the stand-in merchant server and a stand-in lock
// (stubs/host/standin): configure the kit, fetch a token, declare ownership of the lock and pair
// it, connect, unlock and lock it while printing what LockController reports, record an activity,
// and parse the sensor frame the lock advertises.
// Run: mvn test -Dtest=KitExample -Dsurefire.failIfNoSpecifiedTests=false
package kitexample;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.pixplicity.easyprefs.library.Prefs;
import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.SensorFrame;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LinkaMerchantActivity;
import com.pritazo.linkaapikit.module.widget.LockController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.LinkaLock;
import standin.MerchantServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a JUnit test with the Android framework supplied by Robolectric. Work posted to the main
 * looper, including Retrofit answers, runs only when waitFor idles that looper.
 */
@RunWith(RobolectricTestRunner.class)
public class KitExample {
    /**
     * The same admin key goes into the server's record and into the LinkaLock in run, so both
     * sides hold one key for lock LINKA-01.
     */
    public static final String ADMIN_KEY = "5ad3c0de11223344556677889900aabb";

    /**
     * Every message say records, in order. settled, authenticated and disconnected search only the
     * entries after an index taken before their action, so older events cannot satisfy them.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Set by successCallback once pairing is prepared; listen and every lock command need it
     * non-null.
     */
    LockController controller;
    /**
     * Set by callback when ownership is declared; run polls it for non-null to know the kit
     * answered.
     */
    Linka linka;

    void say(String event) {
        events.add(event);
        System.out.println("[kit example] " + event);
    }

    /** Runs the main looper, with the network answering in between, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms looper time plus 10 ms real sleep, about 10 s in all. The
        // sleep gives the network threads time to answer between rounds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Advances the main looper's clock and runs what has become due, such as callbacks
            // posted through the kit's callback executor.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Gives false on timeout rather than throwing, so run prints the outcome instead of
        // failing at that step.
        return condition.getAsBoolean();
    }

    /** Sets up the kit as an app would: storage, preferences, server, key and secret. */
    public static MerchantServer configure(Application app) throws Exception {
        // The server accepts this key and secret pair, which is the same pair the protocol below
        // returns, so a token can be fetched.
        MerchantServer server = new MerchantServer("merchant-key", "merchant-secret");
        server.locks.put("C0:FF:EE:00:00:01", new MerchantServer.KnownLock("LINKA-01", "00112233445566778899aabbccddeeff", ADMIN_KEY, null));
        ActiveAndroid.initialize(app);
        Prefs.initPrefs(app);
        // init appends a trailing slash when the address lacks one, which Retrofit's baseUrl needs
        // for relative paths such as merchant_api/fetch_lock.
        LinkaAPIServiceConfig.init(app, server.url(), new LinkaAPIServiceConfig.LinkaAPIProtocol() {
            public String LinkaMerchantAPI_getAPIKey() {
                return "merchant-key";
            }

            public String LinkaMerchantAPI_getSecretKey() {
                return "merchant-secret";
            }

            public boolean LinkaMerchantAPI_getIsButtonUsed() {
                return false;
            }
        });
        // Scanning and connecting need the shadowed adapter switched on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return server;
    }

    /** What a scan finds, as the kit takes it. */
    public static BluetoothLEDevice scan() throws InterruptedException {
        // One-element array, so the anonymous callback can hand its result back to this method.
        BluetoothLEDevice[] found = new BluetoothLEDevice[1];
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(new ScanCallback() {
            @Override
            public void onScanResult(int type, ScanResult r) {
                // BluetoothLEDevice picks the manufacturer data out of the raw scan record; run
                // later parses it as a SensorFrame.
                found[0] = new BluetoothLEDevice(r.getDevice(), r.getRssi(), r.getScanRecord().getBytes());
            }
        });
        // If nothing is found in time, found[0] stays null and scan returns null.
        waitFor(() -> found[0] != null);
        return found[0];
    }

    /**
     * A fresh callbacks object for each request: callback sets linka and successCallback sets
     * controller, which run polls.
     */
    LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks callbacks() {
        return new LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks() {
            public void callback(Linka lk, boolean success, boolean showDialog, int resultCode) {
                linka = lk;
                say("callback: success " + success + ", result " + resultCode);
            }

            public void progressCallback(boolean show, int progress) {
                say("progress " + progress);
            }

            public void successCallback(LockController lockController) {
                controller = lockController;
                say("paired");
            }
        };
    }

    /**
     * Must run after controller is set. settled, authenticated and disconnected match the texts
     * "settled", "status" and "disconnected" written here, so those texts must not change.
     */
    void listen() {
        controller.setConnectionManager(new LockController.LinkaBLEConnectionManager() {
            public void onReadRSSI(LockController c, int rssi) {
            }

            public void onConnect(LockController c) {
                say("connected");
            }

            public void onLostConnection(LockController c) {
                say("disconnected");
            }

            public void onSettled(LockController c) {
                say("settled: PAC " + c.getLinka().pac + ", actuations " + c.getLinka().actuations
                        + ", sound " + c.getLinka().settings_audible_locking_unlocking + ", firmware " + c.getLinka().fw_version);
            }
        });
        controller.setCommunicationManager(new LockController.LinkaBLECommunicationManager() {
            public void onFetchLockInfoPacket(LockController c, LockInfoPacket lip) {
                say("info: " + lip);
            }

            public void onFetchLockSettingsPacket(LockController c, LockSettingPacket lsp) {
            }

            public void onFetchLockStatusPacket(LockController c, LockStatusPacket lsp) {
                // The text comes from LockStatusPacket.toString and includes "auth N", which
                // authenticated checks.
                say("status: " + lsp);
            }

            public void onFetchLockContextPacket(LockController c, LockContextPacket lcp) {
            }

            public void onFetchLockBatteryLowWarning(LockController c, LockStatusPacket lsp) {
                say("battery low: " + lsp.GetBatteryPercent() + "%");
            }

            public void onFetchLockBatteryCriticallyLowWarning(LockController c, LockStatusPacket lsp) {
                say("battery critically low: " + lsp.GetBatteryPercent() + "%");
            }

            public void onFetchLockTamperWarning(LockController c, LockStatusPacket lsp) {
                say("tamper alert");
            }
        });
    }

    /**
     * Takes the index before connecting, so only a settled event from this connection counts.
     */
    boolean settled() throws InterruptedException {
        int before = events.size();
        controller.doConnectDevice();
        return waitFor(() -> events.subList(before, events.size()).stream().anyMatch(e -> e.startsWith("settled")));
    }

    /** Connects and waits until the lock takes the kit's key; an open lock does not settle. */
    boolean authenticated() throws InterruptedException {
        int before = events.size();
        controller.doConnectDevice();
        // Auth state 0 means none, so any status showing another auth value means the key was
        // accepted.
        return waitFor(() -> events.subList(before, events.size()).stream().anyMatch(e -> e.startsWith("status") && !e.contains("auth 0")));
    }

    /**
     * The caller takes the index before sending its command, so only a disconnect after that
     * command counts.
     */
    boolean disconnected(int before) throws InterruptedException {
        return waitFor(() -> events.subList(before, events.size()).contains("disconnected"));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MerchantServer server = configure(app);
        LinkaLock lock = new LinkaLock("LINKA-01", "C0:FF:EE:00:00:01", ADMIN_KEY, -60);
        BluetoothLEDevice device = scan();
        say("found " + device.getName() + " at " + device.getAddress());

        boolean[] token = new boolean[1];
        // onFailure does nothing, so on failure token[0] stays false and waitFor runs its full
        // time; hasAccessToken then reports the outcome.
        LinkaMerchantAPIServiceImpl.fetch_access_token(new retrofit2.Callback<com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceResponse>() {
            public void onResponse(retrofit2.Call<com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceResponse> c,
                                   retrofit2.Response<com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceResponse> r) {
                token[0] = true;
            }

            public void onFailure(retrofit2.Call<com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceResponse> c, Throwable t) {
            }
        });
        waitFor(() -> token[0]);
        say("token: " + LinkaMerchantAPIServiceImpl.hasAccessToken());

        LinkaMerchantAPIServiceImpl.tryDeclareLockOwnership(device, callbacks());
        waitFor(() -> linka != null);
        // The server's record names the merchant that bonded the lock, so the line reports whether
        // ownership went to this key.
        say("bonded to merchant: " + "merchant-key".equals(server.locks.get(device.getAddress()).merchant));

        LinkaMerchantAPIServiceImpl.tryPreparePairingUp(device, callbacks());
        waitFor(() -> controller != null);
        listen();

        say("settled: " + settled());
        // Index taken before doUnlock. The unlock is reported by a disconnect after the command
        // and by the LinkaLock's bolt.
        int before = events.size();
        controller.doUnlock();
        say("unlocked: " + disconnected(before) + ", lock " + (lock.bolt == LinkaLock.UNLOCKED ? "open" : "closed"));

        say("connected again: " + authenticated());
        before = events.size();
        // doLock reports whether the command was accepted; the lock's own bolt is checked on the
        // next line.
        say("lock command taken: " + controller.doLock());
        say("locked: " + disconnected(before) + ", lock " + (lock.bolt == LinkaLock.LOCKED ? "closed" : "open"));

        LinkaMerchantActivity.saveLinkaMerchantActivity(controller.getLinka(), LinkaMerchantActivity.ActivityStatus.isLocked);
        // Saving sends the activity to the server over the network; the loop waits until the
        // server has stored one.
        waitFor(() -> !server.activities.isEmpty());
        say("activity recorded: " + server.activities);

        // Parses from offset 0, so the frame starts at the two-byte company id that
        // getAdvertisedInfo keeps.
        SensorFrame frame = new SensorFrame(device.getAdvData().getAdvertisedInfo(), 0);
        say("sensor frame: type " + frame.frameType + ", level " + frame.getLevel() + ", count " + frame.getCount());
        server.stop();
    }
}
