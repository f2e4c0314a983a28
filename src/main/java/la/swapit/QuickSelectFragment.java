/*
 * Builds a home screen: a grid of category tiles whose first tile holds a looping, auto-scrolling
 * pager of featured post thumbnails, plus a floating menu that starts a new post from the camera
 * or the gallery. Featured posts depend on location. connectApiClient borrows the host activity's
 * GoogleApiClient, and onConnected then takes the last known fix or requests updates. The first
 * fix triggers loadFeaturedPosts. The first page of results builds the pager in showFeaturedPager,
 * and later pages are appended by updateFeaturedPager. The auto-scroll runnable asks for more
 * pages as the pager nears the end of the loaded posts. Picked images are forwarded to
 * CreatePostActivity.
 */
package la.swapit;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import la.swapit.model.Post;
import la.swapit.model.PostPage;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.utils.ApiClientProvider;
import la.swapit.utils.AppUtils;
import la.swapit.utils.ImagePath;
import la.swapit.utils.ImageUtils;
import la.swapit.utils.LocationUtils;
import la.swapit.utils.PostListCallback;
import la.swapit.utils.QuickSelectItem;
import la.swapit.widgets.LoopViewPager;
import la.swapit.widgets.UrlImageView;

public class QuickSelectFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ImageUtils.ImageResultListener {

    /**
     * Tiles in the order they appear in the grid, built once in onCreate so that a recreated view
     * reuses the same list.
     */
    private List<QuickSelectItem> categories;
    private GridLayout quickSelectGrid;
    private FloatingActionMenu fabMenu;

    /**
     * Set only while inflating the FEATURED tile; as long as it is null, loadFeaturedPosts returns
     * without fetching.
     */
    private LoopViewPager featuredPager;

    /**
     * Bound to the looper of the thread that constructs the fragment; it runs the auto-scroll
     * runnable every 2000 ms.
     */
    private Handler handler = new Handler();
    /**
     * Null until initAutoScroll runs, and reset to null when the user lifts a finger off the
     * pager, after which startAutoScroll and stopAutoScroll do nothing.
     */
    private Runnable autoScrollRunnable;

    /**
     * Set when the first page arrives while the fragment is not added, so that onAttach can build
     * the pager later.
     */
    private boolean featuredPending = false;
    /**
     * Every featured post fetched so far, appended page by page, so indexes match pager positions
     * in the adapter's URL list.
     */
    private List<Post> featuredPosts = new ArrayList<>();
    /**
     * First usable fix. Once it is non-null, onResume stops requesting updates and
     * onLocationChanged ignores new fixes.
     */
    private Location location;

    private GoogleApiClient apiClient;
    /**
     * Becomes true after the last page or after any error, which stops all further paging for this
     * instance.
     */
    private boolean endOfList = false;
    /**
     * Token returned with the last page; it is null before the first request, and a null token in
     * a response marks the end.
     */
    private String nextPageToken = null;
    /**
     * Prevents overlapping requests; it is cleared in both the success and the error callbacks.
     */
    private boolean featuredLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        categories = new ArrayList<>();
        // FEATURED is added first, so the tile carrying the pager is the first cell of the grid.
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.FEATURED));
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.FOLLOWING));

        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.NEARBY));
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.LATEST));
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.PHONES));
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.FASHION));
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.BABY));
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.GAMES));
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.GADGETS));
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.BOOKS));
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.JEWELLERY));
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.BEAUTY));
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.FURNITURE));
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.APPLIANCES));
        categories.add(QuickSelectItem.categories.get(QuickSelectItem.QuickSelectKind.FREE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_quick_select, container, false);

        quickSelectGrid = root.findViewById(R.id.quick_select_grid);

        for (int i = 0; i < categories.size(); i++) {
            // Copied into a final local so each click listener keeps its own tile index.
            final int position = i;

            View view;
            // Every kind except FEATURED uses the plain tile layout; the featured layout also
            // contains the image looper.
            if (categories.get(i).getType() != QuickSelectItem.QuickSelectKind.FEATURED) {
                view = inflater.inflate(R.layout.list_item_grid_quick_select,
                        quickSelectGrid, false);
            } else {
                view = inflater.inflate(R.layout.list_item_grid_featured, quickSelectGrid, false);
                // Emptying the list on each view creation makes the next fetched page go through
                // showFeaturedPager, which builds a fresh adapter instead of appending.
                featuredPosts.clear();
                featuredPager = view.findViewById(R.id.image_looper);
            }

            ImageView image = view.findViewById(R.id.image);
            image.setImageResource(categories.get(i).getIconRes());

            TextView title = view.findViewById(R.id.title);
            title.setText(categories.get(i).getLabel());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tile's kind is reported to the host through onLoadError, but only if the
                    // host implements PostListCallback; otherwise the click does nothing.
                    if (getActivity() instanceof PostListCallback) {
                        ((PostListCallback) getActivity()).onLoadError(categories.get(position).getType());
                    }
                }
            });

            quickSelectGrid.addView(view);
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to true, so the tooltip shows until the menu has been toggled once.
        final boolean firstClick = prefs.getBoolean("key_first_click_sell_btn", true);

        root.findViewById(R.id.new_post_tooltip).setVisibility(firstClick ? View.VISIBLE : View.GONE);

        fabMenu = root.findViewById(R.id.new_post_btn_menu);
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // firstClick is read once per view. The first toggle in either direction stores
                // false and hides the tooltip, so later views start without it.
                if (firstClick) {
                    prefs.edit().putBoolean("key_first_click_sell_btn", false).apply();
                    root.findViewById(R.id.new_post_tooltip).setVisibility(View.GONE);
                }
            }
        });

        root.findViewById(R.id.new_post_photo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed before the camera or picker opens, so it is not left open on
                // return.
                fabMenu.close(true);
                ImageUtils.openCamera(QuickSelectFragment.this);
            }
        });

        root.findViewById(R.id.new_post_gallery_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);
                ImageUtils.pickImage(QuickSelectFragment.this, true);
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Called from both onAttach and here; the null check in connectApiClient keeps callbacks
        // from being registered twice.
        connectApiClient();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        connectApiClient();

        // Completes a pager build that was deferred because the first page arrived while the
        // fragment was detached.
        if (featuredPending) {
            showFeaturedPager();
        }
    }

    private void connectApiClient() {
        // Stays null if the host does not provide a client; the callbacks are registered only when
        // a client is actually returned.
        if (apiClient == null && getActivity() instanceof ApiClientProvider) {
            apiClient = ((ApiClientProvider) getActivity()).getApiClient();
            if (apiClient != null) {
                apiClient.registerConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
                apiClient.registerConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregisters and drops the reference, so the next attach registers again on whatever
        // client the new host provides.
        if (apiClient != null) {
            apiClient.unregisterConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            apiClient.unregisterConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);

            apiClient = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // apiClient is dereferenced here without a null check, so it must have been obtained in
        // connectApiClient by now. Without a fix, this restarts the updates that onPause removed.
        if (apiClient.isConnected() && location == null) {
            requestLocationUpdates();
        }

        // Does nothing until initAutoScroll has created the runnable.
        startAutoScroll();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopAutoScroll();

        // Updates are removed only while connected; onResume requests them again if no fix has
        // arrived yet.
        if (apiClient.isConnected()) {
            removeLocationUpdates();
        }
    }

    private void loadFeaturedPosts() {
        // Skipped if there is no pager, if the last page has been reached, or if a request is
        // already in flight.
        if (featuredPager == null || endOfList || featuredLoading) {
            return;
        }
        featuredLoading = true;

        // The first request asks for 10 posts and later ones for 50, always sorted by date, with
        // the stored page token and the current fix.
        SwapApi.listPostsNearby(getActivity(), new ApiTask.ResultCallback<PostPage>() {
            @Override
            public void onSuccess(PostPage result) {
                featuredLoading = false;
                if (result.getItems() == null) {
                    timber.log.Timber.d("Featured posts fetched with empty result");
                } else {
                    timber.log.Timber.d("Featured posts fetched with size: " + result.getItems().size());
                }

                // A missing token means the server has no more pages, so endOfList stops further
                // calls.
                nextPageToken = result.getNextPageToken();
                if (nextPageToken == null) {
                    endOfList = true;
                    timber.log.Timber.d("END OF LIST");
                }
                if (result.getItems() != null) {
                    // Example: the first response with 10 items goes to showFeaturedPager, and a
                    // next response with 50 items makes the list 60 long and goes to
                    // updateFeaturedPager. A page with null items changes nothing.
                    if (featuredPosts.size() == 0) {
                        featuredPosts.addAll(result.getItems());
                        showFeaturedPager();
                    } else {
                        featuredPosts.addAll(result.getItems());
                        updateFeaturedPager(result.getItems());
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message, Exception ex) {
                timber.log.Timber.d("list posts error!");
                featuredLoading = false;

                // An error also ends paging, so a failed page is never retried by this instance.
                endOfList = true;
            }
        }, location, featuredPosts.size() > 0 ? 50 : 10, Collections.<String>emptyList(),
                Collections.<String>emptyList(), App.SortOrder.DATE.name(),
                App.Audience.EVERYONE_ELSE.name(), true, nextPageToken);
    }

    private void showFeaturedPager() {
        // Touching views and the context needs an attached fragment, so the build is deferred to
        // onAttach through featuredPending.
        if (!isAdded()) {
            featuredPending = true;
            return;
        }

        List<String> urls = new ArrayList<>(featuredPosts.size());
        for (Post post : featuredPosts) {
            urls.add(post.getThumbImageUrl());
        }

        // A tap on any featured image reports the FEATURED kind to the host, the same as tapping
        // the tile.
        featuredPager.setAdapter(new FeaturedPagerAdapter(getContext(), urls, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof PostListCallback) {
                    ((PostListCallback) getActivity()).onLoadError(
                            QuickSelectItem.QuickSelectKind.FEATURED);
                }
            }
        }));

        featuredPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On lift or cancel, auto-scroll stops and the runnable is dropped, so it stays
                // off for this pager. Returning false lets the pager still handle the swipe
                // itself.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopAutoScroll();
                    autoScrollRunnable = null;
                }
                return false;
            }
        });

        // initAutoScroll creates the runnable only if none exists, and startAutoScroll schedules
        // the first page turn 2000 ms later.
        initAutoScroll();
        startAutoScroll();

        // The pager starts fully transparent and fades in to alpha 1 over 500 ms.
        featuredPager.setAlpha(0);
        featuredPager.setVisibility(View.VISIBLE);

        ObjectAnimator animator = ObjectAnimator.ofFloat(featuredPager, "alpha", 1);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Appends only the new page's thumbnail URLs to the existing adapter, whose list grows in
     * place, then notifies the pager's wrapper adapter as well.
     */
    private void updateFeaturedPager(List<Post> posts) {
        List<String> photoUrls = new ArrayList<>(posts.size());
        for (Post post : posts) {
            photoUrls.add(post.getThumbImageUrl());
        }

        if (featuredPager.getAdapter() != null) {
            ((FeaturedPagerAdapter) featuredPager.getAdapter()).addImageUrls(photoUrls);
        }
        if (featuredPager.getAdapterWrapper() != null) {
            featuredPager.getAdapterWrapper().notifyDataSetChanged();
        }
    }

    /**
     * Creates the runnable once. Each run advances one page, reschedules itself, preloads a
     * thumbnail and may fetch the next page.
     */
    private void initAutoScroll() {
        if (autoScrollRunnable == null) {
            autoScrollRunnable = new Runnable() {
                @Override
                public void run() {
                    // Advances one page and reschedules itself, so the loop continues until
                    // removeCallbacks is called.
                    featuredPager.setCurrentItemWithDuration(featuredPager.getCurrentItem() + 1, true, 6);
                    handler.postDelayed(autoScrollRunnable, 2000);

                    // Only while another loaded post follows the current one; the current item's
                    // thumbnail is fetched into Glide's cache.
                    if (featuredPager.getCurrentItem() + 1 < featuredPosts.size()) {
                        preloadImage(featuredPosts.get(featuredPager.getCurrentItem()).getThumbImageUrl());
                    }

                    // Example: with 10 posts loaded, item 5 meets 5 >= 10 - 5 and requests the
                    // next page. The flags in loadFeaturedPosts stop repeat requests while one is
                    // in flight.
                    if (!endOfList && featuredPager.getCurrentItem() >= featuredPosts.size() - 5) {
                        loadFeaturedPosts();
                    }
                }
            };
        }
    }

    private void startAutoScroll() {
        if (autoScrollRunnable != null) {
            // Removing first means repeated calls leave a single pending copy instead of stacking
            // up faster scrolling.
            handler.removeCallbacks(autoScrollRunnable);
            handler.postDelayed(autoScrollRunnable, 2000);
        }
    }

    private void stopAutoScroll() {
        if (autoScrollRunnable != null) {
            handler.removeCallbacks(autoScrollRunnable);
        }
    }

    private void preloadImage(String url) {
        // The Glide request is tied to this fragment, so preloading is skipped once the fragment
        // is no longer added.
        if (!isAdded()) {
            return;
        }

        Glide.with(this)
                .load(url)
                .downloadOnly(new SimpleTarget<File>() {
                    @Override
                    public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                        // No-op, download only
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes itself as the ImageResultListener, so the picked images come back through
        // onImagesSelected.
        ImageUtils.handleActivityResult(getContext(), this, requestCode, resultCode, data);
    }

    @Override
    public void onImagesSelected(List<ImagePath> images) {
        Intent intent = new Intent(getActivity(), CreatePostActivity.class);
        // Copied into an ArrayList because putParcelableArrayListExtra accepts only that type.
        intent.putParcelableArrayListExtra("EXTRA_IMAGE_PATHS", new ArrayList<>(images));

        AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onConnected(Bundle arg0) {
        timber.log.Timber.d("onConnected");

        // The last known location is read only with permission. A null result, including when
        // permission is missing, falls back to requesting updates.
        location = LocationUtils.hasLocationPermission()
                ? LocationServices.FusedLocationApi.getLastLocation(apiClient) : null;
        if (location == null) {
            requestLocationUpdates();
        } else {
            loadFeaturedPosts();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    protected void requestLocationUpdates() {
        if (LocationUtils.hasLocationPermission() && apiClient.isConnected()) {
            // Asks for high-accuracy fixes every second; only the first fix is used, after which
            // onLocationChanged removes the updates.
            LocationRequest request = new LocationRequest();
            request.setInterval(1000L);
            request.setFastestInterval(1000L);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
        }
    }

    protected void removeLocationUpdates() {
        // The same permission and connection guard as the request, so removal is never attempted
        // on a disconnected client.
        if (LocationUtils.hasLocationPermission() && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first non-null fix counts: it is stored, updates are stopped and the featured
        // posts are fetched once.
        if (this.location == null && location != null) {
            this.location = location;
            removeLocationUpdates();
            loadFeaturedPosts();
        }
    }


    /**
     * Pager adapter with one image page per URL; a tap on any page triggers the same click
     * listener.
     */
    public static class FeaturedPagerAdapter extends PagerAdapter {

        /**
         * The caller's list is kept as is, so addImageUrls grows the very list that
         * showFeaturedPager built.
         */
        private List<String> imageUrls;

        private LayoutInflater inflater;
        private View.OnClickListener itemClickListener;

        public FeaturedPagerAdapter(Context context, List<String> imageUrls, View.OnClickListener itemClickListener) {
            this.imageUrls = imageUrls;
            this.inflater = LayoutInflater.from(context);
            this.itemClickListener = itemClickListener;
        }

        public void addImageUrls(List<String> imageUrls) {
            this.imageUrls.addAll(imageUrls);
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view itself serves as the page key, which isViewFromObject compares by identity
            // and destroyItem removes.
            return createItemView(container, position);
        }

        public View createItemView(ViewGroup container, int position) {
            String url = imageUrls.get(position);

            UrlImageView view = (UrlImageView)inflater.inflate(R.layout.pager_item_image_looper,
                    container, false);

            // The adapter adds the page to the container itself, as the PagerAdapter contract
            // requires of instantiateItem.
            container.addView(view);

            view.setOnClickListener(itemClickListener);

            view.loadUrl(container.getContext(), url, UrlImageView.UrlImageScale.CENTER_CROP);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
