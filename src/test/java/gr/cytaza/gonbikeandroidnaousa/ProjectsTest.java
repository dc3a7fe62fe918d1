/*
 * Checks the project list screen and what choosing a project does. projects() opens the list,
 * directly on start or else through the menu, and waits for its adapter. Each test then clicks a
 * row and checks the screen that follows and the preferences written.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProjectsTest extends AppTestBase {

    ListView projects() throws InterruptedException {
        start();
        if (!(current() instanceof ProjectsActivity)) {
            menu(R.string.menu_projects);
        }
        ListView list = activity.findViewById(R.id.projects_list);
        // Rows are read from the adapter, which can still be null right after the screen opens, so
        // the tests wait for it first.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void pickingAProjectStoresItAndGoesOnToRegistration() throws Exception {
        ListView list = projects();
        // Row index 1 is the second project, and every field of that project must land in
        // preferences. With no stored user the choice goes on to registration, while the next
        // test, with a user, goes to the map.
        list.getAdapter().getView(1, null, list).performClick();
        waitFor(() -> current() instanceof RegisterActivity);
        assertEquals("2", prefs.getString("ProjectID", ""));
        assertEquals("Veria", prefs.getString("ProjectLabel", ""));
        assertEquals("#1565C0", prefs.getString("ProjectColor", ""));
        assertEquals("40.5240", prefs.getString("ProjectLat", ""));
        assertEquals("veria.png", prefs.getString("ProjectInvoiceLogo", ""));
    }

    @Test
    public void aStoredUserGoesOnToTheMapWithItsStations() throws Exception {
        loggedIn();
        ListView list = projects();
        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> current() instanceof MapActivity);
        assertTrue(prefs.getString("StationsInfo", "").contains("Town Hall"));
        assertTrue(prefs.getString("Geofences", "").contains("\"count\":\"12\""));
    }
}
