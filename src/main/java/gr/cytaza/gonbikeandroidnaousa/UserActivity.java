/*
 * Shows the biker's profile from values in default shared preferences: project logo and color,
 * name, email, mobile, address, balance and avatar. onCreateView loads the logo, applies the color
 * and clears the stored rentals and payments tables. It then calls getBiker with the stored UserID
 * and fills the fields through setUserData. onResume calls getBiker again, so on first display it
 * runs twice. Images are fetched with DownloadImageTask from paths under the api_url secure
 * preference.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class UserActivity extends MyFragment {

    // UserActivity displays the user (biker) generic information

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ApiHelper.setupContext(getActivity());

        View view = inflater.inflate(R.layout.activity_user, container, false);

        // Get default shared preferences of application
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        String logo = prefs.getString("ProjectLogo", "");
        Log.wtf("Project Logo", logo);
        // Without a stored logo name the default logo.png path under api_url is used instead.
        if (logo != null && !logo.isEmpty()) {
            // Load project logo through API
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // Update logo
            new DownloadImageTask((ImageView) view.findViewById(R.id.project_logo)).execute(url + "/images/projects/" + logo);
        }
        else {
            // Load default logo through API
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // Update logo
            new DownloadImageTask((ImageView) view.findViewById(R.id.project_logo)).execute(url + "/images/logo.png");
        }

        // Apply the project color, if one is stored
        String color = prefs.getString("ProjectColor", "");
        Log.wtf("ProjectColor", color);
        // An unset or malformed color makes Color.parseColor throw; catching any Exception leaves
        // the layout's default colors.
        if (color != null) {
            try {
                ((CardView) view.findViewById(R.id.avatar_cardview)).setCardBackgroundColor(Color.parseColor(color));
                ((TextView) view.findViewById(R.id.user_balance)).setTextColor(Color.parseColor(color));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        // RentalsTable and PaymentsTable are removed with a synchronous commit each time this view
        // is created.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("RentalsTable");
        editor.remove("PaymentsTable");
        editor.commit();

        // UserID falls back to "0" when absent and is passed on as stored text.
        getBiker(view, prefs.getString("UserID", "0"));

        setUserData(view);

        return view;
    }

    /**
     * Copies profile values from preferences as they are when it runs; a missing string key shows
     * as empty text.
     */
    public void setUserData(View view) {
        // Get default shared preferences of application
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Set user's fullname
        TextView user_fullname = (TextView) view.findViewById(R.id.user_fullname);
        String firstname = prefs.getString("UserFirstname", "");
        String lastname = prefs.getString("UserLastname", "");
        // With both names missing the field shows a single space.
        String fullname = firstname + " " + lastname;
        user_fullname.setText(fullname);

        // Set user's email
        TextView user_email = (TextView) view.findViewById(R.id.user_email);
        String email = prefs.getString("UserEmail", "");
        user_email.setText(email);

        // Set user's mobile
        TextView user_mobile = (TextView) view.findViewById(R.id.user_mobile);
        String mobile = prefs.getString("UserMobile", "");
        user_mobile.setText(mobile);

        // Set user's address
        TextView user_address = (TextView) view.findViewById(R.id.user_address);
        String address = prefs.getString("UserAddress", "");
        user_address.setText(address);

        // Set user's balance
        TextView user_balance = (TextView) view.findViewById(R.id.user_balance);
        // The balance is stored as a float in cents: 1250 becomes "12.50€". String.format uses the
        // default locale, so the decimal separator may be a comma.
        float fbalance = prefs.getFloat("UserBalance", 0);
        fbalance = fbalance/100;
        String balance = String.format("%.2f", fbalance) + "\u20ac";
        user_balance.setText(balance);

        ImageView avatar = (ImageView) view.findViewById(R.id.edit_avatar);
        String useravatar = prefs.getString("UserAvatar", "");
        // User has avatar
        if (!useravatar.equals("")) {
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // Update avatar
            new DownloadImageTask(avatar).execute(url + "/images/" + useravatar);
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // Get default shared preferences of application
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // When user returns from EditUserActivity, update assigned values
        getBiker(getView(), prefs.getString("UserID", "0"));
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

}
