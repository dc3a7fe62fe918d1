/*
 * Shows the signed-in biker's rental history and decides whether a new rental may be started.
 * onCreateView reads the stored UserID and passes it to getRentals. getRentals POSTs it with Basic
 * auth to the configured API, and the success handler saves the whole response in default
 * SharedPreferences under RentalsTable when its count is not "0". While the fragment is still
 * attached, each handler then calls showRentals. That method reads the entry back, builds the
 * rentals list for RentalsAdapter, hides the new-rental controls while any rental is still open,
 * and finally deletes the entry, so each fetch is displayed once.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RentalsActivity extends MyFragment {

    /**
     * Set by showRentals from the stored RentalsTable string each time that string parses.
     */
    JSONObject rentals_json;
    /**
     * Cleared and refilled on each showRentals call.
     */
    List<Rentals> rentals = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialize context
        ApiHelper.setupContext(getActivity());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_rentals, container, false);

        // Connectivity check
        if (!isNetworkAvailable()) {

            // Show offline dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Set up the pop up message properties
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                    // Tapping OK replaces this fragment in content_fragment with UserActivity,
                    // leaving the rentals screen.
                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    ft.replace(R.id.content_fragment, new UserActivity());
                    ft.commit();
                }
            });
            AlertDialog alert_to_be_shown = builder.create();
            alert_to_be_shown.setTitle(getResources().getString(R.string.code_connection_error));
            alert_to_be_shown.setMessage(getResources().getString(R.string.code_need_internet_to_see_rentals));
            alert_to_be_shown.setIcon(R.drawable.nowifi);
            alert_to_be_shown.show();
        }

        // Get user ID
        String UserID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0");

        // Get rentals
        getRentals(view, UserID);

        return view;
    }

    /**
     * Sends the biker id to the rental endpoint and shows the result. The progress dialog is
     * dismissed on both success and error, and on error showRentals wires the buttons to an empty
     * list.
     */
    public void getRentals(View view, String UserID){

        // Kept final so the Volley listeners, which run later, can hand the same inflated view to
        // showRentals.
        final View thisView = view;

        // Each listener dismisses this before its isAdded check, so it does not outlive the
        // request even when the fragment has been detached.
        final ProgressDialog RentalsProgressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

        // The base URL is read from secure storage under api_url, and the endpoint path is
        // appended to it.
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/rental";

        // Create JSON object with user ID
        JSONObject im_json = new JSONObject();

        // A put failure is only logged, and the request is still sent with whatever the object
        // holds.
        try {
            im_json.put("biker_id", UserID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Define Volley request
        JsonObjectRequest rentalRequest = new JsonObjectRequest(Request.Method.POST, url, im_json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                RentalsProgressDialog.dismiss();
                // Responses can arrive after the user has left the screen; without this return,
                // getContext() and the view work below would run on a detached fragment.
                if (!isAdded()) {
                    return;
                }
                // the response is already constructed as a JSONObject!
                try {
                    final String ResponseCount = response.getString("count").toString();
                    // A count of "0" stores nothing, so showRentals finds no RentalsTable entry,
                    // falls back to "0", fails to parse it and leaves the ListView without an
                    // adapter while the new-rental buttons stay visible.
                    if (!ResponseCount.equals("0")) {

                        // Get shared preferences
                        SharedPreferences globalVariable = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = globalVariable.edit();

                        // Add to shared preferences
                        editor.putString("RentalsTable", response.toString());
                        // apply() updates the in-memory preferences at once, so the showRentals
                        // call just below already reads the new value.
                        editor.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Show rentals
                showRentals(thisView);
            }
        }, new Response.ErrorListener() {
            // On failure the dialog closes and the screen keeps an empty list with no message.
            @Override
            public void onErrorResponse(VolleyError error) {
                RentalsProgressDialog.dismiss();
                error.printStackTrace();
                // Only the attached case redraws, because showRentals reads preferences through
                // getContext().
                if (isAdded()) {
                    showRentals(thisView);
                }
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // NO_WRAP keeps the Base64 text on one line; a line break inside a header value
                // would break the request.
                String credentials = ApiHelper.getAPI_username()+":"+ApiHelper.getAPI_password();
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(),
                        Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }

        };

        // No retries, 20 second timeout
        rentalRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue
        RequestQueue queue = queue(getContext());
        // The request runs asynchronously: getRentals returns at once and the result reaches the
        // screen only through the listeners above.
        queue.add(rentalRequest);
    }

    /**
     * Wires the four new-rental controls and fills the list from the RentalsTable preference
     * string, expecting view to be the layout inflated in onCreateView. The entry is removed at
     * the end whatever happened, so a second call without a new fetch finds the default "0", fails
     * to parse it and leaves the earlier adapter in place.
     */
    public void showRentals(View view){

        // Get buttons and view fields
        Button btn_rent = (Button) view.findViewById(R.id.btn_rent);
        Button btn_scanqr = (Button) view.findViewById(R.id.btn_scanqr);
        TextView text_newrental = (TextView) view.findViewById(R.id.text_newrental);
        View hr_line = view.findViewById(R.id.hr_line);

        // Handle button clicks
        btn_rent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new NewRentalActivity());
                ft.commit();
            }
        });

        btn_scanqr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check if has camera permission
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    // Ask for camera permission

                    String[] permission={Manifest.permission.CAMERA};

                    int requestCode=12345;

                    //Fragment version
                    requestPermissions(permission,requestCode);

                    return;
                }
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new QrScanActivity());
                ft.commit();
            }
        });

        // Get rental info
        SharedPreferences globalVariable = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The "0" default is not a JSON object, so new JSONObject throws and the catch block runs
        // whenever no response was saved.
        String RentalsTable = globalVariable.getString("RentalsTable", "0");
        // Stays "1" to allow a new rental; it becomes "0" as soon as any rental is still open.
        String AddNewRental = "1";
        try {
            rentals_json = new JSONObject(RentalsTable);
            rentals.clear();
            // The loop bound is the server's count, not the array length. If count exceeds the
            // array, getJSONObject throws and the catch takes over: for example, count "2" with
            // one array item adds one Rentals entry and then jumps to the catch.
            for (int i = 0; i < Integer.parseInt(rentals_json.getString("count")); i++) {

                // Initialize holder variables
                String biker_id;
                String start_date;
                String end_date;
                String start_station;
                String end_station;
                String duration;
                String cost;
                String rentId;
                String bikeLabel;

                // Get rental properties
                biker_id = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("biker_id");
                start_date = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("start_date");
                end_date = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_date");
                start_station = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("start_station_name");
                end_station = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_station_name");
                duration = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("duration");
                cost = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("cost");
                rentId = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("id");
                bikeLabel = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("bike_label");

                // Add rental to list
                Rentals rent = new Rentals(biker_id, start_date, end_date, start_station, end_station, duration, cost, rentId, bikeLabel);
                rentals.add(rent);

                // Prohibit new rental while a rental has no end station
                if(rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_station_name").equals("-")){
                    AddNewRental = "0";
                }
            }
            // Hiding all four views removes both ways to start a rental, the rent button and QR
            // scan, together with their heading and divider.
            if (!AddNewRental.equals("1")) {
                btn_rent.setVisibility(View.GONE);
                btn_scanqr.setVisibility(View.GONE);
                text_newrental.setVisibility(View.GONE);
                hr_line.setVisibility(View.GONE);
            }
            ListView rentalsList = (ListView) view.findViewById(R.id.rentals_list);
            // The adapter receives this fragment so its Complete rent button can use this
            // fragment's manager.
            RentalsAdapter rentalsAdapter = new RentalsAdapter(rentals, this);
            rentalsList.setAdapter(rentalsAdapter);
        } catch (JSONException e1) {
            // Repeats the hiding for a failure that happens after an open rental was already
            // found, so a partly parsed response still blocks a new rental; the adapter is not set
            // on this path.
            if (!AddNewRental.equals("1")) {
                btn_rent.setVisibility(View.GONE);
                btn_scanqr.setVisibility(View.GONE);
                text_newrental.setVisibility(View.GONE);
                hr_line.setVisibility(View.GONE);
            }
            e1.printStackTrace();
        }

        // Remove rentals from preferences
        SharedPreferences.Editor editor = globalVariable.edit();
        // commit() writes synchronously, so the entry is gone before the method returns.
        editor.remove("RentalsTable");
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause(){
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

    /**
     * True only when an active network exists and reports itself connected; with no active
     * network, getActiveNetworkInfo returns null.
     */
    @Override
    public boolean isNetworkAvailable() {
        // Connectivity check

        // Get connectivity manager
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(getContext().CONNECTIVITY_SERVICE);

        // Get network info
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // Return if connected
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
