package gr.cytaza.gonbikeandroidnaousa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log in with e-mail and password; the user is stored as at registration and the map opens, or
 * VerificationActivity while the mobile is not verified.
 */
public class LoginActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        View view = inflater.inflate(R.layout.activity_login, container, false);

        final EditText input_email = view.findViewById(R.id.input_email);
        final EditText input_password = view.findViewById(R.id.input_password);

        view.findViewById(R.id.link_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new RegisterActivity());
            }
        });

        Button btn_login = view.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = input_email.getText().toString().trim();
                String password = input_password.getText().toString();
                if (email.isEmpty() || password.isEmpty()) {
                    alert(R.string.code_login_failure, R.string.code_info_required);
                    return;
                }
                JSONObject body = new JSONObject();
                try {
                    body.put("email", email);
                    body.put("password", password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                apiRequest(Request.Method.POST, "/api/biker/login", body, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("count").equals("0")) {
                                alert(R.string.code_login_failure, R.string.code_wrong_credentials);
                            } else {
                                JSONObject biker = response.getJSONArray("bikers").getJSONObject(0);
                                storeBiker(biker);
                                show(biker.getString("mobile_verified").equals("0") ? new VerificationActivity() : new MapActivity());
                            }
                        } catch (JSONException e) {
                            alert(R.string.code_login_failure, R.string.code_please_try_again);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        alert(R.string.code_login_failure, R.string.code_error_network);
                    }
                });
            }
        });

        return view;
    }
}
