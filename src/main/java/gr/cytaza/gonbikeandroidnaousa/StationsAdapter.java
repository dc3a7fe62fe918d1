/*
 * Turns the stations list into stations_adapter_item rows, each showing the label and a bike count
 * text. Tapping a row writes that station's coordinates to default shared preferences as
 * StationLat and StationLng. It then replaces the owning StationsActivity with MapActivity. The
 * list is used as given, so changes the owning fragment makes to it appear the next time getView
 * runs.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class StationsAdapter extends BaseAdapter {

    // StationsAdapter is the custom adapter for station list array

    private List<Stations> stations = new ArrayList<Stations>();

    /**
     * The owning fragment supplies the context and fragment manager used when a row is tapped.
     */
    private StationsActivity activity;

    public StationsAdapter(List<Stations> res, StationsActivity app) {
        stations = res;
        activity = app;
    }

    @Override
    public int getCount()
    {
        return stations.size();
    }

    @Override
    public Object getItem(int position)
    {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are just positions, so they do not follow a station when the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stations_adapter_item, parent, false);

        // Get current station
        final Stations item = stations.get(position);

        // Pluralize available bikes at this station
        String available_bikes = view.getResources().getString(R.string.code_available_bikes);
        // The singular string is picked only for exactly "1". For "3" the row shows "3" directly
        // followed by the plural string, while "0" replaces the whole text with the no-bikes
        // string. The checks compare raw strings, so "01" counts as plural.
        if(item.getStationAvailableBikes().equals("1")) {
            available_bikes = view.getResources().getString(R.string.code_available_bike);
        }

        // Assign station label
        TextView stationlabel = (TextView) view.findViewById(R.id.stationlabel);
        stationlabel.setText(item.getStationLabel());

        // Assign available bikes label
        TextView availablebikes = (TextView) view.findViewById(R.id.availablebikes);
        if(item.getStationAvailableBikes().equals("0"))
            availablebikes.setText(view.getResources().getString(R.string.code_no_available_bikes));
        else
            availablebikes.setText(item.getStationAvailableBikes() + available_bikes);

        // Create an on click listener for station
        ((LinearLayout) view.findViewById(R.id.thestation)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Get default shared preferences of application
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getContext());

                // Store station coordinates
                SharedPreferences.Editor editor = prefs.edit();
                // The listener captures this row's item, so each row writes its own station's raw
                // coordinate strings.
                editor.putString("StationLat", item.getStationLat().toString());
                editor.putString("StationLng", item.getStationLng().toString());
                editor.apply();

                // The transaction runs on the owning fragment's manager and puts a new MapActivity
                // into content_fragment.
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new MapActivity());
                ft.commit();

            }
        });

        return view;

    }

}
