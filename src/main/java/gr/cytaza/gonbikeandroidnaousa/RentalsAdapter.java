/*
 * Turns the fragment's list of Rentals into list rows, inflating one row per item. A finished
 * rental, whose end station is not "-", shows its end station, end date, a duration formatted from
 * minutes and a cost converted from cents, with a check animation. An open rental hides those
 * lines and shows a Complete rent button that opens CompleteRentalActivity with the rental's id.
 * Both kinds show the start station, start date and bike label.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifTextView;

public class RentalsAdapter extends BaseAdapter {

    /**
     * The fragment whose fragment manager performs the switch to CompleteRentalActivity.
     */
    private RentalsActivity activity;

    /**
     * The constructor replaces this empty list with the caller's list itself, so getCount and
     * getView see whatever that list holds when they run.
     */
    private List<Rentals> rentals = new ArrayList<>();

    public RentalsAdapter(final List<Rentals> rentals, RentalsActivity activity){
        this.activity = activity;
        this.rentals = rentals;
    }

    @Override
    public int getCount() {
        return rentals.size();
    }

    @Override
    public Object getItem(int position) {
        return this.rentals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A new row is inflated on every call and the passed view is overwritten, so visibility
        // changes made for one rental never carry over to another row.
        view = inflater.inflate(R.layout.rentals_adapter_item, parent, false);

        // Get rental
        final Rentals item = this.rentals.get(position);

        // Check for end station
        if(!item.getEndStation().toString().equals("-")) {

            // Set completed rent image
            GifDrawable gifFromResource = null;
            try {
                gifFromResource = new GifDrawable( view.getContext().getResources(), R.drawable.check );
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((GifTextView)view.findViewById(R.id.complete_icon)).setBackground(gifFromResource);

            // Set to station
            ((TextView) view.findViewById(R.id.to_station)).setText(view.getResources().getString(R.string.code_to) + item.getEndStation());
            ((TextView) view.findViewById(R.id.to_date)).setText(view.getResources().getString(R.string.code_date) + item.getEndDate());

            // Set duration string
            String str_duration;
            // Duration is whole minutes in a numeric string, and the branches pick singular or
            // plural words. For example, 1 gives 1 with the minute word, 45 gives 45 minutes, 60
            // gives the one-hour text, 61 gives one hour and 1 minute, 75 gives one hour and 15
            // minutes, and 135 gives 2 hours and 15 minutes.
            Integer int_duration = Integer.parseInt(item.getDuration());
            if(int_duration < 60){
                if(int_duration == 1){
                    str_duration = int_duration + view.getResources().getString(R.string.code_minute);
                }
                else {
                    str_duration = int_duration + view.getResources().getString(R.string.code_minutes);
                }
            }else if(int_duration < 120){
                if(int_duration % 60 == 0){
                    str_duration = view.getResources().getString(R.string.code_1_hour);
                }
                else if(int_duration % 60 == 1){
                    str_duration = view.getResources().getString(R.string.code_1_hour_and) + int_duration % 60 + view.getResources().getString(R.string.code_minute);
                } else {
                    str_duration = view.getResources().getString(R.string.code_1_hour_and) + int_duration % 60 + view.getResources().getString(R.string.code_minutes);
                }
            } else {
                if(int_duration % 60 == 0){
                    // int_duration / 60 is already integer division, so Math.floor leaves it
                    // unchanged: 180 gives 3.
                    str_duration = (int) Math.floor(int_duration / 60) + view.getResources().getString(R.string.code_hours);
                }
                else if(int_duration % 60 == 1){
                    str_duration = (int) Math.floor(int_duration / 60) + view.getResources().getString(R.string.code_hours_and) + int_duration % 60 + view.getResources().getString(R.string.code_minute);
                } else {
                    str_duration = (int) Math.floor(int_duration / 60) + view.getResources().getString(R.string.code_hours_and) + int_duration % 60 + view.getResources().getString(R.string.code_minutes);
                }
            }
            ((TextView) view.findViewById(R.id.duration)).setText(view.getResources().getString(R.string.code_duration) + str_duration);

            // Calculate rental cost
            String cost = String.format("%.2f", Float.parseFloat(item.getCost())/100);
            ((TextView) view.findViewById(R.id.cost)).setText(view.getResources().getString(R.string.code_cost) + cost + "\u20ac");

            // Do not show 'Complete rent' button
            ((Button) view.findViewById(R.id.btn_complete_rent)).setVisibility(View.GONE);
        }
        else {

            // Do not show lines relevant to station-to
            ((TextView) view.findViewById(R.id.to_station)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.to_date)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.duration)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.cost)).setVisibility(View.GONE);

            // Get shared preferences
            SharedPreferences globalVariables = PreferenceManager.getDefaultSharedPreferences(view.getContext());
            // An empty or malformed color makes Color.parseColor throw, and the catch keeps the
            // layout's own button color.
            final String ProjectColor = globalVariables.getString("ProjectColor", "");

            // Change button color based on ProjectColor
            if (ProjectColor != null) {
                try {
                    ((Button) view.findViewById(R.id.btn_complete_rent)).setBackgroundColor(Color.parseColor(ProjectColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Go to Complete Rental Activity
            ((Button) view.findViewById(R.id.btn_complete_rent)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    Fragment actFragment = new CompleteRentalActivity();
                    Bundle bundle = new Bundle();
                    // The rental id travels to CompleteRentalActivity in the fragment arguments
                    // under "rentalID".
                    bundle.putString("rentalID", item.getRentalID());
                    actFragment.setArguments(bundle);
                    ft.replace(R.id.content_fragment, actFragment);
                    ft.commit();
                }
            });
        }

        // Set from station
        ((TextView) view.findViewById(R.id.from_station)).setText(view.getResources().getString(R.string.code_from) + item.getStartStation());
        ((TextView) view.findViewById(R.id.from_date)).setText(view.getResources().getString(R.string.code_date) + item.getStartDate());

        // Set label
        ((TextView) view.findViewById(R.id.bike_label)).setText(view.getResources().getString(R.string.code_bicycle) + item.getBikeLabel());

        return view;
    }

}
