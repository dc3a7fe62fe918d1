// Stand-in for Google Play services maps (not served, cannot run here): see MapView.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
