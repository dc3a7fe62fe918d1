package gr.cytaza.gonbikeandroidnaousa;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Shows the open rental ("rentalID") and completes it at the current position. Outside every
 * station the server refuses, and parking is offered instead.
 */
public class CompleteRentalActivity extends MyFragment {

    String rentalID = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        final View view = inflater.inflate(R.layout.activity_completerental, container, false);
        if (getArguments() != null) {
            rentalID = getArguments().getString("rentalID", "0");
        }

        apiRequest(Request.Method.GET, "/api/rental/" + rentalID, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject rental = first(response, "rentals");
                if (rental != null && isAdded()) {
                    ((TextView) view.findViewById(R.id.rental_info)).setText(getString(R.string.code_bicycle) + rental.optString("bike_label") + "\n"
                            + getString(R.string.code_from) + rental.optString("start_station_name") + "\n"
                            + getString(R.string.code_date) + rental.optString("start_date"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(R.string.code_complete_rental_fail, R.string.code_error_network);
            }
        });

        final Button btn_parking = view.findViewById(R.id.btn_park);
        btn_parking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParkingActivity parking = new ParkingActivity();
                Bundle bundle = new Bundle();
                bundle.putString("rentalID", rentalID);
                parking.setArguments(bundle);
                show(parking);
            }
        });

        view.findViewById(R.id.btn_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                apiRequest(Request.Method.POST, "/api/rental/" + rentalID + "/complete", position(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!response.optString("count").equals("0")) {
                            prefs.edit().putString("TheRentalID", "0").apply();
                            show(new RentalsActivity());
                        } else if (response.optString("error").equals("outside_station")) {
                            btn_parking.setVisibility(View.VISIBLE);
                            alert(R.string.code_complete_rental_fail, R.string.code_outside_station);
                        } else {
                            alert(R.string.code_complete_rental_fail, R.string.code_please_try_again);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        alert(R.string.code_complete_rental_fail, R.string.code_error_network);
                    }
                });
            }
        });

        return view;
    }
}
