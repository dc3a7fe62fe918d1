// Stand-in for Google Play services' MapView (not served, cannot run here): hands out one GoogleMap
// on the main thread, holds the child views with ids 1 and 2 (the my-location button) that callers look up,
// and draws the map's polygons and markers on a plain background around the camera target. Its
// lifecycle calls have nothing to start or release.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

/**
 * Touch does nothing here, since there is no pan or zoom gesture, unlike the real view.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final ImageView myLocationButton;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(236, 234, 226));
        RelativeLayout controls = new RelativeLayout(context);
        View compass = new View(context);
        compass.setId(1);
        controls.addView(compass, new RelativeLayout.LayoutParams(0, 0));
        myLocationButton = new ImageView(context);
        myLocationButton.setId(2);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setVisibility(GONE);
        controls.addView(myLocationButton, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /** As the real one, answers later on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    void showMyLocationButton(boolean show) {
        myLocationButton.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        if (camera == null) return;
        for (PolygonOptions polygon : map.polygons) {
            Path path = new Path();
            for (LatLng p : polygon.getPoints()) {
                float[] xy = project(p, camera);
                if (path.isEmpty()) path.moveTo(xy[0], xy[1]);
                else path.lineTo(xy[0], xy[1]);
            }
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(polygon.getStrokeWidth());
            paint.setColor(polygon.getStrokeColor());
            canvas.drawPath(path, paint);
        }
        for (MarkerOptions marker : map.markers) {
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().bitmap;
            // A marker with no icon is skipped here, where the real map draws its default pin.
            if (icon == null) continue;
            float[] xy = project(marker.getPosition(), camera);
            canvas.drawBitmap(icon, xy[0] - icon.getWidth() * marker.getAnchorU(), xy[1] - icon.getHeight() * marker.getAnchorV(), null);
        }
    }

    /** Web Mercator, 256 px tiles scaled by the screen density, centred on the camera target. */
    private float[] project(LatLng p, CameraPosition camera) {
        // Only target and zoom shape the drawing, with no tiles and no tilt or bearing, unlike the
        // real map.
        double scale = 256 * Math.pow(2, camera.zoom) * getResources().getDisplayMetrics().density;
        double x = (p.longitude - camera.target.longitude) / 360 * scale;
        double y = (mercatorY(camera.target.latitude) - mercatorY(p.latitude)) / (2 * Math.PI) * scale;
        return new float[]{(float) (getWidth() / 2.0 + x), (float) (getHeight() / 2.0 + y)};
    }

    private static double mercatorY(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }
}
