// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps: the
// served 17.0.0 is androidx-based and renders through Play services, so it can't run here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
