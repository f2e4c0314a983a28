// Stand-in for com.google.maps.android.clustering.Cluster (android-maps-utils: the served 0.5
// renders through the real play-services-maps, which can't run here).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
