/*
 * Runs the map screen of a bike-rental app as a fragment. It centres the map on a chosen station,
 * the user's stored position or the project centre, then draws station geofence polygons with
 * bike-count markers. It switches the rental buttons on and off from stored user and rental state.
 * Almost every input is a default SharedPreferences string, where "0" means unset, and the stored
 * geofence and station JSON is read once when the map is ready. onCreateView wires the view,
 * starts a 1.5 s loop that calls setButtons, and schedules a 20 s check that rebuilds the fragment
 * while got_location is not "1"; setButtons may start updateMyPosition, which follows the user
 * every 5 s.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.ui.IconGenerator;
import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnLeftOutListener;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

/**
 * Reaches its buttons two ways: through rootView while onCreateView runs, and through
 * getActivity().findViewById in setButtons and the map callback. Those ids must therefore be in
 * the attached view before the button loop and the map callback run.
 */
public class MapActivity extends MyFragment {

    GoogleMap map;
    /**
     * Receives every lifecycle call forwarded below, so it must be set before onResume or
     * onLowMemory run.
     */
    MapView mMapView;
    /**
     * Handler and runnable for the button-refresh loop, kept as fields so onDestroyView and
     * onDestroy can remove the pending callback.
     */
    Handler handler;
    Runnable runnable;
    /**
     * Parsed in the map callback from stored strings; stations_info_json is read again later by
     * the closest-station click and by the geofence label lookup.
     */
    JSONObject stations_info_json, geofences_json;
    /**
     * String flags holding "0" or "1": update_position is toggled by the location button and read
     * by the follow loop, and checked_location keeps updateMyPosition from starting a second loop
     * on the same instance.
     */
    String update_position = "0", checked_info = "0", checked_location = "0";
    /**
     * Polygon colours are set in onCreateView before the map callback uses them; zoom 16 is used
     * for every camera move and lies inside the 11 to 18 range set on the map.
     */
    int fillColor, strokeColor, zoom = 16;
    /**
     * Assigned only when the map callback runs, so it is null before that point.
     */
    GoogleMap googleMap;

    /**
     * Builds the twelve onboarding pages in display order, alternating the two background colours
     * so that odd pages use appColor and even pages use appColor2.
     */
    private ArrayList<PaperOnboardingPage> getDataForOnboarding() {

        // Integer.toHexString of an opaque colour gives eight hex digits, so 0xFF112233 becomes
        // "#ff112233", a #AARRGGBB form that Color.parseColor accepts.
        String appColor = "#" + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColor));
        String appColor2 = "#" + Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColorDarker));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String projectColor = sharedPreferences.getString("ProjectColor","");
        if (projectColor != null) {
            // Color.parseColor runs before either assignment, so if the stored project colour
            // cannot be parsed, both colours keep their resource values.
            try {
                // The darker page colour is derived from the project colour with factors 0.80f and
                // 1f; appColor takes the project string unchanged.
                appColor2 = "#" + Integer.toHexString(darkerColor(Color.parseColor(projectColor),  0.80f, 1f));
                appColor = projectColor;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Parameters: title, description, background color, two drawables
        PaperOnboardingPage scr1 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_01),
                getResources().getString(R.string.code_slide_text_01),
                Color.parseColor(appColor),
                R.drawable.slide_01, R.drawable.slide_01);
        PaperOnboardingPage scr2 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_02),
                getResources().getString(R.string.code_slide_text_02),
                Color.parseColor(appColor2),
                R.drawable.slide_02, R.drawable.slide_02);
        PaperOnboardingPage scr3 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_03),
                getResources().getString(R.string.code_slide_text_03),
                Color.parseColor(appColor),
                R.drawable.slide_03, R.drawable.slide_03);
        PaperOnboardingPage scr4 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_04),
                getResources().getString(R.string.code_slide_text_04),
                Color.parseColor(appColor2),
                R.drawable.slide_04, R.drawable.slide_04);
        PaperOnboardingPage scr5 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_05),
                getResources().getString(R.string.code_slide_text_05),
                Color.parseColor(appColor),
                R.drawable.slide_05, R.drawable.slide_05);
        PaperOnboardingPage scr6 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_06),
                getResources().getString(R.string.code_slide_text_06),
                Color.parseColor(appColor2),
                R.drawable.slide_06, R.drawable.slide_06);
        PaperOnboardingPage scr7 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_07),
                getResources().getString(R.string.code_slide_text_07),
                Color.parseColor(appColor),
                R.drawable.slide_07, R.drawable.slide_07);
        PaperOnboardingPage scr8 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_08),
                getResources().getString(R.string.code_slide_text_08),
                Color.parseColor(appColor2),
                R.drawable.slide_08, R.drawable.slide_08);
        PaperOnboardingPage scr9 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_09),
                getResources().getString(R.string.code_slide_text_09),
                Color.parseColor(appColor),
                R.drawable.slide_09, R.drawable.slide_09);
        PaperOnboardingPage scr10 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_10),
                getResources().getString(R.string.code_slide_text_10),
                Color.parseColor(appColor2),
                R.drawable.slide_10, R.drawable.slide_10);
        PaperOnboardingPage scr11 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_11),
                getResources().getString(R.string.code_slide_text_11),
                Color.parseColor(appColor),
                R.drawable.slide_11, R.drawable.slide_11);
        // The twelfth page uses the _13 string and drawable resources.
        PaperOnboardingPage scr12 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_13),
                getResources().getString(R.string.code_slide_text_13),
                Color.parseColor(appColor2),
                R.drawable.slide_13, R.drawable.slide_13);
        // Insertion order is the order the pages are shown in.
        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();
        elements.add(scr1);
        elements.add(scr2);
        elements.add(scr3);
        elements.add(scr4);
        elements.add(scr5);
        elements.add(scr6);
        elements.add(scr7);
        elements.add(scr8);
        elements.add(scr9);
        elements.add(scr10);
        elements.add(scr11);
        elements.add(scr12);

        return elements;
    }

    /**
     * Sets up everything in order: buttons and timers, colours, stored coordinates, the onboarding
     * entry point, the camera target, and finally the map. The map callback reads the values
     * prepared here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(this.getActivity());
        View rootView = inflater.inflate(R.layout.activity_map, container, false);

        checkUserRentals();

        // got a location
        got_location = "0";
        // Watchdog that runs after 20000 ms. If got_location is still not "1", it replaces the
        // content with a new MapActivity, which resets the flag and schedules its own check. The
        // rebuild therefore repeats every 20 s until a location arrives. The catch covers
        // getFragmentManager() being null once this fragment is detached.
        android.os.Handler handlerGotLocation = new android.os.Handler();
        handlerGotLocation.postDelayed(new Runnable() {
            public void run() {
                if (got_location.equals("1")==false) {
                    try {
                        Log.wtf("got_location","0");
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_fragment, new MapActivity());
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Log.wtf("got_location","1");
                }
            }
        }, 20000);

        final ImageButton update_location = (ImageButton) rootView.findViewById(R.id.btn_update_location);
        update_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping flips between "1" (green icon, the follow loop moves the camera) and "0"
                // (red icon, the camera stays put).
                if (update_position.equals("1")) {
                    update_location.setImageResource(R.drawable.updatepostionred);
                    update_position = "0";
                } else {
                    update_location.setImageResource(R.drawable.updatepostiongreen);
                    update_position = "1";
                }
            }
        });

        handler = new Handler();
        // Refreshes the buttons every 1500 ms. The exception from setButtons is caught before the
        // re-post, so one failure does not stop the loop. Only removeCallbacks in onDestroyView or
        // onDestroy ends it.
        runnable = new Runnable() {
            @Override
            public void run() {
                Log.wtf("setButtons","run");
                try {
                    setButtons(got_location);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.postDelayed(this, 1500);
            }
        };
        // post queues the first run for a later pass of the main thread, so setButtons first runs
        // after onCreateView has returned.
        handler.post(runnable);

        // One onboarding fragment is built per view and reused by every tap on the info button.
        final PaperOnboardingFragment onBoardingFragment = PaperOnboardingFragment.newInstance(this.getDataForOnboarding());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String projectColor = sharedPreferences.getString("ProjectColor","");

        // Default polygon colours share the same RGB; the stroke has a full alpha byte and the
        // fill a low one, so the area stays see-through.
        strokeColor = 0xffde1002;
        fillColor   = 0x2bde1002;
        // When a project colour is stored, it tints the polygons and the five rental and parking
        // buttons. The stroke comes from darkerColor with factors 1f,1f and the fill with 1f,0.3f.
        if (projectColor != null) {
            try {
                // Parsing happens on this first line, so an unparsable colour leaves the defaults
                // and every button untouched.
                strokeColor = darkerColor(Color.parseColor(projectColor),  1f, 1f);
                fillColor   = darkerColor(Color.parseColor(projectColor),  1f, 0.3f);

                ImageButton btn_parking = (ImageButton) rootView.findViewById(R.id.btn_parking);
                btn_parking.setBackgroundColor(Color.parseColor(projectColor));

                Button btn_rental_complete = (Button) rootView.findViewById(R.id.btn_rental_complete);
                btn_rental_complete.setBackgroundColor(Color.parseColor(projectColor));


                ImageButton btn_rental_new_qr = (ImageButton) rootView.findViewById(R.id.btn_rental_new_qr);
                btn_rental_new_qr.setBackgroundColor(Color.parseColor(projectColor));

                ImageButton btn_rental_new_shake = (ImageButton) rootView.findViewById(R.id.btn_rental_new_shake);
                btn_rental_new_shake.setBackgroundColor(Color.parseColor(projectColor));

                Button btn_rental_new = (Button) rootView.findViewById(R.id.btn_rental_new);
                btn_rental_new.setBackgroundColor(Color.parseColor(projectColor));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Three coordinate pairs that compete for the first camera target, each defaulting to "0"
        // when unset.
        String ProjectLat = sharedPreferences.getString("ProjectLat","0");
        String ProjectLng = sharedPreferences.getString("ProjectLng","0");

        String Latitude = sharedPreferences.getString("latitude","0");
        String Longitude = sharedPreferences.getString("longitude","0");

        String StationLat = sharedPreferences.getString("StationLat","0");
        String StationLng = sharedPreferences.getString("StationLng","0");

        ImageButton btn_info = (ImageButton) rootView.findViewById(R.id.btn_info);
        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses add, not replace, so the map stays underneath while the onboarding pages
                // cover it.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.content_fragment, onBoardingFragment);
                transaction.commit();

                // Swiping past the last page, or back past the first, replaces the whole content
                // with a fresh MapActivity. This discards both the onboarding and this instance.
                onBoardingFragment.setOnRightOutListener(new PaperOnboardingOnRightOutListener() {
                    @Override
                    public void onRightOut() {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        transaction.replace(R.id.content_fragment, new MapActivity());
                        transaction.commit();
                    }
                });

                onBoardingFragment.setOnLeftOutListener(new PaperOnboardingOnLeftOutListener() {
                    @Override
                    public void onLeftOut() {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        transaction.replace(R.id.content_fragment, new MapActivity());
                        transaction.commit();
                    }
                });

            }
        });

        // First-run onboarding: "1" is written before the simulated click, so the pages open
        // automatically only once per install. Later views need a manual tap.
        String ViewedInfo = sharedPreferences.getString("ViewedInfo","0");
        if (ViewedInfo.equals("0")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("ViewedInfo","1");
            editor.apply();
            btn_info.performClick();

        }

        ImageButton btn_stations = (ImageButton) rootView.findViewById(R.id.btn_stations);
        btn_stations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new StationsActivity());
                transaction.commit();
            }
        });

        // Priority is station, then user, then project, and a pair counts only when both parts are
        // not "0". For example, StationLat "40.5" with StationLng "0" falls through to the user
        // pair. A stored value that is not numeric makes Double.parseDouble throw here, outside
        // any try.
        LatLng project_center;
        if (!StationLat.equals("0") && !StationLng.equals("0")) {
            project_center = new LatLng(Double.parseDouble(StationLat), Double.parseDouble(StationLng));
        } else if (!Latitude.equals("0") && !Longitude.equals("0")) {
            project_center = new LatLng(Double.parseDouble(Latitude), Double.parseDouble(Longitude));
        } else {
            project_center = new LatLng(Double.parseDouble(ProjectLat), Double.parseDouble(ProjectLng));
        }

        // MapView needs its lifecycle forwarded: onCreate with the saved state here, plus
        // onResume, onPause, onDestroy and onLowMemory in the overrides below.
        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume(); // needed to get the map to display immediately

        try {
            // Initialising the maps library prepares BitmapDescriptorFactory and
            // CameraUpdateFactory for use; a failure is only logged.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // MAP CODE STARTS HERE
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {

                googleMap = mMap;

                // Finds a view inside the map's own hierarchy by two numeric ids and edits its
                // RelativeLayout params in place, so the cast holds only while that view sits in a
                // RelativeLayout.
                View loc_button = ((View) mMapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) loc_button.getLayoutParams();
                // position on bottom left
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rlp.setMargins(20, 20, 20, 20);

                // Without fine or coarse location permission the callback stops here. No style,
                // zoom limits, camera move, station button or geofences are applied for this
                // instance. setMyLocationEnabled would throw a SecurityException without one of
                // these permissions.
                if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                googleMap.setMyLocationEnabled(true);
                googleMap.setMaxZoomPreference(18);
                googleMap.setMinZoomPreference(11);
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.style_json));

                // First camera move, to the centre chosen in onCreateView, animated over 2000 ms.
                CameraPosition cameraPosition = new CameraPosition.Builder().target(project_center).zoom(zoom).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The default "0" does not parse as a JSON object, so when nothing is stored the
                // matching try block below throws JSONException and is skipped.
                String geofencesLog = sharedPreferences.getString("Geofences","0").toString();
                String stationsInfoStr = sharedPreferences.getString("StationsInfo","0").toString();

                Handler handlerZoomTo = new Handler();
                // Second camera move after 3000 ms, re-reading the user's stored position, which
                // may have changed since onCreateView.
                handlerZoomTo.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            LatLng myLocation = new LatLng(0, 0);

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                            String myLocationLat = sharedPreferences.getString("latitude","0");
                            String myLocationLng = sharedPreferences.getString("longitude","0");
                            // StationLat and StationLng are the values read in onCreateView. When
                            // a station was the target, the camera is already there, so the code
                            // only resets the stored pair to "0". The next map opening then falls
                            // back to the user or project centre.
                            if (!StationLat.equals("0") && !StationLng.equals("0")) {
                                myLocation = new LatLng(Double.parseDouble(StationLat), Double.parseDouble(StationLng));

                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("StationLat","0");
                                editor.putString("StationLng","0");
                                editor.apply();

                            } else {
                                // Without a station target, the camera goes to the latest stored
                                // user position. If either part is "0", it stays on the first
                                // target.
                                if (!myLocationLat.equals("0") && !myLocationLng.equals("0")) {
                                    myLocation = new LatLng(Double.parseDouble(myLocationLat), Double.parseDouble(myLocationLng));

                                    CameraPosition cameraPosition = new CameraPosition.Builder().target(myLocation).zoom(zoom).build();
                                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, 3000);


                try {
                    stations_info_json = new JSONObject(stationsInfoStr);
                    // The closest-station button is wired only when "retunsClosest" is "1"; a
                    // missing key throws and is caught, leaving the button without a listener.
                    if (stations_info_json.getString("retunsClosest").equals("1")) {

                         ImageButton btn_station = (ImageButton)getActivity().findViewById(R.id.btn_station);
                         btn_station.setOnClickListener(new View.OnClickListener() {

                             @Override
                             public void onClick(View v) {
                                 String myLocationLat = null, myLocationLng = null;
                                 try {
                                     // The coordinates are read at click time from the shared
                                     // stations_info_json, not copied when the listener is
                                     // created.
                                     myLocationLat = stations_info_json.getJSONObject("closest").getString("station_lat").toString();
                                     myLocationLng = stations_info_json.getJSONObject("closest").getString("station_lng").toString();
                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }
                                 LatLng myLocation = new LatLng(Double.parseDouble(myLocationLat), Double.parseDouble(myLocationLng));
                                 CameraPosition cameraPosition = new CameraPosition.Builder().target(myLocation).zoom(zoom).build();
                                 googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                             }
                         });

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // A parse failure here skips all polygons and markers; JSON errors part-way
                    // through keep the shapes already added.
                    geofences_json = new JSONObject(geofencesLog);

                    String stationID = "";
                    int i1 = 0, s1 = 0;
                    // Entries are polygon points that arrive consecutively, grouped by station_id.
                    // A group closes when the id changes or at the last entry. Because i1 advances
                    // once per pass, it equals i at the check, and s1 marks where the open group
                    // started. For ids A,A,A,B,B: at i=3 the group 0..2 becomes A's polygon, and
                    // at i=4 entries 3..4 become B's. "count" is re-parsed each pass and must not
                    // exceed the array length.
                    for (int i = 0; i < Integer.parseInt(geofences_json.getString("count")); i++) {
                        String station_id = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("station_id");
                        String fLat = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("lat");
                        String fLng = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("lng");

                        // The first entry seeds the open group's id.
                        if (stationID.equals("")) {
                            stationID = station_id;
                        }

                        // When the id changes, entry i starts the next group and is not part of
                        // this polygon. On the last entry it is appended below.
                        if (!station_id.equals(stationID) || i == Integer.parseInt(geofences_json.getString("count"))-1) {

                            // With these start values, the box comes from the points only when
                            // every coordinate lies between 0 and 99.9.
                            Double min_lat = 99.9, min_lng = 99.9, max_lat = 0d, max_lng = 0d;

                            // Holds entries s1..i1-1. The last group gets one extra slot for entry
                            // i1.
                            LatLng[] points = new LatLng[i1-s1];
                            if (i == Integer.parseInt(geofences_json.getString("count"))-1) {
                                points = new LatLng[i1-s1+1];
                            }
                            // Copies each point of the group and widens the bounding box around
                            // it.
                            for (int ii = s1; ii < i1; ii++) {
                                String pLat = geofences_json.getJSONArray("geofences").getJSONObject(ii).getString("lat");
                                String pLng = geofences_json.getJSONArray("geofences").getJSONObject(ii).getString("lng");

                                if (Double.parseDouble(pLat) < min_lat) {
                                    min_lat = Double.parseDouble(pLat);
                                }
                                if (Double.parseDouble(pLng) < min_lng) {
                                    min_lng = Double.parseDouble(pLng);
                                }
                                if (Double.parseDouble(pLat) > max_lat) {
                                    max_lat = Double.parseDouble(pLat);
                                }
                                if (Double.parseDouble(pLng) > max_lng) {
                                    max_lng = Double.parseDouble(pLng);
                                }

                                points[ii-s1] = new LatLng(Double.parseDouble(pLat),Double.parseDouble(pLng));
                            }

                            // On the last pass, i1 equals i, so the final entry lands at slot
                            // i1-s1.
                            if (i == Integer.parseInt(geofences_json.getString("count"))-1) {
                                // add last point
                                String pLat = geofences_json.getJSONArray("geofences").getJSONObject(i1).getString("lat");
                                String pLng = geofences_json.getJSONArray("geofences").getJSONObject(i1).getString("lng");

                                if (Double.parseDouble(pLat) < min_lat) {
                                    min_lat = Double.parseDouble(pLat);
                                }
                                if (Double.parseDouble(pLng) < min_lng) {
                                    min_lng = Double.parseDouble(pLng);
                                }
                                if (Double.parseDouble(pLat) > max_lat) {
                                    max_lat = Double.parseDouble(pLat);
                                }
                                if (Double.parseDouble(pLng) > max_lng) {
                                    max_lng = Double.parseDouble(pLng);
                                }

                                points[i1-s1] = new LatLng(Double.parseDouble(pLat),Double.parseDouble(pLng));
                            }

                            // The polygon takes its colours from onCreateView and a stroke width
                            // of 5 pixels.
                            googleMap.addPolygon(new PolygonOptions()
                                    .add(points)
                                    .strokeColor(strokeColor)
                                    .strokeWidth(5)
                                    .fillColor(fillColor));

                            // The marker sits at the centre of the group's bounding box; latitudes
                            // 40.10 and 40.30 give 40.20.
                            Double position_lat = (min_lat+max_lat)/2;
                            Double position_lng = (min_lng+max_lng)/2;

                            // The bubble colour comes from the appMainColor resource, not from the
                            // project colour.
                            IconGenerator iconFactory = new IconGenerator(getContext());
                            int bc = getContext().getResources().getColor(R.color.appMainColor);
                            iconFactory.setColor(bc);
                            iconFactory.setTextAppearance(R.style.iconGenText);

                            String stationLabel = "";
                            String availableBikes = "";
                            try {
                                // The lookup key is the id of the group being closed, since
                                // stationID is reassigned only after the marker is added. If count
                                // is "0" or the lookup throws, label and bike count stay empty.
                                if (stations_info_json.getString("count").equals("0")==false) {
                                    availableBikes = stations_info_json.getJSONObject("stations").getJSONObject(stationID).getString("available_bikes");
                                    stationLabel = stations_info_json.getJSONObject("stations").getJSONObject(stationID).getString("station_label");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String stationMarkerCode = "<p style=\"width:100%; text-align:center\">"+stationLabel+"</p><h1 style=\"width:100%; text-align:center\"><strong>"+availableBikes+"</strong></h1><p style=\"width:100%; text-align:center\">"+getResources().getString(R.string.code_available_bikes_label)+"</p>";
                            // Picks the text: "0" shows the no-bikes message, "1" shows the number
                            // with the singular label, and anything else, including an empty
                            // count, shows the number with the plural label.
                            if (availableBikes.equals("0")) {
                                stationMarkerCode = "<p style=\"width:100%; text-align:center\">"+stationLabel+"</p><p style=\"width:100%; text-align:center\">"+getResources().getString(R.string.code_no_available_bikes_label)+"</p>";
                            }
                            if (availableBikes.equals("1")) {
                                stationMarkerCode = "<p style=\"width:100%; text-align:center\">"+stationLabel+"</p><h1 style=\"width:100%; text-align:center\"><strong>"+availableBikes+"</strong></h1><p style=\"width:100%; text-align:center\">"+getResources().getString(R.string.code_available_bike_label)+"</p>";
                            }
                            // Html.fromHtml turns the markup into styled text that IconGenerator
                            // draws as a bubble bitmap. The generator's anchor values line the
                            // bubble's tip up with the centre point.
                            MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(Html.fromHtml(stationMarkerCode)))).position(new LatLng(position_lat, position_lng)).anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
                            googleMap.addMarker(markerOptions);

                            // The next group starts at the current index with the current entry's
                            // id.
                            s1 = i1;
                            stationID = station_id;
                        }
                        i1++;

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        return rootView;
    }

    /**
     * setButtons calls this every 1.5 s during an active rental. The flag lets only the first call
     * start a loop, and it is never reset, so each instance runs at most one. The first pass comes
     * after 100 ms, later passes every 5000 ms. Returning without re-posting when the fragment is
     * no longer added ends the loop.
     */
    public void updateMyPosition(final Context context) {

        if (checked_location.equals("0")==false) {
            return;
        }
        checked_location = "1";

        // This handler is local, so the loop ends itself once the fragment is gone.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                try {
                    // update position
                    if (update_position.equals("1")) {
                        // The camera moves only while following is on and both stored coordinates
                        // are not "0"; otherwise the pass does nothing but schedule the next.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        String myLocationLat = sharedPreferences.getString("latitude","0");
                        String myLocationLng = sharedPreferences.getString("longitude","0");
                        if (myLocationLat.equals("0")==false && myLocationLng.equals("0")==false) {
                            LatLng myLocation = new LatLng(Double.parseDouble(myLocationLat), Double.parseDouble(myLocationLng));
                            CameraPosition cameraPosition = new CameraPosition.Builder().target(myLocation).zoom(zoom).build();
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                        }
                    }
                } catch (Error e) {
                    e.printStackTrace();
                }
                handler.postDelayed(this, 5000);
            }
        }, 100);
    }

    /**
     * Sets which buttons are visible from stored user state and the location flag, then
     * re-attaches all click listeners. It runs every 1.5 s, so each call replaces the listeners
     * set by the one before.
     */
    public void setButtons(String value) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String TheRentalID = sharedPreferences.getString("TheRentalID","-1");
        String myId = sharedPreferences.getString("UserID","0");
        String p = sharedPreferences.getString("UserPaymentVerified","0");
        String m = sharedPreferences.getString("UserMobileVerified","0");

        // A missing user id or an unverified payment or mobile number hides every rental control
        // and shows the location search animation, whatever the other values are.
        if (myId.equals("0") || p.equals("0") || m.equals("0")) {
            //rental button
            Button btn_rental_complete = (Button)getActivity().findViewById(R.id.btn_rental_complete);
            btn_rental_complete.setVisibility(View.GONE);

            Button btn_rental_new = (Button)getActivity().findViewById(R.id.btn_rental_new);
            btn_rental_new.setVisibility(View.GONE);

            ImageButton btn_rental_new_qr = (ImageButton)getActivity().findViewById(R.id.btn_rental_new_qr);
            btn_rental_new_qr.setVisibility(View.GONE);

            ImageButton btn_rental_new_shake = (ImageButton)getActivity().findViewById(R.id.btn_rental_new_shake);
            btn_rental_new_shake.setVisibility(View.GONE);

            ImageButton parking = (ImageButton)getActivity().findViewById(R.id.btn_parking);
            parking.setVisibility(View.GONE);

            // search location
            GifTextView search_location = (GifTextView)getActivity().findViewById(R.id.search_location);
            search_location.setVisibility(View.VISIBLE);

            //location button
            ImageButton btn_update_location = (ImageButton)getActivity().findViewById(R.id.btn_update_location);
            btn_update_location.setVisibility(View.GONE);
        } else if (value.equals("1")) {
            // "-1" is the default when no rental id is stored and gives the same layout as an
            // unverified user.
            if (TheRentalID.equals("-1")) {
                //rental button
                Button btn_rental_complete = (Button)getActivity().findViewById(R.id.btn_rental_complete);
                btn_rental_complete.setVisibility(View.GONE);

                Button btn_rental_new = (Button)getActivity().findViewById(R.id.btn_rental_new);
                btn_rental_new.setVisibility(View.GONE);

                ImageButton btn_rental_new_qr = (ImageButton)getActivity().findViewById(R.id.btn_rental_new_qr);
                btn_rental_new_qr.setVisibility(View.GONE);

                ImageButton btn_rental_new_shake = (ImageButton)getActivity().findViewById(R.id.btn_rental_new_shake);
                btn_rental_new_shake.setVisibility(View.GONE);

                ImageButton parking = (ImageButton)getActivity().findViewById(R.id.btn_parking);
                parking.setVisibility(View.GONE);

                // search location
                GifTextView search_location = (GifTextView)getActivity().findViewById(R.id.search_location);
                search_location.setVisibility(View.VISIBLE);

                //location button
                ImageButton btn_update_location = (ImageButton)getActivity().findViewById(R.id.btn_update_location);
                btn_update_location.setVisibility(View.GONE);
            } else if (TheRentalID.equals("0")) {
                //rental button
                Button btn_rental_complete = (Button)getActivity().findViewById(R.id.btn_rental_complete);
                // A stored id of "0" shows only the new-rental button and hides the search
                // animation.
                btn_rental_complete.setVisibility(View.GONE);

                Button btn_rental_new = (Button)getActivity().findViewById(R.id.btn_rental_new);
                btn_rental_new.setVisibility(View.VISIBLE);

                ImageButton btn_rental_new_qr = (ImageButton)getActivity().findViewById(R.id.btn_rental_new_qr);
                btn_rental_new_qr.setVisibility(View.GONE);

                ImageButton btn_rental_new_shake = (ImageButton)getActivity().findViewById(R.id.btn_rental_new_shake);
                btn_rental_new_shake.setVisibility(View.GONE);

                ImageButton parking = (ImageButton)getActivity().findViewById(R.id.btn_parking);
                parking.setVisibility(View.GONE);

                // search location
                GifTextView search_location = (GifTextView)getActivity().findViewById(R.id.search_location);
                search_location.setVisibility(View.GONE);

                //location button
                ImageButton btn_update_location = (ImageButton)getActivity().findViewById(R.id.btn_update_location);
                btn_update_location.setVisibility(View.GONE);
            } else {

                //rental button
                Button btn_rental_complete = (Button)getActivity().findViewById(R.id.btn_rental_complete);
                // Any other id counts as an active rental: the complete button and the location
                // toggle show, and the follow loop is started.
                btn_rental_complete.setVisibility(View.VISIBLE);

                Button btn_rental_new = (Button)getActivity().findViewById(R.id.btn_rental_new);
                btn_rental_new.setVisibility(View.GONE);

                ImageButton btn_rental_new_qr = (ImageButton)getActivity().findViewById(R.id.btn_rental_new_qr);
                btn_rental_new_qr.setVisibility(View.GONE);

                ImageButton btn_rental_new_shake = (ImageButton)getActivity().findViewById(R.id.btn_rental_new_shake);
                btn_rental_new_shake.setVisibility(View.GONE);

                ImageButton parking = (ImageButton)getActivity().findViewById(R.id.btn_parking);
                parking.setVisibility(View.GONE);

                // search location
                GifTextView search_location = (GifTextView)getActivity().findViewById(R.id.search_location);
                search_location.setVisibility(View.GONE);

                //location button
                ImageButton btn_update_location = (ImageButton)getActivity().findViewById(R.id.btn_update_location);
                btn_update_location.setVisibility(View.VISIBLE);
                // Calls after the first do nothing because of the checked_location guard.
                updateMyPosition(getContext());
            }
        }

        Button btn_rental_complete = (Button)getActivity().findViewById(R.id.btn_rental_complete);
        final String finalTheRentalID = TheRentalID;
        btn_rental_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                CompleteRentalActivity activity = new CompleteRentalActivity();
                Bundle bundle = new Bundle();
                // Passes the rental id read from preferences during this refresh to the completion
                // screen.
                bundle.putString("rentalID", finalTheRentalID);
                activity.setArguments(bundle);
                transaction.replace(R.id.content_fragment, activity);
                transaction.commit();

            }
        });

        ImageButton btn_rental_new_qr = (ImageButton)getActivity().findViewById(R.id.btn_rental_new_qr);
        btn_rental_new_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without camera permission the tap only requests it, with request code 12345, so
                // the scanner opens on a later tap once permission is granted.
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 12345);
                } else {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.content_fragment, new QrScanActivity());
                    transaction.commit();

                }

            }
        });

        ImageButton btn_rental_new_shake = (ImageButton)getActivity().findViewById(R.id.btn_rental_new_shake);
        // Both the shake button and the new-rental button open ShakeActivity.
        btn_rental_new_shake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new ShakeActivity());
                transaction.commit();
            }
        });

        Button btn_rental_new = (Button)getActivity().findViewById(R.id.btn_rental_new);
        btn_rental_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new ShakeActivity());
                transaction.commit();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        // The map is paused before super.onPause, the reverse of onResume, where super runs first.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // handler is null when onCreateView never ran, and the catch covers that. Removing the
        // loop here too stops it when the fragment is destroyed without onDestroyView running
        // first.
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The null check lets the fragment be destroyed even when no view was ever inflated.
        if (mMapView != null) {
            mMapView.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        try {
            // Stops the button loop once the view is gone, because setButtons looks up views that
            // no longer exist.
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passes the low-memory signal on to the MapView, which needs this forwarding.
        mMapView.onLowMemory();
    }
}
