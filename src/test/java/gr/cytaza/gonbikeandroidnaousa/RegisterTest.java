/*
 * Drives the registration form. fill() stores a project ID so that start() opens the registration
 * screen, then types into every field. Each test presses the sign-up button and checks the dialog
 * shown, the screen that follows, the preferences written or the server's tables.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class RegisterTest extends AppTestBase {

    void fill(String mobile, String password, String again) throws InterruptedException {
        // commit() writes synchronously, so the project ID is stored before start() reads it;
        // StartTest shows that a stored project without a user opens registration.
        prefs.edit().putString("ProjectID", "1").commit();
        start();
        ((EditText) activity.findViewById(R.id.input_first_name)).setText("Nikos");
        ((EditText) activity.findViewById(R.id.input_last_name)).setText("Georgiou");
        ((EditText) activity.findViewById(R.id.input_email)).setText("nikos@example.com");
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        ((EditText) activity.findViewById(R.id.input_reEnterPassword)).setText(again);
        // The phone widget is a LinearLayout whose first child is the text field, so the number is
        // typed into that child and not into the widget itself.
        IntlPhoneInput phone = activity.findViewById(R.id.input_mobile);
        ((EditText) ((LinearLayout) phone).getChildAt(0)).setText(mobile);
        ((EditText) activity.findViewById(R.id.input_address)).setText("Vermiou 3, Naousa");
        ((EditText) activity.findViewById(R.id.input_birth_year)).setText("1985");
    }

    @Test
    public void registeringStoresTheNewUserAndAsksForTheSmsCode() throws Exception {
        fill("+306998765432", "abc123", "abc123");
        // The terms-of-use dialog must already be showing once the form is open, before sign-up is
        // pressed.
        AlertDialog terms = dialog();
        assertEquals("TERMS OF USE", String.valueOf(org.robolectric.Shadows.shadowOf(terms).getTitle()));
        activity.findViewById(R.id.btn_signup).performClick();
        waitFor(() -> current() instanceof VerificationActivity);
        // The new user gets ID "2" and is stored as unverified, and the server must hold an SMS
        // code for that ID.
        assertEquals("2", prefs.getString("UserID", ""));
        assertEquals("0", prefs.getString("UserMobileVerified", ""));
        assertEquals("+306998765432", prefs.getString("UserMobile", ""));
        assertNotNull(server.smsCode("2"));
    }

    @Test
    public void formMistakesAreToldAndNothingIsSent() throws Exception {
        // A password of letters alone is refused with the "at least 6 letters and digits" message,
        // whereas "abc123" below gets past that check.
        fill("+306998765432", "abcdef", "abcdef");
        activity.findViewById(R.id.btn_signup).performClick();
        assertTrue(dialogText().contains("at least 6 letters and digits"));

        ((EditText) activity.findViewById(R.id.input_reEnterPassword)).setText("abc124");
        ((EditText) activity.findViewById(R.id.input_password)).setText("abc123");
        advance(2000);
        activity.findViewById(R.id.btn_signup).performClick();
        assertTrue(dialogText().contains("do not match"));

        ((EditText) activity.findViewById(R.id.input_reEnterPassword)).setText("abc123");
        ((EditText) ((LinearLayout) activity.findViewById(R.id.input_mobile)).getChildAt(0)).setText("12");
        advance(2000);
        activity.findViewById(R.id.btn_signup).performClick();
        assertTrue(dialogText().contains("valid mobile"));
        idle();
        assertFalse(current() instanceof VerificationActivity);
        // The bikers table still has only its one entry, so none of the three refused attempts
        // created a user.
        assertEquals(1, server.db.getJSONArray("bikers").length());
    }

    @Test
    public void aReplyAfterTheUserHasLeftIsDropped() throws Exception {
        fill("+306998765432", "abc123", "abc123");
        // While this block holds the server's lock, the reply to sign-up is held back until the
        // user has already moved to the projects screen; once idle() lets it through, the app must
        // stay on that screen.
        synchronized (server) {
            activity.findViewById(R.id.btn_signup).performClick();
            menu(R.string.menu_projects);
        }
        idle();
        assertTrue(current() instanceof ProjectsActivity);
    }

    @Test
    public void anAddressTakenAlreadyIsRefused() throws Exception {
        fill("+306998765432", "abc123", "abc123");
        ((EditText) activity.findViewById(R.id.input_email)).setText("maria@example.com");
        activity.findViewById(R.id.btn_signup).performClick();
        waitFor(() -> dialogText().contains("fill in all the information"));
        assertEquals("0", prefs.getString("UserID", "0"));
    }
}
