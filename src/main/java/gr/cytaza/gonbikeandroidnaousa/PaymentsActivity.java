/*
 * Shows the signed-in user's payments in a list. onCreateView warns when there is no connection,
 * reads the stored user id and calls getPayments. That method POSTs the id with Basic credentials
 * and, when count is not "0", saves the raw reply in the default preferences under PaymentsTable.
 * showPayments then reads that entry back, rebuilds the payments list, binds a PaymentsAdapter to
 * it and deletes the entry. The preference key is the only hand-off between the two methods, so
 * showPayments must run after the reply is stored.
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

import androidx.fragment.app.FragmentManager;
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

public class PaymentsActivity extends MyFragment   {

    JSONObject payments_json;
    /**
     * The same list object is given to the adapter; showPayments clears and refills it in place.
     */
    List<Payments> payments = new ArrayList<Payments>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        final View v = inflater.inflate(R.layout.activity_payments, container, false);

        // The dialog does not return early, so getPayments below still runs; the OK button
        // replaces this fragment with UserActivity.
        if(isNetworkAvailable()==false){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.replace(R.id.content_fragment, new UserActivity());
                    fragmentTransaction.commit();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_connection_error));
            dialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_payments));
            dialog.setIcon(R.drawable.nowifi);
            // Not cancelable, so only the OK button closes it.
            dialog.setCancelable(false);
            dialog.show();
        }

        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to "0" when no user is stored, and that value is sent as biker_id.
        String user_id = getPrefs.getString("UserID", "0");

        getPayments(v, user_id);

        return v;
    }

    public void getPayments(View v, String user_id){
        // Dismissed in both the response and the error listener, so it closes whichever way the
        // request ends.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        final View view = v;
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/payment";
        JSONObject postData = new JSONObject();
        try {
            postData.put("biker_id", user_id);
            postData.put("completed", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jor = new JsonObjectRequest(Request.Method.POST, url, postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                // The reply can arrive after the fragment is detached; getContext would then be
                // null and the preference access below would fail.
                if (!isAdded()) {
                    return;
                }
                try {
                    // When count is "0" nothing is stored, showPayments finds no entry and the
                    // list stays unbound.
                    if (response.getString("count").toString().equals("0") == false) {

                        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor e = getPrefs.edit();
                        e.putString("PaymentsTable", response.toString());
                        e.apply();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called even after a JSONException, in which case nothing was stored and nothing
                // is shown.
                showPayments(view);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors only close the progress dialog; no message or list is
                // shown.
                progress.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                // NO_WRAP keeps the Base64 text on one line, because a line break would corrupt
                // the header value.
                String creds = String.format("%s:%s",ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // 20000 ms timeout, 0 retries and backoff multiplier 1 give one attempt that fails after
        // 20 seconds without a reply.
        jor.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1));
        RequestQueue requestQueue = queue(getContext());
        requestQueue.add(jor);

    }

    /**
     * Without a stored entry the default "0" is not a JSON object, so the constructor throws, the
     * catch skips binding and the removal still runs.
     */
    public void showPayments(View v){
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String payments = getPrefs.getString("PaymentsTable", "0");

        try {
            payments_json = new JSONObject(payments);
            this.payments.clear();
            // The loop bound is the server's count, not the array length. With count "3", entries
            // 0 to 2 are read; a count larger than the array makes getJSONObject throw, leaving
            // the list partly filled and unbound.
            for (int i = 0; i < Integer.parseInt(payments_json.getString("count")); i++)
            {
                String payment_id = payments_json.getJSONArray("payments").getJSONObject(i).getString("id");
                String payment_date = payments_json.getJSONArray("payments").getJSONObject(i).getString("created_at");
                String payment_order = payments_json.getJSONArray("payments").getJSONObject(i).getString("order_id");
                String payment_amount = payments_json.getJSONArray("payments").getJSONObject(i).getString("amount");
                String payment_transaction = payments_json.getJSONArray("payments").getJSONObject(i).getString("transaction_id");
                Payments payment = new Payments(payment_id, payment_date, payment_order, payment_amount, payment_transaction);
                this.payments.add(payment);
            }

            final ListView listview = v.findViewById(R.id.payments_list);
            final PaymentsAdapter adapter = new PaymentsAdapter(this.payments, this);
            listview.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs whether or not parsing succeeded, so a later call never re-reads this reply; commit
        // writes synchronously.
        SharedPreferences.Editor e = getPrefs.edit();
        e.remove("PaymentsTable");
        e.commit();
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
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
