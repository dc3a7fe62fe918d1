/*
 * Feeds a list view from the project list ProjectsActivity passes in, inflating a fresh row per
 * position and using the index as the item id. Each row shows the project label and starts an
 * asynchronous logo download from the api_url kept in SecurePreferences. A tap writes the
 * project's fields to the default SharedPreferences and picks the next fragment from the stored
 * UserID. Only after activity.getMapData finishes does the adapter swap that fragment into the
 * content area.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per project. A tap stores the project and goes on to registration when no user is
 * stored, else to the map.
 */
public class ProjectsAdapter extends BaseAdapter {

    /**
     * The empty list is replaced by the constructor's argument, which is read by position, so
     * getCount and getView follow whatever that list holds.
     */
    private List<Projects> projects = new ArrayList<Projects>();

    private ProjectsActivity activity;

    public ProjectsAdapter(List<Projects> projects, ProjectsActivity activity) {
        this.projects = projects;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return projects.size();
    }

    @Override
    public Object getItem(int position) {
        return projects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.projects_adapter_item, parent, false);
        final Projects item = projects.get(position);

        ((TextView) view.findViewById(R.id.projectlabel)).setText(item.getProjectLabel());
        // The logo address is the stored api_url, then /images/projects/, then the project's logo
        // file name; the download fills the row's ImageView when it completes.
        String url = SecurePreferences.getStringValue(view.getContext(), "api_url", "");
        new DownloadImageTask((ImageView) view.findViewById(R.id.projectlogo)).execute(url + "/images/projects/" + item.getProjectLogo());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ProjectID", item.getProjectID());
                editor.putString("ProjectLabel", item.getProjectLabel());
                editor.putString("ProjectLogo", item.getProjectLogo());
                editor.putString("ProjectInvoiceLogo", item.getProjectInvoiceLogo());
                editor.putString("ProjectColor", item.getProjectColor());
                editor.putString("ProjectLat", item.getProjectLat());
                editor.putString("ProjectLng", item.getProjectLng());
                // commit writes synchronously, so the UserID check below and the next screen find
                // this project's values already saved.
                editor.commit();

                // "0" is the default when no UserID is stored, so a first-time user goes to
                // registration and a known user straight to the map.
                final Fragment next = prefs.getString("UserID", "0").equals("0") ? new RegisterActivity() : new MapActivity();
                // The map reads the stations when it is created, so they are fetched first.
                activity.getMapData(new Runnable() {
                    @Override
                    public void run() {
                        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        ft.replace(R.id.content_fragment, next);
                        ft.commit();
                    }
                });
            }
        });

        return view;
    }
}
