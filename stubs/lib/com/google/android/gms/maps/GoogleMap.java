// Stand-in for Google Play services' GoogleMap (not served, cannot run here): keeps the camera,
// zoom limits, polygons and markers it is given, and has its MapView draw them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public final List<PolygonOptions> polygons = new ArrayList<>();
    public final List<MarkerOptions> markers = new ArrayList<>();
    private final MapView view;
    private CameraPosition camera;
    private float minZoom = 2, maxZoom = 21;
    private boolean myLocationEnabled;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.showMyLocationButton(enabled);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public boolean setMapStyle(MapStyleOptions options) {
        return options != null;
    }

    /**
     * The duration is ignored: the camera jumps at once, with its zoom clamped, and onFinish runs
     * before this returns, where the real map animates and calls back later.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition p = update.position;
        camera = new CameraPosition(p.target, Math.max(minZoom, Math.min(maxZoom, p.zoom)));
        view.invalidate();
        if (callback != null) callback.onFinish();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Returns nothing here, where the real call returns a Polygon.
     */
    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
        view.invalidate();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }
}
