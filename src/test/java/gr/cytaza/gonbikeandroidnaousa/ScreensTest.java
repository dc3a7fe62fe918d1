/*
 * Checks the menu screens other than renting: stations, profile, rentals, payments and reporting,
 * each opened through menu() after a stored login. list() waits for a list's adapter before rows
 * are read. Tests seed or change the server's tables directly, then compare row and view text with
 * what the server holds. Several click a button and follow the dialog and the screen that comes
 * next, and one holds the server's lock while changing screens so that replies arrive late.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The screens of the start's menu that need no lock. */
public class ScreensTest extends AppTestBase {

    ListView list(int id) throws InterruptedException {
        ListView list = activity.findViewById(id);
        // The adapter can still be null right after the screen opens, so every list read in this
        // class waits for it first.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void stationsListTheirBikesAndATapCentresTheMapOnOne() throws Exception {
        loggedIn();
        start();
        menu(R.string.menu_stations);
        ListView stations = list(R.id.stations_list);
        // Bike counts are worded by number: 2 reads "2 available bikes", 1 reads "1 available
        // bike", and 0 reads "No available bikes".
        assertEquals(Arrays.asList("Town Hall / 2 available bikes", "Agios Nikolaos Park / 1 available bike",
                "Railway Station / No available bikes"), rows(stations));
        // The click goes to the thestation view inside the second row. The map must then be
        // centred on that station's latitude, 40.6360, within 1e-6, which needs googleMap to be
        // set first.
        stations.getAdapter().getView(1, null, stations).findViewById(R.id.thestation).performClick();
        waitFor(() -> current() instanceof MapActivity && ((MapActivity) current()).googleMap != null);
        assertEquals(40.6360, ((MapActivity) current()).googleMap.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void theProfileShowsTheUserAsTheServerHasIt() throws Exception {
        loggedIn();
        // Balance is kept in cents: "1250" must show as 12.50 plus the euro sign. The expectation
        // is built with String.format in the default locale, so its decimal separator matches a
        // default-locale format.
        server.find("bikers", "id", "1").put("balance", "1250");
        start();
        menu(R.string.menu_profile);
        // The mobile field is waited on before any profile field is read.
        waitFor(() -> ((TextView) activity.findViewById(R.id.user_mobile)).getText().length() > 0);
        assertEquals("Maria Papadopoulou", ((TextView) activity.findViewById(R.id.user_fullname)).getText().toString());
        assertEquals("+306912345678", ((TextView) activity.findViewById(R.id.user_mobile)).getText().toString());
        assertEquals(String.format("%.2f", 12.5f) + "\u20ac", ((TextView) activity.findViewById(R.id.user_balance)).getText().toString());
    }

    @Test
    public void rentalsShowDurationAndCostAndAnOpenOneCanBeCompleted() throws Exception {
        loggedIn();
        // An open rental is added for the logged-in biker: end station and end date are "-", and
        // start_ms is now, so it has run for no time.
        server.db.getJSONArray("rentals").put(new JSONObject().put("id", "2").put("biker_id", "1").put("bike_id", "1")
                .put("start_station_id", "1").put("end_station_id", "-").put("start_date", "2026-12-12 10:00").put("end_date", "-")
                .put("duration", "0").put("cost", "0").put("start_ms", System.currentTimeMillis()));
        start();
        menu(R.string.menu_rentals);
        ListView rentals = list(R.id.rentals_list);
        // The first row is a completed 45-minute rental; its cost 0.3 is formatted with two
        // decimals in the default locale, like the app's row.
        assertEquals("Bicycle: 103 / From: Town Hall / Date: 2026-11-02 10:00 / To: Agios Nikolaos Park / Date: 2026-11-02 10:45"
                + " / Duration: 45 minutes / Cost: " + String.format("%.2f", 0.3f) + "\u20ac", rows(rentals).get(0));
        // With an open rental in the list, the rent button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_rent).getVisibility());
        // Row 1 is the open rental added above: it shows no cost, and its complete button must
        // open CompleteRentalActivity with rentalID "2".
        View open = rentals.getAdapter().getView(1, null, rentals);
        assertEquals(View.GONE, open.findViewById(R.id.cost).getVisibility());
        open.findViewById(R.id.btn_complete_rent).performClick();
        idle();
        assertTrue(current() instanceof CompleteRentalActivity);
        assertEquals("2", current().getArguments().getString("rentalID"));
    }

    @Test
    public void durationsReadInMinutesAndHours() throws Exception {
        loggedIn();
        start();
        // menu() returns the screen it opened, which is passed to each adapter built below.
        RentalsActivity screen = (RentalsActivity) menu(R.string.menu_rentals);
        ListView list = activity.findViewById(R.id.rentals_list);
        String[] expected = {"1 minute", "59 minutes", "1 hour", "1 hour and 1 minute", "1 hour and 15 minutes",
                "2 hours", "2 hours and 1 minute", "2 hours and 15 minutes"};
        // Each minute count pairs with the text at the same index. Under 60 it is minutes only,
        // and 60 gives "1 hour". Any remainder is joined with "and", singular for 1, so 121 reads
        // "2 hours and 1 minute".
        int[] minutes = {1, 59, 60, 61, 75, 120, 121, 135};
        for (int i = 0; i < minutes.length; i++) {
            // Each row comes from a new adapter over one Rentals whose sixth argument is the
            // minute count, so no server call is involved.
            Rentals rental = new Rentals("1", "a", "b", "S1", "S2", String.valueOf(minutes[i]), "250", "9", "101");
            View row = new RentalsAdapter(Arrays.asList(rental), screen).getView(0, null, list);
            assertEquals("Duration: " + expected[i], ((TextView) row.findViewById(R.id.duration)).getText().toString());
        }
    }

    @Test
    public void paymentsListAndTheInvoiceIsSentByEmail() throws Exception {
        loggedIn();
        start();
        menu(R.string.menu_payments);
        ListView payments = list(R.id.payments_list);
        View row = payments.getAdapter().getView(0, null, payments);
        // The payment row lists date, order ID, amount 10 with two decimals, transaction ID and
        // the e-mail button text, in that order.
        assertEquals(Arrays.asList("2026-11-01 09:00", "ORD-1", String.format("%.2f", 10f), "TX-1", "Send invoice by e-mail"), texts(row));
        row.findViewById(R.id.sendemail).performClick();
        waitFor(() -> dialogText().startsWith("Invoice sent"));
        assertEquals(View.GONE, row.findViewById(R.id.sendemail).getVisibility());

        // The payment is moved to biker ID "7", and the same request must then be refused. After
        // 3000 ms the e-mail button on the new row must be visible again.
        server.db.getJSONArray("payments").getJSONObject(0).put("biker_id", "7");
        View again = payments.getAdapter().getView(0, null, payments);
        again.findViewById(R.id.sendemail).performClick();
        waitFor(() -> dialogText().startsWith("The invoice was not sent"));
        advance(3000);
        assertEquals(View.VISIBLE, again.findViewById(R.id.sendemail).getVisibility());
    }

    /** Sends a report of the problem from the menu's report screen and waits for its dialog. */
    void reportSent(String problem) throws Exception {
        loggedIn();
        start();
        menu(R.string.menu_report);
        ((EditText) activity.findViewById(R.id.input_problem)).setText(problem);
        activity.findViewById(R.id.btn_send_report).performClick();
        waitFor(() -> dialogText().startsWith("Report sent"));
    }

    @Test
    public void aReportIsSentAndThenTheProfileOpens() throws Exception {
        reportSent("The chain\nis loose");
        // After the "Report sent" dialog, the profile must open by itself once 4000 ms have
        // passed.
        advance(4000);
        assertTrue(current() instanceof UserActivity);
    }

    @Test
    public void leavingBeforeTheReportDialogClosesKeepsTheScreenLeftFor() throws Exception {
        reportSent("Flat tyre");
        // Moving to stations before that delay ends must keep the user there; the pending switch
        // to the profile must not take over.
        menu(R.string.menu_stations);
        advance(4000);
        assertTrue(current() instanceof StationsActivity);
    }

    /** The server holds its replies until each screen has been left for the profile. */
    @Test
    public void repliesThatArriveAfterTheUserHasLeftAreDropped() throws Exception {
        loggedIn();
        start();
        for (int screen : new int[] {R.string.menu_payments, R.string.menu_rentals, R.string.menu_stations, R.string.menu_projects}) {
            synchronized (server) {
                menu(screen);
                menu(R.string.menu_profile);
            }
            // Once idle() lets the held reply through, the profile must still be current, so none
            // of the four screens acts on a reply that arrives after it was left.
            idle();
            assertTrue(current() instanceof UserActivity);
        }
    }

    @Test
    public void anEmptyReportAndAnUnreachableServerAreToldApart() throws Exception {
        loggedIn();
        start();
        menu(R.string.menu_report);
        // An empty report must end in error 1 and, after serverGone(), a filled one in error 3, so
        // the two failures give different codes.
        activity.findViewById(R.id.btn_send_report).performClick();
        waitFor(() -> dialogText().startsWith("Report not sent: error 1"));
        serverGone();
        ((EditText) activity.findViewById(R.id.input_problem)).setText("Flat tyre");
        activity.findViewById(R.id.btn_send_report).performClick();
        waitFor(() -> dialogText().startsWith("Report not sent: error 3"));
    }
}
