/*
 * Shared base for the Robolectric tests. Before each test it starts a local ApiServer, stores that
 * server's URL under api_url in SecurePreferences and grants the location, Bluetooth and camera
 * permissions. Binding to BluetoothLeService is answered by a service built in this process, and
 * the server is stopped after each test. Subclasses seed preferences with loggedIn, launch
 * MainActivity with start, then navigate with menu, current and v. idle and waitFor run the main
 * looper in 10 ms steps and also sleep in real time so server replies can arrive, whereas advance
 * only moves the looper clock.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server, points the app at it and drives MainActivity as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    ApiServer server;
    Application app;
    SharedPreferences prefs;
    /**
     * Set by start; menu, current and v read it, so they throw until start has run.
     */
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        app = RuntimeEnvironment.getApplication();
        // Written before any activity is built, so the app's first requests go to this server.
        SecurePreferences.setValue(app, "api_url", server.url());
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Granted up front so no runtime permission request interrupts a flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA);
        // Any bindService call for BluetoothLeService gets the binder of a real service instance
        // created here in the test process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores project 1 and the seed's verified biker 1, as picking the project and logging in do. */
    void loggedIn() {
        // commit writes synchronously, so the values are in place before start builds the
        // activity; every value is a string, the ids and flags included.
        prefs.edit().putString("ProjectID", "1").putString("ProjectLabel", "Naousa").putString("ProjectLogo", "naousa.png")
                .putString("ProjectColor", "#DE1002").putString("ProjectLat", "40.6294").putString("ProjectLng", "22.0681")
                .putString("UserID", "1").putString("UserFirstname", "Maria").putString("UserLastname", "Papadopoulou")
                .putString("UserEmail", "maria@example.com").putString("UserMobileVerified", "1").putString("UserPaymentVerified", "1")
                .putString("ViewedInfo", "1").commit();
    }

    MainActivity start() throws InterruptedException {
        // setup drives the activity through create, start, resume and visible; idle then lets its
        // first requests answer.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Picks an entry of the start's menu. */
    Fragment menu(int title) throws InterruptedException {
        // The int is passed on as the menu item id; idle lets the new screen load before current
        // reads it.
        shadowOf(activity).clickMenuItem(title);
        idle();
        return current();
    }

    /** The screen shown, under the slides that the map may lay over it. */
    Fragment current() {
        Fragment screen = null;
        // Keeps the last MyFragment in the manager's list, so a later one wins; other fragment
        // types are skipped, and null comes back when none is present.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFragment) screen = f;
        }
        return screen;
    }

    /** A view of the screen shown. */
    <T extends View> T v(int id) {
        // Throws NullPointerException when no screen is shown or its view is not yet created; the
        // cast to T is unchecked and fails only where the caller uses the result.
        return current().getView().findViewById(id);
    }

    void bluetooth(boolean on) {
        // Acts on the default adapter's shadow, so code that reads that adapter afterwards sees
        // the new state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    void moveTo(double lat, double lng) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Wall-clock and elapsed-realtime timestamps are both set to now, so the fix carries
        // current times.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes to the listeners registered with the LocationManager; idle then lets them
        // act on it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Points the app at a port where nothing answers. */
    void serverGone() {
        SecurePreferences.setValue(app, "api_url", "http://127.0.0.1:1");
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (or fails after 10 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is measured in real time, 10000 ms of wall clock, not in looper time.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
                // The failure message carries the latest dialog's title and message, showing what
                // the app last reported.
                assertTrue("timed out; dialog: " + dialogText(), System.currentTimeMillis() < deadline);
            // Each pass moves the looper clock 10 ms and sleeps 10 ms, so both posted work and
            // replies from server threads get a chance; a condition that already holds returns
            // without running the looper at all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Lets pending requests answer: runs the main looper for a while. */
    static void idle() throws InterruptedException {
        // 40 passes of 10 ms give about 400 ms of both looper time and wall time, a fixed wait
        // with no condition to end it early.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static void advance(long ms) {
        // Runs delayed work due within ms but does not sleep, so replies that need real time may
        // not have arrived yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static AlertDialog dialog() {
        // Robolectric keeps the latest AlertDialog, so this may return one that has since been
        // dismissed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogText() {
        AlertDialog d = dialog();
        // An empty string when no dialog has been shown, so contains checks simply fail and
        // waitFor keeps polling.
        return d == null ? "" : shadowOf(d).getTitle() + " | " + shadowOf(d).getMessage();
    }

    /** The texts of the visible TextViews under the view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE drops its whole subtree, even children that are visible
        // themselves.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are skipped; subclasses of TextView such as Button and EditText also count.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Children are walked in order, depth first, so the texts come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The texts of the rows an adapter view shows. */
    static List<String> rows(android.widget.AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view, and its texts are joined; a row
            // showing "Station 1" and "3 bikes" gives "Station 1 / 3 bikes".
            out.add(String.join(" / ", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }
}
