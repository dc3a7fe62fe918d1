package gr.cytaza.gonbikeandroidnaousa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * The start: holds the screens in R.id.content_fragment, picks the first one from the stored
 * project and user, and has a menu to the top-level screens.
 */
public class MainActivity extends FragmentActivity {

    static final int TOP_UP = 1;

    static final int[] MENU = {R.string.menu_map, R.string.menu_stations, R.string.menu_rentals, R.string.menu_payments,
            R.string.menu_profile, R.string.menu_report, R.string.menu_projects, R.string.menu_top_up};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ApiHelper.setupContext(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        if (savedInstanceState == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getString("ProjectID", "0").equals("0")) {
                show(new ProjectsActivity());
            } else if (prefs.getString("UserID", "0").equals("0")) {
                show(new RegisterActivity());
            } else if (prefs.getString("UserMobileVerified", "0").equals("0")) {
                show(new VerificationActivity());
            } else {
                show(new MapActivity());
            }
        }
    }

    void show(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.content_fragment, fragment);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU.length; i++) {
            menu.add(Menu.NONE, MENU[i], i, MENU[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.string.menu_map) show(new MapActivity());
        else if (id == R.string.menu_stations) show(new StationsActivity());
        else if (id == R.string.menu_rentals) show(new RentalsActivity());
        else if (id == R.string.menu_payments) show(new PaymentsActivity());
        else if (id == R.string.menu_profile) show(new UserActivity());
        else if (id == R.string.menu_report) show(new ReportActivity());
        else if (id == R.string.menu_projects) show(new ProjectsActivity());
        else if (id == R.string.menu_top_up) topUp();
        else return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Asks an amount in euros and opens the payment page for it.
     */
    void topUp() {
        final EditText amount = new EditText(this);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_top_up)
                .setMessage(R.string.code_top_up_amount)
                .setView(amount)
                .setPositiveButton(R.string.code_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, PaymentWVActivity.class);
                        intent.putExtra("amount", amount.getText().toString());
                        startActivityForResult(intent, TOP_UP);
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TOP_UP) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // The profile fetches the biker again, so it shows the new balance.
            show(new UserActivity());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_top_up)
                    .setMessage(R.string.code_payment_cancelled)
                    .setIcon(R.drawable.couponred)
                    .setPositiveButton(R.string.code_ok, null)
                    .show();
        }
    }
}
