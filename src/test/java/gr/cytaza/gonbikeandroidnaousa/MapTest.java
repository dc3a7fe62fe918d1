/*
 * Checks MapActivity after a logged-in user picks project 1 from the projects menu. It covers what
 * is drawn for the stations and which buttons show as the position, the open rental and the
 * verification flag change. It also checks how the camera follows the position. Each test sets the
 * position with moveTo and then moves the looper clock with advance before checking.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.ramotion.paperonboarding.PaperOnboardingFragment;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MapTest extends AppTestBase {

    /** Picks project 1 from the menu, as a logged-in user, which opens the map. */
    MapActivity map() throws Exception {
        loggedIn();
        start();
        menu(R.string.menu_projects);
        waitFor(() -> activity.findViewById(R.id.projects_list) != null
                && ((android.widget.ListView) activity.findViewById(R.id.projects_list)).getAdapter() != null);
        android.widget.ListView list = activity.findViewById(R.id.projects_list);
        // The first row's view is built and clicked, which picks project 1 and opens the map.
        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> current() instanceof MapActivity);
        return (MapActivity) current();
    }

    int shown(int id) {
        // Reads from the activity's whole view tree, not only from the current screen.
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void theMapShowsEachStationAndTheNewRentalButtonOnceThePositionIsKnown() throws Exception {
        MapActivity map = map();
        // Three stations give three polygons and three markers, and the first station's area has
        // four corners.
        assertEquals(3, map.googleMap.polygons.size());
        assertEquals(4, map.googleMap.polygons.get(0).getPoints().size());
        assertEquals(3, map.googleMap.markers.size());
        LatLng marker = map.googleMap.markers.get(0).getPosition();
        // The first marker sits at 40.6294, 22.0681, the project position stored by loggedIn.
        assertEquals(40.6294, marker.latitude, 1e-6);
        assertEquals(22.0681, marker.longitude, 1e-6);
        assertEquals(View.VISIBLE, shown(R.id.search_location));

        moveTo(40.6293, 22.0680);
        advance(1500);
        assertEquals("1", map.got_location);
        // The position is stored as a string, here "40.6293".
        assertEquals("40.6293", prefs.getString("latitude", ""));
        assertEquals("0", prefs.getString("TheRentalID", ""));
        assertEquals(View.VISIBLE, shown(R.id.btn_rental_new));
        // Once the position is known, the search indicator hides and only the new-rental button
        // shows.
        assertEquals(View.GONE, shown(R.id.search_location));
        assertEquals(View.GONE, shown(R.id.btn_rental_complete));

        // the closest station follows the position
        advance(5000);
        moveTo(40.6210, 22.0830);
        // Moving to 40.6210, 22.0830 must make station 3 the one stored in StationsInfo.
        waitFor(() -> prefs.getString("StationsInfo", "").contains("\"station_id\":\"3\",\"station_lat\""));
    }

    @Test
    public void anOpenRentalShowsTheCompleteButtonAndAnUnverifiedUserNone() throws Exception {
        server.db.getJSONArray("rentals").put(new JSONObject().put("id", "2").put("biker_id", "1").put("bike_id", "1")
                .put("start_station_id", "1").put("end_station_id", "-").put("start_date", "2026-12-12 10:00").put("end_date", "-")
                .put("duration", "0").put("cost", "0").put("start_ms", System.currentTimeMillis()));
        map();
        moveTo(40.6293, 22.0680);
        advance(1500);
        assertEquals("2", prefs.getString("TheRentalID", ""));
        assertEquals(View.VISIBLE, shown(R.id.btn_rental_complete));
        assertEquals(View.GONE, shown(R.id.btn_rental_new));
        // during a rental the map can follow the position
        MapActivity map = (MapActivity) current();
        // btn_update_location makes the camera follow, so it moves to the next fix.
        v(R.id.btn_update_location).performClick();
        advance(5000);
        moveTo(40.6210, 22.0830);
        advance(5000);
        assertEquals(40.6210, map.googleMap.getCameraPosition().target.latitude, 1e-6);

        prefs.edit().putString("UserMobileVerified", "0").commit();
        advance(1500);
        // Clearing the mobile verification hides the rental buttons and shows the search indicator
        // again.
        assertEquals(View.GONE, shown(R.id.btn_rental_complete));
        assertEquals(View.VISIBLE, shown(R.id.search_location));

        // a map that has been left follows the position no more
        menu(R.string.menu_stations);
        // After the map is left for the stations screen, a new stored latitude must not move the
        // old map's camera.
        prefs.edit().putString("latitude", "40.6300").commit();
        advance(5000);
        assertEquals(40.6210, map.googleMap.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void theFirstMapShowsTheSlidesAndTheClosestStationButtonCentresOnIt() throws Exception {
        MapActivity map = map();
        moveTo(40.6362, 22.0561);
        idle();
        prefs.edit().putString("ViewedInfo", "0").commit();
        menu(R.string.menu_map);
        // The map is the first fragment; the onboarding slides lie over it because ViewedInfo was
        // set to "0".
        MapActivity again = (MapActivity) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PaperOnboardingFragment));
        again.getView().findViewById(R.id.btn_station).performClick();
        // The closest station to 40.6362, 22.0561 is centred at 40.6360.
        assertEquals(40.6360, again.googleMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(0xffde1002, again.darkerColor(0xffde1002, 1f, 1f));
        // The expected values scale each colour channel by the second argument and the alpha by
        // the third, rounded: 255 x 0.3 = 76.5 gives 0x4d, and 0xde = 222 x 0.8 = 177.6 gives
        // 0xb2.
        assertEquals(0x4dde1002, again.darkerColor(0xffde1002, 1f, 0.3f));
        assertEquals(0xffb20d02, again.darkerColor(0xffde1002, 0.8f, 1f));
    }
}
