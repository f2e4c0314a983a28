// Stand-in for com.google.android.gms.maps.GoogleMapOptions (play-services-maps: the served 17.0.0 is
// androidx-based and renders through Play services, so it can't run here).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    /**
     * A plain boolean, so an unset value reads as false; the public class keeps a Boolean that
     * stays null until set.
     */
    boolean liteMode;
    Boolean compassEnabled;
    Boolean rotateGesturesEnabled;
    Boolean tiltGesturesEnabled;
    Boolean mapToolbarEnabled;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }
}
