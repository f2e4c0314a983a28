// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps: the served
// 17.0.0 is androidx-based and renders through Play services, so it can't run here). Names the
// drawable a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
