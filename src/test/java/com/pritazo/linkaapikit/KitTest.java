/*
 * Robolectric tests of the merchant API and lock controller classes, run against the
 * MerchantServer that KitExample.configure returns and the LinkaLock object built in setUp.
 * Helpers stack the setup steps: token fetches an access token, paired adds declared ownership and
 * pairing until a LockController is handed back, and connected adds both managers and a settled
 * link. Asynchronous answers land in shared fields: said for ordered event text, result for the
 * last result code and controller for the paired controller. Each test polls these fields through
 * KitExample.waitFor, and tearDown deinitializes any controller and stops the server.
 */
package com.pritazo.linkaapikit;

import android.os.Looper;

import com.activeandroid.query.Delete;
import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.SensorFrame;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceResponse;
import com.pritazo.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;
import com.pritazo.linkaapikit.module.api.LinkaMerchantlockListAPIServiceResponse;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LinkaMerchantActivity;
import com.pritazo.linkaapikit.module.widget.LockController;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kitexample.KitExample;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import standin.LinkaLock;
import standin.MerchantServer;

import static kitexample.KitExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KitTest {

    MerchantServer server;
    LinkaLock lock;
    BluetoothLEDevice device;
    /**
     * Ordered log of callback events as short strings such as "progress 1", "settled" or "low 15";
     * several tests compare it whole, so each entry's wording matters.
     */
    final List<String> said = new ArrayList<>();
    LockController controller;
    /**
     * Integer.MIN_VALUE means no result callback yet; tests wait for it to change before reading
     * the code.
     */
    int result = Integer.MIN_VALUE;

    @Before
    public void setUp() throws Exception {
        server = KitExample.configure(RuntimeEnvironment.getApplication());
        lock = new LinkaLock("LINKA-01", "C0:FF:EE:00:00:01", KitExample.ADMIN_KEY, -60);
        device = KitExample.scan();
    }

    @After
    public void tearDown() {
        // controller is set only once pairing succeeds, so tests that stop earlier skip this.
        if (controller != null) controller.deinitialize();
        server.stop();
    }

    <T> Response<T> call(java.util.function.Function<Callback<T>, Call<T>> request) throws InterruptedException {
        // Makes a Retrofit callback call blocking: the list and one-element array are written from
        // the callback, the test fails if neither answer nor failure arrives within waitFor's
        // limit, and a failure returns null.
        List<Response<T>> answer = new ArrayList<>();
        boolean[] done = new boolean[1];
        request.apply(new Callback<T>() {
            public void onResponse(Call<T> c, Response<T> r) {
                answer.add(r);
                done[0] = true;
            }

            public void onFailure(Call<T> c, Throwable t) {
                done[0] = true;
            }
        });
        assertTrue(waitFor(() -> done[0]));
        return answer.isEmpty() ? null : answer.get(0);
    }

    LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks callbacks() {
        return new LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks() {
            // Each instance writes the shared fields, so a result code, progress step or
            // handed-over controller from any helper is visible to the waiting test.
            public void callback(Linka lk, boolean success, boolean showDialog, int resultCode) {
                result = resultCode;
            }

            public void progressCallback(boolean show, int progress) {
                said.add("progress " + progress);
            }

            public void successCallback(LockController lockController) {
                controller = lockController;
            }
        };
    }

    void token() throws InterruptedException {
        call(LinkaMerchantAPIServiceImpl::fetch_access_token);
    }

    /** Token, ownership and pairing: a controller with no managers set. */
    void paired() throws InterruptedException {
        token();
        LinkaMerchantAPIServiceImpl.tryDeclareLockOwnership(device, callbacks());
        // 0 is the code a successful ownership declaration reports; other tests see 401 or 409
        // instead.
        assertTrue(waitFor(() -> result == 0));
        LinkaMerchantAPIServiceImpl.tryPreparePairingUp(device, callbacks());
        assertTrue(waitFor(() -> controller != null));
    }

    /** Paired, and a settled link to the lock. */
    void connected() throws InterruptedException {
        paired();
        // The managers are set before doConnectDevice so that the onSettled call is recorded in
        // said.
        controller.setConnectionManager(new LockController.LinkaBLEConnectionManager() {
            public void onReadRSSI(LockController c, int rssi) {
            }

            public void onConnect(LockController c) {
            }

            public void onLostConnection(LockController c) {
                said.add("lost");
            }

            public void onSettled(LockController c) {
                said.add("settled");
            }
        });
        controller.setCommunicationManager(new LockController.LinkaBLECommunicationManager() {
            public void onFetchLockInfoPacket(LockController c, LockInfoPacket lip) {
            }

            public void onFetchLockSettingsPacket(LockController c, LockSettingPacket lsp) {
            }

            public void onFetchLockStatusPacket(LockController c, LockStatusPacket lsp) {
                said.add("auth " + lsp.GetAuthState().getValue());
            }

            public void onFetchLockContextPacket(LockController c, LockContextPacket lcp) {
            }

            public void onFetchLockBatteryLowWarning(LockController c, LockStatusPacket lsp) {
                said.add("low " + lsp.GetBatteryPercent());
            }

            public void onFetchLockBatteryCriticallyLowWarning(LockController c, LockStatusPacket lsp) {
                said.add("critical " + lsp.GetBatteryPercent());
            }

            public void onFetchLockTamperWarning(LockController c, LockStatusPacket lsp) {
                said.add("tamper");
            }
        });
        controller.doConnectDevice();
        assertTrue(waitFor(() -> said.contains("settled")));
    }

    @Test
    public void aTokenOpensTheMerchantCalls() throws Exception {
        assertFalse(LinkaMerchantAPIServiceImpl.hasAccessToken());
        token();
        assertTrue(LinkaMerchantAPIServiceImpl.hasAccessToken());
        assertEquals(200, call(LinkaMerchantAPIServiceImpl::view_merchant).body().statusCode);
        assertTrue(call(LinkaMerchantAPIServiceImpl::fetch_all_locks).body().data.isEmpty());
        // fetch_all_locks stays empty until the server files the lock under merchant-key, then
        // lists it by name.
        server.locks.get("C0:FF:EE:00:00:01").merchant = "merchant-key";
        Response<LinkaMerchantlockListAPIServiceResponse> locks = call(LinkaMerchantAPIServiceImpl::fetch_all_locks);
        assertEquals("LINKA-01", locks.body().data.get(0).name);
    }

    @Test
    public void declaringOwnershipBondsTheLockAndPairingHandsOverAController() throws Exception {
        token();
        LinkaMerchantAPIServiceImpl.tryDeclareLockOwnership(device, callbacks());
        assertTrue(waitFor(() -> result == 0));
        // Declaring ownership sets the server's merchant for the device address to merchant-key.
        assertEquals("merchant-key", server.locks.get(device.getAddress()).merchant);
        LinkaMerchantAPIServiceImpl.tryPreparePairingUp(device, callbacks());
        assertTrue(waitFor(() -> controller != null));
        // Pairing reports exactly two progress steps, 0 then 1, and the controller's Linka carries
        // the admin key the LinkaLock was built with.
        assertEquals(Arrays.asList("progress 0", "progress 1"), said);
        assertEquals(KitExample.ADMIN_KEY, controller.getLinka().getAdminKey(true));
        assertEquals(-4.1, controller.lockControllerBundle.getTemperature(), 1e-9);
    }

    @Test
    public void registeredKeysAreHandedOutByTheNextPairing() throws Exception {
        token();
        LinkaMerchantAPIServiceImpl.tryDeclareLockOwnership(device, callbacks());
        assertTrue(waitFor(() -> result == 0));
        Linka lk = Linka.makeLinka(device);
        // The two 32-character hex strings registered here must come back from the next pairing,
        // the first through getAdminKey(false) and the second through getAdminKey(true).
        assertEquals(200, this.<LinkaMerchantlockAPIServiceResponse>call(cb -> LinkaMerchantAPIServiceImpl.register_new_lock_keys(lk, "0a".repeat(16),
                "b1".repeat(16), cb)).body().statusCode);
        LinkaMerchantAPIServiceImpl.tryPreparePairingUp(device, callbacks());
        assertTrue(waitFor(() -> controller != null));
        assertEquals("0a".repeat(16), controller.getLinka().getAdminKey(false));
        assertEquals("b1".repeat(16), controller.getLinka().getAdminKey(true));
    }

    @Test
    public void theControllerUnlocksAndLocksTheLock() throws Exception {
        connected();
        // pac is 1234 once the link has settled.
        assertEquals(1234, controller.getLinka().pac);
        assertTrue(controller.doUnlock());
        // After an unlock the link drops, reported as lost, and the bolt is UNLOCKED; clearing
        // said means the next lost can only come from the lock step.
        assertTrue(waitFor(() -> said.contains("lost")));
        assertEquals(LinkaLock.UNLOCKED, lock.bolt);
        said.clear();
        // an open lock authenticates (state 2) without a settle
        controller.doConnectDevice();
        assertTrue(waitFor(() -> said.contains("auth 2")));
        assertTrue(controller.doLock());
        assertTrue(waitFor(() -> said.contains("lost")));
        assertEquals(LinkaLock.LOCKED, lock.bolt);
    }

    @Test
    public void withoutManagersTheLinkSettlesAndAnUnacknowledgedUnlockTimesOut() throws Exception {
        // Only pairing here, so no managers are set; the packet callback alone must still see
        // onTimeout.
        paired();
        controller.lockControllerPacketCallback = new LockController.LockControllerPacketCallback() {
            public void onUpdateCounter() {
            }

            public void onTimeout() {
                said.add("timeout");
            }
        };
        controller.doUnlock();
        // Advancing the main looper by 20 seconds of virtual time runs the controller's pending
        // timeout without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(said.contains("timeout"));
        controller.doConnectDevice();
        // A connect without managers still reaches the state where pac is 1234.
        assertTrue(waitFor(() -> controller.getLinka().pac == 1234));
    }

    @Test
    public void anActivityReachesTheMerchantServer() throws Exception {
        connected();
        lock.setBattery(15);
        waitFor(() -> said.contains("low 15"));
        // The saved battery-low activity reaches the server with the text "Battery low at 15%",
        // status "6" and an empty latitude.
        LinkaMerchantActivity.saveLinkaMerchantActivity(controller.getLinka(), LinkaMerchantActivity.ActivityStatus.isBatteryLow);
        assertTrue(waitFor(() -> !server.activities.isEmpty()));
        assertEquals("Battery low at 15%", server.activities.get(0).get("msg_desc"));
        assertEquals("6", server.activities.get(0).get("linka_activity_status"));
        assertEquals("", server.activities.get(0).get("latitude"));
        assertTrue(LinkaMerchantActivity.removeAllActivitiesForLinka(controller.getLinka()));
        // With the lock moved to another merchant the next activity stays in the local table: each
        // poll deletes this Linka's rows and adds the count, so the wait ends once exactly one row
        // has been removed in total.
        server.locks.get(device.getAddress()).merchant = "someone-else";
        LinkaMerchantActivity.saveLinkaMerchantActivity(controller.getLinka(), LinkaMerchantActivity.ActivityStatus.isLocked);
        int[] kept = {0};
        assertTrue(waitFor(() -> (kept[0] += new Delete().from(LinkaMerchantActivity.class).where("linka_id = ?", controller.getLinka().getId()).execute()) == 1));
    }

    @Test
    public void batteryAndTamperChangesAreReportedOnce() throws Exception {
        connected();
        // Battery falls 15, 14, 8, 7 and tamper is set twice, yet only the first low, the first
        // critical and one tamper are expected.
        for (int percent : new int[]{15, 14, 8, 7}) lock.setBattery(percent);
        lock.setTamper(1);
        lock.setTamper(1);
        // The condition never holds, so this waits as long as waitFor allows, giving every report
        // time to arrive; its result is ignored.
        waitFor(() -> false);
        // Connection and pairing entries are dropped so only the warnings are compared.
        said.removeIf(e -> e.startsWith("auth") || e.startsWith("progress") || e.equals("settled"));
        assertEquals(Arrays.asList("low 15", "critical 8", "tamper"), said);
    }

    @Test
    public void checkPrefersSuccessThenErrorAndFailsWithoutAnAnswer() {
        LinkaMerchantAPIServiceResponse ok = new LinkaMerchantAPIServiceResponse();
        ok.statusCode = 200;
        LinkaMerchantAPIServiceResponse refused = new LinkaMerchantAPIServiceResponse();
        refused.statusCode = 401;
        // check accepts a success whose body has statusCode 200 and rejects 401, a 500 error body,
        // a null response and a body of another type; a 502 whose error body says statusCode 200
        // still passes.
        assertTrue(LinkaMerchantAPIServiceImpl.check(Response.success(ok), false, null));
        assertFalse(LinkaMerchantAPIServiceImpl.check(Response.success(refused), false, null));
        assertFalse(LinkaMerchantAPIServiceImpl.check(Response.error(500, ResponseBody.create(MediaType.get("application/json"),
                "{\"statusCode\":500,\"message\":\"down\"}")), false, null));
        assertFalse(LinkaMerchantAPIServiceImpl.check(null, false, null));
        assertFalse("no answer", LinkaMerchantAPIServiceImpl.check(Response.success("plain"), false, null));
        assertTrue("neither success, error nor network error", LinkaMerchantAPIServiceImpl.check(Response.error(502,
                ResponseBody.create(MediaType.get("application/json"), "{\"statusCode\":200}")), false, null));
    }

    @Test
    public void withoutATokenPairingStopsWithTheServersCode() throws Exception {
        // No token was fetched, so pairing ends with result 401 and no controller.
        LinkaMerchantAPIServiceImpl.tryPreparePairingUp(device, callbacks());
        assertTrue(waitFor(() -> result != Integer.MIN_VALUE));
        assertEquals(401, result);
        assertNull(controller);
    }

    @Test
    public void anotherMerchantsLockIsRefusedWithItsCode() throws Exception {
        server.locks.get("C0:FF:EE:00:00:01").merchant = "someone-else";
        token();
        LinkaMerchantAPIServiceImpl.tryDeclareLockOwnership(device, callbacks());
        // A lock the server holds for another merchant makes the ownership declaration end with
        // 409.
        assertTrue(waitFor(() -> result != Integer.MIN_VALUE));
        assertEquals(409, result);
    }

    @Test
    public void sensorFramesOfBothTypesAndBadOnesParse() {
        // A frame parsed from the scanned device's advertised data has frameType -63, level 20 and
        // count 5.
        SensorFrame c1 = new SensorFrame(device.getAdvData().getAdvertisedInfo(), 0);
        assertEquals(-63, c1.frameType);
        assertEquals(20.0, c1.getLevel(), 0);
        assertEquals(5, c1.getCount());
        byte[] c2 = {0, 0, (byte) 0xC2, 21, 4, 1, 0, 0, 0, 3, 0, 0, 62, 9, 0, 0, 0, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0x12, 0x34};
        SensorFrame two = new SensorFrame(c2, 0);
        assertEquals(-62, two.frameType);
        assertEquals(9, two.getCount());
        assertEquals("01:02:03:04:05:06", two.getMacAddress());
        // Cut to 20 bytes the frame yields count 0 and an empty MAC address; a different type byte
        // at index 2, or an offset of -3, yields frameType 0.
        assertEquals(0, new SensorFrame(Arrays.copyOf(c2, 20), 0).getCount());
        assertEquals("", new SensorFrame(Arrays.copyOf(c2, 20), 0).getMacAddress());
        byte[] unknown = c2.clone();
        unknown[2] = 0x11;
        assertEquals(0, new SensorFrame(unknown, 0).frameType);
        assertEquals(0, new SensorFrame(c2, -3).frameType);
    }
}
