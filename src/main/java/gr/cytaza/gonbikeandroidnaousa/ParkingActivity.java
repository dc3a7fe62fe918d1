/*
 * A fragment screen that looks up the bike of one rental through the HTTP API, connects to it over
 * Bluetooth, and sends an unlock command when the user taps the toggle button. onCreateView reads
 * the rental id argument and starts a chain of calls: findTheBike fetches the rental, and
 * getBikeTAG then fetches the bike's tag, lists it and, if no service exists yet, starts one and
 * polls connectedStatus before calling getTheKey. The button runs getTheKey and doTheUnlock side
 * by side: doTheUnlock waits until bluetoothKey is no longer "0", while a progress dialog waits
 * for mLockState. These timed Handler callbacks share state through fields not declared here
 * (mService, bluetoothKey, deviceID, connectedStatus, mLockState). onPause, onStop, onDestroyView
 * and onDestroy each disconnect the service when one exists.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingActivity extends MyFragment {

    /**
     * The tag of the rented bike, taken from the "tag" field of the bike response in getBikeTAG.
     * It stays null until that request succeeds, and onResume checks for null before it refills
     * the device list.
     */
    public String BikeTag;

    /**
     * Status texts that doTheUnlock and the toggle's timeout swap: while an unlock is pending,
     * locktext shows and unlocktext hides, and the timeout switches them back.
     */
    public TextView unlocktext,
            locktext;
    public Button btn_toggle_lock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before any request is built, so the ApiHelper username and password getters used in
        // both getHeaders overrides come after this setup.
        ApiHelper.setupContext(getActivity());
        View v = inflater.inflate(R.layout.activity_parking, container, false);

        // The default shared preferences hold the project's logo name and colour; the API base URL
        // is read separately from SecurePreferences under "api_url".
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Stays "" when the fragment has no arguments, and then the rental URL ends in
        // "/api/rental/" with no id.
        String rental_id = "";

        //Set Logo
        String project_logo = preferences.getString("ProjectLogo", "");
        Log.wtf("Project Logo", project_logo);
        // With no logo stored, getString returns the "" default and the app's own logo is shown.
        if (!project_logo.isEmpty()) {
            // Both branches take the server base from "api_url". A stored logo name such as
            // "x.png" is fetched from "<api_url>/images/projects/x.png".
            String api_url = SecurePreferences.getStringValue(this.getContext(),
                    "api_url", "");
            new DownloadImageTask((ImageView) v.findViewById(R.id.project_logo))
                    .execute(api_url + "/images/projects/" + project_logo);
        } else {
            String api_url = SecurePreferences.getStringValue(this.getContext(),
                    "api_url", "");
            new DownloadImageTask((ImageView) v.findViewById(R.id.project_logo))
                    .execute(api_url + "/images/logo.png");
        }

        //Set Project Color to Button
        String project_color = preferences.getString("ProjectColor", "");
        // getString falls back to "", not null, so this branch always runs; Color.parseColor
        // throws on "" or any unparsable value, and the catch below then keeps the layout's own
        // button colours.
        if (project_color != null) {
            try {
                ((Button) v.findViewById(R.id.btn_toggle_lock)).setBackgroundColor(Color.parseColor(project_color));
                ((Button) v.findViewById(R.id.btn_back_to_rentals)).setBackgroundColor(Color.parseColor(project_color));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        unlocktext = (TextView) v.findViewById(R.id.unlocktext);
        locktext = (TextView) v.findViewById(R.id.locktext);
        btn_toggle_lock = (Button) v.findViewById(R.id.btn_toggle_lock);

        Bundle args = getArguments();
        if (args != null) {
            // A bundle without "rentalID" gives "0"; the id is pasted into the rental URL as it
            // stands.
            rental_id = args.getString("rentalID", "0");
        }
        //Permissions
        getBTPermissions();
        // When Bluetooth is off, the only button leaves this screen for the rentals list, because
        // no unlock can happen without it. The lookup below still starts whatever the user
        // chooses.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Replaces the current fragment in content_fragment with the rentals
                            // list. The transaction is not added to the back stack, so Back does
                            // not come back to this screen.
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.setCustomAnimations(R.anim.enter, R.anim.exit,
                                    R.anim.pop_enter, R.anim.pop_exit);
                            ft.replace(R.id.content_fragment, new RentalsActivity());
                            ft.commit();
                        }
                    });
            // Create the AlertDialog object
            final AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
            dialog.setMessage(getResources().getString(R.string.code_connect_to_bt));
            dialog.setIcon(R.drawable.bluetooth);
            dialog.show();
        }

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Starts the network chain: rental, then bike tag, then the Bluetooth service and key.
        // Nothing runs unless isNetworkAvailable reports a connected network.
        findTheBike(rental_id, v);

        // Go back to rentals list
        Button btn_back_to_rentals = (Button) v.findViewById(R.id.btn_back_to_rentals);
        btn_back_to_rentals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit,
                        R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new RentalsActivity());
                ft.commit();
            }
        });

        // Lock & Unlock
        Button btn_toggle_lock = (Button) v.findViewById(R.id.btn_toggle_lock);
        // The local btn_toggle_lock shadows the field of the same name, but both come from the
        // same view id, so the timeout below shows the same button that doTheUnlock hides.
        btn_toggle_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getTheKey fills bluetoothKey after 1500 ms, and doTheUnlock polls every 300 ms
                // for that key, so the unlock command goes out roughly 1.5 to 1.8 s after the tap
                // if a key was obtained.
                getTheKey();
                doTheUnlock();

                final ProgressDialog finish_progress = ProgressDialog.show(getContext(),
                        getResources().getString(R.string.code_unlocking),
                        getResources().getString(R.string.code_please_wait_hands));
                // A one-element array lets the anonymous Runnable change the counter, because a
                // captured local variable must be effectively final.
                final int[] tries = {0};
                final Handler finish_handler = new Handler();
                finish_handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        tries[0]++;
                        // mLockState is polled every 1200 ms, after a first 500 ms wait, and the
                        // progress dialog stays up until it turns true, or for 21 polls (25 s);
                        // then the screen offers the unlock again.
                        if (mLockState) {
                            finish_progress.dismiss();
                        } else if (tries[0] >= 21) {
                            finish_progress.dismiss();
                            unlocktext.setVisibility(View.VISIBLE);
                            locktext.setVisibility(View.GONE);
                            btn_toggle_lock.setVisibility(View.VISIBLE);
                        } else {
                            finish_handler.postDelayed(this, 1200);
                        }
                    }
                }, 500);

            }
        });

        return v;
    }

    /**
     * A retry pass never sets a later one up after the fragment is detached (isAdded false), so
     * the chain ends when the screen goes away.
     */
    public void doTheUnlock() {
        Handler hand = new Handler();
        hand.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.wtf("++ use omni_key ++", "omni_key in use");
                Log.wtf("++ UnlockTheBike ++", "SEND UNLOCK SIGNAL");
                // bluetoothKey stays "0" until getTheKey fills it, so this reschedules itself
                // every 300 ms while the screen is shown and only sends the unlock once a key is
                // present.
                if (String.valueOf(bluetoothKey).equals("0")) {
                    if (!isAdded()) {
                        return;
                    }
                    Log.wtf("++ UnlockTheBike ++", "RUN FUNCTION AGAIN doTheUnlock()");
                    doTheUnlock();
                } else {
                    // If Lock.unlock throws, the command stays an empty byte array and is still
                    // passed to sendCommand.
                    byte[] unLockCommand = new byte[0];
                    try {
                        unLockCommand = Lock.unlock(deviceID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendCommand(unLockCommand);
                    //Visibilities
                    unlocktext.setVisibility(View.GONE);
                    locktext.setVisibility(View.VISIBLE);
                    btn_toggle_lock.setVisibility(View.GONE);
                }
            }
        }, 300);
    }

    /**
     * Fetches the rental and passes the bike_id of the first element of "rentals" to getBikeTAG.
     * With no network, the method returns silently and shows no dialog.
     */
    public void findTheBike(final String rental_id, final View v) {

        if (isNetworkAvailable()) {
            final ProgressDialog progress2 = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.code_searching_bike),
                    getResources().getString(R.string.code_please_wait));

            // Rental Request
            String url = SecurePreferences.getStringValue(this.getContext(),
                    "api_url", "") + "/api/rental/" + rental_id;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progress2.dismiss();
                            try {
                                JSONArray bikes = response.getJSONArray("rentals");
                                // A first rental whose id is "0" is treated as no rental, and the
                                // chain stops. A missing "rentals" key or an empty array throws a
                                // JSONException, which is caught here, so the chain also stops,
                                // with the progress dialog already dismissed.
                                if (!bikes.getJSONObject(0).getString("id").toString().equals("0")) {
                                    getBikeTAG(bikes.getJSONObject(0).getString("bike_id").toString(), v);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progress2.dismiss();
                            // On any Volley error (a timeout, a non-2xx status or an unparsable
                            // body), a warning is shown that closes itself after 3000 ms.
                            final AlertDialog warning_locker = new AlertDialog.Builder(getActivity()).create();
                            warning_locker.setTitle(getResources().getString(R.string.code_bike_find_failure));
                            warning_locker.setMessage(getResources().getString(R.string.code_error_network));
                            warning_locker.setIcon(R.drawable.user_not_found);
                            warning_locker.show();
                            final Handler close_warning_locker = new Handler();
                            close_warning_locker.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    warning_locker.dismiss();
                                }
                            }, 3000);
                            error.printStackTrace();
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    // Builds an HTTP Basic credential from "username:password". For example, "a:b"
                    // encodes to "YTpi", giving "Basic YTpi". NO_WRAP keeps the encoded value on
                    // one line, as a header value must be.
                    String auth = "Basic "
                            + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(),
                            Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };
            // Set timeout with zero retries
            int MY_SOCKET_TIMEOUT_MS = 20000;
            // A 20000 ms timeout with 0 retries means one attempt only, so the backoff multiplier
            // has no effect.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue(getContext()).add(jsonObjectRequest);
        }
    }

    /**
     * Calls readDeviceName on mService at once, then checks 1500 ms later; the key is fetched only
     * if bluetoothKey is still "0", so a key already stored is kept. The method assumes mService
     * has been created by service_init.
     */
    public void getTheKey() {
        mService.readDeviceName();
        Handler key = new Handler();
        key.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (String.valueOf(bluetoothKey).equals("0")) {
                    Log.wtf("++ UnlockTheBike ++", "GET THE KEY");
                    clearQueue();
                    bluetoothKey = Lock.getBluetoothKey(deviceID);
                    Log.wtf("++ getTheKey ++", "bluetooth key received");
                }
            }
        }, 1500);
    }

    public void setVisibilities() {
    }

    /**
     * The second step of the chain, called only by findTheBike. It fetches the bike by id and
     * reads the first element of "bikes", and a first bike whose id is "0" ends the chain.
     */
    public void getBikeTAG(String id, final View v) {

        if (isNetworkAvailable()) {
            final ProgressDialog progress2 = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.code_searching_bike),
                    getResources().getString(R.string.code_please_wait));

            // Bike Request
            String url = SecurePreferences.getStringValue(this.getContext(),
                    "api_url", "") + "/api/bike/" + id;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progress2.dismiss();
                            try {
                                JSONArray bikes = response.getJSONArray("bikes");
                                if (!bikes.getJSONObject(0).getString("id").toString().equals("0")) {
                                    // This second dialog shadows the outer progress2, which was
                                    // dismissed one line earlier. It closes either 1000 ms after
                                    // getTheKey or through the 15000 ms timer, whichever runs
                                    // first.
                                    final ProgressDialog progress2 = ProgressDialog.show(getContext(),
                                            getResources().getString(R.string.code_searching_bike),
                                            getResources().getString(R.string.code_please_wait));
                                    // A mutable flag in a one-element array: the 15 s timer sets
                                    // it to "0", which stops the connection poll below from
                                    // rescheduling itself.
                                    final String[] still_run = {"1"};
                                    final Handler close_warning_locker = new Handler();
                                    close_warning_locker.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            still_run[0] = "0";
                                            progress2.dismiss();
                                        }
                                    }, 15000);
                                    BikeTag = bikes.getJSONObject(0).getString("tag").toString();
                                    Log.wtf("Parking", "BikeTag " + BikeTag);
                                    // The tag is kept in BikeTag so that onResume can call
                                    // populateList again with it.
                                    populateList((ListView) v.findViewById(R.id.new_devices), BikeTag);

                                    // Initialize the BluetoothLeService to perform bluetooth connections, one handler
                                    // to check if connection is established and one to get the Key and view bike status
                                    if (mService == null) {
                                        service_init();
                                        final Handler find_bike_handler = new Handler();
                                        // The first check runs after 100 ms, then every 500 ms
                                        // until connectedStatus is true or the 15 s flag drops,
                                        // which gives about 30 checks.
                                        find_bike_handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.wtf("Parking", "connectedStatus: " + connectedStatus);
                                                if (connectedStatus) {
                                                    getTheKey();
                                                    Log.wtf("Parking", "Connected, getTheKey");
                                                    // Waits 1000 ms after asking for the key before
                                                    // closing the dialog, while getTheKey's own 1500 ms
                                                    // timer may still be pending.
                                                    Handler after_bluetooth_handler = new Handler();
                                                    after_bluetooth_handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            setVisibilities();
                                                            Log.wtf("Parking", "setVisibilities");
                                                            progress2.dismiss();
                                                        }
                                                    }, 1000);
                                                } else {
                                                    if (still_run[0].equals("1")) {
                                                        find_bike_handler.postDelayed(this, 500);
                                                    }
                                                }
                                            }
                                        }, 100);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progress2.dismiss();
                            final AlertDialog warning_locker = new AlertDialog.Builder(getActivity()).create();
                            warning_locker.setTitle(getResources().getString(R.string.code_bike_find_failure));
                            warning_locker.setMessage(getResources().getString(R.string.code_error_network));
                            warning_locker.setIcon(R.drawable.user_not_found);
                            warning_locker.show();
                            final Handler close_warning_locker = new Handler();
                            close_warning_locker.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    warning_locker.dismiss();
                                }
                            }, 3000);
                            error.printStackTrace();
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String auth = "Basic "
                            + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(),
                            Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };
            // Set timeout with zero retries
            int MY_SOCKET_TIMEOUT_MS = 20000;
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    MY_SOCKET_TIMEOUT_MS,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue(getContext()).add(jsonObjectRequest);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // BikeTag is non-null only after getBikeTAG has succeeded, so returning to this screen
        // refills the device list without a new request. getView is set here because onCreateView
        // has already run.
        if (BikeTag!=null) {
            Log.wtf("++ onResume ++", "BikeTag");
            populateList((ListView) getView().findViewById(R.id.new_devices), BikeTag);
        }

    }

    @Override
    public void onPause() {
        // With mService non-null, disconnect is called in onPause, onStop, onDestroyView and
        // onDestroy alike, so leaving the screen can call it several times in a row.
        if (mService != null) {
            mService.disconnect();
        }
        super.onPause();
    }
    @Override
    public void onStop() {
        if (mService != null) {
            mService.disconnect();
        }
        super.onStop();
    }
    @Override
    public void onDestroy() {
        if (mService != null) {
            mService.disconnect();
        }
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        if (mService != null) {
            mService.disconnect();
        }
        super.onDestroyView();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
