// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps: the served 17.0.0 is
// androidx-based and renders through Play services, so it can't run here).
// Keeps the markers, the camera and the shown info window in memory; the perform... methods do what
// a tap on the map, a marker or the info window does.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(View view) {
        this.view = view;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes every marker.
     */
    public final void clear() {
        markers.clear();
        infoWindowMarker = null;
        infoWindow = null;
    }

    /**
     * Moves the camera at once; the camera idle listener hears of it after the current message.
     * Fitting bounds needs the map's size, so it throws IllegalStateException before layout.
     */
    public final void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            cameraPosition = CameraPosition.fromLatLngZoom(update.target, clampZoom(update.zoom));
        } else {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            cameraPosition = CameraPosition.fromLatLngZoom(update.bounds.getCenter(), zoomToFit(update.bounds,
                    Math.max(1, view.getWidth() - 2 * update.padding), Math.max(1, view.getHeight() - 2 * update.padding)));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    private float zoomToFit(LatLngBounds bounds, int width, int height) {
        // The world is 256 dp wide at zoom 0 and doubles with each zoom level.
        float worldAtZoom0 = 256 * view.getResources().getDisplayMetrics().density;
        double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double spanY = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoom = MAX_ZOOM;
        if (spanX > 0) {
            zoom = Math.min(zoom, Math.log(width / (worldAtZoom0 * spanX)) / Math.log(2));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, Math.log(height / (worldAtZoom0 * spanY)) / Math.log(2));
        }
        return clampZoom((float) zoom);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * The markers on the map, in the order they were added.
     */
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * The marker whose info window is shown, or null.
     */
    public final Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /**
     * The view the info window adapter gave for the shown info window, or null.
     */
    public final View getInfoWindowView() {
        return infoWindow;
    }

    /**
     * Called by Marker.remove().
     */
    public final void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoWindowMarker) {
            infoWindowMarker = null;
            infoWindow = null;
        }
    }

    /**
     * Called by Marker.showInfoWindow(). The adapter's getInfoWindow is asked first, then
     * getInfoContents; without a view and without a title nothing is shown.
     */
    public final void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window != null || marker.getTitle() != null) {
            infoWindowMarker = marker;
            infoWindow = window;
        }
    }

    /**
     * A tap on the map: closes the info window and tells the map click listener.
     */
    public final void performMapClick(LatLng point) {
        infoWindowMarker = null;
        infoWindow = null;
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /**
     * A tap on a marker: unless the marker click listener consumes it, the camera centres on the
     * marker and its info window opens.
     */
    public final void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
        showInfoWindow(marker);
    }

    /**
     * A tap on the shown info window.
     */
    public final void performInfoWindowClick() {
        if (infoWindowMarker != null && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
