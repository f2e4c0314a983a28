/*
 * Shows posts on a Google map as clustered pins filtered by a PostListState, and opens a post's
 * detail screen when its info window is tapped. Once the map is ready, setupMap wires up a cluster
 * manager, a renderer and an info window adapter. It then either fetches posts near the camera
 * center or redraws the markers it already holds. fetchPosts follows page tokens until the last
 * page, tagging each chain with a generation so that a chain replaced by a newer first request is
 * ignored. Each post becomes one marker per location in allPosts, and only markers the state
 * matches are added to the clusters. A change to status, sorting or visibility refetches; any
 * other state change only re-filters.
 */
package la.swapit;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import la.swapit.model.Location2;
import la.swapit.model.Post;
import la.swapit.model.PostPage;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.utils.Tracker;
import la.swapit.utils.ApiClientProvider;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.PostListCallback;
import la.swapit.utils.PostListState;

public class PostMapFragment extends com.google.android.gms.maps.SupportMapFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback,
        ClusterManager.OnClusterItemInfoWindowClickListener, PostListState.StateListener {

    private GoogleApiClient apiClient;
    private ClusterManager<PostMarker> clusterManager;
    private PostListState postListState;
    private View loadingIndicator;
    /**
     * Default center and zoom, used until a saved camera position or the device's last location
     * replaces them.
     */
    private LatLng cameraCenter = new LatLng(22.2824594, 114.1571175);
    private float cameraZoom = 13.0f;
    /**
     * Once true, the device location no longer moves the camera, so a restored or already applied
     * position is kept.
     */
    private boolean cameraInitialized = false;
    /**
     * Read from the map when it becomes ready. At this zoom the renderer stops drawing clusters.
     */
    private float maxZoom;
    private Cluster<PostMarker> selectedCluster;
    /**
     * Set by the item click listener before that marker's info window is requested. The info
     * window adapter and the info window click handler both read it.
     */
    private PostMarker selectedPost;
    /**
     * The GoogleMap itself; it is null until onMapReady.
     */
    private GoogleMap restoreCameraPosition;
    /**
     * Every marker fetched, including those the current state filters out, so a filter-only change
     * can redraw without fetching.
     */
    private List<PostMarker> allPosts = new ArrayList<>();
    /**
     * Incremented when a first page is requested. Callbacks of an older page chain are ignored.
     */
    private int fetchGeneration = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps allPosts, postListState and the camera fields across
        // activity recreation, so setupMap redraws markers instead of fetching again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            timber.log.Timber.d("onActivityCreated with savedInstanceState");
            // A saved state counts as an initialized camera, so onConnected does not replace it
            // with the device location. Keys missing from the bundle fall back to the current
            // defaults.
            cameraInitialized = true;
            cameraZoom = savedInstanceState.getFloat("camera_zoom", cameraZoom);
            cameraCenter = new LatLng(
                savedInstanceState.getDouble("camera_lat", cameraCenter.latitude),
                savedInstanceState.getDouble("camera_lng", cameraCenter.longitude)
            );
            postListState = savedInstanceState.getParcelable("EXTRA_POST_LIST_STATE");
            if (postListState != null) {
                // Removed before super.onCreate, so the map fragment receives the bundle without
                // this entry.
                savedInstanceState.remove("EXTRA_POST_LIST_STATE");
            }
        }

        super.onCreate(savedInstanceState);

        timber.log.Timber.d("onCreate");

        getMapAsync(this);
        Tracker.getInstance().logScreen("Swapit Map");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        timber.log.Timber.d("onCreateView");

        // The top layout holding the loading indicator is added as the last child of the map's
        // view, so it draws above the map.
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        View top = inflater.inflate(R.layout.container_maps_top, root, false);

        root.addView(top);

        loadingIndicator = top.findViewById(R.id.loading_indicator);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        timber.log.Timber.d("onActivityCreated");

        // The state is taken from saved state if onCreate did not already read it, and otherwise
        // from the fragment arguments.
        if (savedInstanceState != null && postListState == null) {
            postListState = savedInstanceState.getParcelable("EXTRA_POST_LIST_STATE");
            if (postListState != null) {
                savedInstanceState.remove("EXTRA_POST_LIST_STATE");
            }
        }

        if (getArguments() != null && postListState == null) {
            postListState = getArguments().getParcelable("EXTRA_POST_LIST_STATE");
        }

        // The location client belongs to the activity; this fragment only registers for that
        // client's callbacks.
        if (getActivity() instanceof ApiClientProvider) {
            apiClient = ((ApiClientProvider) getActivity()).getApiClient();
            apiClient.registerConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            apiClient.registerConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops the shared client from calling back after the view is gone.
        if (apiClient != null) {
            apiClient.unregisterConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            apiClient.unregisterConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera is written only once the map exists.
        if (restoreCameraPosition != null) {
            outState.putFloat("camera_zoom", restoreCameraPosition.getCameraPosition().zoom);
            outState.putDouble("camera_lat", restoreCameraPosition.getCameraPosition().target.latitude);
            outState.putDouble("camera_lng", restoreCameraPosition.getCameraPosition().target.longitude);
        }
        // Written even when null, in which case onActivityCreated falls back to the fragment
        // arguments on restore.
        outState.putParcelable("EXTRA_POST_LIST_STATE", postListState);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation can return null, which leaves the saved or default center in place.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

        if(lastLocation != null && !cameraInitialized) {
            cameraCenter = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }

        // If the map is not ready yet, nothing moves here; onMapReady later uses the cameraCenter
        // set just above.
        if (restoreCameraPosition != null && !cameraInitialized) {
            cameraInitialized = true;
            //noinspection ResourceType
            restoreCameraPosition.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraCenter, cameraZoom));
        }
    }

    @Override
    public void onMapReady(GoogleMap cameraPosition) {
        // The camera moves to whatever center is known at this point: saved, from the device, or
        // the default.
        restoreCameraPosition = cameraPosition;
        restoreCameraPosition.setMyLocationEnabled(true);
        //noinspection ResourceType
        restoreCameraPosition.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraCenter, cameraZoom));

        maxZoom = restoreCameraPosition.getMaxZoomLevel();

        setupMap();
    }

    private void setupMap() {
        if (isAdded()) {
            // Each call builds a new cluster manager for the current map. Markers from allPosts
            // are added to it again below rather than carried over.
            clusterManager = new PostClusterManager(getActivity(), restoreCameraPosition);
            clusterManager.setRenderer(new PostMarkerRenderer(getActivity(), restoreCameraPosition, clusterManager));

            clusterManager.setOnClusterItemInfoWindowClickListener(this);

            clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PostMarker>() {
                @Override
                public boolean onClusterClick(Cluster<PostMarker> cluster) {
                    timber.log.Timber.d("zoom: " + restoreCameraPosition.getCameraPosition().zoom);

                    // These are the bounds of every item in the cluster. Moving to them zooms in
                    // until the cluster's posts fill the map, with 20 dp of padding.
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    for (PostMarker marker : cluster.getItems()) {
                        boundsBuilder.include(marker.getPosition());
                    }

                    // moveCamera with a bounds update throws IllegalStateException when the map
                    // has not been laid out yet. The error is logged and the click continues.
                    try {
                        CameraUpdate moveToBounds = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                                AppUtils.dpToPx(20.0f, getResources()));
                        restoreCameraPosition.moveCamera(moveToBounds);
                    } catch (IllegalStateException e) {
                        timber.log.Timber.e(e, "Could not zoom into cluster!");
                    }

                    selectedCluster = cluster;
                    // Returning false leaves the click unconsumed, so the default marker handling
                    // still runs.
                    return false;
                }
            });

            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PostMarker>() {
                @Override
                public boolean onClusterItemClick(PostMarker carMarker) {
                    // Recorded before the info window opens, so that getInfoContents shows this
                    // post.
                    selectedPost = carMarker;
                    return false;
                }
            });
            // The cluster manager receives the map's camera, marker and info window events and
            // passes them to the listeners set above. Its marker manager picks the info window
            // adapter for each marker collection.
            restoreCameraPosition.setOnCameraIdleListener((GoogleMap.OnCameraIdleListener) clusterManager);
            restoreCameraPosition.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) clusterManager);
            restoreCameraPosition.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) clusterManager);
            restoreCameraPosition.setInfoWindowAdapter((GoogleMap.InfoWindowAdapter) clusterManager.getMarkerManager());

            clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new PostInfoWindowAdapter(getActivity()));

            // After the view is recreated, markers are retained, so the new cluster manager is
            // refilled from allPosts instead of fetching.
            if(allPosts.isEmpty()) {
                loadInitialPosts();
            } else {
                reloadMarkers();
            }
        }
    }

    /**
     * With a null state nothing is fetched until onStateChanged supplies a state.
     */
    private void loadInitialPosts() {
        if (postListState != null) {
            Location location = new Location("");
            location.setLatitude(cameraCenter.latitude);
            location.setLongitude(cameraCenter.longitude);

            fetchPosts(location, postListState, null);
        }
    }

    /**
     * Fills the default info window frame with a post's title, price, neighborhood and thumbnail.
     * A single view is inflated once and reused for every marker.
     */
    public class PostInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoView;
        private boolean infoRefreshed = false;

        PostInfoWindowAdapter(Context context) {

            infoView = LayoutInflater.from(context).inflate(R.layout.map_item_info_window_post, null);

        }

        @Override
        public View getInfoWindow(Marker marker) {

            // Returning null keeps the default window frame and asks getInfoContents for the
            // contents.
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {

            // Shows selectedPost rather than the marker's own item; the item click listener sets
            // selectedPost first.
            if (selectedPost != null) {
                TextView titleView = infoView.findViewById(R.id.title);
                titleView.setText(selectedPost.getPost().getTitle());

                TextView subtitleView = infoView.findViewById(R.id.subtitle);
                // Uses the same rounding and locale grouping as the price in lists, followed by "
                // - " and the post's "neighborhood" value.
                subtitleView.setText(
                        CurrencyLocale.getCurrencySymbol(selectedPost.getPost().getCurrencyCode())
                                + NumberFormat.getInstance().format(Math.round(selectedPost.getPost().getPrice())) + " - "
                                + selectedPost.getPost().get("neighborhood")
                );

                ImageView thumbnail = infoView.findViewById(R.id.thumbnail);
                if (AppUtils.hasText(selectedPost.getPost().getThumbImageUrl())) {
                    // The map draws an info window as a snapshot of this view, so an image that
                    // arrives later only appears once the window is shown again.
                    Glide
                        .with(PostMapFragment.this)
                        .load(selectedPost.getPost().getThumbImageUrl())
                        .placeholder(R.drawable.placeholder_post_1)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // The flag alternates between loads. The first completion sets it
                                // and calls showInfoWindow() on the marker, and the next completion only clears
                                // it. So showInfoWindow() runs on every other image completion rather than on
                                // each one.
                                if (!infoRefreshed) {
                                    infoRefreshed = true;
                                    // Showing the window again re-runs getInfoContents, which
                                    // starts another load. That load's completion takes the else
                                    // branch, which ends the cycle.
                                    marker.showInfoWindow();
                                } else {
                                    infoRefreshed = false;
                                }
                                return false;
                            }
                        })
                        .into(thumbnail);
                }
            }

            return infoView;
        }
    }

    /**
     * Requests one page of posts around location for the given state, and on success keeps
     * requesting pages until no token is returned. A null token starts a new chain with a new
     * generation, and later pages reuse it. For example, the first call creates generation 1 and
     * its pages stay at 1. A state change then starts generation 2, so a page from chain 1
     * arriving afterwards returns at the check without touching markers or the indicator.
     */
    private void fetchPosts(Location location, PostListState state, final String pageToken) {
        final int generation = pageToken == null ? ++fetchGeneration : fetchGeneration;
        if(loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        SwapApi.listPostsNearby(
                getActivity(),
                new ApiTask.ResultCallback<PostPage>() {
                    @Override
                    public void onSuccess(PostPage result) {
                        if (generation != fetchGeneration) {
                            return;
                        }
                        if(result.getItems() == null) {
                            timber.log.Timber.d("Posts fetched with empty result");
                        } else {

                            timber.log.Timber.d("Posts fetched with size: " + result.getItems().size());
                        }
                        // Now populate the markers
                        if(result.getItems() != null && result.getItems().size() > 0) {
                            // An activity that implements PostListCallback also receives each
                            // non-empty page.
                            if (getActivity() instanceof PostListCallback) {
                                ((PostListCallback) getActivity()).onPostsAppended(result.getItems());
                            }

                            App.getInstance().setUserItems(result.getItems());

                            // createMarkers also stores these markers in allPosts.
                            List<PostMarker> postMarkers = createMarkers(result.getItems());

                            addMarkers(postMarkers);
                        }
                        //load for next page
                        if(result.getNextPageToken() != null) {

                            // Recurses with the same location and state, so one chain fetches
                            // every page before the indicator is hidden.
                            fetchPosts(location, state, result.getNextPageToken());
                        } else {

                            loadingIndicator.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(int statusCode, String reason, Exception e) {
                        timber.log.Timber.d("list posts error!");
                        if (generation != fetchGeneration) {
                            return;
                        }
                        // An error ends the chain, and pages already received stay on the map.
                        loadingIndicator.setVisibility(View.GONE);
                    }
                },
                location,
                300,
                Collections.singletonList(state.getStatus()),
                state.getSubcategories(),
                state.getSorting(),
                state.getVisibility(),
                state.isExpiringOnly(),
                pageToken
        );
    }

    /**
     * Creates one marker per location, so a post with three locations gives three pins. Null items
     * give an empty list. Every marker, matching or not, is also stored in allPosts.
     */
    private List<PostMarker> createMarkers(List<Post> items) {
        List<PostMarker> postMarkers = new ArrayList<>();
        if(items != null) {
            for (Post item : items) {
                for (Location2 location: item.getLocations()) {
                    PostMarker photoItem = new PostMarker(item, location.getLatitude(), location.getLongitude());
                    postMarkers.add(photoItem);
                }
            }
        }

        allPosts.addAll(postMarkers);

        return postMarkers;
    }

    private void addMarkers(List<PostMarker> postMarkers) {

        if (clusterManager != null) {
            for (PostMarker marker : postMarkers) {
                addMarkerToCluster(marker);
            }
            // Clusters are recomputed once after the whole batch rather than after each item.
            clusterManager.cluster();
        }
    }

    /**
     * Rebuilds the clusters from allPosts under the current state. It is used for a filter-only
     * change and for a new cluster manager.
     */
    private void reloadMarkers() {
        if (clusterManager != null) {
            clusterManager.clearItems();
            for (PostMarker marker : allPosts) {
                addMarkerToCluster(marker);
            }
            clusterManager.cluster();
        }
    }

    /**
     * Replaces allPosts with a new empty list and removes every item from the clusters.
     */
    private void clearMarkers() {
        allPosts = new ArrayList<>();

        if (clusterManager != null) {
            clusterManager.clearItems();
            clusterManager.cluster();
        }
    }

    private void addMarkerToCluster(PostMarker marker) {
        // With no state every marker is shown. Otherwise only posts the state matches are
        // clustered, while the rest stay in allPosts for a later filter.
        if (postListState == null || postListState.matches(marker.getPost())) {
            marker.setVisible(true);
            clusterManager.addItem(marker);
        } else {
            marker.setVisible(false);
        }
    }

    /**
     * Opens the detail screen for selectedPost rather than the item passed in. The post is put in
     * App before the activity starts, and its id goes in the intent.
     */
    @Override
    public void onClusterItemInfoWindowClick(ClusterItem restaurant) {
        App.getInstance().putItem(selectedPost.getPost());

        Intent intent = new Intent(getActivity(), PostDetailActivity.class);
        intent.putExtra("EXTRA_POST_ID", selectedPost.getPost().getId());
        AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onStateChanged(PostListState newState, PostListState oldState) {
        // True when newState differs from the current state.
        boolean equalsOldState = !newState.equals(this.postListState);
        // A change to status, sorting or visibility, or having no previous state, clears every
        // marker and refetches from the first page. Any other change only re-filters the markers
        // already held.
        if(this.postListState == null ||
                !(postListState.getStatus().equals(newState.getStatus()) &&
                        postListState.getSorting().equals(newState.getSorting()) &&
                        postListState.getVisibility().equals(newState.getVisibility()))) {
            postListState = newState;
            clearMarkers();
            loadInitialPosts();
        } else {
            postListState = newState;
            // Skips the redraw when the new state equals the current one.
            if (equalsOldState) {
                reloadMarkers();
            }
        }
    }

    @Override
    public void onStateReset(PostListState newState, PostListState oldState) {

    }

    /**
     * Cluster item for one location of one post.
     */
    public class PostMarker implements ClusterItem {

        private final Post post;
        private final LatLng position;

        private boolean visible = false;

        public PostMarker(Post post, double lat, double lng) {
            position = new LatLng(lat, lng);
            this.post = post;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        /**
         * No title or snippet is given; the info window contents come from PostInfoWindowAdapter
         * instead.
         */
        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }

        public Post getPost() {
            return post;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    public class PostMarkerRenderer extends DefaultClusterRenderer<PostMarker> {
        public PostMarkerRenderer(Context context, GoogleMap map, ClusterManager<PostMarker> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(PostMarker cameraItem, MarkerOptions markerOptions) {
            // Every single-post pin uses the same icon.
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // At the map's maximum zoom, clusters are drawn as individual pins, since zooming in
            // further could not separate them.
            return super.shouldRenderAsCluster(cluster) && cameraZoom < maxZoom;
        }
    }

    public class PostClusterManager extends ClusterManager<PostMarker> {
        public PostClusterManager(Context context, GoogleMap map) {
            super(context, map);
        }

        @Override
        public void onCameraIdle() {
            super.onCameraIdle();
            // Keeps cameraZoom current for the renderer's decision on whether to draw clusters.
            cameraZoom = restoreCameraPosition.getCameraPosition().zoom;
            timber.log.Timber.d("new pos with zoom: " + cameraZoom);
        }
    }
}
