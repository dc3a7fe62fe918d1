/*
 * Fetches the station list from the API and shows it in a ListView through StationsAdapter.
 * onCreateView calls getStations, which queues a POST request with Basic authentication. Its
 * success callback stores the response in default shared preferences under StationsTable and calls
 * showStations, which parses that entry into the stations list and then deletes it. Preferences
 * carry the data between the two steps, so showStations only has something to show right after a
 * stored response. Without a network a dialog offers a way back to the map, but getStations still
 * runs.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StationsActivity extends MyFragment {

    JSONObject stations_json;

    /**
     * This is the list handed to StationsAdapter; showStations clears and refills it in place.
     */
    List<Stations> stations = new ArrayList<Stations>();

    // StationsActivity shows the list with stations

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ApiHelper.setupContext(getActivity());

        View view = inflater.inflate(R.layout.activity_stations, container, false);

        if(!isNetworkAvailable()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

            dialog.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                // User pressed OK button

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Close connection error dialog
                    dialogInterface.dismiss();

                    // Return user to MapActivity
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    // Replaces this fragment in content_fragment with a new MapActivity; no back
                    // stack entry is added.
                    ft.replace(R.id.content_fragment, new MapActivity());
                    ft.commit();

                }

            });

            AlertDialog aDialog = dialog.create();

            // Build connection error dialog
            aDialog.setTitle(getResources().getString(R.string.code_connection_error));
            aDialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_stations));
            aDialog.setIcon(R.drawable.nowifi);
            aDialog.show();
        }

        // Load all stations through API
        getStations(view);
        // End load all stations through API

        return view;
    }

    /**
     * Shows a progress dialog, builds the URL from the api_url secure preference and queues a POST
     * request with no body. The view is captured in a final local so the callbacks can pass it to
     * showStations.
     */
    public void getStations(View v) {
        //Initiate progress dialog box
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                getResources().getString(R.string.code_please_wait));

        // Request the station info from the API
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        url += "/api/station/info/get_station_info";

        final View view = v;

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The dialog is closed before the isAdded check so it never outlives a
                    // detached fragment. Returning early avoids using getContext and the view when
                    // the fragment has no host.
                    progress.dismiss();
                    if (!isAdded()) {
                        return;
                    }

                    // Got a response from the API server
                    try {
                        // API server returned at least one station
                        if(!response.getString("count").toString().equals("0")) {

                            // Get default shared preferences of application
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                            // Store the JSON response in StationsTable
                            SharedPreferences.Editor editor = prefs.edit();
                            // The whole response text is stored whenever count is anything but
                            // "0". A missing count key throws JSONException, which is caught, and
                            // nothing is stored.
                            editor.putString("StationsTable", response.toString());
                            // apply updates the in-memory preferences at once, so the showStations
                            // read below already sees this value.
                            editor.apply();

                        }

                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                    }


                    // This runs even when nothing was stored. In that case showStations falls back
                    // to the default "0", which fails to parse as an object, and the list stays as
                    // it was.
                    showStations(view);

                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A connection error occurred
                    progress.dismiss();
                    // Only the dialog is dismissed; the user gets no message and the list keeps
                    // its old rows.
                    error.printStackTrace();
                }
            })
        {
            //Pass Basic Authentication header
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();

                // username:password is Base64-encoded with NO_WRAP so the header value holds no
                // line break; getBytes uses the platform default charset.
                String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username()+":"+ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);

                headers.put("Content-Type","application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // By default VOLLEY retries only once in case of timeout
        int socketTimeout = 20000;//20 seconds
        // The timeout is 20 000 ms with 0 retries and a backoff multiplier of 1, so the server
        // gets one attempt of up to 20 seconds before the error listener runs.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,1f);

        jsonRequest.setRetryPolicy(policy);

        // Add request to API request queue
        com.android.volley.RequestQueue queue = queue(getContext());
        queue.add(jsonRequest);
    }

    /**
     * Each entry under the stations object becomes one Stations, in the order keys() returns them,
     * and a new adapter is set over the refilled list. The table is removed afterwards whether
     * parsing succeeded or not, so each stored response is shown once.
     */
    public void showStations(View view) {
        // Get default shared preferences of application
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Get Stations table from biker's data
        String jsonStationsArray = prefs.getString("StationsTable", "0");

        try {
            stations_json = new JSONObject(jsonStationsArray);
            // The list is cleared only after the text parses, so an unparsable table leaves the
            // previous rows in place.
            this.stations.clear();
            Iterator<String> iterator = stations_json.getJSONObject("stations").keys();

            while(iterator.hasNext()) {
                String key=iterator.next();

                JSONObject jsonObject = stations_json.getJSONObject("stations").getJSONObject(key);

                String station_id = jsonObject.optString("station_id");
                String station_label = jsonObject.optString("station_label");
                String available_bikes = jsonObject.optString("available_bikes");
                String lat = jsonObject.optString("lat");
                String lng = jsonObject.optString("lng");

                Stations stations = new Stations(station_id, station_label, available_bikes, lat, lng);
                this.stations.add(stations);
            }

            ListView lv = (ListView) view.findViewById(R.id.stations_list);
            StationsAdapter sadapter = new StationsAdapter(this.stations, this);
            lv.setAdapter(sadapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the table is gone before this method returns.
        editor.remove("StationsTable");
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself connected. A null
        // from getActiveNetworkInfo gives false.
        ConnectivityManager conMan = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();

        if(netInfo != null && netInfo.isConnected()) {
            return true;
        }
        else {
            return false;
        }

    }

}
