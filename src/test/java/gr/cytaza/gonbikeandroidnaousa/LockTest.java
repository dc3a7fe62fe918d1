/*
 * Tests Bluetooth LE unlocking through CompleteNewRentalActivity and ParkingActivity, using
 * BikeLock objects built with a tag, an address and a signal value. After each flow the tests read
 * the lock's open flag and its command count. unlockScreen and parkingScreen are the shared
 * setups: each stores a logged-in user, turns Bluetooth on, creates lock GNB-101, reaches its
 * screen and waits until connectedStatus is true. The other tests cover refusals from the server's
 * biker data, a lock that does not open within 25 s, and the framing and decoding of messages in
 * Lock.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.os.Bundle;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.BikeLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Unlocking a bike over Bluetooth LE: a new rental, parking, and what is refused. */
public class LockTest extends AppTestBase {

    /**
     * Set by unlockScreen or parkingScreen and read after the flow to see whether the lock opened
     * and how many commands it got.
     */
    BikeLock lock;

    /** From the rentals list, the bike's number typed in, to the unlock screen, linked to its lock. */
    CompleteNewRentalActivity unlockScreen() throws Exception {
        loggedIn();
        bluetooth(true);
        lock = new BikeLock("GNB-101", "00:11:22:33:44:01", -50);
        start();
        menu(R.string.menu_rentals);
        // The rentals screen is reached through activity.findViewById rather than v; waitFor polls
        // until its button exists.
        waitFor(() -> activity.findViewById(R.id.btn_rent) != null);
        activity.findViewById(R.id.btn_rent).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.input_bike_number)).setText("101");
        activity.findViewById(R.id.btn_find_bike).performClick();
        waitFor(() -> current() instanceof CompleteNewRentalActivity);
        CompleteNewRentalActivity screen = (CompleteNewRentalActivity) current();
        // connectedStatus turns true once the screen has linked to the lock; the callers press
        // unlock only after that.
        waitFor(() -> screen.connectedStatus);
        return screen;
    }

    @Test
    public void unlockingTheBikeStartsTheRental() throws Exception {
        CompleteNewRentalActivity screen = unlockScreen();
        // The lookup of bike 101 stored bike id 1 and station id 1 before unlocking.
        assertEquals("1", prefs.getString("BikeID", ""));
        assertEquals("1", prefs.getString("StationID", ""));
        screen.getView().findViewById(R.id.btn_dorental).performClick();
        waitFor(() -> current() instanceof MapActivity);
        assertTrue(lock.open);
        assertEquals("GNB-101", screen.deviceID);
        // The new rental is expected under id 2.
        JSONObject rental = server.find("rentals", "id", "2");
        assertEquals("1", rental.getString("bike_id"));
        assertEquals("2", prefs.getString("TheRentalID", ""));
    }

    @Test
    public void theBikerStatusRefusesTheRental() throws Exception {
        CompleteNewRentalActivity screen = unlockScreen();
        // Each case pairs one biker field and value with the words the refusal must contain: a
        // balance of 50 is not enough, and blocked "1" refuses the biker.
        String[][] cases = {{"balance", "50", "not enough"}, {"blocked", "1", "blocked"}};
        for (String[] c : cases) {
            JSONObject biker = server.find("bikers", "id", "1");
            // Balance and blocked are reset to 1000 and "0" before each case, so only that case's
            // field differs.
            biker.put("balance", "1000").put("blocked", "0").put(c[0], c[1]);
            screen.getView().findViewById(R.id.btn_dorental).performClick();
            waitFor(() -> dialogText().contains(c[2]));
        }
        server.find("bikers", "id", "1").put("blocked", "0");
        // An open rental on bike 3 makes the third refusal: the biker already has one.
        server.db.getJSONArray("rentals").put(new JSONObject().put("id", "2").put("biker_id", "1").put("bike_id", "3")
                .put("start_station_id", "2").put("end_station_id", "-").put("end_date", "-"));
        screen.getView().findViewById(R.id.btn_dorental).performClick();
        waitFor(() -> dialogText().contains("already have an open rental"));
        assertEquals("1", prefs.getString("UserDisability", ""));
        assertFalse(lock.open);
        // No command reached the lock in any of the three refusals.
        assertEquals(0, lock.commands);
    }

    @Test
    public void anUnknownBikeInTheLogIsRefused() throws Exception {
        CompleteNewRentalActivity screen = unlockScreen();
        // Bike id 99 is unknown to the server, and the refusal names Bluetooth and the internet.
        prefs.edit().putString("BikeID", "99").commit();
        screen.getView().findViewById(R.id.btn_dorental).performClick();
        waitFor(() -> dialogText().contains("Bluetooth and your internet"));
        assertFalse(lock.open);
    }

    @Test
    public void aLockThatDoesNotOpenEndsTheTryAfter25Seconds() throws Exception {
        CompleteNewRentalActivity screen = unlockScreen();
        screen.getView().findViewById(R.id.btn_dorental).performClick();
        // Waits until the service is bound and the lock's id is known, so there is a link to lose.
        waitFor(() -> screen.mService != null && !screen.deviceID.isEmpty());
        // the lock link is lost before the key goes out
        screen.mService.disconnect();
        // After 25 s of looper time the try ends with a connection error, and 4 s more brings the
        // map back.
        advance(25000);
        assertTrue(dialogText().contains("Connection error"));
        advance(4000);
        assertTrue(current() instanceof MapActivity);
        // a lock that reports open after the try has ended starts no rental
        screen.mLockState = true;
        // idle plus 1.2 s more give the app time to act on the late state, and still no rental 2
        // may appear.
        idle();
        advance(1200);
        assertNull(server.find("rentals", "id", "2"));
    }

    @Test
    public void withBluetoothOffTheScreenSaysSo() throws Exception {
        loggedIn();
        // Bluetooth is not turned on here, so the screen must ask for it.
        start();
        Bundle args = new Bundle();
        args.putString("BikeTag", "GNB-101");
        CompleteNewRentalActivity screen = new CompleteNewRentalActivity();
        screen.setArguments(args);
        // The screen is shown directly with only a BikeTag argument, with no lookup first.
        activity.show(screen);
        idle();
        assertTrue(dialogText().contains("Please turn Bluetooth on"));
    }

    @Test
    public void aWrongKeyIsRefusedByTheLock() throws Exception {
        CompleteNewRentalActivity screen = unlockScreen();
        // A key for GNB-102 reaches lock GNB-101: it counts as one command and leaves the lock
        // shut.
        screen.sendCommand(Lock.unlock("GNB-102"));
        idle();
        assertEquals(1, lock.commands);
        assertFalse(lock.open);
        assertFalse(screen.mLockState);
        screen.sendCommand(Lock.unlock("GNB-101"));
        idle();
        assertTrue(screen.mLockState);
    }

    @Test
    public void onlyWellFormedStateFramesAreDecoded() {
        // frame builds a message from a type and a payload; isOpen gives TRUE or FALSE for a valid
        // state frame and null for anything else.
        byte[] open = Lock.frame(Lock.STATE, new byte[]{1});
        assertEquals(Boolean.TRUE, Lock.isOpen(open));
        assertEquals(Boolean.FALSE, Lock.isOpen(Lock.frame(Lock.STATE, new byte[]{0})));
        // Zeroing byte 3 breaks the checksum, so the same frame no longer decodes.
        open[3] = 0;
        assertNull("bad checksum", Lock.isOpen(open));
        assertNull("refusal", Lock.isOpen(Lock.frame(Lock.REFUSED, new byte[0])));
        // A two-byte array is rejected as too short.
        assertNull("short", Lock.isOpen(new byte[]{(byte) 0xA5, Lock.STATE}));
        // The unlock message is 10 bytes long, and the key derived from the tag is 12 characters
        // long.
        assertEquals(10, Lock.unlock("GNB-101").length);
        assertEquals(12, Lock.getBluetoothKey("GNB-101").length());
    }

    /** The parking screen of an open rental of bike 1, linked to its lock. */
    ParkingActivity parkingScreen() throws Exception {
        loggedIn();
        bluetooth(true);
        lock = new BikeLock("GNB-101", "00:11:22:33:44:01", -50);
        // Rental 2 of bike 1 is open from now, so the parking screen has a rental to act on.
        server.db.getJSONArray("rentals").put(new JSONObject().put("id", "2").put("biker_id", "1").put("bike_id", "1")
                .put("start_station_id", "1").put("end_station_id", "-").put("start_date", "2026-12-12 10:00").put("end_date", "-")
                .put("duration", "0").put("cost", "0").put("start_ms", System.currentTimeMillis()));
        start();
        Bundle args = new Bundle();
        args.putString("rentalID", "2");
        ParkingActivity parking = new ParkingActivity();
        parking.setArguments(args);
        activity.show(parking);
        waitFor(() -> parking.connectedStatus);
        // Three seconds of looper time pass after linking, letting delayed work that follows the
        // connection run before the screen is returned.
        advance(3000);
        return parking;
    }

    @Test
    public void parkingUnlocksTheBikeOfTheOpenRental() throws Exception {
        ParkingActivity parking = parkingScreen();
        parking.getView().findViewById(R.id.btn_toggle_lock).performClick();
        waitFor(() -> parking.mLockState);
        assertTrue(lock.open);
        // locktext is shown once the lock has reported open.
        assertEquals(android.view.View.VISIBLE, parking.locktext.getVisibility());
    }

    @Test
    public void aParkingUnlockThatDoesNotOpenIsOfferedAgainAfter25Seconds() throws Exception {
        ParkingActivity parking = parkingScreen();
        parking.getView().findViewById(R.id.btn_toggle_lock).performClick();
        // the lock link is lost before the unlock goes out
        parking.mService.disconnect();
        advance(25000);
        assertFalse(lock.open);
        // After 25 s the waiting dialog is closed and the toggle button is offered again, with the
        // lock still shut.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(android.view.View.VISIBLE, parking.getView().findViewById(R.id.btn_toggle_lock).getVisibility());
    }
}
