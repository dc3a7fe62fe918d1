/*
 * Lists the projects returned by the server. onCreateView starts getProjects and, before any reply
 * arrives, clears the stored selected-project keys. getProjects POSTs group_type "1" with the
 * global credentials from secure storage, and when count is not "0" it saves the reply under
 * ProjectsTable. showProjects parses that entry, fills the projects list from the keyed projects
 * object, binds a ProjectsAdapter and deletes the entry.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.app.ProgressDialog;
import android.content.Context;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsActivity extends MyFragment {

    JSONObject projects_json;
    /**
     * The same list object is given to the adapter; showProjects clears and refills it.
     */
    List<Projects> projects = new ArrayList<Projects>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        final View v = inflater.inflate(R.layout.activity_projects, container, false);

        // The request is asynchronous, so the removals below finish before any reply is handled.
        getProjects(v);

        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());
        SharedPreferences.Editor e = getPrefs.edit();
        // ProjectColor is not among the removed keys, so the last stored colour remains.
        e.remove("ProjectID");
        e.remove("ProjectLogo");
        e.remove("ProjectLabel");
        e.remove("ProjectInvoiceLogo");
        e.remove("ProjectLat");
        e.remove("ProjectLng");
        e.commit();

        return v;
    }

    public void getProjects(View v){
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        final View view = v;
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/project/info/get_project_info";
        JSONObject postData = new JSONObject();
        try {
            postData.put("group_type", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jor = new JsonObjectRequest(Request.Method.POST, url, postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                // The reply can arrive after the fragment is detached, when getContext would be
                // null.
                if (!isAdded()) {
                    return;
                }
                try {
                    // Only a non-zero count is stored; otherwise showProjects fails on the default
                    // "0" and binds nothing.
                    if (response.getString("count").toString().equals("0") == false) {

                        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor e = getPrefs.edit();
                        e.putString("ProjectsTable", response.toString());
                        e.apply();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProjects(view);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only close the progress dialog; no message or list is shown.
                progress.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                // Credentials come from the global username and password in secure storage, not
                // from ApiHelper.
                String creds = String.format("%s:%s",SecurePreferences.getStringValue(getContext(), "api_username_global", ""), SecurePreferences.getStringValue(getContext(), "api_password_global", ""));
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // One 20-second attempt with no retries.
        jor.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1));
        RequestQueue requestQueue = queue(getContext());
        requestQueue.add(jor);
    }

    /**
     * Any JSONException, including the one from the default "0" when nothing was stored, skips the
     * binding; the entry is deleted afterwards in every case.
     */
    public void showProjects(View v){
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String projects = getPrefs.getString("ProjectsTable", "0");

        try {
            projects_json = new JSONObject(projects);
            this.projects.clear();

            // Needed so we can correctly access the layer in which we have the projects
            Iterator<String> keys = projects_json.getJSONObject("projects").keys();

            // Projects arrive as an object whose values are the entries, so the loop walks its
            // keys and ignores count. For example, {"projects":{"a":{…},"b":{…}}} yields two
            // items.
            while(keys.hasNext()) {
                // A key whose value is not an object makes getJSONObject throw, which stops the
                // loop and skips the binding.
                String key = keys.next();
                // Needed to rip the values out of the object
                JSONObject innerObj = projects_json.getJSONObject("projects").getJSONObject(key);

                // optString gives an empty string for a missing field, so an entry without lat or
                // lng still becomes a Projects with empty coordinates.
                String project_id = innerObj.optString("id");
                String project_label = innerObj.optString("label");
                String project_logo = innerObj.optString("logo");
                String project_invoice_logo = innerObj.optString("invoice_logo");
                String project_color = innerObj.optString("color");
                String project_lat = innerObj.optString("lat");
                String project_lng = innerObj.optString("lng");

                Projects project = new Projects(project_id, project_label, project_logo, project_invoice_logo, project_color, project_lat, project_lng);
                this.projects.add(project);

            }
            final ListView listview = v.findViewById(R.id.projects_list);
            final ProjectsAdapter adapter = new ProjectsAdapter(this.projects, this);
            listview.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Deleted after every parse attempt so the next visit reads only a fresh reply.
        SharedPreferences.Editor e = getPrefs.edit();
        e.remove("ProjectsTable");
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
        // True only when an active network exists and reports itself connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
