/*
 * Checks which screen the app opens first, given what preferences hold. Nothing stored gives the
 * project list with its two projects, and a stored project alone gives registration. A stored
 * logged-in user gives the map, or verification when UserMobileVerified is "0".
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartListsTheProjects() throws Exception {
        start();
        assertTrue(current() instanceof ProjectsActivity);
        // Rows can only be read once the list's adapter is set, so the test waits for it.
        waitFor(() -> ((ListView) activity.findViewById(R.id.projects_list)).getAdapter() != null);
        assertEquals(Arrays.asList("Naousa", "Veria"), rows(activity.findViewById(R.id.projects_list)));
    }

    @Test
    public void storedProjectAndUserOpenTheMap() throws Exception {
        loggedIn();
        start();
        assertTrue(current() instanceof MapActivity);
    }

    @Test
    public void storedUnverifiedUserOpensVerification() throws Exception {
        loggedIn();
        // The same stored user with this flag at "0" must open verification instead of the map.
        prefs.edit().putString("UserMobileVerified", "0").commit();
        start();
        assertTrue(current() instanceof VerificationActivity);
    }

    @Test
    public void storedProjectWithoutUserOpensRegistration() throws Exception {
        prefs.edit().putString("ProjectID", "1").commit();
        start();
        assertTrue(current() instanceof RegisterActivity);
    }
}
