/*
 * Lets the biker send a free-text problem report about a bike. onCreateView tints the send button
 * with the stored ProjectColor, shows a zoomable bike picture and a bike-parts help dialog, and
 * wires up the send button. Sending POSTs the biker id, the API email and the message with Basic
 * auth to the configured report endpoint. A count of "1" shows a thank-you dialog and returns to
 * UserActivity after four seconds; other outcomes show a numbered failure dialog for three seconds
 * and keep the user on this screen.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialize context
        ApiHelper.setupContext(getActivity());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_report, container, false);

        // Get shared preferences
        SharedPreferences globalVariables = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Empty when no color was stored; Color.parseColor then throws, and the catch keeps the
        // layout's default color.
        final String ProjectColor = globalVariables.getString("ProjectColor", "");

        // Logs for debugging
        Log.wtf("ProjectColor", ProjectColor);

        // Change button color based on ProjectColor
        if (ProjectColor != null) {
            try {
                ((Button) view.findViewById(R.id.btn_send_report)).setBackgroundColor(Color.parseColor(ProjectColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set the bike image
        SubsamplingScaleImageView scaleImageview = (SubsamplingScaleImageView)view.findViewById(R.id.bikeImage);
        // The subsampling view lets the user pan and zoom into the bike picture.
        scaleImageview.setImage(ImageSource.resource(R.drawable.realbike));

        // Get input
        final EditText report_message = ((EditText) view.findViewById(R.id.input_problem));

        // Get bike info button
        ImageView bike_info = (ImageView) view.findViewById(R.id.bike_info);
        bike_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Show bike parts dialog
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Set up the pop up message properties
                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert_to_be_shown = builder.create();
                alert_to_be_shown.setTitle(getResources().getString(R.string.bike_parts));
                // Html.fromHtml renders any HTML tags in the bike_info string as styled text.
                alert_to_be_shown.setMessage( Html.fromHtml(getResources().getString(R.string.bike_info)) );
                alert_to_be_shown.setIcon(R.drawable.bikeparts);
                // Not cancelable, so the back button and outside touches leave it open and only OK
                // closes it.
                alert_to_be_shown.setCancelable(false);
                alert_to_be_shown.show();

            }
        });

        // Handle send report
        Button btn_send_report = (Button) view.findViewById(R.id.btn_send_report);
        btn_send_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Connectivity check
                if (!isNetworkAvailable()) {
                    return;
                }

                // Read on every tap, falling back to "0" when no UserID is stored.
                String newUserID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0");

                // Shown before the request is built; each listener dismisses it first.
                final ProgressDialog reportProgressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

                String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/report";

                // Create JSON object with key value pairs
                JSONObject im_json = new JSONObject();

                try {
                    im_json.put("biker_id", newUserID.toString());
                    im_json.put("email", ApiHelper.getAPI_email().toString());
                    // Line breaks are sent as HTML: each newline becomes "<br />", so
                    // "brake\nnoise" is sent as "brake<br />noise".
                    im_json.put("message", report_message.getText().toString().replaceAll("\\n", "<br />"));
                } catch (JSONException e) {
                    // If a put fails, the exception is only logged and the request still goes out
                    // with the fields added so far.
                    e.printStackTrace();
                }

                // Define Volley request
                JsonObjectRequest reportRequest = new JsonObjectRequest(Request.Method.POST, url, im_json, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        reportProgressDialog.dismiss();
                        // Building dialogs below needs getActivity(), so a detached fragment stops
                        // here after the progress dialog is closed.
                        if (!isAdded()) {
                            return;
                        }

                        // the response is already constructed as a JSONObject!
                        try {
                            // Check if successful
                            final String ResponseCount = response.getString("count").toString();
                            // Only a count of exactly "1" is success; "0" or any other value takes
                            // the failure branch.
                            if (ResponseCount.equals("1")) {
                                // Show dialog
                                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                dialog.setTitle(getResources().getString(R.string.code_send_report_success));
                                dialog.setMessage(getResources().getString(R.string.code_report_thankyou));
                                dialog.setIcon(R.drawable.couponred);
                                dialog.show();
                                // After 4 seconds the dialog closes and the user screen opens,
                                // unless the user has left this screen by then.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        // The dialog is dismissed either way, and the check guards
                                        // only the fragment transaction.
                                        if (!isAdded()) {
                                            return;
                                        }
                                        final FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        ft.replace(R.id.content_fragment, new UserActivity());
                                        ft.commit();
                                    }
                                }, 4000);
                            }
                            else {
                                // Show dialog
                                final AlertDialog errdialog = new AlertDialog.Builder(getActivity()).create();
                                // The digit appended to the title shows which path failed: 1 for
                                // an unexpected count, 2 for a response without a readable count,
                                // 3 for a request error.
                                errdialog.setTitle(getResources().getString(R.string.code_send_report_failure) + "1");
                                errdialog.setMessage(getResources().getString(R.string.code_error_network));
                                errdialog.setIcon(R.drawable.couponred);
                                errdialog.show();
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        errdialog.dismiss();
                                    }
                                }, 3000);
                            }
                        } catch (JSONException e) {
                            // Show dialog
                            final AlertDialog errdialog = new AlertDialog.Builder(getActivity()).create();
                            errdialog.setTitle(getResources().getString(R.string.code_send_report_failure) + "2");
                            errdialog.setMessage(getResources().getString(R.string.code_error_network));
                            errdialog.setIcon(R.drawable.couponred);
                            errdialog.show();
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    errdialog.dismiss();
                                }
                            }, 3000);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reportProgressDialog.dismiss();
                        // When detached, nothing is shown and the error is not printed, because
                        // the return comes first.
                        if (!isAdded()) {
                            return;
                        }

                        // Show dialog
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        dialog.setTitle(getResources().getString(R.string.code_send_report_failure) + "3");
                        dialog.setMessage(getResources().getString(R.string.code_error_network));
                        dialog.setIcon(R.drawable.couponred);
                        dialog.show();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 3000);

                        error.printStackTrace();
                    }
                }) {

                    /**
                     * Passing some request headers
                     */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        // NO_WRAP keeps the Base64 header value on a single line.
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
                reportRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Access the RequestQueue
                RequestQueue queue = queue(getContext());
                // Each tap queues its own request, while the progress dialog covers the screen
                // until a listener dismisses it.
                queue.add(reportRequest);
            }
        });

        return view;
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
     * Same test as the rentals screen: an active network that reports itself connected.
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
