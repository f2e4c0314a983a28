/*
 * Admin map that shows user locations as one marker per user. onCreate restores the saved camera,
 * retains the instance and requests the map. onMapReady moves the camera and builds the cluster
 * manager, renderer and info window adapter, then renders retained items or starts a fetch. A
 * fetch chain pages through loadNearbyLocations around cameraTarget and adds each page to items,
 * re-rendering the full list after every page. fetchGeneration and showRecent are captured per
 * chain so that stale responses are ignored. When the host's GoogleApiClient connects, the camera
 * jumps to the last known location unless it was already restored. The options menu switches
 * between recent and all users and restarts the fetch.
 */
package la.swapit.admin;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;
import la.swapit.ProfileActivity;
import la.swapit.R;
import la.swapit.api.UserLocation;
import la.swapit.api.LocationPage;
import la.swapit.endpoint.ApiTask;
import la.swapit.utils.ApiClientProvider;
import la.swapit.utils.AppUtils;

public class AdminUserMapFragment extends SupportMapFragment implements  GoogleApiClient
    .ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback,
    ClusterManager.OnClusterItemInfoWindowClickListener {

  /**
   * This is the default camera centre, used until saved state or the device's last location
   * replaces it. It is also the centre of every location search.
   */
  private LatLng cameraTarget = new LatLng(22.2824594, 114.1571175);
  private float cameraZoom = 13;
  /**
   * Set once the camera came from saved state or was moved to the device location. It stops
   * onConnected from moving the camera a second time.
   */
  private boolean cameraRestored = false;
  private GoogleMap map;
  private ViewGroup container;
  /**
   * Formats a user's created time for the info window title, using the default locale and time
   * zone.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");

  /**
   * Holds all items gathered by the current fetch chain. refreshItems replaces the list, and
   * because the instance is retained, the list survives recreation and is redrawn without a
   * refetch.
   */
  private List<UserClusterItem> items;
  private ClusterManager<UserClusterItem> clusterManager;
  /**
   * Set by the last marker click. Both the info window contents and the profile launch read this
   * field, not the marker they were given.
   */
  private UserClusterItem selectedItem;
  private Cluster<UserClusterItem> selectedCluster;
  private GoogleApiClient apiClient;
  private long userId;
  private float maxZoom;

  private View loadingIndicator;
  private boolean showRecent = true;
  /**
   * Incremented by every refreshItems. Each fetch callback compares its captured copy with this
   * value and drops the response if they differ.
   */
  private int fetchGeneration = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      Timber.d("onActivityCreated with savedInstanceState");
      this.cameraRestored = true;
      this.cameraZoom = savedInstanceState.getFloat("camera_zoom", cameraZoom);
      this.cameraTarget = new LatLng(savedInstanceState.getDouble("camera_lat", cameraTarget.latitude),
          savedInstanceState.getDouble("camera_lng", cameraTarget.longitude));
    }
    // With the instance retained, container, items and camera fields survive configuration
    // changes, so onCreateView can return the same view.
    setRetainInstance(true);
    // Falls back to 0 when no user id is stored.
    userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("key_user_id", 0L);
    Timber.d("onCreate");
    // onMapReady runs later, once the map is available, and only then does setUpMap run.
    getMapAsync(this);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
      savedInstanceState) {
    Timber.d("onCreateView");
    // The map view and the top overlay holding the loading indicator are built only once. A
    // retained fragment returns the same container on every later call.
    if (this.container == null) {
      setHasOptionsMenu(true);
      this.container = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
      View top = inflater.inflate(R.layout.container_maps_top, this.container, false);
      this.container.addView(top);
      loadingIndicator = top.findViewById(R.id.loading_indicator);
    }
    return this.container;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    Timber.d("onActivityCreated");
    // Connection callbacks are registered only when the host activity supplies a client. Without
    // one, onConnected never fires and the camera stays at its default or restored position.
    if (getActivity() instanceof ApiClientProvider) {
      apiClient = ((ApiClientProvider) getActivity()).getApiClient();
      apiClient.registerConnectionCallbacks(this);
      apiClient.registerConnectionFailedListener(this);
    }

    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onDestroyView() {
    // Matches the registration in onActivityCreated, so the client does not call back into a
    // fragment whose view is gone.
    if (apiClient != null) {
      apiClient.unregisterConnectionCallbacks(this);
      apiClient.unregisterConnectionFailedListener(this);
    }
    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Camera values are saved only once the map exists. Otherwise onCreate keeps the field
    // defaults when restoring.
    if (map != null) {
      outState.putFloat("camera_zoom", map.getCameraPosition().zoom);
      outState.putDouble("camera_lat", map.getCameraPosition().target.latitude);
      outState.putDouble("camera_lng", map.getCameraPosition().target.longitude);
    }
  }


  @Override
  public void onConnected(Bundle bundle) {
    // getLastLocation may return null, and then cameraTarget keeps its previous value. It is
    // updated even when the camera is not moved, so later menu refreshes search around the device
    // location.
    Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);

    if (location != null) {
      cameraTarget = new LatLng(location.getLatitude(), location.getLongitude());
    }

    // Needs both a ready map and no earlier restore. Setting the flag first allows at most one
    // such automatic move.
    if (map != null && !cameraRestored) {
      cameraRestored = true;
      CameraUpdate narrow = CameraUpdateFactory.newLatLngZoom(cameraTarget, cameraZoom);
      map.moveCamera(narrow);
    }
  }

  @Override
  public void onConnectionSuspended(int i) {

  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {

  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    map = googleMap;
    map.setMyLocationEnabled(true);
    CameraUpdate narrow = CameraUpdateFactory.newLatLngZoom(cameraTarget, cameraZoom);
    map.moveCamera(narrow);
    maxZoom = map.getMaxZoomLevel();
    setUpMap();
  }

  private void setUpMap() {
    // The map callback can arrive after the fragment is detached, when getActivity would give no
    // context for the cluster manager.
    if (!isAdded()) {
      return;
    }
    clusterManager = new UserClusterManager(getActivity(), map);
    // The renderer never groups markers, so each user gets its own marker whatever the zoom level.
    clusterManager.setRenderer(new UserClusterRenderer(getActivity(), map, clusterManager));
    clusterManager.setOnClusterItemInfoWindowClickListener(this);
    clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<UserClusterItem>() {
      @Override
      public boolean onClusterClick(Cluster<UserClusterItem> cluster) {
        Timber.d("zoom: " + map.getCameraPosition().zoom);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (ClusterItem item : cluster.getItems()) {
          builder.include(item.getPosition());
        }
        // build() throws IllegalStateException for a cluster with no items, and a bounds update
        // can fail before the map has a size. Both cases are logged and the click still goes on.
        try {
          CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), AppUtils.dpToPx(20.0f,
              getResources()));
          map.moveCamera(cu);
        } catch (IllegalStateException e) {
          Timber.e(e, "Could not zoom into cluster!");
        }

        selectedCluster = cluster;
        // Returning false leaves the click unconsumed, so the default cluster handling still runs.
        return false;
      }
    });

    clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<UserClusterItem>() {
      @Override
      public boolean onClusterItemClick(UserClusterItem item) {
        // Returning false lets the marker go on to show its info window, which reads this
        // selection.
        selectedItem = item;
        return false;
      }
    });

    // Routing map events to the cluster manager lets it re-render on camera idle and pass clicks
    // and info windows to its marker collections.
    map.setOnCameraIdleListener((GoogleMap.OnCameraIdleListener) clusterManager);
    map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) clusterManager);
    map.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) clusterManager);
    map.setInfoWindowAdapter((GoogleMap.InfoWindowAdapter) clusterManager.getMarkerManager());

    PostInfoWindowAdapter infoWindowAdapter = new PostInfoWindowAdapter(getActivity());
    // This adapter is reached through the marker manager set as the map's adapter just above.
    clusterManager.getMarkerCollection().setOnInfoWindowAdapter(infoWindowAdapter);

    // A retained non-empty list is redrawn as is. Otherwise a new fetch chain starts.
    if (items != null && items.size() > 0) {
      renderItems();
    } else {
      refreshItems();
    }

  }


  private void refreshItems() {
    // The search centre is cameraTarget, not the visible camera position, because panning the map
    // never updates cameraTarget.
    final Location location = new Location("");
    location.setLatitude(cameraTarget.latitude);
    location.setLongitude(cameraTarget.longitude);
    loadingIndicator.setVisibility(View.VISIBLE);
    // Bumping the generation and replacing items cut off any chain still in flight, so its late
    // pages cannot reach the new list.
    fetchGeneration++;
    items = new ArrayList<UserClusterItem>();
    fetchLocations(location, null, 0);
  }

  private void fetchLocations(final Location location, String pageToken, final
  int fetchCount) {
    // Captures the mode and fetch generation this chain was started for. If a new chain starts
    // mid-chain, late responses and errors from the old chain are dropped.
    final boolean requestRecent = showRecent;
    final int requestGeneration = fetchGeneration;

    // Asks for 1000 locations per page. In recent mode, since is now minus 2 × 86,400,000 ms (two
    // days); otherwise since is 0.
    AdminEndpointTasks.loadNearbyLocations(getActivity(), new
        ApiTask.ResultCallback<LocationPage>() {
          @Override
          public void onSuccess(LocationPage locationPage) {
            if (requestRecent != showRecent || requestGeneration != fetchGeneration) {
              return;
            }
            // A page with null or no items is only logged and triggers no re-render, but paging
            // still continues if a token is present.
            if (locationPage.getItems() == null) {
              Timber.d("Location fetched with empty result");
            } else {
              Timber.d("Locations fetched with size: " + locationPage.getItems().size());
            }
            if (locationPage.getItems() != null && locationPage.getItems().size() > 0) {
              for (UserLocation loc : locationPage.getItems()) {
                UserClusterItem item = new UserClusterItem(loc, loc.getLatitude(), loc.getLongitude());
                items.add(item);
              }
              // Re-renders the whole accumulated list, not just the new page.
              renderItems();
            }
            // we fetch maximum of 10K locations
            if (locationPage.getNextPageToken() != null && fetchCount * 1000 < 10000) {
              // fetchCount counts the pages loaded before this one. The chain continues while it
              // is 0 to 9 (9 × 1000 = 9000 < 10000) and stops on the page with fetchCount 10, or
              // earlier when no next token comes back.
              fetchLocations(location, locationPage.getNextPageToken(), fetchCount + 1);
            } else {
              loadingIndicator.setVisibility(View.GONE);
            }
          }

          @Override
          public void onError(int statusCode, String errorMessage, Exception e) {
            if (requestRecent != showRecent || requestGeneration != fetchGeneration) {
              return;
            }
            Timber.d("list user location error!");
            // An error ends the chain, and the items already gathered stay rendered.
            loadingIndicator.setVisibility(View.GONE);
          }
        }, 1000, location, showRecent ? (System.currentTimeMillis() - (24 * 60 * 60 * 1000l) * 2) : 0l, pageToken);
  }


  private void addItemToCluster(UserClusterItem item) {
    item.setSelected(true);
    clusterManager.addItem(item);
  }

  /**
   * Clearing and re-adding every item makes each render reflect the full list. Before setUpMap
   * creates the cluster manager, pages just gather in items, and setUpMap later draws them.
   */
  private void renderItems() {
    if (clusterManager != null) {
      clusterManager.clearItems();
      for (UserClusterItem item : items) {
        addItemToCluster(item);
      }
      clusterManager.cluster();
    }
  }

  // Show profile
  @Override
  public void onClusterItemInfoWindowClick(ClusterItem item) {
    // The user id comes from selectedItem, set by the last marker click, not from the item
    // parameter.
    Intent intent = new Intent(getActivity(), ProfileActivity.class);
    intent.putExtra("EXTRA_USER_ID", selectedItem.getUser().getUserId());
    AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
  }


  public class UserClusterRenderer extends DefaultClusterRenderer<UserClusterItem> {
    public UserClusterRenderer(Context context, GoogleMap map, ClusterManager<UserClusterItem> clusterManager) {
      super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(UserClusterItem item, MarkerOptions markerOptions) {
      // Every user gets the same green profile icon.
      markerOptions.icon(BitmapDescriptorFactory.fromResource(R
          .drawable.ic_profile_green));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
      return false;
    }
  }

  public class PostInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final View infoView;
    private boolean flagged = false;

    PostInfoWindowAdapter(Context context) {
      infoView = LayoutInflater.from(context)
          .inflate(R.layout.map_item_info_window_post, null);
    }

    /**
     * Returning null keeps the default window frame and fills it from getInfoContents.
     */
    @Override
    public View getInfoWindow(Marker marker) {
      return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
      // When nothing is selected, the single shared view is returned with whatever it last showed.
      if (selectedItem != null) {
        TextView title = ((TextView) infoView.findViewById(R.id.title));
        // The created DateTime's epoch-millisecond value is turned into a Date for formatting.
        title.setText(dateFormat.format(new Date(selectedItem.getUser().getCreated().getValue
            ())));
        ((TextView) infoView.findViewById(R.id.subtitle)).setVisibility(View.GONE);
        ((ImageView) infoView.findViewById(R.id.thumbnail)).setVisibility(View.GONE);
      }
      return infoView;
    }
  }

  public class UserClusterManager extends ClusterManager<UserClusterItem> {

    public UserClusterManager(Context context, GoogleMap map) {
      super(context, map);
    }

    /**
     * Records the zoom after every camera move, so a recreated map or a later onConnected move
     * reuses it.
     */
    @Override
    public void onCameraIdle() {
      super.onCameraIdle();
      // Save camera zoom
      cameraZoom = map.getCameraPosition().zoom;
      Timber.d("new pos with zoom: " + cameraZoom);
    }
  }

  /**
   * A marker item whose position comes from the explicit lat and lng. Its title and snippet are
   * null, so all info window text comes from PostInfoWindowAdapter.
   */
  public static class UserClusterItem implements ClusterItem {

    private final LatLng position;
    private final UserLocation user;
    private boolean selected = false;

    public UserClusterItem(UserLocation user, double lat, double lng) {
      position = new LatLng(lat, lng);
      this.user = user;
    }

    @Override
    public LatLng getPosition() {
      return position;
    }

    @Override
    public String getTitle() {
      return null;
    }

    @Override
    public String getSnippet() {
      return null;
    }

    public UserLocation getUser() {
      return user;
    }

    public void setSelected(boolean selected) {
      this.selected = selected;
    }
  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_admin_user_map, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Both entries check themselves, set the mode and restart the fetch, which drops any chain
    // still running. Other items go to the superclass.
    switch (item.getItemId()) {
      case R.id.action_recent:
        item.setChecked(true);
        showRecent = true;
        refreshItems();
        return true;
      case R.id.action_all:
        item.setChecked(true);
        showRecent = false;
        refreshItems();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }

  }
}
