package gr.cytaza.gonbikeandroidnaousa;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen: network and permission checks, the position, the stored user and map data.
 */
public class MyFragment extends Fragment {

    private static RequestQueue requestQueue;

    // "1" once a position has arrived on this screen
    String got_location = "0";

    // The lock link: the adapter, the bound BLE service, the lock's device name and key, and what
    // the lock said last
    BluetoothAdapter mBtAdapter;
    BluetoothLeService mService;
    String deviceID = "";
    String bluetoothKey = "0";
    boolean mLockState = false;
    boolean connectedStatus = false;
    private String lockAddress;
    private ScanCallback scanCallback;

    private final BluetoothLeService.Listener lockListener = new BluetoothLeService.Listener() {
        @Override
        public void onConnected() {
            connectedStatus = true;
        }

        @Override
        public void onDisconnected() {
            connectedStatus = false;
        }

        @Override
        public void onDeviceName(String name) {
            deviceID = name;
        }

        @Override
        public void onData(byte[] data) {
            Boolean open = Lock.isOpen(data);
            if (open != null) {
                mLockState = open;
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((BluetoothLeService.LocalBinder) binder).getService();
            mService.setListener(lockListener);
            if (lockAddress != null) {
                mService.connect(lockAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            got_location = "1";
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putString("latitude", String.valueOf(location.getLatitude()));
            editor.putString("longitude", String.valueOf(location.getLongitude()));
            editor.apply();
            getStationsInfo(null);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            for (String provider : lm.getProviders(true)) {
                lm.requestLocationUpdates(provider, 5000, 0, locationListener);
            }
        }
    }

    @Override
    public void onPause() {
        ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        stopScan();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mService != null) {
            mService.setListener(null);
            getContext().unbindService(serviceConnection);
            mService = null;
        }
        super.onDestroy();
    }

    public void getBTPermissions() {
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(needed, 2);
                return;
            }
        }
    }

    /**
     * Binds the BLE service; once bound it connects to the lock that populateList found.
     */
    public void service_init() {
        getContext().bindService(new Intent(getContext(), BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Scans for locks for ten seconds, lists their names and connects to the one named bikeTag.
     */
    public void populateList(ListView list, final String bikeTag) {
        final ArrayAdapter<String> devices = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(devices);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        stopScan();
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String name = result.getDevice().getName();
                if (name == null || devices.getPosition(name) >= 0) {
                    return;
                }
                devices.add(name);
                if (name.equals(bikeTag)) {
                    stopScan();
                    lockAddress = result.getDevice().getAddress();
                    if (mService != null) {
                        mService.connect(lockAddress);
                    }
                }
            }
        };
        scanCallback = callback;
        scanner.startScan(callback);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanCallback == callback) {
                    stopScan();
                }
            }
        }, 10000);
    }

    private void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scanCallback != null && adapter != null && adapter.isEnabled()) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public void clearQueue() {
        if (mService != null) {
            mService.clearQueue();
        }
    }

    public void sendCommand(byte[] command) {
        if (mService != null) {
            mService.writeCommand(command);
        }
    }

    /**
     * Once the lock is open: starts the rental on the server for the stored user, bike and
     * station, keeps its id as "TheRentalID" and goes on to the map.
     */
    public void completeNewRental() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        JSONObject body = new JSONObject();
        try {
            body.put("biker_id", prefs.getString("UserID", "0"));
            body.put("bike_id", prefs.getString("BikeID", "0"));
            body.put("station_id", prefs.getString("StationID", "0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiRequest(Request.Method.POST, "/api/rental/add", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject rental = first(response, "rentals");
                if (rental == null) {
                    alert(R.string.code_rental_fail, R.string.code_please_try_again);
                    return;
                }
                prefs.edit().putString("TheRentalID", rental.optString("id")).apply();
                if (isAdded()) {
                    Toast.makeText(getContext(), R.string.code_rental_started, Toast.LENGTH_LONG).show();
                    show(new MapActivity());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(R.string.code_rental_fail, R.string.code_error_network);
            }
        });
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void getGPSPermissions() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    /**
     * Asks the user to turn the location on when no location provider is enabled.
     */
    public void checkLocation() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm.getProviders(true).isEmpty()) {
            alert(R.string.code_location_off, R.string.code_turn_on_location);
        }
    }

    /**
     * Scales the colour's red, green and blue by factor and sets its opacity to alpha (0 to 1).
     */
    public int darkerColor(int color, float factor, float alpha) {
        return Color.argb(Math.round(alpha * 255),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    /**
     * Sends a request with the app's Basic auth header to the server at "api_url".
     */
    public void apiRequest(int method, String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + path;
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        queue(getContext()).add(request);
    }

    /**
     * The app's one request queue, so that its dispatcher threads are started once.
     */
    static RequestQueue queue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Swaps the given screen in, with the app's animations.
     */
    public void show(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.content_fragment, fragment);
        transaction.commit();
    }

    /**
     * Looks a bike up by "label" (its number) or "tag" (its lock's name), stores "BikeID" and
     * "StationID" and opens the unlock screen for it.
     */
    public void findBike(String by, String value) {
        apiRequest(Request.Method.GET, "/api/bike/" + by + "/" + Uri.encode(value), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject bike = first(response, "bikes");
                if (bike == null || !isAdded()) {
                    alert(R.string.code_bike_find_failure, R.string.code_unknown_bike);
                    return;
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putString("BikeID", bike.optString("id"));
                editor.putString("StationID", bike.optString("station_id"));
                editor.apply();
                Bundle bundle = new Bundle();
                bundle.putString("BikeTag", bike.optString("tag"));
                bundle.putString("BikeLabel", bike.optString("label"));
                CompleteNewRentalActivity next = new CompleteNewRentalActivity();
                next.setArguments(bundle);
                show(next);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(R.string.code_bike_find_failure, R.string.code_error_network);
            }
        });
    }

    /**
     * A dialog with an OK button, as long as the screen is shown.
     */
    public void alert(int title, int message) {
        if (getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.user_not_found)
                .setPositiveButton(R.string.code_ok, null)
                .show();
    }

    /**
     * The first row of the named array of the server's answer, or null.
     */
    static JSONObject first(JSONObject response, String name) {
        JSONArray rows = response.optJSONArray(name);
        return rows == null ? null : rows.optJSONObject(0);
    }

    /**
     * Keeps a biker of the server's answer under the same keys as RegisterActivity.
     */
    public void storeBiker(JSONObject biker) throws JSONException {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString("UserID", biker.getString("id"));
        editor.putString("UserFirstname", biker.getString("first_name"));
        editor.putString("UserLastname", biker.getString("last_name"));
        editor.putString("UserEmail", biker.getString("email"));
        editor.putString("UserMobile", biker.getString("mobile"));
        editor.putString("UserAddress", biker.getString("address"));
        editor.putString("UserBirthYear", biker.getString("birth_year"));
        editor.putString("UserMobileVerified", biker.getString("mobile_verified"));
        editor.putString("UserPaymentVerified", biker.getString("payment_verified"));
        editor.putString("UserAvatar", biker.getString("avatar"));
        editor.putFloat("UserBalance", Float.parseFloat(biker.getString("balance")));
        editor.apply();
    }

    /**
     * Fetches the biker, stores it and shows it again on the given view.
     */
    public void getBiker(final View view, String userId) {
        apiRequest(Request.Method.GET, "/api/biker/" + userId, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!isAdded()) {
                    return;
                }
                try {
                    storeBiker(response.getJSONArray("bikers").getJSONObject(0));
                    if (view != null && isAdded()) {
                        setUserData(view);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(R.string.code_connection_error, R.string.code_error_network);
            }
        });
    }

    /**
     * Shows the stored user; the profile screen fills it in.
     */
    public void setUserData(View view) {
    }

    /**
     * Stores "TheRentalID": the id of the user's open rental, else "0".
     */
    public void checkUserRentals() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        JSONObject body = new JSONObject();
        try {
            body.put("biker_id", prefs.getString("UserID", "0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiRequest(Request.Method.POST, "/api/rental", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String rentalId = "0";
                JSONArray rentals = response.optJSONArray("rentals");
                for (int i = 0; rentals != null && i < rentals.length(); i++) {
                    if (rentals.optJSONObject(i).optString("end_station_name").equals("-")) {
                        rentalId = rentals.optJSONObject(i).optString("id");
                    }
                }
                prefs.edit().putString("TheRentalID", rentalId).apply();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Stores the stations ("StationsInfo", with the closest one to the stored position) and their
     * geofences ("Geofences") that the map draws, then runs next.
     */
    public void getMapData(final Runnable next) {
        getStationsInfo(new Runnable() {
            @Override
            public void run() {
                apiRequest(Request.Method.POST, "/api/station/info/get_geofences", null, store("Geofences", next), skipTo(next));
            }
        });
    }

    void getStationsInfo(Runnable next) {
        apiRequest(Request.Method.POST, "/api/station/info/get_station_info", position(), store("StationsInfo", next), skipTo(next));
    }

    /**
     * The stored position as {lat, lng}, "0" where none is known.
     */
    JSONObject position() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        JSONObject body = new JSONObject();
        try {
            body.put("lat", prefs.getString("latitude", "0"));
            body.put("lng", prefs.getString("longitude", "0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    private Response.Listener<JSONObject> store(final String key, final Runnable next) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                prefs.edit().putString(key, response.toString()).apply();
                if (next != null && isAdded()) {
                    next.run();
                }
            }
        };
    }

    private Response.ErrorListener skipTo(final Runnable next) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (next != null && isAdded()) {
                    next.run();
                }
            }
        };
    }
}
