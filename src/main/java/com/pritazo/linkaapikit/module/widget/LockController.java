/*
 * Manages one BLE lock connection: it connects through the command manager, reacts to GATT events
 * delivered to a listener that a registered receiver calls, and reports to three optional listener
 * interfaces. The expected order is to construct the controller, call initialize to build the
 * listener and register the receiver, and then call doConnectDevice; deinitialize unregisters the
 * receiver and releases the connection. Status, context, ack and nak packets update shared flags
 * that track the auth state, a pending settings refresh and the response to an unlock. Status
 * packets also drive lock-state reactions, plus battery and tamper warnings that compare against
 * the previous packet. Three Handlers run timed work: an RSSI poll each second, a 20 s disconnect
 * timeout during connect and a 20 s timeout after an unlock.
 */
package com.pritazo.linkaapikit.module.widget;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLeQueuedService;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.EncryptionKeys;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockAckPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockFirmwareCommand;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.LINKA_BLE_Service;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Models.LockMode;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.helpers.LogHelper;
import com.pritazo.linkaapikit.module.model.Linka;

import java.io.Serializable;

/**
 * Holds the connection objects, the shared LockBundle and the event flags for a single lock, given
 * by the Linka model's lock_address.
 */
public class LockController implements Serializable {

    //MARK: declarations ---------------------------------------------------------------------------

    //MARK: LockController public class callbacks ----------------------------------

    public interface OnRefreshListener {
        /**
         * onRefresh fires on connect, on disconnect and on each context or status packet;
         * onRefreshSettings fires on the firmware version and on each setting packet.
         */
        void onRefresh(LockController lockController);
        void onRefreshSettings(LockController lockController);
    }

    /**
     * onReadRSSI fires after each RSSI read, onConnect on the connected event, onLostConnection on
     * the disconnected event and also from doDisconnectDevice, and onSettled at the end of
     * fetchAllSettings.
     */
    public interface LinkaBLEConnectionManager {
        void onReadRSSI(LockController lockController, int RSSI);
        void onConnect(LockController lockController);
        void onLostConnection(LockController lockController);
        void onSettled(LockController lockController);
    }

    /**
     * Called once per received packet of each type; the battery and tamper warnings fire only when
     * a threshold is crossed relative to the previously stored status packet.
     */
    public interface LinkaBLECommunicationManager {
        void onFetchLockInfoPacket(LockController lockController, LockInfoPacket lip);
        void onFetchLockSettingsPacket(LockController lockController, LockSettingPacket lsp);
        void onFetchLockStatusPacket(LockController lockController, LockStatusPacket lsp);
        void onFetchLockContextPacket(LockController lockController, LockContextPacket lcp);
        void onFetchLockBatteryLowWarning(LockController lockController, LockStatusPacket lsp);
        void onFetchLockBatteryCriticallyLowWarning(LockController lockController, LockStatusPacket lsp);
        void onFetchLockTamperWarning(LockController lockController, LockStatusPacket lsp);
    }

    /**
     * One-shot: whichever of onUpdateCounter or onTimeout fires first clears
     * lockControllerPacketCallback, so the other never fires for that unlock.
     */
    public interface LockControllerPacketCallback {
        void onUpdateCounter();
        void onTimeout();
    }

    /**
     * Time allowed for a timed connect attempt; unless the connected event cancels it first,
     * doDisconnectDevice runs when it expires.
     */
    private static final long DISCONNECT_TIMEOUT_MS = 20000L;
    /**
     * Delay after doUnlock before packetTimeoutTask reports onTimeout, unless
     * handleUpdateCounterCallback cancels it first.
     */
    private static final long PACKET_TIMEOUT_MS = 20000L;
    BluetoothManager bluetoothManager;
    private LockBLEGenericListener genericListener;
    /**
     * fetchAllSettings overwrites this from the merchant API; while it is true, doLock refuses and
     * applyLockMode picks LockMode.BUTTON.
     */
    public boolean isButtonUsedForLocking = false;
    private OnRefreshListener refreshListener;
    private LinkaBLEConnectionManager connectionManager;
    private LinkaBLECommunicationManager communicationManager;
    private boolean isConnected;
    /**
     * Set on each connect; the first status packet that follows clears it and resets the
     * per-connection auth flags.
     */
    private boolean awaitingFirstStatus = false;
    /**
     * The first auth-0 status only sets this flag; each auth-0 status after it counts toward the
     * bond attempt.
     */
    private boolean authNoneReported = false;
    /**
     * Set by the first auth-4 status, which also requests a settings refresh; it is cleared again
     * after five more auth-4 packets.
     */
    private boolean lockedAuthSeen = false;
    private boolean unlockedAuthSeen = false;
    /**
     * Becomes true when an ack, nak or context packet advances the counter;
     * handleUpdateCounterCallback and packetTimeoutTask set it back to false.
     */
    private boolean canRespond = false;
    private boolean responded = false;
    /**
     * A value of exactly 3 triggers the bond check; an auth-4 or auth-2 status resets it, and so
     * does the connected event.
     */
    private int authNoneCount = 0;
    /**
     * Shared between auth states 4 and 2: state 4 increments it and state 2 resets it to zero.
     */
    private int authStateCount = 0;
    private boolean pendingLockAction = false;
    /**
     * Set when lockState is 2; a later lockState of 4 then reads the actuation count and clears
     * it.
     */
    private boolean awaitingActuation = false;
    /**
     * Refreshed only when a context packet arrives, so doLock sees the foreground state as of the
     * last context packet.
     */
    private boolean inForeground = false;
    /**
     * Armed by lockState 1 or 2, it lets the next limit-switch Locked or Unlocked status be acted
     * on once.
     */
    private boolean limitSwitchArmed = false;
    /**
     * Set by a stall-retract transition, so the next limit-switch event is absorbed without a
     * disconnect.
     */
    private boolean retractingStall = false;
    private boolean awaitingSettle = false;
    /**
     * Holds 0xFF until the first status packet replaces it with that packet's lock state.
     */
    private byte lockState  = (byte)0xFF;
    private byte authState  = 0;
    /**
     * Each RSSI reply schedules the next read, so polling runs as a chain one second after each
     * reply and not at a fixed rate.
     */
    private static final long RSSI_POLL_INTERVAL_MS = 1000;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the controller
     * must be created on a thread that has a Looper.
     */
    private Handler handler = new Handler();
    private Runnable rssiPollTask = new Runnable() {
        @Override
        public void run() {
            // Reads RSSI only while a gatt exists and the manager does not report it as
            // disconnected; a skipped read schedules nothing further, so the chain stops.
            if (gatt != null && bluetoothManager != null && !isDisconnected(bluetoothManager))
                gatt.readRemoteRssi();
        }
    };

    /**
     * Filled by service discovery and cleared on disconnect; it is copied into
     * lockControllerBundle only when COMMAND_ONE succeeds.
     */
    private LINKA_BLE_Service.BluetoothGattCharacteristicBundle characteristicBundle = null;
    /**
     * A new queue is created for every connect attempt and is shared by connect, discovery and the
     * firmware commands.
     */
    private BluetoothLeQueuedService.BluetoothGattQueuedActions queuedActions = null;
    /**
     * Set by deinitialize so that late RSSI events neither update the model nor restart polling.
     */
    private boolean deinitialized = false;
    /**
     * Set by the first auth-4 status; the next context packet consumes it by calling
     * fetchAllSettings when authState is nonzero, while an ack just clears it.
     */
    private boolean refreshPending = false;

    private Handler timeoutHandler = new Handler();
    private Runnable disconnectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            doDisconnectDevice();
        }
    };

    /**
     * Checks the GATT state of a given device. A null argument falls back to the field, which is
     * fetched from the system on first use; with no manager at all it returns false, so an unknown
     * state counts as connected.
     */
    private boolean isDisconnected(BluetoothManager btManager, BluetoothDevice device) {
        if (bluetoothManager == null)
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);


        if (btManager == null)
            btManager = bluetoothManager;

        if (btManager == null)
            return false;

        int stateGatt = btManager.getConnectionState(device, BluetoothGatt.GATT);
        return stateGatt == BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Checks the current gatt's device. It returns true when there is no gatt and false when no
     * manager can be found; for example, on a first connect with a manager present, gatt is null
     * and the result is true.
     */
    private boolean isDisconnected(BluetoothManager btManager) {

        if (bluetoothManager == null)
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);


        if (btManager == null)
            btManager = bluetoothManager;

        if (btManager == null)
            return false;

        // This local shadows the gatt field but reads the same object through the getter.
        BluetoothGatt gatt = getGatt();
        if (gatt != null) {
            int stateGatt = btManager.getConnectionState(gatt.getDevice(), BluetoothGatt.GATT);
            return stateGatt == BluetoothProfile.STATE_DISCONNECTED;
        }

        return true;
    }

    /**
     * Removing first keeps at most one poll pending, even when both the connect event and an RSSI
     * reply schedule one.
     */
    private void scheduleRssiPoll() {
        cancelRssiPoll();
        handler.postDelayed(rssiPollTask, RSSI_POLL_INTERVAL_MS);
    }

    private void cancelRssiPoll() {
        handler.removeCallbacks(rssiPollTask);
    }

    /**
     * Sends the mode that matches isButtonUsedForLocking, so that flag must be current before this
     * runs.
     */
    private boolean applyLockMode() {
        return isButtonUsedForLocking
                ? mLockCommands.setLockMode(LockMode.BUTTON, lockControllerBundle)
                : mLockCommands.setLockMode(LockMode.APP, lockControllerBundle);
    }

    //MARK: BLE ------------------------------------------------------------------------------------

    private BluetoothGatt gatt;

    private BluetoothGatt getGatt() {
        return gatt;
    }

    private LINKA_BLE_Service.BluetoothGattCharacteristicBundle getCharacteristicBundle() {
        return characteristicBundle;
    }

    private BluetoothLeQueuedService.BluetoothGattQueuedActions getQueuedActions() {
        return queuedActions;
    }

    /**
     * The previous status packet; the battery and tamper checks compare the new packet against it
     * before it is replaced.
     */
    protected LockStatusPacket lockStatusPacket;

    //MARK: set global vars ------------------------------------------------------------------------

    private Context context;
    protected Linka linka;
    /**
     * Every command to the lock goes through this manager, using lockControllerBundle as the
     * shared session state.
     */
    private LockBLEManager mLockCommands;
    private LockGattUpdateReceiver gattUpdateReceiver;
    private boolean connectPending;

    //MARK: memory settings ------------------

    public LockBundle lockControllerBundle = new LockBundle();

    //MARK: encryption key logic settings

    public LockSetEncryptionKeyLogic lockControllerSetEncryptionKeyLogic = null;

    //MARK: packet timeout logic settings

    public LockController.LockControllerPacketCallback lockControllerPacketCallback;

    private Handler packetTimeoutHandler = new Handler();
    private Runnable packetTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Closes the response window so a late counter update cannot fire onUpdateCounter
            // after the timeout.
            canRespond = false;
            if (lockControllerPacketCallback != null) {
                lockControllerPacketCallback.onTimeout();
                lockControllerPacketCallback = null;
            }
        }
    };

    private void cancelPacketTimeout() {
        packetTimeoutHandler.removeCallbacks(packetTimeoutTask);
    }

    // constructor ---------------------------------------------------------------------------------

    public LockController(Context context, Linka linka, OnRefreshListener listener, LockBLEManager mLockCommands) {
        // Marks the model disconnected from the start; only the connected event marks it connected
        // again through updateFromStatusData.
        this.context = context;
        this.linka = linka;
        linka.isConnected = false;
        this.refreshListener = listener;
        this.mLockCommands = mLockCommands;
        // This can be null, so isDisconnected tries again to fetch the manager before each use.
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public void setCommunicationManager(LinkaBLECommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    public void setConnectionManager(LinkaBLEConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Returns false when there is no command manager or no gatt; the status handler calls it after
     * repeated auth-0 packets on an unbonded device.
     */
    public boolean doBond() {

        if (mLockCommands != null && getGatt() != null)
            return mLockCommands.bond(getGatt());
        return false;
    }

    /**
     * The audio setting holds the audio and alert value decoded in the settings handler; the
     * button flag must be read before applyLockMode uses it.
     */
    private void fetchAllSettings() {
        // The reply arrives later as a setting packet and is decoded in
        // onGattUpdateSettingPacketUpdated.
        mLockCommands.setSetting(LockSettingPacket.AUDIO, lockControllerBundle);
        isButtonUsedForLocking = LinkaAPIServiceConfig.getAPIProtocol().LinkaMerchantAPI_getIsButtonUsed();
        // The PAC and actuation values also come back as setting packets and are saved into the
        // model there.
        doReadPAC();
        doReadActuations();
        applyLockMode();
        // Called right after the requests have been issued.
        if (connectionManager != null)
            connectionManager.onSettled(this);
    }

    /**
     * Looks for the lock among the bonded devices first and starts a timed connect when it is
     * found and disconnected. If it is not found, or is skipped as an unbonded legacy device, the
     * current gatt decides: while the gatt is still reported connected it reconnects with no
     * timeout, and otherwise it starts a timed connect.
     */
    public void doConnectDevice() {

        BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBTAdapter != null) {
            for (BluetoothDevice bd : mBTAdapter.getBondedDevices()) {
                if (bd.getAddress().equals(linka.lock_address)) {

                    // Stores the bundle's temperature into the model and saves it before the
                    // connection attempt.
                    linka.temperature = lockControllerBundle.getTemperature();
                    linka.saveSettings();

                    // Unbonded devices with legacy encryption are skipped
                    if (bd.getBondState() == BluetoothDevice.BOND_BONDED || !lockControllerBundle.legacyEncryption) {

                        // A matched device that is still connected returns at the second return
                        // below without touching the existing gatt.
                        if (isDisconnected(bluetoothManager, bd)) {

                            if (bd.getBondState() == BluetoothDevice.BOND_BONDED)
                                mLockCommands.pairDevice(bd);

                            queuedActions = new BluetoothLeQueuedService.BluetoothGattQueuedActions();
                            if (bluetoothManager != null) {
                                // Removing the timeout before posting keeps only one disconnect
                                // timeout pending across repeated connect calls.
                                timeoutHandler.removeCallbacks(disconnectTimeoutTask);
                                timeoutHandler.postDelayed(disconnectTimeoutTask, DISCONNECT_TIMEOUT_MS);
                                gatt = mLockCommands.connect(linka.lock_address, null, queuedActions);
                            } else {
                                gatt = mLockCommands.connect(linka.lock_address, null, queuedActions);
                            }
                            return;
                        }
                        return;
                    }
                }
            }
        }

        // Still connected: reconnect without a disconnect timeout
        if (!isDisconnected(bluetoothManager)) {
            // This path also runs when no BluetoothManager is available, because isDisconnected
            // then reports false.
            queuedActions = new BluetoothLeQueuedService.BluetoothGattQueuedActions();
            gatt = mLockCommands.connect(linka.lock_address, null, queuedActions);
            return;
        }

        queuedActions = new BluetoothLeQueuedService.BluetoothGattQueuedActions();
        if (bluetoothManager == null) {
            gatt = mLockCommands.connect(linka.lock_address, null, queuedActions);
        } else {
            // A first connect with a manager present takes this path, because isDisconnected
            // returns true while gatt is null.
            timeoutHandler.removeCallbacks(disconnectTimeoutTask);
            timeoutHandler.postDelayed(disconnectTimeoutTask, DISCONNECT_TIMEOUT_MS);
            gatt = mLockCommands.connect(linka.lock_address, null, queuedActions);
        }
    }

    public boolean doDeleteAllBonds() {

        return mLockCommands.deleteAllBonds(lockControllerBundle);
    }

    /**
     * Does nothing without a gatt. Listeners are told at once, and the disconnected event can call
     * onLostConnection a second time.
     */
    public void doDisconnectDevice() {
        LogHelper.e("== ACTIVATE == ", "DISCONNECT ... !");
        if (mLockCommands != null && getGatt() != null) {
            mLockCommands.disconnect(getGatt());

            connectPending = false;
            if (linka != null)
                linka.updateFromStatusData(false, null);
            if (refreshListener != null)
                refreshListener.onRefresh(this);
            if (connectionManager != null)
                connectionManager.onLostConnection(LockController.this);

            // Cancelled here so a manual disconnect is not followed by a second one from the
            // timeout.
            timeoutHandler.removeCallbacks(disconnectTimeoutTask);
        }
    }

    /**
     * Returns false without sending when the button locks the device or the app was not in the
     * foreground at the last context packet; otherwise it sends lock and returns true.
     */
    public boolean doLock() {
        if (isButtonUsedForLocking) {
            String note = "Merchant Settings prevent locking command to be issued through app. Double press power button to lock.";
            LogHelper.e("LockController", note);
            return false;
        }
        else if (inForeground) {
            mLockCommands.lock(lockControllerBundle);
            return true;
        }
        else {
            String note = "App is NOT in foreground, LOCK command cannot be issued";
            LogHelper.e("LockController", note);
            return false;
        }
    }

    /**
     * The count comes back as an ACTUATIONS setting packet, which writes linka.actuations.
     */
    public boolean doReadActuations() {
        return mLockCommands.readActuations(lockControllerBundle);
    }

    public boolean doReadAudioSetting() {
        return mLockCommands.readAudioSetting(lockControllerBundle);
    }

    public boolean doReadLockSleep() {
        return mLockCommands.readLockSleep(lockControllerBundle);
    }

    /**
     * The value comes back as a PAC setting packet, which writes linka.pac.
     */
    public boolean doReadPAC() {
        return mLockCommands.readPac(lockControllerBundle);
    }

    public void doSiren(int duration) {
        mLockCommands.sendSiren(duration, lockControllerBundle);
    }

    public void doSleep() {
        mLockCommands.sleep(lockControllerBundle);
    }

    public void doStop() {
        mLockCommands.stop(lockControllerBundle);
    }

    /**
     * The disconnect handler calls this before it releases and clears gatt, so the current gatt is
     * still set at that point.
     */
    public void doUnbond() {
        LogHelper.e(" == WARNING == ", "do UNBOND .... !");
        mLockCommands.unbond(getGatt());
    }

    /**
     * Returns true whether or not the command was sent.
     */
    public boolean doUnlock() {
        mLockCommands.unlock(lockControllerBundle);
        // A packet callback set by the caller gets onTimeout when the unlock is not acknowledged.
        if (lockControllerPacketCallback != null) {
            // Cancelling before posting restarts the 20 s window, so only the latest unlock is
            // timed.
            cancelPacketTimeout();
            packetTimeoutHandler.postDelayed(packetTimeoutTask, PACKET_TIMEOUT_MS);
        }
        return true;
    }

    public boolean doWriteAudioSetting(int state) {
        return mLockCommands.writeAudioSetting(state, lockControllerBundle);
    }

    public boolean doWriteLockSleep(int state) {
        return mLockCommands.writeLockSleep(state, lockControllerBundle);
    }

    public boolean doWritePAC(int state) {
        return mLockCommands.writePac(state, lockControllerBundle);
    }

    public Linka getLinka() {
        return linka;
    }

    /**
     * Sets responded at most once per unlocked-auth session, and only while the response window is
     * open; the first auth-2 status clears it again.
     */
    private void markResponded() {
        if (unlockedAuthSeen && !responded && canRespond)
            responded = true;
    }

    /**
     * Always closes the response window. For example, an ack advances the counter and sets
     * canRespond; if an auth-2 status was seen, onUpdateCounter fires, the callback is dropped and
     * its timeout cancelled, otherwise the callback stays and its timeout is still pending.
     */
    private void handleUpdateCounterCallback() {
        if (lockControllerPacketCallback == null)
            return;

        if (unlockedAuthSeen && canRespond) {
            canRespond = false;
            lockControllerPacketCallback.onUpdateCounter();
            lockControllerPacketCallback = null;
            cancelPacketTimeout();
        }
        else
            canRespond = false;
    }

    //MARK: intialize / deinitialize ---------------------------------------------------------------

    public void deinitialize() {

        // Unregistering first stops further GATT events from reaching the listener that is dropped
        // below.
        if (gattUpdateReceiver != null)
            gattUpdateReceiver.unregister();

        if (mLockCommands != null) {
            // The connection is disconnected before it is released, and the references are cleared
            // after.
            mLockCommands.disconnect(getGatt());
            mLockCommands.release(getGatt());
        }

        genericListener = null;
        gattUpdateReceiver = null;
        this.gatt = null;
        cancelRssiPoll();
        // Also lets onGattUpdateReadRemoteRSSI ignore any reply that was already in flight.
        deinitialized = true;
    }

    /**
     * Builds the listener and receiver only when they are missing, so a repeated call without
     * deinitialize does not register a second receiver.
     */
    public void initialize() {
        deinitialized = false;

        //MARK: ble listener settings --------------------------------

        if (genericListener == null) {
            // One listener handles every GATT event for this controller and updates the shared
            // flags, the bundle and the model.
            genericListener = new LockBLEGenericListener() {

                @Override
                public void onGattBadEncPkt(LockGattUpdateReceiver lockGattUpdateReceiver, String s) {
                }

                @Override
                public void onGattUpdateAck(LockGattUpdateReceiver lockGattUpdateReceiver, LockAckPacket lcp) {
                    boolean counterUpdated = false;

                    if (lockControllerBundle != null && lockControllerBundle.counterTracker != null) {
                        // updateCounter returns true only when the ack's counter is accepted as
                        // new, which opens the response window and notifies the bundle.
                        if (lockControllerBundle.counterTracker.updateCounter(lcp.getCounter())) {
                            counterUpdated = true;
                        }
                    }

                    if (counterUpdated) {
                        canRespond = true;
                        LogHelper.e("Ack", "Counter: " + lcp.getCounter() + ", Can Respond: " + (canRespond ? "true" : "false") + ", Responded: " + (responded ? "true" : "false"));
                        mLockCommands.notifyUpdate(lockControllerBundle, "onGattUpdateAck");
                    }

                    // While the key logic waits for a key, each ack applies the stored key at the
                    // UPPER position.
                    if (lockControllerSetEncryptionKeyLogic != null && lockControllerSetEncryptionKeyLogic.awaitingKey) {
                        lockControllerSetEncryptionKeyLogic.applyKey(lockControllerSetEncryptionKeyLogic.lockBundle, lockControllerSetEncryptionKeyLogic.keyHolder, EncryptionKeys.KeyPosition.UPPER);
                    }
                    else if (lockControllerSetEncryptionKeyLogic != null) {
                        lockControllerSetEncryptionKeyLogic.finish(true);
                    }

                    // An ack that arrives while a refresh is pending only clears the flag, so a
                    // later context packet will not run fetchAllSettings and no unlock response is
                    // handled for this ack.
                    if (refreshPending) {
                        refreshPending = false;
                    } else {
                        markResponded();
                        handleUpdateCounterCallback();
                    }
                }

                @Override
                public void onGattUpdateBonded(LockGattUpdateReceiver lockGattUpdateReceiver) {
                    LogHelper.e("SUCCESSFUL","BONDED, SHOULD FETCH SETTINGS");
                }

                @Override
                public void onGattUpdateConnected(LockGattUpdateReceiver lockGattUpdateReceiver) {
                    LogHelper.e("== CONNECT! ==", "CONNECTED ... ");
                    // Resets per-connection state so that auth counting and the refresh request
                    // start fresh on each connection.
                    connectPending = false;
                    awaitingFirstStatus = true;
                    refreshPending = false;
                    authNoneCount = 0;
                    authNoneReported = false;
                    awaitingSettle = false;

                    //MARK: Have linka object refresh the connection
                    linka.updateFromStatusData(true, null);
                    if (refreshListener != null)
                        refreshListener.onRefresh(LockController.this);
                    if (connectionManager != null)
                        connectionManager.onConnect(LockController.this);
                    // Cancelling the timeout keeps doDisconnectDevice from tearing down a
                    // connection that succeeded.
                    timeoutHandler.removeCallbacks(disconnectTimeoutTask);
                    // Starts the RSSI chain, which each RSSI reply then continues.
                    scheduleRssiPoll();
                }

                @Override
                public void onGattUpdateContextPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockContextPacket lcp) {
                    //MEMO: mark encryption type and legacy flag.
                    switch (lcp.getEncVer()) {
                        // encVer 0 means legacy without the admin key, 2 the admin key without
                        // legacy, 3 the admin key with legacy, and any other value is handled like
                        // 0.
                        case 0:
                            lockControllerBundle.adminKeySelected = false;
                            lockControllerBundle.legacyEncryption = true;
                            break;
                        case 2:
                            lockControllerBundle.adminKeySelected = true;
                            lockControllerBundle.legacyEncryption = false;
                            break;
                        case 3:
                            lockControllerBundle.adminKeySelected = true;
                            lockControllerBundle.legacyEncryption = true;
                            break;
                        default:
                            lockControllerBundle.adminKeySelected = false;
                            lockControllerBundle.legacyEncryption = true;
                            break;
                    }
                    // The admin key comes from the model, chosen by adminKeySelected, and is
                    // stored with slot 1 and role PRIV_ADMIN.
                    lockControllerBundle.setAdminKey(
                        EncryptionKeys.create(linka.getAdminKey(lockControllerBundle.adminKeySelected)),
                        1,
                        EncryptionKeys.KeyRole.PRIV_ADMIN
                    );

                    // A true result means the context counter was taken as new, which opens the
                    // response window in the same way as an ack.
                    if (lockControllerBundle.applyContextPacket(lcp)) {
                        canRespond = true;
                        LogHelper.e("ContextPacket", "Counter: " + lcp.getCounter() + ", Can Respond: " + (canRespond ? "true" : "false") + ", Responded: " + (responded ? "true" : "false"));
                        mLockCommands.notifyUpdate(lockControllerBundle, "onGattUpdateContextPacketUpdated");
                    }

                    if (refreshListener != null)
                        refreshListener.onRefresh(LockController.this);

                    if (communicationManager != null)
                        communicationManager.onFetchLockContextPacket(LockController.this, lcp);

                    // The refresh requested by the first auth-4 status runs here, but only while
                    // authState is nonzero; otherwise the packet is handled as an unlock response.
                    if (refreshPending && authState != 0) {
                        refreshPending = false;
                        fetchAllSettings();
                    } else {
                        markResponded();
                        handleUpdateCounterCallback();
                    }

                    // getMyMemoryState fills the importance of this process; only
                    // IMPORTANCE_FOREGROUND allows doLock.
                    ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
                    ActivityManager.getMyMemoryState(myProcess);
                    if (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        LogHelper.i("LockController", "APP IN FOREGROUND");
                        inForeground = true;
                    }
                    else {
                        inForeground = false;
                        LogHelper.i("LockController", "APP NOT IN FOREGROUND");
                    }
                }

                @Override
                public void onGattUpdateDisconnected(LockGattUpdateReceiver lockGattUpdateReceiver) {

                    LogHelper.e("== WARNING! ==", "DISCONNECTED ... ");
                    // Marks the lock disconnected in the model before the listeners are told.
                    isConnected = false;
                    //MARK: Have linka object refresh the connection
                    linka.updateFromStatusData(false, null);
                    // doUnbond must run before gatt is released and cleared below, because it uses
                    // the current gatt.
                    doUnbond();
                    if (refreshListener != null)
                        refreshListener.onRefresh(LockController.this);
                    if (connectionManager != null)
                        connectionManager.onLostConnection(LockController.this);

                    LockController.this.mLockCommands.release(getGatt());
                    LockController.this.gatt = null;
                    // Clearing these forces the next connection to run discovery again before
                    // commands can be sent.
                    LockController.this.characteristicBundle = null;
                    timeoutHandler.removeCallbacks(disconnectTimeoutTask);
                    cancelRssiPoll();
                }

                @Override
                public void onGattUpdateDiscovered(LockGattUpdateReceiver lockGattUpdateReceiver) {
                    // Discovers the characteristics on the current gatt and queue. Only when
                    // COMMAND_ONE succeeds does the bundle get the gatt, characteristics, queue
                    // and MAC address; COMMAND_TWO runs whenever discovery returned a bundle.
                    if (mLockCommands != null && mLockCommands.lockService != null) {
                        characteristicBundle = mLockCommands.lockService.discoverCharacteristics(getGatt(), getQueuedActions());

                        if (characteristicBundle != null) {
                            if (mLockCommands.lockService.runCommand(LockFirmwareCommand.COMMAND_ONE, getGatt(), getCharacteristicBundle(), getQueuedActions())) {
                                lockControllerBundle.gatt = getGatt();
                                lockControllerBundle.characteristicBundle = getCharacteristicBundle();
                                lockControllerBundle.queuedActions = getQueuedActions();
                                lockControllerBundle.setMacAddress(linka.getMACAddress());
                            }
                            mLockCommands.lockService.runCommand(LockFirmwareCommand.COMMAND_TWO, getGatt(), getCharacteristicBundle(), getQueuedActions());
                        }
                    }
                }

                @Override
                public void onGattUpdateFirmwareDebugInfo(LockGattUpdateReceiver lockGattUpdateReceiver, String s) {
                }

                @Override
                public void onGattUpdateFirmwareVersionInfo(LockGattUpdateReceiver lockGattUpdateReceiver, String string) {
                    // The version is kept both in the bundle and in the saved model.
                    lockControllerBundle.setFirmwareVersion(string);
                    linka.fw_version = string;
                    linka.saveSettings();
                    if (refreshListener != null)
                        refreshListener.onRefreshSettings(LockController.this);
                }

                @Override
                public void onGattUpdateInfoPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockInfoPacket lip) {
                    if (communicationManager != null)
                        communicationManager.onFetchLockInfoPacket(LockController.this, lip);
                }

                // Updates the counter like an ack, but leaves the key logic and refreshPending
                // alone and does not mark a response.
                @Override
                public void onGattUpdateNak(LockGattUpdateReceiver lockGattUpdateReceiver, LockAckPacket lcp) {
                    boolean counterUpdated = false;

                    if (lockControllerBundle != null && lockControllerBundle.counterTracker != null) {
                        if (lockControllerBundle.counterTracker.updateCounter(lcp.getCounter())) {
                            counterUpdated = true;
                        }
                    }

                    if (counterUpdated) {
                        canRespond = true;
                        LogHelper.e("Nak", "Counter: " + lcp.getCounter() + ", Can Respond: " + (canRespond ? "true" : "false") + ", Responded: " + (responded ? "true" : "false"));
                        mLockCommands.notifyUpdate(lockControllerBundle, "onGattUpdateNak");
                    }

                    handleUpdateCounterCallback();
                }

                @Override
                public void onGattUpdateReadRemoteRSSI(LockGattUpdateReceiver lockGattUpdateReceiver, int rssi) {
                    // Returning here also skips rescheduling, which ends the RSSI chain after
                    // deinitialize.
                    if (deinitialized) return;
                    linka.updateRSSI(true, rssi);
                    scheduleRssiPoll();
                    if (connectionManager != null)
                        connectionManager.onReadRSSI(LockController.this, rssi);
                }

                @Override
                public void onGattUpdateSettingPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockSettingPacket lsp) {
                    // Each packet carries one setting index and its value; PAC and ACTUATIONS are
                    // stored as they arrive, and AUDIO is split into two flags.
                    int idx = lsp.settingIndex();
                    int setting = lsp.value();

                    LogHelper.e("SETTINGS RECV", idx + " - " + setting);

                    if (idx == LockSettingPacket.PAC) {
                        linka.pac = setting;
                        linka.saveSettings();
                    }


                    if (idx == LockSettingPacket.ACTUATIONS) {
                        linka.actuations = setting;
                        linka.saveSettings();
                    }

                    if (idx == LockSettingPacket.AUDIO) {
                        boolean sound = false;
                        boolean alerts = false;

                        // 3 turns on both sound and alerts, 2 sound only, 1 alerts only and 0
                        // neither; any other value leaves both false.
                        switch (setting) {
                            case 3: {
                                sound = true;
                                alerts = true;
                                break;
                            }
                            case 2: {
                                sound = true;
                                alerts = false;
                                break;
                            }
                            case 1: {
                                sound = false;
                                alerts = true;
                                break;
                            }
                            case 0: {
                                sound = false;
                                alerts = false;
                                break;
                            }
                        }

                        linka.settings_audible_locking_unlocking = sound;
                        linka.settings_tamper_siren = alerts;
                        linka.saveSettings();
                    }

                    if (refreshListener != null)
                        refreshListener.onRefreshSettings(LockController.this);
                    if (communicationManager != null)
                        communicationManager.onFetchLockSettingsPacket(LockController.this, lsp);
                }

                @Override
                public void onGattUpdateStatusPacketUpdated(LockGattUpdateReceiver lockGattUpdateReceiver, LockStatusPacket lsp) {

                    // The first status after a connect resets the auth flags, so the session's
                    // first auth-0, auth-4 and auth-2 packets are each treated as first again.
                    if (awaitingFirstStatus) {
                        awaitingFirstStatus = false;
                        authNoneReported = false;
                        lockedAuthSeen = false;
                        unlockedAuthSeen = false;
                    }

                    // Both codes are narrowed to bytes; the checks below compare authState with 0,
                    // 2 and 4 and lockState with 1, 2, 4 and 5.
                    lockState  = (byte)lsp.GetLockState().getValue();
                    authState  = (byte)lsp.GetAuthState().getValue();

                    // After a connect, the first auth-0 status is only noted; later ones raise the
                    // count to 1, 2 and 3, so the fourth auth-0 status in a row triggers the bond
                    // check once. Higher counts do not trigger it again.
                    if (authState == 0) {
                        if (!authNoneReported) {
                            authNoneReported = true;
                        } else {
                            LogHelper.e("WARNING!", "AUTH_NONE, count: " + authNoneCount);
                            authNoneCount++;
                            if (authNoneCount == 3) {
                                try {
                                    if (getGatt().getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                                        doBond();
                                    }
                                } catch (Exception ignored) {
                                    // Any exception, such as one from a missing gatt, ends
                                    // handling of this packet, so the model, listeners and stored
                                    // packet are not updated for it.
                                    return;
                                }
                            }
                        }
                    }

                    // Trace: packet 1 sets lockedAuthSeen and refreshPending; packets 2 to 6 raise
                    // the count to 5, which resets it and clears lockedAuthSeen; packet 7 then
                    // requests a refresh again, unless an auth-2 packet reset the count in
                    // between.
                    if (authState == 4) {
                        if (!lockedAuthSeen) {
                            lockedAuthSeen = true;
                            refreshPending = true;
                        } else {
                            authStateCount++;
                            if (authStateCount >= 5) {
                                authStateCount = 0;
                                lockedAuthSeen = false;
                            }
                        }
                        authNoneCount = 0;
                    }

                    // The first auth-2 status opens a new response session by clearing responded
                    // and canRespond; unlockedAuthSeen stays set until the next connection.
                    if (authState == 2) {
                        if (!unlockedAuthSeen) {
                            unlockedAuthSeen = true;
                            responded = false;
                            canRespond = false;
                        }
                        authNoneCount = 0;
                        authStateCount = 0;
                    }

                    // Runs only while authenticated: lockState 5 sends stop, 1 arms the limit
                    // switch, and 2 arms it and waits for 4 to read the actuation count.
                    if (authState == 4 || authState == 2) {
                        if (lockState == 5)
                            doStop();
                        if (lockState == 1) {
                            limitSwitchArmed = true;
                        }
                        if (lockState == 2) {
                            awaitingActuation = true;
                            limitSwitchArmed = true;
                        }
                        if (lsp.mTransitionReason == LockStatusPacket.REASON_STALL_RETRACT) {
                            LogHelper.e("LockController", "Retracting due to stall");
                            retractingStall = true;
                        }
                        if (lockState == 4 && awaitingActuation) {
                            doReadActuations();
                            awaitingActuation = false;
                        }
                    }

                    if (lsp != null) {
                        String note = lsp.toString();
                        LogHelper.i("LockController","Lock Status Packet: " + note);

                        // Matches the packet's text form. When armed, a Locked or Unlocked
                        // limit-switch event disconnects and resets the lock state, except after a
                        // stall retraction, which absorbs one event.
                        if (limitSwitchArmed && ((note.contains("Locked") || note.contains("Unlocked")) && note.contains("reason Limit sw"))) {
                            limitSwitchArmed = false;
                            if (retractingStall) {
                                retractingStall = false;
                            }
                            else {
                                LogHelper.e("LockController", "Detected Lock/Unlock via limit sw, disconnecting");
                                doDisconnectDevice();
                                mLockCommands.resetLockState();
                            }
                        }
                    }

                    //MARK: Update Linka Model with status

                    linka.updateFromStatusData(linka.isConnected,lsp);

                    // The model is updated before the listeners, so they see the new lock state.
                    if (refreshListener != null)
                        refreshListener.onRefresh(LockController.this);
                    if (communicationManager != null)
                        communicationManager.onFetchLockStatusPacket(LockController.this, lsp);

                    //MARK: LINKA BATTERYStatus

                    if (lsp.GetBatteryPercent() > 10) {
                        // Low warning on crossing into 11 to 20 percent: if the previous packet
                        // was 25 and the new one 18, it fires; a following 15 does not, because
                        // the previous 18 is already at or below 20.
                        if ((LockController.this.lockStatusPacket == null || LockController.this.lockStatusPacket.GetBatteryPercent() > 20) && lsp.GetBatteryPercent() <= 20 && communicationManager != null)
                            communicationManager.onFetchLockBatteryLowWarning(LockController.this, lsp);
                    } else if (LockController.this.lockStatusPacket == null || LockController.this.lockStatusPacket.GetBatteryPercent() > 10) {
                            // Critical warning on crossing to 10 or below from above 10, or on the
                            // first packet; continuing the example, 15 followed by 9 fires it
                            // once.
                            if (lsp.GetBatteryPercent() <= 10 && communicationManager != null)
                                communicationManager.onFetchLockBatteryCriticallyLowWarning(LockController.this, lsp);
                    }


                    //MARK: LINKA TAMPER STATUS

                    if ((LockController.this.lockStatusPacket == null || LockController.this.lockStatusPacket.GetTamperState() == 0) && lsp.GetTamperState() != 0) {
                        // Fires only when the tamper state turns nonzero after a zero state or no
                        // previous packet, not on every tampered packet.
                        if (communicationManager != null)
                            communicationManager.onFetchLockTamperWarning(LockController.this, lsp);
                    }

                    // Stored last so the next packet's threshold checks compare against this one.
                    LockController.this.lockStatusPacket = lsp;
                }
            };
        }
        

        // The receiver is created and registered once; from then on it delivers every GATT event
        // to genericListener.
        if (gattUpdateReceiver == null) {

            gattUpdateReceiver = new LockGattUpdateReceiver(context, mLockCommands, genericListener, linka);
            gattUpdateReceiver.register();
        }
    }

} //MEMO: end of LockController.java
