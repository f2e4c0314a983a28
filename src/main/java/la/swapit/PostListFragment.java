/*
 * Shows posts as a staggered grid, either posts near the device or search results for the query in
 * the current PostListState, loaded page by page from SwapApi. A Google API client borrowed from
 * the host activity supplies the location. loadPosts resets paging and calls fetchPosts or
 * searchPosts, whose callbacks fill PostAdapter and the centered error panel. Scrolling near the
 * end calls loadMorePosts, which asks for the next page with nextPageToken. The loading,
 * loadingMore, endReached, lastFetchTime and pendingRefresh fields gate every request.
 * Quick-select chips and the host activity exchange PostListState objects, and the host calls back
 * through onStateChanged and onStateReset.
 */
package la.swapit;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import debug.log.Logger;
import la.swapit.model.Location2;
import la.swapit.model.Post;
import la.swapit.model.PostPage;
import la.swapit.model.VisitStats;
import la.swapit.endpoint.ApiTask.ResultCallback;
import la.swapit.endpoint.SwapApi;
import la.swapit.events.PostEvent;
import la.swapit.utils.ApiClientProvider;
import la.swapit.utils.AppUtils;
import la.swapit.utils.Tracker;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.FilterOptions;
import la.swapit.utils.ImagePath;
import la.swapit.utils.ImageUtils;
import la.swapit.utils.LocationUtils;
import la.swapit.utils.PostListCallback;
import la.swapit.utils.PostListState;
import la.swapit.utils.QuickSelectItem;
import la.swapit.utils.QuickSelectItem.QuickSelectKind;
import la.swapit.widgets.AspectRatioView;
import la.swapit.widgets.RoundedUrlImageView;
import la.swapit.widgets.UrlImageView;

/**
 * Implements the connection and location callbacks for the host's API client, the PostListState
 * listener used by the host, and the image-picker result listener that starts post creation.
 */
public class PostListFragment extends Fragment implements ConnectionCallbacks,
        OnConnectionFailedListener, LocationListener, PostListState.StateListener,
        ImageUtils.ImageResultListener {

    private View rootView;

    /**
     * Holds one inflated chip per QuickSelectKind, in the order they are added; that order drives
     * the staggered hide and show delays.
     */
    private ViewGroup quickSelectContainer;
    /**
     * Overlay that wraps the chip row, the filter icon and the remove button; its measured height
     * becomes the list's top padding.
     */
    private ViewGroup quickSelectWrapper;

    /**
     * Current filter and query; it comes from saved state, then from fragment arguments, and is
     * replaced by onStateChanged and onStateReset.
     */
    private PostListState listState;
    /**
     * The state in force before a chip was tapped, handed back to the host when the remove button
     * clears the quick select.
     */
    private PostListState quickSelectState;

    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView postsView;

    private FloatingActionMenu newPostMenu;

    /**
     * Stays true until a real location fix arrives; while it is true, loadPosts uses fallback
     * coordinates and shows the location header.
     */
    private boolean needsLocation = true;
    private Location lastLocation;
    private PostAdapter adapter;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * Location captured when a fresh load starts and reused for every following page, so all pages
     * of one list use the same origin.
     */
    private Location fetchLocation;
    /**
     * Set at the end of onCreateView; onConnected and onConnectionFailed only start the first load
     * once it is true.
     */
    private boolean viewReady = false;
    /**
     * True while a first-page request is in flight; loadPosts ignores new requests and
     * loadMorePosts refuses to page while it is set.
     */
    private boolean loading = false;
    /**
     * True while a next-page request is in flight; the result callbacks read it to choose append
     * over replace.
     */
    private boolean loadingMore = false;
    /**
     * Set when a page comes back without a next-page token; only loadPosts clears it again.
     */
    private boolean endReached = false;
    /**
     * Marks that the list must be reloaded the next time the fragment resumes; set by post events
     * and by state changes that arrive while detached.
     */
    private boolean pendingRefresh = false;
    /**
     * Time of the last successful page; 0 means nothing has loaded yet, which blocks paging and
     * lets connection callbacks start the first load.
     */
    private long lastFetchTime = 0;
    private boolean singleColumn;
    /**
     * Paging cursor from the last response; null asks the server for the first page.
     */
    private String nextPageToken;

    private Map<QuickSelectKind, View> quickSelectViews = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setRetainInstance keeps the adapter, state and paging fields across configuration
        // changes, so onCreateView can reuse the existing adapter instead of rebuilding it.
        super.onCreate(savedInstanceState);
        Logger.log("onCreate");
        setHasOptionsMenu(true);
        setRetainInstance(true);

        // Restores the filter state early so the adapter built in onCreateView already filters
        // with it.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("EXTRA_POST_LIST_STATE");
        }

        Tracker.getInstance().logScreen("Swapits Nearby");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.log("onCreateView lastFetch: " + lastFetchTime + ", isRefreshing: " + loading);
        rootView = inflater.inflate(R.layout.fragment_posts, container, false);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.theme_primary);
        // Shows the spinner when no page has loaded yet or a request is still running, for example
        // when the view is recreated mid-request.
        if (lastFetchTime == 0 || loading) {
            swipeRefresh.setRefreshing(true);
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes fromSwipe so loadPosts does not set the spinner again; the swipe gesture
                // already shows it.
                loadPosts(true);
            }
        });

        errorContainer = rootView.findViewById(R.id.error_container_center);
        postsView = rootView.findViewById(R.id.posts_view);

        quickSelectWrapper = rootView.findViewById(R.id.quick_select_wrapper);
        quickSelectContainer = rootView.findViewById(R.id.quick_select_container);
        setupQuickSelect(inflater);

        // The tooltip stays visible until the menu is first toggled; firstClick is read once per
        // view, so later toggles in the same view just rewrite the same false value.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final boolean firstClick = prefs.getBoolean("key_first_click_sell_btn", true);
        rootView.findViewById(R.id.new_post_tooltip).setVisibility(firstClick ? View.VISIBLE : View.GONE);
        newPostMenu = rootView.findViewById(R.id.new_post_btn_menu);
        newPostMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (firstClick) {
                    prefs.edit().putBoolean("key_first_click_sell_btn", false).apply();
                    rootView.findViewById(R.id.new_post_tooltip).setVisibility(View.GONE);
                }
            }
        });

        rootView.findViewById(R.id.new_post_photo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPostMenu.close(true);
                ImageUtils.openCamera(PostListFragment.this);
            }
        });

        rootView.findViewById(R.id.new_post_gallery_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPostMenu.close(true);
                ImageUtils.pickImage(PostListFragment.this, true);
            }
        });

        // The span count depends on the singleColumn flag and the orientation, read from
        // getSpanCount.
        layoutManager = new StaggeredGridLayoutManager(getSpanCount(), StaggeredGridLayoutManager.VERTICAL);
        postsView.setLayoutManager(layoutManager);

        postsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Paging from scrolling starts only once the adapter holds more than 40 items,
                // header and footer included; shorter lists are topped up through onCountsChanged
                // instead.
                if (adapter.getItemCount() > 40) {
                    // findLastVisibleItemPositions returns one position per span, and the last
                    // span's entry is used. With 100 items and position 65 visible there, 100 - 65
                    // = 35 <= 40, so the next page is requested; loadMorePosts itself drops
                    // repeated calls.
                    if (layoutManager.getItemCount() - layoutManager.findLastVisibleItemPositions(null)[layoutManager.getSpanCount() - 1] <= 40) {
                        loadMorePosts();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // The retained adapter survives view recreation, so it is built only once with the state,
        // location and column mode known at that time.
        if (adapter == null) {
            adapter = new PostAdapter(getContext(), new PostListCallbacks() {
                @Override
                public void onPostClicked(PostViewHolder holder, Post post) {
                    // The post is handed over through App before the detail screen starts, and
                    // only its id goes in the intent.
                    App.getInstance().putItem(post);

                    Intent intent = new Intent(getActivity(), PostDetailActivity.class);
                    intent.putExtra("EXTRA_POST_ID", post.getId());
                    AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
                }

                // Requests another page while 40 or fewer posts pass the filter, so a strict
                // filter still fills the screen.
                public void checkLoadMore(int size) {
                    if (size <= 40) {
                        loadMorePosts();
                    }
                }

                @Override
                public void onCountsChanged(int allCount, int filteredCount) {
                    // After the last page, a non-empty list with no matching posts shows the
                    // no-match message; for example, allCount 120 and filteredCount 0 show the
                    // filter error. Before the end is reached, the list keeps paging instead.
                    if (endReached && allCount > 0) {
                        if (filteredCount == 0) {
                            showError(R.string.error_loading_title_no_items, R.string.error_loading_subtitle_filter);
                        } else {
                            hideError();
                        }
                    } else {
                        checkLoadMore(filteredCount);
                    }
                }
            }, listState, lastLocation, singleColumn);
        }
        postsView.setAdapter(adapter);

        viewReady = true;

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // EventBus registration follows the view: registered here and unregistered in
        // onDestroyView.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log("onActivityCreated");

        // Restore order is saved instance state first, then fragment arguments, each only if no
        // state is set yet.
        if (savedInstanceState != null && listState == null)
            listState = savedInstanceState.getParcelable("EXTRA_POST_LIST_STATE");

        if (getArguments() != null) {
            if (listState == null)
                listState = getArguments().getParcelable("EXTRA_POST_LIST_STATE");
            // A chip preselected through the arguments is highlighted at once; a missing value
            // defaults to NEARBY, and a name not in QuickSelectKind makes valueOf throw.
            if (getArguments().containsKey("EXTRA_QUICK_SELECT_ID")) {
                String id = getArguments().getString("EXTRA_QUICK_SELECT_ID", QuickSelectKind.NEARBY.name());
                selectQuickSelect(QuickSelectKind.valueOf(id));
            }
        }

        // The API client belongs to the host activity; this fragment only registers its own
        // callbacks here and removes them in onDetach. onResume and onPause call the client
        // directly, so they expect this branch to have run.
        if (getActivity() instanceof ApiClientProvider) {
            apiClient = ((ApiClientProvider) getActivity()).getApiClient();
            apiClient.registerConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            apiClient.registerConnectionFailedListener((OnConnectionFailedListener) this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log("onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log("onDetach");

        if (apiClient != null) {
            apiClient.unregisterConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            apiClient.unregisterConnectionFailedListener((OnConnectionFailedListener) this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("EXTRA_POST_LIST_STATE", listState);
    }

    @Override
    public void onDestroyView() {
        Logger.log("onDestroyView");
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ImageUtils handles the camera or gallery result and reports back through
        // onImagesSelected.
        ImageUtils.handleActivityResult(getContext(), this, requestCode, resultCode, data);
    }

    @Override
    public void onImagesSelected(List<ImagePath> images) {
        // The images are copied into an ArrayList because putParcelableArrayListExtra only accepts
        // that type.
        Intent intent = new Intent(getActivity(), CreatePostActivity.class);
        intent.putParcelableArrayListExtra("EXTRA_IMAGE_PATHS", new ArrayList<>(images));
        AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
    }

    /**
     * Two columns in portrait and three in any other orientation, read from the application's
     * current configuration.
     */
    private int calculateSpanCount() {
        return App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
    }

    private void setupQuickSelect(final LayoutInflater inflater) {
        // A one-shot layout listener removes itself on the first layout. It then pads the list
        // below the overlay and moves the refresh spinner further down; a 120px wrapper gives
        // 120px of padding and a spinner end offset of 180px.
        quickSelectWrapper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                quickSelectWrapper.removeOnLayoutChangeListener(this);
                postsView.setPadding(postsView.getPaddingLeft(), quickSelectWrapper.getHeight(), postsView.getPaddingRight(), postsView.getPaddingBottom());
                swipeRefresh.setProgressViewOffset(false, 0, (int) (quickSelectWrapper.getHeight() * 1.5));
            }
        });

        // Chips are added in display order; selectQuickSelect uses each chip's index to stagger
        // its hide delay.
        addQuickSelect(inflater, QuickSelectKind.FEATURED);
        addQuickSelect(inflater, QuickSelectKind.FOLLOWING);
        addQuickSelect(inflater, QuickSelectKind.PHONES);

        addQuickSelect(inflater, QuickSelectKind.FASHION);
        addQuickSelect(inflater, QuickSelectKind.BABY);
        addQuickSelect(inflater, QuickSelectKind.GAMES);

        addQuickSelect(inflater, QuickSelectKind.GADGETS);
        addQuickSelect(inflater, QuickSelectKind.BOOKS);
        addQuickSelect(inflater, QuickSelectKind.JEWELLERY);

        addQuickSelect(inflater, QuickSelectKind.BEAUTY);
        addQuickSelect(inflater, QuickSelectKind.FURNITURE);
        addQuickSelect(inflater, QuickSelectKind.APPLIANCES);

        addQuickSelect(inflater, QuickSelectKind.FREE);
        addQuickSelect(inflater, QuickSelectKind.NEARBY);
        addQuickSelect(inflater, QuickSelectKind.LATEST);


        // Remove button: hands the saved pre-chip state back to the host. If none was saved, it
        // builds one from the current state's price bounds, user-adjusted flag, languages and
        // excluded keywords, then resets the chip row.
        quickSelectWrapper.findViewById(R.id.btn_remove_quick_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof PostListCallback) {
                    if (quickSelectState == null)
                        quickSelectState = new PostListState(listState.getPriceBounds(), false, listState.isUserAdjusted(),
                                listState.getLanguages(), listState.getExcludedKeywords(), false);
                    ((PostListCallback) getActivity()).onStateChanged(quickSelectState);
                }
                clearQuickSelect();
            }
        });
        quickSelectWrapper.findViewById(R.id.quick_select_icon_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof PostListCallback)
                    ((PostListCallback) getActivity()).onRefresh();
            }
        });
    }

    /**
     * Inflates one chip labelled from QuickSelectItem.categories and registers it in both the
     * container and the lookup map.
     */
    private void addQuickSelect(final LayoutInflater inflater, final QuickSelectKind categoryId) {
        final TextView view = (TextView) inflater.inflate(R.layout.list_item_quick_select, quickSelectContainer, false);
        view.setText(QuickSelectItem.categories.get(categoryId).getLabel());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Saves the current state so the remove button can restore it.
                quickSelectState = listState;
                // Update filters
                PostListState newState =
                        QuickSelectItem.categories.get(categoryId).getState().copyWith(listState.getPriceBounds(),
                                false, listState.getLanguages(), listState.getExcludedKeywords());

                // The FREE chip also pins the price range to 0..0 on top of its preset.
                if (categoryId == QuickSelectKind.FREE) {
                    newState.setPriceRange(0L, 0L);
                    newState.updateMaxPrice(0L, 1L);
                }

                if (getActivity() instanceof PostListCallback) {
                    ((PostListCallback) getActivity()).onStateChanged(newState);
                }

                // UI handling
                selectQuickSelect(categoryId);
            }
        });

        quickSelectContainer.addView(view);
        quickSelectViews.put(categoryId, view);
    }

    /**
     * Highlights one chip: disables every chip, keeps the selected one visible and hides the
     * others one after another.
     */
    private void selectQuickSelect(final QuickSelectKind categoryId) {
        final View selected = quickSelectViews.get(categoryId);
        int shortenIndex = 0;
        for (int i = 0; i < quickSelectContainer.getChildCount(); i++) {
            final View child = quickSelectContainer.getChildAt(i);
            child.setEnabled(false);

            // The delay is (i - shortenIndex) * max(1, 80 - 3i), and shortenIndex becomes 1 after
            // the selected chip so later chips move up one slot. With index 2 selected: i=0 hides
            // at 0ms, i=1 at 77ms, i=3 at 142ms and i=4 at 204ms.
            if (child != selected) {
                // Hide the other options one after another
                child.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        child.setVisibility(View.GONE);
                    }
                }, (i - shortenIndex) * Math.max(1, 80 - i * 3));
            } else {
                child.setVisibility(View.VISIBLE);
                shortenIndex++;
            }
        }

        // Posted to run after the current pass: it shows the filter icon and keeps the remove
        // button INVISIBLE, so it holds its space but cannot be tapped yet.
        quickSelectContainer.post(new Runnable() {
            @Override
            public void run() {
                quickSelectWrapper.findViewById(R.id.quick_select_icon_filter).setVisibility(View.VISIBLE);
                quickSelectWrapper.findViewById(R.id.btn_remove_quick_select).setVisibility(View.INVISIBLE);
            }
        });
        // 700ms is after the last staggered hide; with 15 chips the longest delay is 13 * 41 =
        // 533ms, when the last chip is selected.
        quickSelectContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                quickSelectWrapper.findViewById(R.id.btn_remove_quick_select).setVisibility(View.VISIBLE);
            }
        }, 700);

        animateBackground(quickSelectWrapper, ContextCompat.getColor(getContext(), R.color.theme_background_a90),
                ContextCompat.getColor(getContext(), R.color.theme_accent_dull), 600);

        // Logs the chip by its enum name.
        Tracker.getInstance().logQuickFilterSelection(categoryId.name());
    }

    /**
     * Does nothing when the view is gone or the remove button is GONE, meaning no chip is
     * selected. During the first 700ms after a selection the button is INVISIBLE, not GONE, so a
     * clear still runs then.
     */
    private void clearQuickSelect() {
        if (quickSelectWrapper == null ||
                quickSelectWrapper.findViewById(R.id.btn_remove_quick_select).getVisibility() == View.GONE)
            return;

        animateBackground(quickSelectWrapper, ContextCompat.getColor(getContext(), R.color.theme_accent_dull),
                ContextCompat.getColor(getContext(), R.color.theme_background_a90), 300);

        quickSelectWrapper.findViewById(R.id.btn_remove_quick_select).setVisibility(View.GONE);
        quickSelectWrapper.findViewById(R.id.quick_select_icon_filter).setVisibility(View.GONE);
        // Re-enables every chip and brings hidden ones back 80ms apart by index; for example,
        // index 5 reappears after 400ms.
        for (int i = 0; i < quickSelectContainer.getChildCount(); i++) {
            final View child = quickSelectContainer.getChildAt(i);
            child.setEnabled(true);

            if (child.getVisibility() == View.GONE) {
                child.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        child.setVisibility(View.VISIBLE);
                    }
                }, i * 80);
            }
        }
    }

    /**
     * ObjectAnimator drives the view's setBackgroundColor. ArgbEvaluator blends each color channel
     * separately, whereas plain int interpolation would pass through unrelated colors.
     */
    private void animateBackground(View view, int fromColor, int toColor, int duration) {
        ObjectAnimator animator = ObjectAnimator.ofInt(view,
                "backgroundColor", fromColor, toColor).setDuration(duration);
        animator.setEvaluator(new ArgbEvaluator());
        animator.start();
    }

    /**
     * A programmatic reload, so loadPosts shows the spinner itself.
     */
    private void reloadPosts() {
        loadPosts(false);
    }

    /**
     * Updates the location and header every time. It starts a request only when none is running; a
     * call during a load changes the location header but sends no second request.
     */
    private void loadPosts(boolean fromSwipe) {
        refreshLocation();

        if (lastLocation == null || needsLocation) {
            Logger.log("no location available!");

            // Fall back to a default location
            Location defaultLocation = new Location("");
            defaultLocation.setLatitude(22.2824594);
            defaultLocation.setLongitude(114.1571175);
            setLocation(defaultLocation);

            adapter.showHeader(R.string.error_title_no_location_use_default, R.string.error_msg_no_location_use_default, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Falls back to the security settings screen when no activity handles the
                    // location settings intent.
                    try {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    }
                }
            });
        } else {
            // With a real fix the header row is collapsed, but it keeps adapter position 0.
            adapter.hideHeader();
        }

        if (!loading) {
            loading = true;

            // A fresh load starts from the first page: no cursor, end not reached, and any paging
            // flag dropped, so the callback replaces the list instead of appending.
            nextPageToken = null;
            endReached = false;
            loadingMore = false;
            fetchLocation = lastLocation;

            if (!fromSwipe)
                swipeRefresh.setRefreshing(true);
            Logger.log("loadPosts setRefreshing TRUE");

            // A non-blank query switches the whole load, and later paging, to search.
            if (listState != null && !AppUtils.isBlank(listState.getQuery())) {
                searchPosts();
            } else {
                fetchPosts();
            }
        }
    }

    /**
     * Paging needs at least one completed page and no request in flight; it stops once the end is
     * reached. It reuses fetchLocation and nextPageToken from the last page.
     */
    private void loadMorePosts() {
        if (!endReached && !loadingMore && !loading && lastFetchTime > 0) {
            loadingMore = true;
            adapter.setLoading(true);

            if (listState != null && !AppUtils.isBlank(listState.getQuery())) {
                searchPosts();
            } else {
                fetchPosts();
            }
        }
    }

    private void fetchPosts() {
        // The server filter takes a list of statuses, but only the single status from the current
        // state is sent.
        List statuses = Collections.singletonList(listState.getStatus());
        // Captured when the request is made, so the empty-result message matches the request even
        // if the state changes before the reply.
        final boolean featuredOnly = listState.isExpiringOnly();

        // Asks for 60 posts on the first page and 150 on later pages, from fetchLocation, with the
        // state's categories, sorting, visibility and expiring flag.
        SwapApi.listPostsNearby(getActivity(), new ResultCallback<PostPage>() {
            @Override
            public void onSuccess(PostPage result) {
                if (result.getItems() == null) {
                    Logger.log("Posts fetched with empty result");
                } else {
                    Logger.log("Posts fetched with size: " + result.getItems().size());
                }

                adapter.setLoading(false);

                // A missing next token marks the end; paging stays off until loadPosts resets
                // endReached.
                if (result.getNextPageToken() == null) {
                    endReached = true;
                    Logger.log("END OF LIST");
                }

                // loadingMore is copied before it is cleared, because it alone decides between
                // append and replace below.
                boolean loadedMore = loadingMore;
                loadingMore = false;
                lastFetchTime = System.currentTimeMillis();

                nextPageToken = result.getNextPageToken();

                // Both flags are cleared and lastFetchTime set before the adapter is touched. The
                // adapter's onCountsChanged can then call loadMorePosts straight away when 40 or
                // fewer posts pass the filter.
                loading = false;
                if (loadedMore) {
                    // The host gets the page before appendPosts removes already known posts from
                    // the same list in place.
                    if (getActivity() instanceof PostListCallback) {
                        ((PostListCallback) getActivity()).onPostsAppended(result.getItems());
                    }
                    adapter.appendPosts(result.getItems());
                    // App keeps every accumulated post; onStateReset reuses that cache to avoid a
                    // network reload.
                    App.getInstance().setUserItems(adapter.getPosts());
                } else {
                    // An empty first page shows the no-items message; outside the featured-only
                    // mode it adds a button that opens post creation.
                    if (result.getItems() == null || result.getItems().size() == 0) {
                        if (featuredOnly)
                            showError(R.string.error_loading_title, R.string.error_loading_subtitle_no_item_featured);
                        else {
                            showErrorWithAction(R.string.error_loading_title, R.string.error_loading_subtitle_no_item_location, R.string.btn_post_now, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtils.startActivityMaybeAnimated(getActivity(), new Intent(getActivity(), CreatePostActivity.class), false);
                                }
                            });
                        }
                    } else {
                        hideError();
                    }
                    if (getActivity() instanceof PostListCallback) {
                        ((PostListCallback) getActivity()).onPostsLoaded(result.getItems());
                    }
                    adapter.replacePosts(result.getItems());

                    App.getInstance().setUserItems(result.getItems());

                    // Only the first-page path stops the pull-to-refresh spinner; paging uses the
                    // footer spinner instead.
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onError(int errorCode, String message, Exception e) {
                Logger.log("list posts error!");
                adapter.setLoading(false);
                // A failed next page only hides the footer spinner and leaves the shown list and
                // any error panel as they were.
                if (!loadingMore) {
                    if (errorCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        if (featuredOnly)
                            showError(R.string.error_loading_title, R.string.error_loading_subtitle_no_item_featured);
                        else
                            showErrorWithAction(R.string.error_loading_title, R.string.error_loading_subtitle_no_item_location, R.string.btn_post_now, new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    AppUtils.startActivityMaybeAnimated(getActivity(), new Intent(getActivity(), CreatePostActivity.class), false);
                                }
                            });
                    } else {
                        if (adapter.getPosts().size() == 0) {
                            AppUtils.pingInternet(new AppUtils.Callback<Boolean>() {
                                @Override
                                public void onResult(Boolean hasInternet) {
                                    if (hasInternet) {
                                        showError(R.string.error_loading_title_no_items, R.string.error_loading_subtitle_no_items);
                                    } else {
                                        showError(R.string.error_loading_title_no_items, R.string.error_loading_subtitle_internet);
                                    }
                                }
                            });
                        }
                    }

                    swipeRefresh.setRefreshing(false);
                }
                // Both flags are cleared on every error, so a later scroll or refresh can try
                // again.
                loading = false;
                loadingMore = false;
            }
        }, fetchLocation, loadingMore ? 150 : 60, statuses, listState.getSubcategories(),
                listState.getSorting(), listState.getVisibility(), listState.isExpiringOnly(),
                nextPageToken);
    }

    /**
     * Works like fetchPosts but sends the query and caches results in App under that query. An
     * empty result shows a search-specific message that names the query.
     */
    private void searchPosts() {
        // The query is captured so the callbacks cache and display the query that was sent, even
        // if the state changes meanwhile.
        final String query = listState.getQuery();
        List statuses = Collections.singletonList(listState.getStatus());

        SwapApi.searchPosts(getActivity(), new ResultCallback<PostPage>() {
            @Override
            public void onSuccess(PostPage result) {
                if (result.getItems() == null) {
                    Logger.log("Posts searched with empty result");
                } else {
                    Logger.log("Posts searched with size: " + result.getItems().size());
                }

                adapter.setLoading(false);

                if (result.getNextPageToken() == null) {
                    endReached = true;
                    Logger.log("END OF LIST");
                }

                boolean loadedMore = loadingMore;
                loadingMore = false;
                lastFetchTime = System.currentTimeMillis();

                nextPageToken = result.getNextPageToken();

                loading = false;
                if (loadedMore) {
                    if (getActivity() instanceof PostListCallback) {
                        ((PostListCallback) getActivity()).onPostsAppended(result.getItems());
                    }
                    adapter.appendPosts(result.getItems());
                    App.getInstance().setSearchResults(query, adapter.getPosts());
                } else {
                    if (result.getItems() == null || result.getItems().size() == 0) {
                        // The query is HTML-escaped before it is inserted into the bold markup, so
                        // a query such as a<b shows as literal text instead of being parsed as a
                        // tag.
                        showErrorText(App.getInstance().getResources().getString(R.string.error_search_title),
                                Html.fromHtml(App.getInstance().getResources().getString(R.string.error_search_subtitle, "<b>" + TextUtils.htmlEncode(query) + "</b>")));
                    } else {
                        hideError();
                    }
                    if (getActivity() instanceof PostListCallback) {
                        ((PostListCallback) getActivity()).onPostsLoaded(result.getItems());
                    }
                    adapter.replacePosts(result.getItems());
                    App.getInstance().setSearchResults(query, result.getItems());

                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onError(int errorCode, String message, Exception e) {
                Logger.log("search posts error!");
                adapter.setLoading(false);
                if (!loadingMore) {
                    // A failed first page clears the list before showing the error.
                    adapter.replacePosts(null);
                    if (errorCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        showErrorText(App.getInstance().getResources().getString(R.string.error_search_title),
                                Html.fromHtml(App.getInstance().getResources().getString(R.string.error_search_subtitle, "<b>" + TextUtils.htmlEncode(query) + "</b>")));
                    } else {
                        showError(R.string.error_loading_title_no_items, R.string.error_loading_subtitle_no_items);
                    }
                    swipeRefresh.setRefreshing(false);
                    // During paging, loading is already false, because loadMorePosts only starts
                    // when it is.
                    loading = false;
                }
                loadingMore = false;
            }
        }, fetchLocation, query, loadingMore ? 150 : 60, statuses, listState.getSubcategories(),
                listState.getSorting(), listState.getVisibility(), listState.isExpiringOnly(),
                nextPageToken);
    }

    /**
     * The centered error panel, looked up in onCreateView; every show and hide method below works
     * on it.
     */
    private View errorContainer;

    /**
     * Hides the action button too, so a later message without a button cannot show a stale action.
     */
    private void hideError() {
        errorContainer.setVisibility(View.GONE);
        errorContainer.findViewById(R.id.error_message_center_btn).setVisibility(View.GONE);
    }

    /**
     * Every error path ends in showErrorFull; a button resource of 0 means no button.
     */
    private void showError(int title, int subtitle) {
        showErrorWithAction(title, subtitle, 0, null);
    }

    private void showErrorText(String title, Spanned subtitle) {
        showErrorFull(title, subtitle, 0, null);
    }

    private void showErrorWithAction(int title, int subtitle, int button, View.OnClickListener listener) {
        // Resolves both resources through the application context, and the subtitle string is
        // parsed as HTML.
        showErrorFull(App.getInstance().getResources().getString(title),
                Html.fromHtml(App.getInstance().getResources().getString(subtitle)), button, listener);
    }

    private void showErrorFull(String title, Spanned subtitle, int button, View.OnClickListener listener) {
        TextView titleView = errorContainer.findViewById(R.id.error_message_center_title);
        // Each part is shown only if present, so one panel serves title-only, subtitle-only and
        // button variants.
        if (AppUtils.hasText(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        TextView subtitleView = errorContainer.findViewById(R.id.error_message_center_subtitle);
        if (subtitle != null) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        Button actionView = errorContainer.findViewById(R.id.error_message_center_btn);
        if (button > 0) {
            actionView.setText(button);
            actionView.setVisibility(View.VISIBLE);
            actionView.setOnClickListener(listener);
        } else {
            actionView.setVisibility(View.GONE);
        }

        errorContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The onEventMainThread name makes EventBus deliver on the main thread. New posts always force
     * a reload on the next resume, deleted posts are removed at once, and other changes force a
     * reload only if that post is in the list.
     */
    public void onEventMainThread(PostEvent event) {
        switch (event.status) {
            case NEW:
                // Always refresh on new
                pendingRefresh = true;
                break;
            case DELETED:
                adapter.removePost(event.postId);
                break;
            default:
                if (adapter.hasPost(event.postId))
                    pendingRefresh = true;
        }
    }

    /**
     * When the screen becomes visible again, it rebinds the visible rows so changes made elsewhere
     * to posts already in memory show up. It is skipped when a full reload is pending or nothing
     * has loaded yet.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (pendingRefresh || !viewReady || adapter.getItemCount() - 1 <= 0 ||
                lastFetchTime <= 0)
            return;

        // The range runs from the first span's first visible position to the last span's last
        // visible position plus the span count. With 4 and 11 in two columns,
        // notifyRangeChanged(4, 13) rebinds 9 rows starting at 4.
        adapter.notifyRangeChanged(layoutManager.findFirstVisibleItemPositions(null)[0],
                layoutManager.findLastVisibleItemPositions(null)[layoutManager.getSpanCount() - 1] + layoutManager.getSpanCount());
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("onResume");

        // Location updates resume only while no fix has been received.
        if (apiClient.isConnected()) {
            if (needsLocation)
                startLocationUpdates();
        }

        // A pending reload runs now if the client is connected. Otherwise lastFetchTime is zeroed
        // so onConnected or onConnectionFailed starts it.
        if (pendingRefresh) {
            if (apiClient.isConnected()) {
                reloadPosts();
            } else {
                lastFetchTime = 0;
            }
            pendingRefresh = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("onPause");
        // Updates stop while paused; onResume restarts them if still needed.
        if (apiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("onDestroy");
    }

    /**
     * Takes the last known location and subscribes to updates only when there is none, then starts
     * the first load if the view is ready and nothing has loaded yet.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Logger.log("onConnected");
        refreshLocation();
        if (lastLocation == null) {
            startLocationUpdates();
        }

        if (viewReady && lastFetchTime == 0) {
            reloadPosts();
        }
    }

    /**
     * Needs permission and a connection. The fused result is stored even when it is null,
     * replacing the previous location, while needsLocation is cleared only by a non-null fix.
     */
    public void refreshLocation() {
        if (LocationUtils.hasLocationPermission() && apiClient.isConnected()) {
            Location lastAlternative = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            setLocation(lastAlternative);
            if (lastLocation != null)
                needsLocation = false;
        }
    }

    /**
     * The adapter uses this location for distance labels on the rows it binds next; rows already
     * shown are not rebound here.
     */
    public void setLocation(Location location) {
        lastLocation = location;

        if (adapter != null)
            adapter.setLocation(location);
    }

    /**
     * Requests high-accuracy fixes every 10 seconds, and no more often than every 5 seconds.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * The request object is built once and reused. Fixes arrive in onLocationChanged, which
     * unsubscribes after the first one.
     */
    protected void startLocationUpdates() {
        if (LocationUtils.hasLocationPermission() && apiClient.isConnected()) {
            if (locationRequest == null) {
                createLocationRequest();
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    protected void stopLocationUpdates() {
        if (LocationUtils.hasLocationPermission() && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Still loads once after a connection failure; with no location, loadPosts falls back to the
     * fixed coordinates and shows the header.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (viewReady && lastFetchTime == 0) {
            reloadPosts();
        }
    }

    /**
     * One fix is enough, so updates stop at once. The list is not reloaded here; the new location
     * applies to the next load.
     */
    @Override
    public void onLocationChanged(Location location) {
        setLocation(location);
        adapter.hideHeader();
        stopLocationUpdates();
        // The toast tells the user a real location is now available only if this is the first fix
        // and a load has already started or finished with the fallback coordinates.
        if (needsLocation && (loading || lastFetchTime > 0))
            Toast.makeText(App.getInstance(), R.string.toast_location_available_now, Toast.LENGTH_LONG).show();
        needsLocation = false;
    }

    /**
     * Called when the filter state changes. A state that differs from the current one also resets
     * the chip row. Server-side fields decide between filtering the cached posts locally and
     * reloading from the server.
     */
    @Override
    public void onStateChanged(PostListState state, PostListState oldState) {
        boolean calledByQuickSelectedPresence = !state.equals(listState);
        if (calledByQuickSelectedPresence)
            clearQuickSelect();

        // The same instance with no difference means nothing changed, so the method returns.
        if (state == listState && !calledByQuickSelectedPresence) {
            return;
        }

        listState = state;

        // Without an activity nothing can load, so the reload waits for onResume.
        if (getActivity() == null) {
            pendingRefresh = true;
        } else {
            if (adapter != null) {
                // Only a local filter changed: re-filter the cached posts instead of reloading
                if (oldState.getStatus().equals(listState.getStatus()) &&
                        oldState.getSubcategories().equals(listState.getSubcategories()) &&
                        oldState.getSorting().equals(listState.getSorting()) &&
                        oldState.getVisibility().equals(listState.getVisibility()) &&
                        oldState.isExpiringOnly() == listState.isExpiringOnly()) {
                    // With showCached false, applyFilter only stores the state and leaves the
                    // visible rows as they were.
                    adapter.applyFilter(listState, calledByQuickSelectedPresence);
                } else {
                    // Server-side parameters changed: the state is stored without refiltering,
                    // since the reload replaces the list anyway.
                    adapter.applyFilter(listState, false);
                    reloadPosts();
                }
            }
        }
    }

    /**
     * Single-column mode overrides the orientation-based count.
     */
    public int getSpanCount() {
        return singleColumn ? 1 : calculateSpanCount();
    }

    /**
     * May be called before the view exists; the stored flag is then used when the layout manager
     * and adapter are created. Single-column mode also switches to square, cropped thumbnails.
     */
    public void setSingleColumn(boolean singleColumn) {
        this.singleColumn = singleColumn;
        if (layoutManager != null)
            layoutManager.setSpanCount(getSpanCount());
        if (adapter != null)
            adapter.setSquareThumbnails(this.singleColumn);
    }

    /**
     * Without a query, the posts cached in App are shown without a network call, and the host is
     * told they were loaded. A reload happens only when that cache is empty. A query always
     * reloads.
     */
    @Override
    public void onStateReset(PostListState newState, PostListState oldState) {
        listState = newState;
        if (getActivity() == null) {
            pendingRefresh = true;
        } else {
            if (AppUtils.isBlank(newState.getQuery())) {
                List<Post> posts = App.getInstance().getUserItems();
                if (posts.isEmpty()) {
                    adapter.applyFilter(listState, false);
                    reloadPosts();
                } else {
                    if (getActivity() instanceof PostListCallback)
                        ((PostListCallback) getActivity()).onPostsLoaded(posts);
                    adapter.setPosts(posts, listState);
                }
                hideError();
            } else {
                adapter.applyFilter(listState, false);
                reloadPosts();
            }
        }
    }

    /**
     * Adapter position 0 is an info header, positions 1..n are visiblePosts, and position n+1 is a
     * loading footer. allPosts holds every unique post received, visiblePosts the ones matching
     * listState, and seenIds their ids for removing duplicates.
     */
    public static class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types for the header, the post rows and the footer.
         */
        private final static int TYPE_INFO = 0;
        private final static int TYPE_ITEM = 1;
        private final static int TYPE_LOADING = 2;

        private PostListCallbacks callbacks;

        private Location location;
        private PostListState listState;

        /**
         * Ids of every post added since the last clear, checked before any post is added.
         */
        private HashSet<Long> seenIds = new HashSet<>();
        private List<Post> allPosts = new ArrayList<>();
        /**
         * The subset of allPosts that matches listState, in arrival order; adapter positions index
         * into it with an offset of one.
         */
        private List<Post> visiblePosts = new ArrayList<>();
        private boolean loading = false;
        private boolean cropThumbnails = false;
        private boolean headerVisible = false;

        private int headerTitleRes;
        private int headerSubtitleRes;
        private View.OnClickListener headerAction = null;

        private int colorDark;
        private int colorLight;
        private int colorNeutral;
        private int colorAccent;
        private int colorLighter;

        private Handler handler;

        public PostAdapter(Context context, PostListCallbacks adapterCallbacks, PostListState listState, Location location, boolean cropThumbnails) {
            this.callbacks = adapterCallbacks;

            this.listState = listState;
            this.location = location;

            colorDark = ContextCompat.getColor(context, R.color.font_color_neutral_darker);
            colorLight = ContextCompat.getColor(context, R.color.font_color_default_light);
            colorNeutral = ContextCompat.getColor(context, R.color.font_color_neutral);
            colorAccent = ContextCompat.getColor(context, R.color.theme_primary);
            colorLighter = ContextCompat.getColor(context, R.color.font_color_default_lighter);

            // Stable ids come from getItemId, which lets RecyclerView match rows to posts across
            // full data-set changes.
            setHasStableIds(true);

            this.cropThumbnails = cropThumbnails;

            handler = new Handler();
        }

        /**
         * A full rebind only when the mode actually changes, because every row's thumbnail layout
         * depends on it.
         */
        public void setSquareThumbnails(boolean cropThumbnails) {
            if (this.cropThumbnails != cropThumbnails) {
                this.cropThumbnails = cropThumbnails;
                notifyDataSetChanged();
            }
        }

        /**
         * Rebinds only the footer, which is always the last position.
         */
        public void setLoading(boolean loading) {
            this.loading = loading;
            try {
                notifyItemChanged(getItemCount() - 1);
            } catch (IllegalStateException e) { /* not attached */ }
        }

        /**
         * Stores what the header shows and rebinds position 0; the header row itself always
         * exists.
         */
        public void showHeader(int titleRes, int subtitleRes, View.OnClickListener action) {
            this.headerVisible = true;

            this.headerTitleRes = titleRes;
            this.headerSubtitleRes = subtitleRes;
            this.headerAction = action;

            try {
                notifyItemChanged(0);
            } catch (IllegalStateException e) { /* not attached */ }
        }

        public void hideHeader() {
            this.headerVisible = false;
            try {
                notifyItemChanged(0);
            } catch (IllegalStateException e) { /* not attached */ }
        }

        /**
         * Filters only the newly arrived posts, after duplicates are removed, and inserts them at
         * the end. With 30 visible posts and 6 of 10 new ones matching, 6 rows are inserted from
         * adapter position 31. Null or empty input changes nothing and reports no counts.
         */
        public void appendPosts(List<Post> next) {
            if (next != null && !next.isEmpty()) {
                addUniquePosts(next, allPosts);

                List<Post> filteredList = filterPosts(next);
                visiblePosts.addAll(filteredList);
                notifyItemRangeInserted(toAdapterPosition(visiblePosts.size() - filteredList.size()), filteredList.size());
                notifyCountsChanged();
            }
        }

        public void setPosts(List<Post> posts, PostListState listState) {
            this.listState = listState;
            replacePosts(posts);
        }

        /**
         * Clears all three collections first, so the duplicate check starts fresh; null leaves an
         * empty list. The counts callback always fires, which can start paging in the fragment.
         */
        public void replacePosts(List<Post> posts) {
            clearItems();
            if (posts != null) {
                addUniquePosts(posts, allPosts);

                visiblePosts.addAll(filterPosts(posts));
            }

            notifyDataSetChanged();

            notifyCountsChanged();
        }

        // Drops already known posts from toAppend and adds the new ones to target
        private void addUniquePosts(List<Post> toAppend, List<Post> target) {
            Iterator<Post> it = toAppend.iterator();
            while (it.hasNext()) {
                Post post = it.next();
                if (seenIds.contains(post.getId())) {
                    it.remove();
                } else {
                    target.add(post);
                    seenIds.add(post.getId());
                }
            }
        }

        private void clearItems() {
            seenIds.clear();
            allPosts.clear();
            visiblePosts.clear();
        }

        /**
         * Removes the first match from each list, then rebinds everything and reports the new
         * counts.
         */
        public void removePost(long postId) {
            for (int i = 0; i < allPosts.size(); i++) {
                Post tempPost = allPosts.get(i);
                if (tempPost.getId() == postId) {
                    allPosts.remove(i);
                    break;
                }
            }

            for (int i = 0; i < visiblePosts.size(); i++) {
                Post tempPost = visiblePosts.get(i);
                if (tempPost.getId() == postId) {
                    visiblePosts.remove(i);
                    break;
                }
            }

            notifyDataSetChanged();
            notifyCountsChanged();
        }

        /**
         * A linear scan over all posts received, filtered or not.
         */
        public boolean hasPost(long postId) {
            for (Post tempPost : allPosts) {
                if (tempPost.getId() == postId)
                    return true;
            }
            return false;
        }

        /**
         * Returns the live list itself; callers that store it keep a view of later changes.
         */
        public List<Post> getPosts() {
            return allPosts;
        }

        /**
         * Always stores the new state; with showCached set, it also rebuilds the visible rows from
         * every received post.
         */
        public void applyFilter(PostListState newState, boolean showCached) {
            this.listState = newState;

            if (!showCached) return;

            visiblePosts.clear();
            visiblePosts.addAll(filterPosts(allPosts));
            notifyDataSetChanged();
            notifyCountsChanged();
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        /**
         * Takes an end position and turns it into a count for RecyclerView.
         */
        public void notifyRangeChanged(int fromPosition, int toPosition) {
            Logger.log("refreshItems from: " + fromPosition + ", to: " + toPosition);
            try {
                notifyItemRangeChanged(fromPosition, toPosition - fromPosition);
            } catch (IllegalStateException e) { /* not attached */ }
        }

        /**
         * Without a state, the input list itself is returned, not a copy.
         */
        private List<Post> filterPosts(List<Post> postsToFilter) {
            List<Post> filteredList = postsToFilter;
            if (listState != null) {
                filteredList = new ArrayList<>();
                for (Post post : postsToFilter) {
                    if (listState.matches(post)) {
                        filteredList.add(post);
                    }
                }
            }
            return filteredList;
        }

        /**
         * Reports total and filtered sizes after every change to the lists.
         */
        private void notifyCountsChanged() {
            if (callbacks != null)
                callbacks.onCountsChanged(allPosts.size(), visiblePosts.size());
        }

        /**
         * Click listeners are attached once per holder and read holder.post when clicked, so a
         * recycled holder acts on the post it currently shows.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            if (viewType == TYPE_INFO) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_info, viewGroup, false);
                viewHolder = new InfoViewHolder(view);
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_post, viewGroup, false);
                final PostViewHolder postHolder = new PostViewHolder(view);
                viewHolder = postHolder;
                postHolder.likeContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleLike(postHolder, postHolder.post);
                    }
                });
                postHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callbacks != null)
                            callbacks.onPostClicked(postHolder, postHolder.post);
                    }
                });
            } else { // TYPE_LOADING
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_loading, viewGroup, false);
                viewHolder = new LoadingViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof PostViewHolder) {
                PostViewHolder holder = ((PostViewHolder) viewHolder);
                Post post = visiblePosts.get(toDataPosition(position));
                // Distance is measured to whichever of the post's locations is nearest the current
                // location.
                Location2 nearestLocation = LocationUtils.findNearest(location, post.getLocations());

                holder.post = post;

                holder.titleView.setText(post.getTitle());
                holder.distanceView.setText(LocationUtils.formatDistance(holder.distanceView.getContext(),
                        location, nearestLocation.getLatitude(), nearestLocation.getLongitude()));

                // Positive prices are rounded and prefixed with the currency symbol, so 12.6 shows
                // as 13; zero and below show the free label.
                if (post.getPrice() > 0) {
                    holder.priceView.setText(CurrencyLocale.getCurrencySymbol(post.getCurrencyCode()) + AppUtils.formatCount(holder.itemView.getContext(), Math.round(post.getPrice())));
                } else {
                    holder.priceView.setText(R.string.label_quick_select_free);
                }

                bindLikeState(holder, post);

                holder.likeContainer.setEnabled(true);
                holder.categoryIcon.setImageResource(FilterOptions.getCategoryIconRes(post.getCategory(), PostListState.NodeColor.WHITE));

                // Square mode crops to 1:1. Otherwise the container takes the original image's
                // width and height, read from indices 0 and 1.
                if (cropThumbnails) {
                    holder.thumbnailContainer.setRatioValues(1f, 1f);
                    holder.thumbnail.loadUrl(holder.thumbnail.getContext(), post.getThumbImageUrl(), UrlImageView.UrlImageScale.CENTER_CROP);
                    holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    holder.thumbnailContainer.setAspectRatio(post.getOriginalImageSize().get(0), post.getOriginalImageSize().get(1), true);
                    holder.thumbnail.loadUrl(holder.thumbnail.getContext(), post.getThumbImageUrl(), UrlImageView.UrlImageScale.FIT);
                    holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                holder.userThumbnail.loadUrlWithContext(holder.userThumbnail.getContext(), post.getUser().getThumbImageUrl(), RoundedUrlImageView.ImageScale.CENTER_CROP);

                // INVISIBLE keeps the overlay's space, so the row layout stays the same.
                holder.soldOverlay.setVisibility(post.getState().equals(App.ListingStatus.SOLD.name()) ? View.VISIBLE : View.INVISIBLE);

                // Highlighted posts get the primary background, light text and a ribbon. Every
                // other branch resets these, because recycled holders keep the last post's
                // styling.
                if (post.getPremiumFeatures() != null) {
                    if (post.getPremiumFeatures().contains(App.PromotionType.HIGHLIGHT.name())) {
                        holder.backgroundContainer.setBackgroundResource(R.color.theme_primary);

                        holder.titleView.setTextColor(colorLight);
                        holder.distanceView.setTextColor(colorLighter);
                        holder.priceView.setTextColor(colorLighter);

                        holder.ribbon.setVisibility(View.VISIBLE);
                    } else {
                        holder.backgroundContainer.setBackgroundDrawable(null);

                        holder.titleView.setTextColor(colorDark);
                        holder.distanceView.setTextColor(colorNeutral);
                        holder.priceView.setTextColor(colorAccent);

                        holder.ribbon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.backgroundContainer.setBackgroundDrawable(null);

                    holder.titleView.setTextColor(colorDark);
                    holder.distanceView.setTextColor(colorNeutral);
                    holder.priceView.setTextColor(colorAccent);

                    holder.ribbon.setVisibility(View.INVISIBLE);
                }
            } else if (viewHolder instanceof LoadingViewHolder) {
                // The footer spans all columns of the staggered grid.
                StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                        StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
                lp.setFullSpan(true);
                ((LoadingViewHolder) viewHolder).view.setLayoutParams(lp);

                ((LoadingViewHolder) viewHolder).progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            } else if (viewHolder instanceof InfoViewHolder) {
                InfoViewHolder infoHolder = (InfoViewHolder) viewHolder;
                StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                        StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
                // The header spans all columns as well; the params go on the container's parent
                // view.
                lp.setFullSpan(true);
                ((ViewGroup) infoHolder.container.getParent()).setLayoutParams(lp);

                // A hidden header collapses its content but keeps position 0.
                infoHolder.container.setVisibility(headerVisible ? View.VISIBLE : View.GONE);
                if (headerVisible) {
                    infoHolder.title.setText(headerTitleRes);
                    infoHolder.message.setText(headerSubtitleRes);
                }
                infoHolder.actionButton.setOnClickListener(headerAction);
            }
        }

        @Override
        public long getItemId(int position) {
            // The header gets id -2, the footer -1 and each post its own id. With 5 posts,
            // position 6 maps to data index 5, which is past the end, so it returns -1.
            return position == 0 ? -2 : visiblePosts.size() > toDataPosition(position) ? visiblePosts.get(toDataPosition(position)).getId() : -1;
        }

        // One info header at the top and one loading footer at the bottom
        @Override
        public int getItemCount() {
            return visiblePosts.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header, positions inside visiblePosts are posts, and anything
            // after that is the footer.
            return position == 0 ? TYPE_INFO : toDataPosition(position) < visiblePosts.size() ? TYPE_ITEM : TYPE_LOADING;
        }

        /**
         * Shifts by one for the header at position 0.
         */
        private int toAdapterPosition(int dataPosition) {
            return dataPosition + 1;
        }

        private int toDataPosition(int adapterPosition) {
            return adapterPosition - 1;
        }

        /**
         * Optimistic toggle: a null liked flag counts as not liked. The flag is flipped, the count
         * moves by one, and the button stays disabled until the server replies.
         */
        private void toggleLike(final PostViewHolder holder, final Post post) {
            holder.likeContainer.setEnabled(false);

            final boolean liked = post.getAlreadyLiked() == null || !post.getAlreadyLiked();
            post.setAlreadyLiked(liked);
            int likeMod = liked ? 1 : -1;
            post.setCountLikes(post.getCountLikes() + likeMod);
            bindLikeState(holder, post);

            SwapApi.likePost(holder.likeContainer.getContext(), new ResultCallback<VisitStats>() {
                @Override
                public void onSuccess(VisitStats result) {
                    // Server counts replace the optimistic ones.
                    post.setCountLikes(result.getCountLikes());
                    post.setCountVisits(result.getCountVisits());
                    post.setCountUniqueVisits(result.getCountUniqueVisits());
                    // Liking also marks the post subscribed; unliking leaves that flag alone.
                    if (liked)
                        post.setSubscribed(liked);

                    // The holder may have been recycled for another post meanwhile, so the row is
                    // touched only if it still shows this post; onBindViewHolder re-enables the
                    // button otherwise.
                    if (post.getId().equals(holder.post.getId())) {
                        holder.likeContainer.setEnabled(true);
                        holder.likeCountView.setText(String.valueOf(post.getCountLikes()));
                    }
                    Tracker.getInstance().logItemVisitorAction("Item List", liked ? "Like" : "Unlike");
                }

                @Override
                public void onError(int errorCode, String message, Exception e) {
                    // Revert the optimistic update
                    post.setAlreadyLiked(!liked);
                    // Undoes the optimistic one-step count change.
                    post.setCountLikes(post.getCountLikes() + (liked ? -1 : 1));
                    if (post.getId().equals(holder.post.getId())) {
                        holder.likeContainer.setEnabled(true);
                        bindLikeState(holder, post);
                    }
                    Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_SHORT).show();
                }
            }, post.getId(), liked);
        }

        /**
         * Icon and count color follow the liked flag, with null treated as not liked.
         */
        private void bindLikeState(PostViewHolder holder, final Post post) {
            holder.likeIcon.setImageResource(post.getAlreadyLiked() != null && post.getAlreadyLiked()
                    ? R.drawable.ic_like_green_lighter : R.drawable.ic_like_white);
            holder.likeCountView.setTextColor(ContextCompat.getColor(holder.likeCountView.getContext(),
                    post.getAlreadyLiked() != null && post.getAlreadyLiked() ? R.color.font_color_green_lighter_2
                            : R.color.font_color_white));
            holder.likeCountView.setText(String.valueOf(post.getCountLikes()));
        }
    }

    /**
     * Holds the row's views, found once per inflation; post is set on each bind and read by the
     * click listeners.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        public View backgroundContainer;
        public TextView titleView;
        public TextView priceView;
        public TextView distanceView;
        public ImageView categoryIcon;
        public View likeContainer;
        public ImageView likeIcon;
        public TextView likeCountView;
        public View itemView;
        public AspectRatioView thumbnailContainer;
        public UrlImageView thumbnail;
        public RoundedUrlImageView userThumbnail;
        public View soldOverlay;
        public ImageView ribbon;

        public Post post;

        public PostViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            backgroundContainer = itemView.findViewById(R.id.background_container);

            titleView = itemView.findViewById(R.id.post_title);
            priceView = itemView.findViewById(R.id.post_price);
            distanceView = itemView.findViewById(R.id.post_distance);
            ribbon = itemView.findViewById(R.id.ribbon);
            categoryIcon = itemView.findViewById(R.id.icon_category);
            likeContainer = itemView.findViewById(R.id.like_container);
            likeIcon = itemView.findViewById(R.id.like_icon);
            likeCountView = itemView.findViewById(R.id.like_value);

            thumbnailContainer = itemView.findViewById(R.id.thumbnail_container);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            thumbnail.setResetOnLoading(true);
            userThumbnail = itemView.findViewById(R.id.user_thumbnail);
            soldOverlay = itemView.findViewById(R.id.sold_overlay);
        }
    }

    /**
     * Footer holder whose progress bar follows the adapter's loading flag.
     */
    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            this.view = view;

            progressBar = view.findViewById(R.id.list_loading_indicator);
        }
    }

    /**
     * Header holder; its container collapses when the header is hidden.
     */
    public static class InfoViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView title;
        public TextView message;
        public View actionButton;

        public InfoViewHolder(View view) {
            super(view);
            this.container = view.findViewById(R.id.info_container);
            this.title = view.findViewById(R.id.info_title);
            this.message = view.findViewById(R.id.info_message);
            this.actionButton = view.findViewById(R.id.btn_action);
        }
    }

    /**
     * Connects the adapter to the fragment: row clicks, and the total and filtered counts after
     * each list change, which drive paging and the no-match message.
     */
    public interface PostListCallbacks {
        void onPostClicked(PostViewHolder holder, Post post);

        void onCountsChanged(int total, int filtered);
    }
}
