// Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer (android-maps-utils: the served 0.5
// renders through the real play-services-maps, which can't run here).
// Puts one marker per cluster, or one per item where the cluster is not drawn as a cluster, and
// remembers which marker stands for what.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final ClusterManager<T> clusterManager;
    private final Map<Marker, T> itemMarkers = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    /**
     * Called before the marker of a single item is added; the options already hold its position,
     * title and snippet.
     */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > MIN_CLUSTER_SIZE;
    }

    /**
     * Replaces the markers drawn so far with those of the given clusters.
     */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : new ArrayList<>(itemMarkers.keySet())) {
            clusterManager.getMarkerCollection().remove(marker);
        }
        for (Marker marker : new ArrayList<>(clusterMarkers.keySet())) {
            clusterManager.getClusterMarkerCollection().remove(marker);
        }
        itemMarkers.clear();
        clusterMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                Marker marker = clusterManager.getClusterMarkerCollection().addMarker(
                        new MarkerOptions().position(cluster.getPosition()));
                clusterMarkers.put(marker, cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition())
                            .title(item.getTitle()).snippet(item.getSnippet());
                    onBeforeClusterItemRendered(item, markerOptions);
                    itemMarkers.put(clusterManager.getMarkerCollection().addMarker(markerOptions), item);
                }
            }
        }
    }

    /**
     * The cluster a cluster marker stands for, or null.
     */
    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    /**
     * The item an item marker stands for, or null.
     */
    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }
}
