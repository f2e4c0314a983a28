// Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps: the served 17.0.0 is
// androidx-based and renders through Play services, so it can't run here).
// Either a target with a zoom, or bounds to fit with a padding; GoogleMap.moveCamera applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
