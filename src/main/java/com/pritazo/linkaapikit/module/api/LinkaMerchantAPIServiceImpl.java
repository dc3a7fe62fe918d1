/*
 * Static helpers for the merchant REST API. Each call reads the access token from private
 * SharedPreferences, enqueues an asynchronous Retrofit request, runs the reply through check
 * without dialogs, and passes the raw Response on to the caller. Most failed requests reach the
 * caller's onResponse with a null Response instead of onFailure. The token is stored only after
 * fetch_access_token succeeds, so that call must come before the others. tryDeclareLockOwnership
 * and tryPreparePairingUp chain these calls for a Bluetooth lock and report results through
 * LinkaMerchantAPICallbacks.
 */
package com.pritazo.linkaapikit.module.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.pritazo.linkaapikit.R;
import com.pritazo.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LinkaMerchantActivity;
import com.pritazo.linkaapikit.module.model.LinkaMerchantlock;
import com.pritazo.linkaapikit.module.widget.LockController;
import com.pritazo.linkaapikit.module.widget.LocksController;
import com.pixplicity.easyprefs.library.Prefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no instance state; everything shared lives in the "LinkaAPIKit" preferences and in
 * LinkaAPIServiceConfig.
 */
public class LinkaMerchantAPIServiceImpl {

    // region [response检测]

    public static boolean check(Response response, boolean showErrorIfExists, Context ctx) {
        // Decides whether a response counts as success. A success body wins first; an error
        // extracted from the raw response comes next; a network error is reported only when both
        // the body and the extracted error say so. A null ctx falls back to the application
        // context, so dialogs can still be shown.
        if (ctx == null)
            ctx = LinkaAPIServiceConfig.getApplicationContext();
        // A null Response is what the wrappers below pass on for failed requests, so it always
        // counts as failure.
        if (response == null)
            return false;

        // ret stays null when the body is not a LinkaAPIServiceResponse. The isSuccess, isError
        // and isNetworkError checks then receive null.
        LinkaAPIServiceResponse ret = null;
        LinkaAPIServiceResponse error = null;
        if (response.body() instanceof LinkaAPIServiceResponse)
            ret = (LinkaAPIServiceResponse) response.body();
        // The error is extracted even when the body holds a success, because the success test
        // below runs first and ignores it.
        error = LinkaAPIServiceManager.extractErrorFromResponse(response);

        if (LinkaAPIServiceResponse.isSuccess(ret))
            return true;
        else if (LinkaAPIServiceResponse.isError(error)) {
            // For example, an error response carrying message "X" with showErrorIfExists true
            // shows an Error dialog reading "X" and returns false.
            if (showErrorIfExists)
                doErrors(error, ctx);
            return false;
        } else if (LinkaAPIServiceResponse.isNetworkError(ret) && LinkaAPIServiceResponse.isNetworkError(error)) {
            if (showErrorIfExists)
                doErrors(ret, ctx);
            return false;
        }


        // Any response that matches none of the three cases above is treated as success.
        return true;
    }

    // Shows an error dialog for the given response; a null response means a network problem
    public static boolean doErrors(LinkaAPIServiceResponse response, Context ctx) {
        // Without a context no dialog can be built, so false means nothing was shown. Every path
        // that builds a dialog returns true.
        if (ctx == null)
            return false;
        if (response == null) {
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string._linka_network_error)
                    .setMessage(R.string._linka_please_check_network)
                    .setNegativeButton(R.string._linka_ok, null)
                    .show();
            return true;
        }
        // A response with no message falls back to the generic invalid-error text.
        if (response.message != null)
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string._linka_error)
                    .setMessage(response.message)
                    .setNegativeButton(R.string._linka_ok, null)
                    .show();
        else
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string._linka_error)
                    .setMessage(R.string._linka_error_invalid)
                    .setNegativeButton(R.string._linka_ok, null)
                    .show();
        return true;
    }

    // endregion
    // region [Token协议]

    public static void saveAccessToken(String access_token) {
        // Requires LinkaAPIServiceConfig.applicationContext to be set before any token method
        // runs. All four methods use the same file name and key, so they must stay in step.
        SharedPreferences prefs = LinkaAPIServiceConfig.applicationContext.getSharedPreferences("LinkaAPIKit", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("access_token", access_token);
        // commit writes synchronously, so a getAccessToken right after this sees the new value.
        editor.commit();
    }

    /**
     * A stored empty string still counts as having a token; only a missing key returns false.
     */
    public static boolean hasAccessToken() {
        SharedPreferences prefs = LinkaAPIServiceConfig.applicationContext.getSharedPreferences("LinkaAPIKit", Context.MODE_PRIVATE);
        String token = prefs.getString("access_token", null);
        return (token != null);
    }

    public static String getAccessToken() {
        SharedPreferences prefs = LinkaAPIServiceConfig.applicationContext.getSharedPreferences("LinkaAPIKit", Context.MODE_PRIVATE);
        // Returns "" rather than null when no token is stored, so the requests below send an empty
        // token instead of failing locally.
        return prefs.getString("access_token", "");
    }

    public static void clearAccessToken() {
        SharedPreferences prefs = LinkaAPIServiceConfig.applicationContext.getSharedPreferences("LinkaAPIKit", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("access_token");
        editor.commit();
    }

    // endregion
    // region [token和用户数据]

    public interface LinkaMerchantAPICallbacks {

        /**
         * In this class resultCode is 0 on success and -1 when a request failed outright.
         * Otherwise it holds an HTTP code or the server statusCode. showDialog is false only on
         * the pairing success path.
         */
        void callback(Linka lk, boolean success, boolean showDialog, int resultCode);

        /**
         * progress is 0 before the access key is requested and 1 once pairing starts in tryPairup.
         */
        void progressCallback(boolean show, int progress);

        /**
         * Receives the initialized LockController after a successful pairing. It always comes
         * after callback(lk, true, false, 0).
         */
        void successCallback(LockController lockController);
    }

    /**
     * Exchanges the API key and secret from the configured protocol for an access token.
     */
    public static Call<LinkaMerchantAPIServiceResponse> fetch_access_token(Callback<LinkaMerchantAPIServiceResponse> cb) {
        LinkaAPIServiceConfig.log("fetch_access_token");
        String api_key = LinkaAPIServiceConfig.getAPIProtocol().LinkaMerchantAPI_getAPIKey();
        String api_secret = LinkaAPIServiceConfig.getAPIProtocol().LinkaMerchantAPI_getSecretKey();
        Call<LinkaMerchantAPIServiceResponse> call = LinkaAPIServiceManager.getInstanceMerchant().fetch_access_token(api_key, api_secret);

        call.enqueue(new Callback<LinkaMerchantAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantAPIServiceResponse> call, Response<LinkaMerchantAPIServiceResponse> response) {
                // The token is saved before cb runs, so cb can already issue token-based calls.
                // The caller gets the response whether or not check passed.
                if (check(response, false, null))
                    LinkaMerchantAPIServiceImpl.saveAccessToken(response.body().data.access_token);

                cb.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<LinkaMerchantAPIServiceResponse> call, Throwable t) {
                // Network failures are reported through cb.onResponse with a null Response, not
                // through cb.onFailure.
                cb.onResponse(call, null);
            }
        });

        return call;
    }

    // endregion
    // region [Merchant Manager接口调用]

    public static Call<LinkaMerchantAPIServiceResponse> test_access_token(Callback<LinkaMerchantAPIServiceResponse> cb) {
        // Sends the stored token so the server can verify it.
        LinkaAPIServiceConfig.log("test_access_token");
        String access_token = getAccessToken();
        Call<LinkaMerchantAPIServiceResponse> call = LinkaAPIServiceManager.getInstanceMerchant().test_access_token(access_token);

        call.enqueue(new Callback<LinkaMerchantAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantAPIServiceResponse> call, Response<LinkaMerchantAPIServiceResponse> response) {
                check(response, false, null);
                cb.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<LinkaMerchantAPIServiceResponse> call, Throwable t) {
                // Unlike the other wrappers, failure goes to cb.onFailure, and the Throwable is
                // replaced by null.
                cb.onFailure(call, null);
            }
        });

        return call;
    }

    /**
     * Issues the same request as test_access_token, so its callback follows the same failure rule.
     */
    public static Call<LinkaMerchantAPIServiceResponse> view_merchant(Callback<LinkaMerchantAPIServiceResponse> cb) {
        LinkaAPIServiceConfig.log("view_merchant");
        return test_access_token(cb);
    }

    /**
     * Looks up a single lock by serial number. The response passes to cb unchanged, so cb must
     * test it itself.
     */
    public static Call<LinkaMerchantlockAPIServiceResponse> fetch_lock(Linka lk, Callback<LinkaMerchantlockAPIServiceResponse> cb) {
        LinkaAPIServiceConfig.log("fetch_lock");
        String access_token = getAccessToken();
        // The lock's MAC address serves as its serial number in every lock request here.
        String lock_serial_no = lk.getMACAddress();
        Call<LinkaMerchantlockAPIServiceResponse> call = LinkaAPIServiceManager.getInstanceMerchant().fetch_lock(access_token, lock_serial_no);

        call.enqueue(new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                check(response, false, null);

                cb.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                cb.onResponse(call, null);
            }
        });

        return call;
    }

    /**
     * Lists every lock visible to the stored token. A failed request reaches cb as a null
     * Response.
     */
    public static Call<LinkaMerchantlockListAPIServiceResponse> fetch_all_locks(Callback<LinkaMerchantlockListAPIServiceResponse> cb) {
        LinkaAPIServiceConfig.log("fetch_all_locks");
        String access_token = getAccessToken();
        Call<LinkaMerchantlockListAPIServiceResponse> call = LinkaAPIServiceManager.getInstanceMerchant().fetch_all_locks(access_token);


        call.enqueue(new Callback<LinkaMerchantlockListAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockListAPIServiceResponse> call, Response<LinkaMerchantlockListAPIServiceResponse> response) {
                check(response, false, null);

                cb.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<LinkaMerchantlockListAPIServiceResponse> call, Throwable t) {
                cb.onResponse(call, null);
            }

        });

        return call;
    }

    /**
     * Claims the lock for this merchant. A failed request reaches cb.onResponse with null.
     */
    public static Call<LinkaMerchantlockAPIServiceResponse> bond_lock(Linka lk, Callback<LinkaMerchantlockAPIServiceResponse> cb) {
        LinkaAPIServiceConfig.log("bond_lock");
        String access_token = getAccessToken();
        String lock_serial_no = lk.getMACAddress();
        Call<LinkaMerchantlockAPIServiceResponse> call = LinkaAPIServiceManager.getInstanceMerchant().bond_lock(access_token, lock_serial_no);

        call.enqueue(new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                check(response, false, null);

                cb.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                cb.onResponse(call, null);
            }
        });

        return call;
    }

    /**
     * Sends every field of the activity record in one request. The serial number comes from the
     * record itself, not from a MAC address.
     */
    public static Call<LinkaMerchantlockAPIServiceResponse> merchant_activities(LinkaMerchantActivity mactivity, Callback<LinkaMerchantlockAPIServiceResponse> cb) {
        LinkaAPIServiceConfig.log("merchant_activities");
        String access_token = getAccessToken();
        String lock_serial_no = mactivity.lock_serial_no;
        Call<LinkaMerchantlockAPIServiceResponse> call = LinkaAPIServiceManager.getInstanceMerchant().merchant_activities(access_token, lock_serial_no, mactivity.linka_uuid, mactivity.platform, mactivity.os_version, mactivity.fw_version, mactivity.api_version, mactivity.pac, mactivity.actuations, mactivity.temperature, mactivity.battery_percent, mactivity.msg_desc, mactivity.latitude, mactivity.longitude, mactivity.linka_activity_status);

        call.enqueue(new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                check(response, false, null);

                cb.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                cb.onResponse(call, null);
            }
        });

        return call;
    }

    /**
     * Uploads both key versions for the lock identified by its MAC address.
     */
    public static Call<LinkaMerchantlockAPIServiceResponse> register_new_lock_keys(Linka lk, String v1_master_key, String v2_admin_key, Callback<LinkaMerchantlockAPIServiceResponse> cb) {
        LinkaAPIServiceConfig.log("register_new_lock_keys");
        String access_token = getAccessToken();
        String lock_serial_no = lk.getMACAddress();
        Call<LinkaMerchantlockAPIServiceResponse> call = LinkaAPIServiceManager.getInstanceMerchant().register_new_lock_keys(access_token, lock_serial_no, v1_master_key, v2_admin_key);

        call.enqueue(new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                check(response, false, null);

                cb.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                cb.onResponse(call, null);
            }
        });

        return call;
    }

    /**
     * Asks the server to generate a master key and returns the typed GenMasterKeyResponse to cb.
     */
    public static Call<LinkaAPIServiceResponse.GenMasterKeyResponse> gen_master_key(Linka lk, Callback<LinkaAPIServiceResponse.GenMasterKeyResponse> cb) {
        LinkaAPIServiceConfig.log("gen_master_key");
        String access_token = getAccessToken();
        String lock_serial_no = lk.getMACAddress();
        Call<LinkaAPIServiceResponse.GenMasterKeyResponse> call = LinkaAPIServiceManager.getInstanceMerchant().gen_master_key(access_token, lock_serial_no);

        call.enqueue(new Callback<LinkaAPIServiceResponse.GenMasterKeyResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.GenMasterKeyResponse> call, Response<LinkaAPIServiceResponse.GenMasterKeyResponse> response) {
                check(response, false, null);

                cb.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.GenMasterKeyResponse> call, Throwable t) {
                cb.onResponse(call, null);
            }
        });

        return call;
    }

    // endregion

    public static String getUserID() {
        Prefs.edit();
        // Returns the "x-user-id" value stored in Prefs, or null when none is stored.
        if (Prefs.getString("x-user-id", null) == null) {
            return null;
        } else {
            return Prefs.getString("x-user-id", null);
        }
    }

    /**
     * Checks whether the server already knows the lock and, if not, bonds it. Every outcome ends
     * in exactly one cb.callback with showDialog true.
     */
    public static void tryDeclareLockOwnership(BluetoothLEDevice device, LinkaMerchantAPICallbacks cb) {
        Linka lk = Linka.makeLinka(device);
        fetch_lock(lk, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                // Data in the body means the lock is already registered, and that counts as
                // success with code 0. A null Response from a failed fetch makes check return
                // false, so a failed lookup still leads to a bond attempt.
                if (check(response, false, LinkaAPIServiceConfig.getApplicationContext())) {
                    LinkaMerchantlockAPIServiceResponse lockResponse = response.body();
                    if (lockResponse != null && lockResponse.data != null) {
                        cb.callback(lk, true, true, 0);
                        return;
                    }
                }
                // Runs when check failed, or when check passed but the body carried no data.
                bond_lock(lk, new Callback<LinkaMerchantlockAPIServiceResponse>() {
                    @Override
                    public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                        // bond_lock reports a failed request as a null response
                        if (response == null) {
                            cb.callback(lk, false, true, -1);
                            return;
                        }
                        // Only an exact 200 counts as bonded. For example, a 404 ends in
                        // callback(lk, false, true, 404).
                        if (response.code() != 200) {
                            cb.callback(lk, false, true, response.code());
                            return;
                        }
                        cb.callback(lk, true, true, 0);
                    }

                    @Override
                    public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                        cb.callback(lk, false, true, -1);
                    }
                });
            }

            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                cb.callback(lk, false, true, -1);
            }
        });
    }

    /**
     * Builds and initializes a LockController for the discovered device using the shared BLE
     * service proxy, then applies the newly created admin keys to lk.
     */
    static void tryPairup(LinkaMerchantlock.LinkaMerchantlockAccessKey key, Linka lk, BluetoothLEDevice device, LinkaMerchantAPICallbacks cb) {
        cb.progressCallback(true, 1);
        // The null argument is passed as is. The proxy comes from the LocksController singleton,
        // so that singleton must already be set up.
        LockController lockController = new LockController(LinkaAPIServiceConfig.getApplicationContext(), lk, null, LocksController.getInstance().lockBLEServiceProxy);
        lockController.initialize();
        // Copies the advertised info from the scan data onto the controller's bundle after
        // initialize has run.
        lockController.lockControllerBundle.setAdvertisedInfo(device.getAdvData().getAdvertisedInfo());
        // Sets the admin keys on lk after the controller is built around it, and before success is
        // reported.
        lk.setAdminKeys(key.getAdminKey_2(), key.getV2_AdminKey_2());
        // Reports success without a dialog before successCallback hands over the controller.
        cb.callback(lk, true, false, 0);
        cb.successCallback(lockController);
    }

    /**
     * Verifies the stored token, creates an access key for the lock, then pairs. Progress 0 is
     * reported before the key request.
     */
    public static void tryPreparePairingUp(BluetoothLEDevice device, LinkaMerchantAPICallbacks cb) {
        Linka lk = Linka.makeLinka(device);

        view_merchant(new Callback<LinkaMerchantAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantAPIServiceResponse> call, Response<LinkaMerchantAPIServiceResponse> response) {
                // On failure the code comes from the body's statusCode when a body exists, else
                // from the HTTP status. For example, a 401 with no parsable body gives
                // callback(lk, false, true, 401).
                if (check(response, false, LinkaAPIServiceConfig.getApplicationContext())) {
                    cb.progressCallback(true, 0);
                    LinkaMerchantlock.createAccessKey(lk, new LinkaMerchantlock.AccessKeyObtainCallback() {
                        @Override
                        public void onObtain(LinkaMerchantlock.LinkaMerchantlockAccessKey key, boolean success, boolean showDialog, int resultCode) {
                            // A non-zero resultCode from key creation is passed to cb as is. Only
                            // 0 goes on to pairing.
                            if (resultCode != 0)
                                cb.callback(lk, success, showDialog, resultCode);
                            else
                                tryPairup(key, lk, device, cb);
                        }
                    });
                } else
                    cb.callback(lk, false, true, response.body() != null ? response.body().statusCode : response.code());
            }

            @Override
            public void onFailure(Call<LinkaMerchantAPIServiceResponse> call, Throwable t) {
                // view_merchant reports failed requests here with a null Throwable, giving code
                // -1.
                cb.callback(lk, false, true, -1);
            }
        });
    }

}
