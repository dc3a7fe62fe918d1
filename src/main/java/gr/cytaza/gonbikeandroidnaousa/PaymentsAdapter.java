/*
 * Fills the payments list with one row per Payments item and sends invoice emails on request.
 * getView inflates a fresh row, colours the amount with the stored project colour, shows the
 * amount divided by 100 and wires the row's send-email control to send_invoice_email. That method
 * hides the control and issues an authenticated GET carrying the payment id. It reports the
 * outcome in a dialog that closes after three seconds, and it restores the control unless the
 * server reported success.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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

public class PaymentsAdapter extends BaseAdapter {
    /**
     * Replaced in the constructor by the fragment's own list, so refills there show up here.
     */
    private List<Payments> payments = new ArrayList<Payments>();
    private PaymentsActivity activity;

    public PaymentsAdapter(List<Payments> payments, PaymentsActivity activity) {
        this.payments = payments;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return payments.size();
    }

    @Override
    public Object getItem(int i) {
        return payments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The recycled view argument is never reused; each call inflates a new row.
        final View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.payments_adapter_item, parent, false);

        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(result.getContext());
        // Empty when no colour is stored; Color.parseColor then throws IllegalArgumentException,
        // the catch absorbs it and the layout's colour stays.
        String ProjectColor = getPrefs.getString("ProjectColor", "");
        Log.wtf("ProjectColor", ProjectColor);

        if (ProjectColor != null) {
            try{
                ((TextView) result.findViewById(R.id.amount)).setTextColor(Color.parseColor(ProjectColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final Payments item = payments.get(position);
        // The amount must be numeric text; otherwise NumberFormatException is thrown and nothing
        // here catches it.
        Float payment_article_price_float = Float.parseFloat(item.getPaymentAmount());
        // "1250" becomes 1250f / 100 = 12.5 and is shown as "12.50"; String.format uses the
        // default locale, so the decimal mark may be a comma.
        String payment_article_price_string = String.format("%.2f", payment_article_price_float/100);

        ((TextView) result.findViewById(R.id.date)).setText(item.getPaymentDate());
        ((TextView) result.findViewById(R.id.order)).setText(item.getPaymentOrder());
        ((TextView) result.findViewById(R.id.amount)).setText(payment_article_price_string);
        ((TextView) result.findViewById(R.id.transaction)).setText(item.getPaymentTransaction());

        ((TextView) result.findViewById(R.id.sendemail)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item is captured per row, so each click sends the id of the payment shown in
                // that row.
                String payment_id = item.getPaymentID();
                send_invoice_email(payment_id, result);
            }
        });

        return result;
    }

    /**
     * Takes the row view so the dialogs and the send-email control belong to that row; the payment
     * id becomes the last path segment.
     */
    public void send_invoice_email(String pid, View v) {
        String url = SecurePreferences.getStringValue(v.getContext(), "api_url", "") + "/api/send_payment_email/" + pid.toString();
        // Hidden before the request so a second tap cannot send another email while this one is
        // pending.
        v.findViewById(R.id.sendemail).setVisibility(View.GONE);

        final View view = v;

        JsonObjectRequest jor = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A count other than "0" counts as success, and the control stays hidden until
                    // the row is rebuilt.
                    if(response.getString("count").toString().equals("0") == false) {
                        final AlertDialog dialog = new AlertDialog.Builder(view.getContext()).create();
                        dialog.setTitle(view.getResources().getString(R.string.code_invoice_sent_success));
                        dialog.setMessage(view.getResources().getString(R.string.code_invoice_sent_success_text));
                        dialog.setIcon(R.drawable.renew);
                        dialog.show();
                        // new Handler() binds to the current thread's looper. Volley delivers
                        // responses on the main thread, so the hide and dismiss run there after
                        // 3000 ms.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                    view.findViewById(R.id.sendemail).setVisibility(View.GONE);
                                    dialog.dismiss();
                            }
                        }, 3000);
                    } else {
                        // A count of "0" counts as failure, and the control is shown again so the
                        // user can retry.
                        final AlertDialog dialog = new AlertDialog.Builder(view.getContext()).create();
                        dialog.setTitle(view.getResources().getString(R.string.code_invoice_sent_fail));
                        dialog.setMessage(view.getResources().getString(R.string.code_try_again_later));
                        dialog.setIcon(R.drawable.renew);
                        dialog.show();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                view.findViewById(R.id.sendemail).setVisibility(View.VISIBLE);
                                dialog.dismiss();
                            }
                        }, 3000);
                    }
                } catch (JSONException e) {
                    // A reply without a count field lands here and is handled like a failure.
                    final AlertDialog dialog = new AlertDialog.Builder(view.getContext()).create();
                    dialog.setTitle(view.getResources().getString(R.string.code_invoice_sent_fail));
                    dialog.setMessage(view.getResources().getString(R.string.code_try_again_later));
                    dialog.setIcon(R.drawable.renew);
                    dialog.show();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            view.findViewById(R.id.sendemail).setVisibility(View.VISIBLE);
                            dialog.dismiss();
                        }
                    }, 3000);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors show the connection-error message and also restore the
                // control.
                final AlertDialog dialog = new AlertDialog.Builder(view.getContext()).create();
                dialog.setTitle(view.getResources().getString(R.string.code_invoice_sent_fail));
                dialog.setMessage(view.getResources().getString(R.string.code_connection_error));
                dialog.setIcon(R.drawable.renew);
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.findViewById(R.id.sendemail).setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                }, 3000);
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Uses the same Basic credentials from ApiHelper as the payments request.
                String creds = String.format("%s:%s",ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // One attempt with a 20-second timeout and no retries.
        jor.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1));
        // Called through MyFragment because the adapter has no fragment instance of its own.
        RequestQueue requestQueue = MyFragment.queue(v.getContext());
        requestQueue.add(jor);
    }

}
