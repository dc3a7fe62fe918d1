/*
 * The button posts the stored UserID, or "0" when none is stored, as biker_id along with the
 * trimmed code to /api/biker/verify. A count of "0" in the reply triggers the wrong-code alert.
 * Otherwise the first entry of the bikers array is stored through storeBiker before the map is
 * shown.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies the mobile number with the code the server sent by SMS; then the map opens.
 */
public class VerificationActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        View view = inflater.inflate(R.layout.activity_verification, container, false);

        final EditText input_code = view.findViewById(R.id.input_code);
        view.findViewById(R.id.btn_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject body = new JSONObject();
                try {
                    body.put("biker_id", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "0"));
                    body.put("code", input_code.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                apiRequest(Request.Method.POST, "/api/biker/verify", body, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without count or bikers, or with an empty bikers array,
                            // raises JSONException and ends in the try-again alert instead of a
                            // crash.
                            if (response.getString("count").equals("0")) {
                                alert(R.string.code_verification_failure, R.string.code_wrong_code);
                            } else {
                                storeBiker(response.getJSONArray("bikers").getJSONObject(0));
                                show(new MapActivity());
                            }
                        } catch (JSONException e) {
                            alert(R.string.code_verification_failure, R.string.code_please_try_again);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reached when apiRequest reports a failure through the error listener, a
                        // case shown apart from a wrong code.
                        alert(R.string.code_verification_failure, R.string.code_error_network);
                    }
                });
            }
        });

        return view;
    }
}
