package la.swapit;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.HashSet;
import java.util.List;

import la.swapit.model.Post;
import la.swapit.utils.ApiClientProvider;
import la.swapit.utils.AppUtils;
import la.swapit.utils.PostListCallback;
import la.swapit.utils.PostListState;
import la.swapit.utils.QuickSelectItem;

/**
 * The home screen: the category grid first, then the post list or map of a category or search.
 * It holds the list state that the filter drawer and the search input change, and hands every
 * change to the list or map on screen. Drawer position 0.
 */
public class MainActivity extends ToolbarActivity implements ApiClientProvider, PostListCallback,
        FilterDrawerFragment.FilterDrawerCallbacks, NavigationDrawerFragment.NavigationDrawerCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient googleApiClient;
    private PostListState postListState;
    private FilterDrawerFragment filterDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout, whose filter drawer asks for it when it is restored.
        if (savedInstanceState != null) {
            postListState = savedInstanceState.getParcelable("EXTRA_POST_LIST_STATE");
        }
        if (postListState == null) {
            postListState = new PostListState();
            // The filter's languages are the user's, stored at sign-in.
            postListState.setLanguages(PreferenceManager.getDefaultSharedPreferences(this).getStringSet("key_user_languages", new HashSet<String>()));
        }
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(LocationServices.API)
                .build();

        NavigationDrawerFragment navigationDrawer = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout_navigation), 0);
        filterDrawer = (FilterDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.filter_drawer);
        filterDrawer.setupDrawer(R.id.filter_drawer, (DrawerLayout) findViewById(R.id.drawer_layout_filter), postListState);

        ((TextView) findViewById(R.id.search_input)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString().trim());
                AppUtils.hideSoftKeyboard(MainActivity.this);
                return true;
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new QuickSelectFragment()).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("EXTRA_POST_LIST_STATE", postListState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                showContent(new PostMapFragment(), postListState, null);
                return true;
            case R.id.action_filter:
                filterDrawer.toggleDrawer();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A blank query lists the posts nearby again.
     */
    private void search(String query) {
        PostListState state = postListState.copy();
        state.setQuery(query);
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.container);
        if (content instanceof PostListFragment) {
            PostListState oldState = postListState;
            postListState = state;
            ((PostListFragment) content).onStateReset(state, oldState);
        } else {
            showContent(new PostListFragment(), state, null);
        }
    }

    /**
     * Shows the list or the map for this state; back returns to what was shown before.
     */
    private void showContent(Fragment fragment, PostListState state, QuickSelectItem.QuickSelectKind quickSelect) {
        postListState = state;
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_POST_LIST_STATE", state);
        if (quickSelect != null) {
            args.putString("EXTRA_QUICK_SELECT_ID", quickSelect.name());
        }
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    // ApiClientProvider

    @Override
    public GoogleApiClient getApiClient() {
        return googleApiClient;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The list and the map fall back to their default location.
    }

    // PostListCallback

    @Override
    public void onPostsLoaded(List<Post> posts) {
        updateMaxPrice(posts);
    }

    @Override
    public void onPostsAppended(List<Post> posts) {
        updateMaxPrice(posts);
    }

    /**
     * Widens the price slider of the filter to the highest price listed.
     */
    private void updateMaxPrice(List<Post> posts) {
        if (posts == null) {
            return;
        }
        long maxPrice = postListState.getMaxBound();
        for (Post post : posts) {
            if (post.getPrice() != null) {
                maxPrice = Math.max(maxPrice, (long) Math.ceil(post.getPrice()));
            }
        }
        if (maxPrice > postListState.getMaxBound()) {
            // A new state, which the list takes over and filters the loaded posts with.
            PostListState state = postListState.copy();
            state.updateMaxPrice(0L, maxPrice);
            filterDrawer.applyState(state);
        }
    }

    /**
     * A tile of the category grid: the posts of that category.
     */
    @Override
    public void onLoadError(QuickSelectItem.QuickSelectKind quickSelect) {
        PostListState state = QuickSelectItem.categories.get(quickSelect).getState().copyWith(postListState.getPriceBounds(),
                false, postListState.getLanguages(), postListState.getExcludedKeywords());
        // The copy takes the current price bounds, so the free range is pinned again.
        state.setFreeOnly(quickSelect == QuickSelectItem.QuickSelectKind.FREE);
        showContent(new PostListFragment(), state, quickSelect);
    }

    /**
     * The filter icon of the list's category bar.
     */
    @Override
    public void onRefresh() {
        filterDrawer.openDrawer();
    }

    /**
     * A category chip of the list, or its removal: the filter drawer takes the state over and
     * hands it back through onFilterChanged.
     */
    @Override
    public void onStateChanged(PostListState nextState) {
        filterDrawer.restoreState(nextState);
    }

    // FilterDrawerCallbacks

    @Override
    public void onFilterChanged(PostListState state) {
        // The drawer builds its states without the search query.
        state.setQuery(postListState.getQuery());
        PostListState oldState = postListState;
        postListState = state;
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.container);
        if (content instanceof PostListState.StateListener) {
            ((PostListState.StateListener) content).onStateChanged(state, oldState);
        }
    }

    @Override
    public PostListState getFilterState() {
        return postListState;
    }

    // NavigationDrawerCallbacks

    @Override
    public boolean onDrawerItemSelected(int position) {
        // The drawer opens the other screens itself; this one is position 0.
        return false;
    }
}
