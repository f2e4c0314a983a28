// Stand-in for com.google.maps.android.clustering.ClusterItem (android-maps-utils: the served 0.5
// renders through the real play-services-maps, which can't run here).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
