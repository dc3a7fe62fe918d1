/*
 * Runs the screen that starts a bike rental: it shows the chosen bike's label, lists Bluetooth
 * devices for the bike's tag, and on confirmation drives a chain of server checks and a Bluetooth
 * unlock. The rent button calls getBikerStatus, whose success calls SetLog, whose success calls
 * disableBiker and so UnlockTheBike; each step runs only inside the previous request's callback.
 * UnlockTheBike schedules key fetches and polls that share the inherited bluetoothKey, deviceID
 * and mLockState with the string flags getKeyFlag and stopTries. Failures show a dialog and
 * replace the content fragment with the rentals, map or user screen, while success hands over to
 * completeNewRental once the lock reports open.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Bluetooth service, adapter, key, device ID, lock state and helpers such as sendCommand,
 * populateList and queue are not declared here and come from the MyFragment base class.
 */
public class CompleteNewRentalActivity extends MyFragment{

    /**
     * Both bike fields are filled from the fragment arguments. They stay empty when no arguments
     * exist, and become "0" when a bundle exists but lacks the key.
     */
    String BikeTag = "";
    String BikeLabel = "";
    /**
     * Set to "1" only by doTheUnlock, just before the unlock command. The 6, 10 and 13 s retries
     * in UnlockTheBike fetch the key again only while it is still "0".
     */
    String getKeyFlag = "0";
    /**
     * Set to "1" only by the 25 s timeout in UnlockTheBike. While it is "0", doTheUnlock keeps
     * rescheduling itself until a key exists.
     */
    String stopTries = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());
        getGPSPermissions();

        View view = inflater.inflate(R.layout.activity_completenewrental, container, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The colour is applied to the heading and both buttons; parseColor throws on a malformed
        // value, and the catch below then leaves the layout's default colours.
        String ProjectColor = prefs.getString("ProjectColor", "");
        if (ProjectColor != null) {
            try {
                TextView textView;
                textView = view.findViewById(R.id.textView);
                textView.setTextColor(Color.parseColor(ProjectColor));
                Button btn_dorental;
                btn_dorental = view.findViewById(R.id.btn_dorental);
                btn_dorental.setBackgroundColor(Color.parseColor(ProjectColor));
                Button btn_backtorentals;
                btn_backtorentals = view.findViewById(R.id.btn_backtorentals);
                btn_backtorentals.setBackgroundColor(Color.parseColor(ProjectColor));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // BikeLabel is shown at once below, and BikeTag is the value handed to populateList for
        // the device list.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            BikeTag = bundle.getString("BikeTag", "0");
            BikeLabel = bundle.getString("BikeLabel", "0");
        }

        TextView BLabel = (TextView)view.findViewById(R.id.bikelabel);
        BLabel.setText(BikeLabel);


        getBTPermissions();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        final ListView newDevicesListView = (ListView) view.findViewById(R.id.new_devices);
        // populateList receives the tag for this bike; onResume repeats the call with the same tag
        // when the screen comes back.
        populateList(newDevicesListView, BikeTag);

        // service_init runs only while mService is null, so a second onCreateView with the service
        // already set reuses the existing object.
        if(mService == null) service_init();

        // Check if Bluetooth is turned on
        boolean bluetoothEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();

        // With Bluetooth off the rental cannot go on, so the only button returns to the rentals
        // list. This dialog is left cancelable, so dismissing it with back keeps the user on this
        // screen.
        if (!bluetoothEnabled) {
            AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(getActivity());
            alertDialog3.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.replace(R.id.content_fragment, new RentalsActivity());
                    fragmentTransaction.commit();
                }
            });
            AlertDialog alertDialog2 = alertDialog3.create();
            alertDialog2.setTitle(getResources().getString(R.string.code_rental_fail));
            alertDialog2.setMessage(getResources().getString(R.string.code_connect_to_bt));
            alertDialog2.setIcon(R.drawable.bluetooth);
            alertDialog2.show();
        }

        checkLocation();

        // The rent button only starts the server status check; every later step runs from network
        // callbacks and timers.
        Button Btn_dorental = view.findViewById(R.id.btn_dorental);
        Btn_dorental.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getBikerStatus();
            }
        });

        // Returns to the rentals list without any server call or Bluetooth action.
        Button Btn_backtorentals = view.findViewById(R.id.btn_backtorentals);
        Btn_backtorentals.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //go back
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTransaction.replace(R.id.content_fragment, new RentalsActivity());
                fragmentTransaction.commit();
            }
        });


        return view;
    }

    /**
     * Single step that starts the unlock sequence; SetLog calls it once the server answers with a
     * non-zero count.
     */
    public void disableBiker() {

        UnlockTheBike();

    }

    /**
     * Posts a log entry announcing a new rental and, if the server reports a non-zero count, moves
     * on to unlocking. Station, user and bike IDs come from default shared preferences. No
     * network, a request error and a zero count all end in the same non-cancelable dialog leading
     * to the map.
     */
    public void SetLog() {
        if (isNetworkAvailable()) {
            SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getContext());
            String stationID = prefs2.getString("StationID", "");
            String bikerID = prefs2.getString("UserID", "");
            String bikeID = prefs2.getString("BikeID", "");

            // The base URL comes from secure storage, unlike the IDs above, which come from the
            // default preferences.
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/log/add";

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // count is compared as text, so "0" is the only value that stops the
                        // rental; any other, such as "1" or "3", goes on to disableBiker. A
                        // missing count throws JSONException, which is only printed, leaving the
                        // user on this screen with no dialog.
                        String ResultsCount = response.getString("count").toString();
                        if (!ResultsCount.equals("0")){
                            disableBiker();
                        }else{
                            AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(getActivity());
                            alertDialog3.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    fragmentTransaction.replace(R.id.content_fragment, new MapActivity());
                                    fragmentTransaction.commit();
                                }
                            });
                            AlertDialog alertDialog2 = alertDialog3.create();
                            alertDialog2.setTitle(getResources().getString(R.string.code_rental_fail));
                            alertDialog2.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
                            alertDialog2.setIcon(R.drawable.map);
                            // Not cancelable, so the OK button and its move to the map are the
                            // only way out.
                            alertDialog2.setCancelable(false);
                            alertDialog2.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            };

            // Any Volley error, including the 20 s timeout, gets the same dialog as a zero count.
            Response.ErrorListener errorListener = new Response.ErrorListener() {


                @Override
                public void onErrorResponse(VolleyError error) {

                    AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(getActivity());
                    alertDialog3.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            fragmentTransaction.replace(R.id.content_fragment, new MapActivity());
                            fragmentTransaction.commit();
                        }
                    });
                    AlertDialog alertDialog2 = alertDialog3.create();
                    alertDialog2.setTitle(getResources().getString(R.string.code_rental_fail));
                    alertDialog2.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
                    alertDialog2.setIcon(R.drawable.map);
                    alertDialog2.setCancelable(false);
                    alertDialog2.show();

                    error.printStackTrace();
                }
            };

            // Each put has its own try, so an exception on one field would not keep the others out
            // of the body.
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("station_id", stationID.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonBody.put("biker_id", bikerID.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonBody.put("bike_id", bikeID.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonBody.put("message", "New Rental Procedure Started (via app)");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The anonymous subclass adds Basic authentication, built from the ApiHelper
            // credentials, to the request headers.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // NO_WRAP keeps the Base64 output on one line; a trailing line break would
                    // break the header value.
                    String auth = "Basic "+ Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }

            };
            // 20000 ms timeout, zero retries, backoff multiplier 1: the POST is sent once, and
            // after 20 s without a reply the error listener runs.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
            RequestQueue queue = queue(getContext());
            queue.add(jsonRequest);
        }else{
            AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(getActivity());
            alertDialog3.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.replace(R.id.content_fragment, new MapActivity());
                    fragmentTransaction.commit();
                }
            });
            AlertDialog alertDialog2 = alertDialog3.create();
            alertDialog2.setTitle(getResources().getString(R.string.code_rental_fail));
            alertDialog2.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
            alertDialog2.setIcon(R.drawable.map);
            alertDialog2.setCancelable(false);
            alertDialog2.show();
        }
    }

    /**
     * Asks the server whether the stored user may rent, and continues to SetLog only on
     * responseValue "1". Without network the method does nothing: there is no else branch and no
     * dialog.
     */
    public void getBikerStatus() {

        if (isNetworkAvailable()) {

            SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getContext());
            String userID = prefs2.getString("UserID", "");

            // Shown before the request and dismissed first in both the success and error
            // listeners.
            final ProgressDialog progDailog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
            // The user ID goes into the path; for example, UserID "42" gives the stored api_url
            // followed by /api/biker/42/status.
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/biker/" + userID + "/status";

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progDailog.dismiss();

                    try {
                        // A missing responseValue throws JSONException and lands in the catch
                        // below, which treats it like a failed attempt.
                        String ResponseValue = response.getString("responseValue").toString();

                        // Compared as text; every value other than "1" refuses the rental.
                        if (ResponseValue.equals("1")) {
                            //Action for status code 1 -> Biker Status OK!
                            SetLog();
                        } else {

                            // One dialog serves every refused status and sends the user to the
                            // user screen; only its message changes with the code.
                            AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(getActivity());
                            alertDialog3.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    fragmentTransaction.replace(R.id.content_fragment, new UserActivity());
                                    fragmentTransaction.commit();
                                }
                            });

                            AlertDialog alertDialog = alertDialog3.create();
                            alertDialog.setTitle(getResources().getString(R.string.code_rental_fail));

                            // Codes 2, 3 and 4 each pick a message; any other code leaves the
                            // dialog with a title but no message.
                            if (response.getString("responseValue").toString().equals("2")) {
                                alertDialog.setMessage(getResources().getString(R.string.code_no_money));
                            }

                            if (response.getString("responseValue").toString().equals("3")) {
                                alertDialog.setMessage(getResources().getString(R.string.code_user_has_open_rental));
                            }

                            // Code 4 also stores UserDisability "1" in default preferences. apply
                            // writes it in the background, so the flag persists beyond this
                            // screen.
                            if (response.getString("responseValue").toString().equals("4")) {
                                alertDialog.setMessage(getResources().getString(R.string.code_user_has_been_blocked));
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("UserDisability", "1");
                                editor.apply();
                            }


                            alertDialog.setIcon(R.drawable.user_not_found);
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                    } catch (JSONException e) {

                        // For an unparsable reply, a non-cancelable notice appears, closes itself
                        // after 4 s and returns to the rentals list.
                        final AlertDialog timeoutDialog = new AlertDialog.Builder(getActivity()).create();
                        timeoutDialog.setTitle(getResources().getString(R.string.code_rental_fail));
                        timeoutDialog.setMessage(getResources().getString(R.string.code_please_try_again));
                        timeoutDialog.setIcon(R.drawable.user_not_found);
                        timeoutDialog.setCancelable(false);
                        timeoutDialog.show();

                        // new Handler() binds to the current thread's looper. Volley delivers
                        // callbacks on the main thread, so the delayed step runs there too.
                        final Handler handlerToFinish = new Handler();
                        handlerToFinish.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                timeoutDialog.dismiss();

                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                fragmentTransaction.replace(R.id.content_fragment, new RentalsActivity());
                                fragmentTransaction.commit();
                            }
                        }, 4000);


                        e.printStackTrace();
                    }

                }
            };

            // For a network or server failure, this dialog stays cancelable, but the delayed step
            // still dismisses it and leaves for the rentals list 4 s later.
            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    progDailog.dismiss();

                    final AlertDialog timeoutDialog = new AlertDialog.Builder(getActivity()).create();
                    timeoutDialog.setTitle(getResources().getString(R.string.code_rental_fail));
                    timeoutDialog.setMessage(getResources().getString(R.string.code_error_network));
                    timeoutDialog.setIcon(R.drawable.user_not_found);

                    timeoutDialog.show();

                    final Handler handlerToFinish = new Handler();
                    handlerToFinish.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            timeoutDialog.dismiss();

                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            fragmentTransaction.replace(R.id.content_fragment, new RentalsActivity());
                            fragmentTransaction.commit();
                        }
                    }, 4000);
                    error.printStackTrace();
                }
            };

            // A GET with a null body; the Content-Type header is still sent by getHeaders.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    HashMap<String, String> headers = new HashMap<String, String>();
                    String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };
            // Same single 20 s attempt as in SetLog.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
            RequestQueue queue = queue(getContext());
            queue.add(jsonRequest);
        }
    }


    /**
     * Asks the service for the device name, then 1.5 s later derives bluetoothKey from deviceID if
     * no key exists yet. UnlockTheBike calls it up to four times; once a key is set, later calls
     * only repeat the readDeviceName request.
     */
    public void getTheKey() {
        mService.readDeviceName();

        Handler handler_key2 = new Handler();
        handler_key2.postDelayed(new Runnable() {
            @Override
            public void run() {

                // "0" means no key has been obtained yet; an existing key is kept and not rebuilt.
                if(String.valueOf(bluetoothKey).equals("0")) {
                    Log.wtf("++ UnlockTheBike ++", "GET THE KEY");
                    clearQueue();
                    bluetoothKey = (Lock.getBluetoothKey(deviceID));
                    Log.wtf("++ getTheKey ++", bluetoothKey);
                }
            }
        }, 1500L);
    }

    /**
     * Checks for a key every 300 ms by posting itself again through a new Handler. Once a key is
     * present, it sets getKeyFlag and sends the unlock command once. Polling ends only when a key
     * appears or when stopTries turns "1" at the 25 s timeout; for example, a key set at 2.2 s is
     * seen on the check at about 2.4 s.
     */
    public void doTheUnlock() {

            Handler handler_key6 = new Handler();
            handler_key6.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.wtf("++ use bluetoothKey ++", String.valueOf(bluetoothKey));

                    Log.wtf("++ UnlockTheBike ++", "SEND UNLOCK SIGNAL");

                    if(String.valueOf(bluetoothKey).equals("0")) {
                        if(stopTries.equals("0")) {
                            Log.wtf("++ UnlockTheBike ++", "RUN FUNCTION AGAIN doTheUnlock()");
                            doTheUnlock();
                        }
                    }else{
                        try {
                            Log.wtf("++ UnlockTheBike ++", "SEND COMMAND TO UNLOCK");
                            // The flag is set before the command, so the later retries skip
                            // fetching the key even if sendCommand throws.
                            getKeyFlag = "1";
                            //Make command to unlock the bike
                            sendCommand(Lock.unlock(deviceID));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 300L);
    }

    /**
     * Runs the unlock as timed steps on the main thread. The key fetch starts at 0.7 s and repeats
     * at 6, 10 and 13 s while getKeyFlag is "0". The 300 ms key check starts at once, the
     * lock-state check at 0.5 s, and a timeout fires at 25 s. All are posted together and share
     * fields, so their order comes only from the delays.
     */
    public void UnlockTheBike() {

        //Get bike tag and label from bundle
        Bundle bundle = this.getArguments();
        // Reads the bike identity again from the same arguments as onCreateView, with the same "0"
        // defaults.
        if (bundle != null) {
            BikeTag = bundle.getString("BikeTag", "0");
            BikeLabel = bundle.getString("BikeLabel", "0");
        }

            // First fetch at 700 ms, so its key step runs at about 2.2 s (700 + 1500).
            Handler handler_key1 = new Handler();
            handler_key1.postDelayed(new Runnable() {
                @Override
                public void run() {

                    getTheKey();

                }
            }, 700L);






            // Retries only if no unlock command was sent yet; getTheKey itself also keeps an
            // existing key.
            Handler handler_key4 = new Handler();
            handler_key4.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(String.valueOf(getKeyFlag).equals("0")) {
                        Log.wtf("++ getTheKey ++", "getTheKey again after 6 secs");
                        getTheKey();
                    }
                }
            }, 6000L);

            Handler handler_key = new Handler();
            handler_key.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(String.valueOf(getKeyFlag).equals("0")) {
                        Log.wtf("++ getTheKey ++", "getTheKey again after 10 secs");
                        getTheKey();
                    }
                }
            }, 10000L);

            Handler handler_key3 = new Handler();
            handler_key3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(String.valueOf(getKeyFlag).equals("0")) {
                        Log.wtf("++ getTheKey ++", "getTheKey again after 13 secs");
                        getTheKey();
                    }
                }
            }, 13000L);




            // Starts checking for the key right away; the first check runs at 300 ms.
            doTheUnlock();

        // Stays up until the lock reports open or the 25 s timeout fires.
        final ProgressDialog dialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_unlocking), getResources().getString(R.string.code_please_wait_hands));

        //Wait for Lock State -- 1 -- OPEN
        final int[] TriesCount = {0};
        // For example, checks run at about 0.5 s, 1.7 s, 2.9 s and so on, giving 21 checks before
        // the 25 s timeout.
        final Handler defaultHandler = new Handler();
        // Reposts itself every 1200 ms until mLockState is true. This loop has no limit of its
        // own; the 25 s timer below dismisses the dialog and cancels this runnable.
        final Runnable defaultRunnable = new Runnable() {
            @Override
            public void run() {
                TriesCount[0]++;

                // mLockState is inherited and set outside this method. Once it is true, the
                // runnable stops reposting, so completeNewRental runs at most once from here.
                if (mLockState) {

                    completeNewRental();
                    dialog.dismiss();

                } else {
                    defaultHandler.postDelayed(this, 1200);
                }
            }
        };


        defaultHandler.postDelayed(defaultRunnable, 500L);



        //Wait for Lock State -- OPEN for 25 seconds
        Handler handler1 = new Handler();
        // If the lock has not opened by 25 s, this stops both loops: stopTries ends doTheUnlock,
        // and removeCallbacks ends the lock-state check. It then shows an error that leaves for
        // the map 4 s later. If the lock did open, this callback does nothing.
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mLockState) {
                    stopTries = "1";
                    defaultHandler.removeCallbacks(defaultRunnable);
                    dialog.dismiss();
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getResources().getString(R.string.code_rental_fail));
                    alertDialog.setMessage(getResources().getString(R.string.code_connection_error));
                    alertDialog.setIcon(R.drawable.user_not_found);
                    alertDialog.setCancelable(false);
                    alertDialog.show();

                    final Handler handlerToFinish = new Handler();
                    handlerToFinish.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Finish
                            alertDialog.dismiss();

                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            fragmentTransaction.replace(R.id.content_fragment, new MapActivity());
                            fragmentTransaction.commit();
                        }
                    }, 4000);

                }
            }
        }, 25000L);
    }

    public void onResume() {
        super.onResume();
        // Finds the list through the activity's view hierarchy, which holds this fragment's views
        // once attached, and refills it for the current BikeTag.
        final ListView newDevicesListView = getActivity().findViewById(R.id.new_devices);
        populateList(newDevicesListView, BikeTag);
    }

    //Disconnect From Service to avoid service leak
    public void onPause() {
        // Each teardown callback below disconnects when mService is set. None of them clears the
        // field, so later callbacks call disconnect again on the same object.
        if(mService != null) mService.disconnect();
        super.onPause();
    }

    @Override
    public void onStop() {
        if(mService != null) mService.disconnect();
        super.onStop();
    }

    public void onDestroy() {
        if(mService != null) mService.disconnect();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if(mService != null) mService.disconnect();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
