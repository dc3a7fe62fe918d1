/*
 * Drives whole user flows through MainActivity against the local ApiServer. Each test seeds the
 * server's data or the preferences and navigates with the base class helpers. It then checks the
 * screen reached, the dialog text, the stored preferences and the server's records. Server replies
 * are awaited with waitFor, while timed work in the app is pushed on with advance. openRental and
 * topUp are shared setups: the first seeds an open rental and reaches the completion screen, and
 * the second plays the whole top-up round trip through the payment page and hands its result back.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.BikeLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, verification, new rentals by QR code and shake, completing a rental, topping up. */
public class FlowsTest extends AppTestBase {

    void loginWith(String email, String password) throws Exception {
        // Only a project is stored, no user, so the app opens signed out; the dialog shown at
        // start must exist and is dismissed before the login link is pressed.
        prefs.edit().putString("ProjectID", "1").commit();
        start();
        dialog().dismiss();
        v(R.id.link_login).performClick();
        idle();
        ((EditText) v(R.id.input_email)).setText(email);
        ((EditText) v(R.id.input_password)).setText(password);
        // No wait follows the click; each caller waits for the outcome it expects.
        v(R.id.btn_login).performClick();
    }

    @Test
    public void loggingInStoresTheUserAndOpensTheMap() throws Exception {
        loginWith("maria@example.com", "maria123");
        waitFor(() -> current() instanceof MapActivity);
        assertEquals("1", prefs.getString("UserID", ""));
        assertEquals("1", prefs.getString("UserPaymentVerified", ""));
        // The balance is stored as a float, so it is read with getFloat and compared with zero
        // tolerance.
        assertEquals(1000f, prefs.getFloat("UserBalance", 0), 0);
    }

    @Test
    public void anUnverifiedBikerLoggingInIsSentToVerification() throws Exception {
        // The server's record is changed before login, so its reply marks the mobile as
        // unverified.
        server.find("bikers", "id", "1").put("mobile_verified", "0");
        loginWith("maria@example.com", "maria123");
        waitFor(() -> current() instanceof VerificationActivity);
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsTold() throws Exception {
        loginWith("maria@example.com", "maria124");
        waitFor(() -> dialogText().contains("is wrong"));
        ((EditText) v(R.id.input_email)).setText("");
        // With the email emptied, the result of this click is checked at once with no wait, so the
        // empty-field message must come without a server round trip.
        v(R.id.btn_login).performClick();
        assertTrue(dialogText().contains("fill in all"));
        // The default "0" comes back only if neither attempt stored a UserID.
        assertEquals("0", prefs.getString("UserID", "0"));
    }

    @Test
    public void theSmsCodeVerifiesTheMobileAndAWrongOneIsTold() throws Exception {
        prefs.edit().putString("ProjectID", "1").commit();
        // With no user stored, start shows the signup form whose fields are filled below.
        start();
        ((EditText) v(R.id.input_first_name)).setText("Nikos");
        ((EditText) v(R.id.input_last_name)).setText("Georgiou");
        ((EditText) v(R.id.input_email)).setText("nikos@example.com");
        ((EditText) v(R.id.input_password)).setText("abc123");
        ((EditText) v(R.id.input_reEnterPassword)).setText("abc123");
        ((EditText) ((LinearLayout) v(R.id.input_mobile)).getChildAt(0)).setText("+306998765432");
        v(R.id.btn_signup).performClick();
        waitFor(() -> current() instanceof VerificationActivity);
        // The new biker is expected to get id 2, and the server is asked for the code it sent to
        // that biker.
        String code = server.smsCode("2");
        ((EditText) v(R.id.input_code)).setText(code.equals("0000") ? "0001" : "0000");
        v(R.id.btn_verify).performClick();
        waitFor(() -> dialogText().contains("The code is wrong"));
        ((EditText) v(R.id.input_code)).setText(code);
        v(R.id.btn_verify).performClick();
        waitFor(() -> current() instanceof MapActivity);
        assertEquals("1", prefs.getString("UserMobileVerified", ""));
    }

    @Test
    public void anUnknownBikeNumberIsTold() throws Exception {
        loggedIn();
        start();
        menu(R.string.menu_rentals);
        waitFor(() -> v(R.id.btn_rent) != null);
        v(R.id.btn_rent).performClick();
        idle();
        ((EditText) v(R.id.input_bike_number)).setText("999");
        v(R.id.btn_find_bike).performClick();
        waitFor(() -> dialogText().contains("no bike with this number"));
        assertTrue(current() instanceof NewRentalActivity);
    }

    @Test
    public void aQrCodeOnTheCameraFindsTheBike() throws Exception {
        // Registers camera 0 so the scan screen has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        loggedIn();
        start();
        menu(R.string.menu_rentals);
        waitFor(() -> v(R.id.btn_scanqr) != null);
        v(R.id.btn_scanqr).performClick();
        idle();
        QrScanActivity scan = (QrScanActivity) current();
        // 640 x 480 x 3 / 2 = 460800 bytes, the size of an NV21 preview frame: a 307200-byte luma
        // plane followed by half as many chroma bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // A flat mid-grey frame holds no code, so the first callback must leave the scan screen
        // open.
        java.util.Arrays.fill(frame, (byte) 128);
        shadowOf(scan.camera).invokePreviewCallback(frame);
        assertTrue("no code, no lookup", current() instanceof QrScanActivity);
        // The code for bike label 103 is drawn as a 400 x 400 square centred in the frame: (640 -
        // 400) / 2 = 120 across and (480 - 400) / 2 = 40 down.
        BitMatrix code = new QRCodeWriter().encode("103", BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean black = x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40);
                // Only the luma plane is written, 0 for black and 255 for white; the chroma bytes
                // stay at 128.
                frame[y * 640 + x] = (byte) (black ? 0 : 255);
            }
        }
        shadowOf(scan.camera).invokePreviewCallback(frame);
        waitFor(() -> current() instanceof CompleteNewRentalActivity);
        assertEquals("103", current().getArguments().getString("BikeLabel"));
        assertEquals("2", prefs.getString("StationID", ""));
    }

    @Test
    public void aShakeFindsTheBikeWhoseLockIsHeardStrongest() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered so the shake screen has a sensor to listen to.
        Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        shadowOf(sensors).addSensor(accelerometer);
        loggedIn();
        bluetooth(true);
        // Two locks are heard, with signal values -80 and -45; -45 is the larger, so GNB-102 is
        // the lock expected at the end.
        new BikeLock("GNB-101", "00:11:22:33:44:01", -80);
        new BikeLock("GNB-102", "00:11:22:33:44:02", -45);
        // "0" means no open rental, so the map offers a new one.
        prefs.edit().putString("TheRentalID", "0").commit();
        start();
        ((MapActivity) current()).got_location = "1";
        advance(1500);
        v(R.id.btn_rental_new).performClick();
        idle();
        assertTrue(current() instanceof ShakeActivity);
        // A reading of {0, 9.8, 0} is a phone at rest and must not count as a shake; five seconds
        // later the screen is still waiting.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0}).setTimestamp(1).build());
        advance(5000);
        assertTrue("no shake, no scan", current() instanceof ShakeActivity);
        // {18, 20, 4} has a magnitude of sqrt(324 + 400 + 16), about 27.2, far above the resting
        // 9.8; SCAN_MS then runs the scan window out.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{18, 20, 4}).setTimestamp(2).build());
        advance(ShakeActivity.SCAN_MS);
        waitFor(() -> current() instanceof CompleteNewRentalActivity);
        assertEquals("GNB-102", current().getArguments().getString("BikeTag"));
    }

    void openRental() throws Exception {
        // Rental 2 is open: its end station and end date are "-", and start_ms is now, so elapsed
        // time counts from this point.
        server.db.getJSONArray("rentals").put(new JSONObject().put("id", "2").put("biker_id", "1").put("bike_id", "1")
                .put("start_station_id", "1").put("end_station_id", "-").put("start_date", "2026-12-12 10:00").put("end_date", "-")
                .put("duration", "0").put("cost", "0").put("start_ms", System.currentTimeMillis()));
        // Bike 1 is taken off its station, as it would be while out on a rental.
        server.find("bikes", "id", "1").put("station_id", "-");
        loggedIn();
        start();
        // The position is set and the looper advanced before the complete button is pressed.
        moveTo(40.6300, 22.0700);
        advance(1500);
        v(R.id.btn_rental_complete).performClick();
        waitFor(() -> current() instanceof CompleteRentalActivity);
        // Waits until the rental's details have arrived and been shown, so later checks on the
        // text see them.
        waitFor(() -> ((TextView) v(R.id.rental_info)).getText().length() > 0);
    }

    @Test
    public void completingInsideAStationEndsTheRentalAndChargesIt() throws Exception {
        openRental();
        assertTrue(((TextView) v(R.id.rental_info)).getText().toString().startsWith("Bicycle: 101"));
        // The server's clock jumps 45 minutes; the expected outcome is duration 45, cost 30 and a
        // balance of 1000 - 30 = 970.
        server.advanceMinutes(45);
        advance(5000);
        // This position lies inside station 2, the end station the server is expected to record.
        moveTo(40.6360, 22.0560);
        v(R.id.btn_complete).performClick();
        waitFor(() -> current() instanceof RentalsActivity);
        // TheRentalID goes back to "0" once the rental is closed.
        assertEquals("0", prefs.getString("TheRentalID", ""));
        JSONObject rental = server.find("rentals", "id", "2");
        assertEquals("2", rental.getString("end_station_id"));
        assertEquals("45", rental.getString("duration"));
        assertEquals("30", rental.getString("cost"));
        assertEquals("970", server.find("bikers", "id", "1").getString("balance"));
        assertEquals("2", server.find("bikes", "id", "1").getString("station_id"));
    }

    @Test
    public void outsideEveryStationParkingIsOffered() throws Exception {
        openRental();
        // No moveTo follows openRental, so the position stays at 40.6300, 22.0700, which is
        // outside every station.
        v(R.id.btn_complete).performClick();
        waitFor(() -> dialogText().contains("not inside a station"));
        View park = v(R.id.btn_park);
        assertEquals(View.VISIBLE, park.getVisibility());
        park.performClick();
        idle();
        assertTrue(current() instanceof ParkingActivity);
        assertEquals("2", current().getArguments().getString("rentalID"));
        // Offering parking does not end the rental: its end date is still "-".
        assertEquals("-", server.find("rentals", "id", "2").getString("end_date"));
    }

    /** Top up from the menu; the test plays the browser on the stand-in's payment page. */
    int topUp(String amount) throws Exception {
        loggedIn();
        start();
        menu(R.string.menu_top_up);
        // The amount field is the first child of the dialog's custom view container.
        EditText field = (EditText) ((android.view.ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        field.setText(amount);
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric does not launch the started activity, so the test builds PaymentWVActivity
        // from the same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PaymentWVActivity page = Robolectric.buildActivity(PaymentWVActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.wvBrowser);
        // Redirects are not followed, so the Location header of the reply names the page the
        // payment ends on; reading the header sends the request.
        HttpURLConnection http = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        http.setInstanceFollowRedirects(false);
        String location = http.getHeaderField("Location");
        // Both URLs are fed to onPageStarted in the order a browser would reach them, and the page
        // is expected to finish after the second.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        shadowOf(web).getWebViewClient().onPageStarted(web, location, null);
        assertTrue(page.isFinishing());
        // The page's result code and intent are handed back to the main activity for the intent
        // that started the page.
        shadowOf(activity).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle();
        // Returning the code lets a test tell an approved payment from an unpaid one.
        return shadowOf(page).getResultCode();
    }

    @Test
    public void anApprovedTopUpRaisesTheBalanceShownOnTheProfile() throws Exception {
        server.approvePayments(true);
        assertEquals(Activity.RESULT_OK, topUp("5"));
        assertTrue(current() instanceof UserActivity);
        // The balance text is checked by its prefix, 15 formatted with two decimals in the default
        // locale.
        waitFor(() -> ((TextView) v(R.id.user_balance)).getText().toString().startsWith(String.format("%.2f", 15f)));
        assertEquals(2, server.db.getJSONArray("payments").length());
        // The biker's last name must not appear in any log line written during the flow.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("Papadopoulou")));
    }

    @Test
    public void anUnpaidTopUpIsTold() throws Exception {
        // Without approvePayments, the payment is expected to come back cancelled and the server
        // balance to stay at 1000.
        assertEquals(Activity.RESULT_CANCELED, topUp("5"));
        assertTrue(dialogText().contains("not completed"));
        assertEquals("1000", server.find("bikers", "id", "1").getString("balance"));
    }
}
