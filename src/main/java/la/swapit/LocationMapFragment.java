/*
 * Shows one or more locations as pins on a MapView that the fragment creates itself and keeps
 * alive by forwarding lifecycle calls to it. The locations are serialized into the arguments
 * through a payload wrapper along with title, snippet, thumbnail and two flags. onCreate restores
 * them, onCreateView builds the MapView, and onMapReady stores the map, configures it and draws
 * the markers. In lite mode with clickToDetail, a tap on the map or on a marker opens a detail
 * screen with the same data. In full mode a custom info window shows the title, snippet and
 * thumbnail.
 */
package la.swapit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import debug.log.Logger;
import la.swapit.model.Location2;
import la.swapit.endpoint.payload.ItemListPayload;
import la.swapit.utils.AppUtils;
import la.swapit.utils.LocationUtils;

public class LocationMapFragment extends Fragment implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback {
    private static final String EXTRA_LOCATIONS = "EXTRA_LOCATIONS";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_SNIPPET = "EXTRA_SNIPPET";
    private static final String EXTRA_THUMBNAIL = "EXTRA_THUMBNAIL";
    private static final String EXTRA_CLICK_TO_DETAIL = "EXTRA_CLICK_TO_DETAIL";
    private static final String EXTRA_LITE_MODE = "EXTRA_LITE_MODE";

    private GoogleMap map;
    private MapView mapView;
    private List<Location2> locations;
    private String title, snippet, thumbnailUrl;
    private boolean clickToDetail = false;
    /**
     * This initial value is always overwritten in onCreate, where a missing argument gives false.
     */
    private boolean liteMode = true;

    public static LocationMapFragment newInstance(List<Location2> locations,
                                                  String title,
                                                  String snippet,
                                                  String thumbnailUrl,
                                                  boolean clickToDetail,
                                                  boolean liteMode) {
        Bundle arguments = new Bundle();
        // The list is wrapped in ItemListPayload and serialized so the Bundle can hold it;
        // onCreate reverses this and reads .list.
        arguments.putSerializable(EXTRA_LOCATIONS, AppUtils.serialize(new ItemListPayload(locations)));
        arguments.putString(EXTRA_TITLE, title);
        arguments.putString(EXTRA_SNIPPET, snippet);
        arguments.putString(EXTRA_THUMBNAIL, thumbnailUrl);
        arguments.putBoolean(EXTRA_CLICK_TO_DETAIL, clickToDetail);
        arguments.putBoolean(EXTRA_LITE_MODE, liteMode);

        LocationMapFragment fragment = new LocationMapFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static LocationMapFragment newSingleInstance(Location2 location) {
        List<Location2> locations = new ArrayList<>(1);
        locations.add(location);
        // A single pin with no title, snippet or thumbnail, no click-through to the detail screen,
        // and lite mode.
        return newInstance(locations, null, null, null, false, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("onCreate");
        locations = AppUtils.deserialize(getArguments().getSerializable(EXTRA_LOCATIONS), ItemListPayload.class).list;
        title = getArguments().getString(EXTRA_TITLE);
        snippet = getArguments().getString(EXTRA_SNIPPET);
        thumbnailUrl = getArguments().getString(EXTRA_THUMBNAIL);
        clickToDetail = getArguments().getBoolean(EXTRA_CLICK_TO_DETAIL, false);
        liteMode = getArguments().getBoolean(EXTRA_LITE_MODE, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("onCreateView");
        setHasOptionsMenu(true);
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        if (liteMode) {
            mapOptions.liteMode(true).compassEnabled(false).rotateGesturesEnabled(false).tiltGesturesEnabled(false).mapToolbarEnabled(false);
        }
        mapView = new MapView(getContext(), mapOptions);
        // The MapView needs onCreate with the saved state before getMapAsync; the later lifecycle
        // overrides forward the rest of the calls.
        mapView.onCreate(savedInstanceState);
        // The map arrives later in onMapReady; until then map is null.
        mapView.getMapAsync(this);
        return mapView;
    }

    public void updateLocation(Location2 location) {
        // Before the map is ready the call is ignored and the location list is left unchanged.
        if (map != null) {
            locations.clear();
            locations.add(location);

            // Clearing the map removes the old markers before refreshMarkers draws the single new
            // one.
            map.clear();
            refreshMarkers();
        }
    }

    /**
     * Manipulates the map when it's available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        setupMap();
        refreshMarkers();
    }

    private void setupMap() {
        if (!liteMode) {
            // The map's my-location layer needs location permission to be granted beforehand.
            map.setMyLocationEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(true);

            map.setInfoWindowAdapter(new MarkerInfoAdapter(getContext()));
        } else {
            if (clickToDetail) {
                // The casts choose the listener interface; in full mode no click listeners are
                // set, so the map keeps its default tap behaviour.
                map.setOnMapClickListener((GoogleMap.OnMapClickListener) this);
                map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) this);
            }
        }
    }

    private void refreshMarkers() {
        // One location centres the camera on it at zoom 15. Otherwise the camera fits a bounds
        // around every point. An empty list adds no markers, and builder.build throws
        // IllegalStateException, which the catch below logs.
        if (locations.size() == 1) {
            LatLng point = new LatLng(locations.get(0).getLatitude(), locations.get(0).getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15f));
            Marker marker = addMarker(point, locations.get(0));
            if (!liteMode) {
                // The info window is opened only in full mode, where MarkerInfoAdapter supplies
                // its contents.
                marker.showInfoWindow();
            }
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Location2 location : locations) {
                LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
                builder.include(point);
                addMarker(point, location);
            }
            try {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                        AppUtils.dpToPx(liteMode ? 12.0f : 48.0f, getResources()));
                map.moveCamera(cameraUpdate);
            } catch (IllegalStateException e) {
                Logger.error(e, "Could not adjust camera position!");
            }
        }
    }

    private Marker addMarker(LatLng point, Location2 location) {
        Logger.debug("marker added with lat: " + point.latitude + ", lng: " + point.longitude + " and type: " + location.getType() + " and context: " + location.getContext());
        return map.addMarker(new MarkerOptions()
                        .position(point)
                        .icon(BitmapDescriptorFactory.fromResource(LocationUtils.getGreenPinIcon(location, !liteMode)))
        );
    }

    @Override
    public void onMapClick(LatLng point) {
        Intent intent = MapsDetailActivity.newIntent(getContext(), locations, title, snippet, thumbnailUrl);
        AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Intent intent = MapsDetailActivity.newIntent(getContext(), locations, title, snippet, thumbnailUrl);
        AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
        // Returning true consumes the tap, so the map does not run its default marker behaviour.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map saves its own state into the same bundle that onCreateView later passes back to
        // it.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // Each lifecycle method forwards to the MapView, which does not track the fragment
        // lifecycle by itself.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView is destroyed with the view, and onCreateView builds a new one.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoView;
        /**
         * Guards the re-show below: showing the window again calls getInfoContents, which loads
         * the image again and fires onResourceReady a second time.
         */
        private boolean thumbnailLoaded = false;

        MarkerInfoAdapter(Context context) {
            infoView = LayoutInflater.from(context).inflate(R.layout.map_item_info_window_post, null);
        }

        @Override
        public View getInfoWindow(final Marker marker) {
            // Returning null keeps the default window frame and asks the map for getInfoContents
            // instead.
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            ((TextView) infoView.findViewById(R.id.title)).setText(title);
            ((TextView) infoView.findViewById(R.id.subtitle)).setText(snippet);
            ImageView thumbnailView = infoView.findViewById(R.id.thumbnail);
            if (AppUtils.hasText(thumbnailUrl)) {
                Glide.with(LocationMapFragment.this)
                        .load(thumbnailUrl)
                        .placeholder(R.drawable.placeholder_post_1)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure itself.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Show the info window once more so the loaded thumbnail gets drawn
                                if (!thumbnailLoaded) {
                                    thumbnailLoaded = true;
                                    marker.showInfoWindow();
                                } else {
                                    // Second pass: the flag resets without re-showing. Trace:
                                    // load, then show, then load, then reset, so the window is
                                    // shown once more and not endlessly.
                                    thumbnailLoaded = false;
                                }
                                // Returning false lets Glide put the image into thumbnailView
                                // itself.
                                return false;
                            }
                        })
                        .into(thumbnailView);
            }

            return infoView;
        }
    }
}
