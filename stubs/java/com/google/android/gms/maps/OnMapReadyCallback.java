// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps: the served 17.0.0 is
// androidx-based and renders through Play services, so it can't run here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
