/*
 * Drives the app end to end under Robolectric, with a tall screen qualifier so many rows lay out
 * at once. Each scenario seeds posts into BackendServer, sets or clears the device location, and
 * starts at the splash screen to reach MainActivity. It then acts on the feed, search box, filter
 * drawer, carousel, map or like buttons and polls through AppTestHarness.waitFor until the shown
 * rows match. Rows are read as strings of the form "title · distance" and matched by their meter
 * suffix and title. Direct endpoint calls block through Answer, and the last four tests use
 * PostListState, FilterOptions and PostAdapter without an activity.
 */
package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import la.swapit.api.Follow;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.model.Post;
import la.swapit.utils.FilterOptions;
import la.swapit.utils.PostListState;
import la.swapit.widgets.LoopViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The feed of nearby posts, search, the filter drawer, the home grid's quick select and
 * featured carousel, the map, and likes from the feed. Every test starts the app at its launcher
 * and uses posts of other sellers seeded into the backend stand-in at its own city, so the posts
 * within a kilometre (shown in meters) are the test's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class FeedJobsTest {

    /** With no device location the feed lists around the code's fallback point, offers the location settings, and pages on scroll. */
    @Test
    public void browseFallbackLocationAndPageOnScroll() throws Exception {
        BackendServer server = AppTestHarness.setUpDevice();
        server.seedPosts("hongkong.seller@example.com", 70, 22.2824594, 114.1571175);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A null last known GPS location makes the feed use its fallback point, so the Hong Kong
        // coordinates seeded above must lie within a kilometre of it for awaitNearby to see the
        // posts.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);

        final MainActivity main = openTile(start(), R.string.label_quick_select_nearby);
        awaitNearby(main, "Seed item 1", "Seed item 2", "Seed item 3", "Seed item 4", "Seed item 5", "Seed item 6", "Seed item 7", "Seed item 8");
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.posts_view);
        // The adapter holds one first page of 60 posts plus two rows that are not posts; position
        // 0 is the info header checked below.
        assertEquals(60 + 2, list.getAdapter().getItemCount());
        View header = list.getLayoutManager().findViewByPosition(0);
        assertEquals(main.getString(R.string.error_title_no_location_use_default), ((TextView) header.findViewById(R.id.info_title)).getText().toString());

        // Scrolling to the end of the first page makes the list ask for the next one; all 70
        // seeded posts fit in two pages, so the count reaches 70 + 2.
        list.scrollToPosition(60);
        AppTestHarness.waitFor("the next page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 70 + 2;
            }
        });
        list.scrollToPosition(70);
        AppTestHarness.waitFor("the 70th post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return titles(AppTestHarness.shownPosts(main)).contains("Seed item 70");
            }
        });

        // The header must be laid out again before it can be clicked, because findViewByPosition
        // returns null for a position that is scrolled away.
        list.scrollToPosition(0);
        AppTestHarness.waitFor("the header", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getLayoutManager().findViewByPosition(0) != null;
            }
        });
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.btn_action).performClick();
        // The header's action button should start the system location settings screen, read here
        // from the shadow's queue of started intents.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** A query lists only the posts that match it; a blank query brings the feed back. */
    @Test
    public void searchByKeywordAndClear() throws Exception {
        BackendServer server = AppTestHarness.setUpDevice();
        AppTestHarness.setLocation(59.9139, 10.7522);
        server.seedPosts("oslo.seller@example.com", 4, 59.9139, 10.7522);
        MainActivity main = start();

        EditText search = (EditText) main.findViewById(R.id.search_input);
        search.setText("item 3");
        // The search runs on the keyboard's search action, not on each text change, so the text
        // alone would not refresh the list.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitNearby(main, "Seed item 3");
        // Every shown row is checked, including rows beyond a kilometre that awaitNearby ignores.
        for (String title : titles(AppTestHarness.shownPosts(main))) {
            assertTrue(title, title.contains("3"));
        }

        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitNearby(main, "Seed item 1", "Seed item 2", "Seed item 3", "Seed item 4");
    }

    /** Each part of the filter drawer changes the feed; reset restores the default. */
    @Test
    public void filterDrawer() throws Exception {
        BackendServer server = AppTestHarness.setUpDevice();
        AppTestHarness.setLocation(41.9028, 12.4964);
        server.seedPosts("rome.seller@example.com", 4, 41.9028, 12.4964);
        // Tivoli lies tens of kilometres from Rome, so its two posts show in km and never count as
        // nearby; the check below proves they are listed all the same.
        server.seedPosts("tivoli.seller@example.com", 2, 41.9633, 12.7986);
        MainActivity main = openTile(start(), R.string.label_quick_select_nearby);
        awaitNearby(main, "Seed item 1", "Seed item 2", "Seed item 3", "Seed item 4");
        assertTrue(AppTestHarness.shownPosts(main).toString(), AppTestHarness.shownPosts(main).size() > 4);
        // These Post objects come from the app's last listing and supply ids and seller for the
        // requests made further down.
        Post first = postTitled("Seed item 1"), third = postTitled("Seed item 3");

        shadowOf(main).clickMenuItem(R.id.action_filter);
        final FilterDrawerFragment filter = (FilterDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.filter_drawer);
        final View root = main.getWindow().getDecorView();
        // The window is drawn into this bitmap on each poll so that the drawer's layout and draw
        // passes run, which its opening goes through.
        final Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        AppTestHarness.waitFor("the open drawer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                root.draw(frame);
                return filter.isDrawerOpen();
            }
        });
        View drawer = filter.getView();

        // Condition: no condition ticked shows nothing
        CompoundButton used = (CompoundButton) ((ViewGroup) drawer.findViewById(R.id.container_condition)).getChildAt(0);
        used.setChecked(false);
        awaitNearby(main);
        // The emptied list asks for the next page, which may widen the price range: that settles first
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        used.setChecked(true);
        awaitNearby(main, "Seed item 1", "Seed item 2", "Seed item 3", "Seed item 4");

        // Categories, through the legend: picking Phones keeps only that category
        drawer.findViewById(R.id.btn_legend_category).performClick();
        AppTestHarness.waitFor("the legend", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment legend = (DialogFragment) filter.getChildFragmentManager().findFragmentByTag("category_legend");
                return legend != null && legend.getDialog() != null && legend.getDialog().isShowing();
            }
        });
        DialogFragment legend = (DialogFragment) filter.getChildFragmentManager().findFragmentByTag("category_legend");
        ViewGroup legendItems = (ViewGroup) legend.getDialog().findViewById(R.id.list);
        // The legend must show one row per category value, so the row index from indexOfCategory
        // below points at the Phones row.
        assertEquals(FilterOptions.getInstance().categoryValues.size(), legendItems.getChildCount());
        legendItems.getChildAt(FilterOptions.indexOfCategory(App.ItemCategory.PHONES.name())).performClick();
        // Among the seeded Rome posts only Seed item 2 is a phone.
        awaitNearby(main, "Seed item 2");

        // Reset
        drawer.findViewById(R.id.btn_reset).performClick();
        awaitNearby(main, "Seed item 1", "Seed item 2", "Seed item 3", "Seed item 4");

        // Price range: a minimum of 10 hides the post of 5
        ((EditText) drawer.findViewById(R.id.input_price_min)).setText("10");
        // Seed item 1 is the seeded post priced 5, so a minimum of 10 leaves items 2 to 4.
        awaitNearby(main, "Seed item 2", "Seed item 3", "Seed item 4");
        drawer.findViewById(R.id.btn_reset).performClick();
        awaitNearby(main, "Seed item 1", "Seed item 2", "Seed item 3", "Seed item 4");

        // Languages: the user's language, unticked, hides its posts
        CompoundButton english = (CompoundButton) ((ViewGroup) drawer.findViewById(R.id.container_language)).getChildAt(0);
        // The first language row is the user's language, English, and unticking it hides every
        // nearby post.
        assertEquals("English", english.getText().toString());
        english.setChecked(false);
        awaitNearby(main);
        drawer.findViewById(R.id.btn_reset).performClick();
        awaitNearby(main, "Seed item 1", "Seed item 2", "Seed item 3", "Seed item 4");

        // Sort: newest first puts the last seeded post (of the other seller, in km) on top
        radio(drawer, R.id.container_sorting, FilterOptions.getInstance().sortingValues.indexOf(App.SortOrder.DATE.name())).setChecked(true);
        // Under newest first, the last seeded post is Tivoli's item 2, so the top row ends in km.
        // The two top rows are kept as the other seller's posts for the audience check below.
        awaitFirst(main, "Seed item 2 · ", " km");
        List<String> otherSeller = AppTestHarness.shownPosts(main).subList(0, 2);

        // Seller audience: only the followed seller's posts
        Answer<Follow> followed = new Answer<>();
        // Following the Rome seller by the id of item 1's user makes the FOLLOWING audience
        // include exactly that seller; get() blocks until the server has answered.
        UserEndpoints.followUser(main, followed, first.getUser().getId());
        followed.get();
        radio(drawer, R.id.container_sellers_filter, FilterOptions.getInstance().sellersFilterValues.indexOf(App.Audience.FOLLOWING.name())).setChecked(true);
        // Newest first still applies, so the followed seller's last seeded post, item 4 in meters,
        // leads and the rest follow in reverse order.
        awaitFirst(main, "Seed item 4 · ", " m");
        awaitNearby(main, "Seed item 4", "Seed item 3", "Seed item 2", "Seed item 1");
        assertTrue(Collections.disjoint(otherSeller, AppTestHarness.shownPosts(main)));

        // State: sold posts only (the stand-in's admin marks one sold)
        BackendServer.setAdmin(server, AppTestHarness.ACCOUNT, true);
        try {
            Answer<Post> sold = new Answer<>();
            SwapApi.updatePostState(main, sold, third.getId(), App.ListingStatus.SOLD.name());
            sold.get();
        } finally {
            BackendServer.setAdmin(server, AppTestHarness.ACCOUNT, false);
        }
        radio(drawer, R.id.container_state, FilterOptions.getInstance().stateValues.indexOf(App.ListingStatus.SOLD.name())).setChecked(true);
        awaitNearby(main, "Seed item 3");

        drawer.findViewById(R.id.btn_reset).performClick();
        // Back at the default, Seed item 3 stays hidden because it is now sold; isDefault then
        // confirms that every filter field is back to its default.
        awaitNearby(main, "Seed item 4", "Seed item 2", "Seed item 1");
        assertTrue(main.getFilterState().isDefault());
    }

    /** The featured carousel shows the featured posts; a category tile lists that category, the Free tile only free posts. */
    @Test
    public void quickSelectTileAndFeaturedCarousel() throws Exception {
        BackendServer server = AppTestHarness.setUpDevice();
        AppTestHarness.setLocation(40.4168, -3.7038);
        server.seedPosts("madrid.seller@example.com", 13, 40.4168, -3.7038);
        // The featured seller sits 0.05 degrees of latitude north, about 5.6 km away, so its posts
        // never count as nearby.
        server.seedPosts("madrid.featured@example.com", 2, 40.4668, -3.7038);
        server.featurePosts("madrid.featured@example.com");
        final MainActivity main = start();

        final LoopViewPager carousel = (LoopViewPager) main.findViewById(R.id.image_looper);
        AppTestHarness.waitFor("the featured posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return carousel.getAdapter() != null && carousel.getVisibility() == View.VISIBLE;
            }
        });
        // Only the featured seller's two posts are featured, so the carousel holds two pages;
        // tapping the first page opens a list of just those posts.
        assertEquals(2, carousel.getAdapter().getCount());
        carousel.getChildAt(0).performClick();
        AppTestHarness.waitFor("the featured list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestHarness.shownPosts(main).size() == 2;
            }
        });
        assertEquals(Arrays.asList("Seed item 2", "Seed item 1"), titles(AppTestHarness.shownPosts(main)));

        // Going back returns to the home grid, which openTile needs to find the next tile.
        main.onBackPressed();
        openTile(main, R.string.label_quick_select_phones);
        awaitNearby(main, "Seed item 2");
        // The row after item 2 is Seed item 13, which the nearby match above shows is not in
        // meters.
        assertTrue(AppTestHarness.shownPosts(main).get(1).startsWith("Seed item 13 · "));

        // Free: none of the priced posts
        main.onBackPressed();
        openTile(main, R.string.label_quick_select_free);
        // Every seeded post has a price, so the Free tile ends on the filter's empty message
        // rather than on rows.
        AppTestHarness.waitFor("the empty free list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView message = (TextView) main.findViewById(R.id.error_message_center_subtitle);
                return message != null && message.isShown() && main.getString(R.string.error_loading_subtitle_filter).equals(message.getText().toString());
            }
        });
        assertEquals(Collections.emptyList(), AppTestHarness.shownPosts(main));
    }

    /** The map puts one marker per listed post; an info window tap opens that post. */
    @Test
    public void mapMarkersOpenPost() throws Exception {
        BackendServer server = AppTestHarness.setUpDevice();
        AppTestHarness.setLocation(52.52, 13.405);
        server.seedPosts("berlin.seller@example.com", 3, 52.52, 13.405);
        MainActivity main = openTile(start(), R.string.label_quick_select_nearby);
        awaitNearby(main, "Seed item 1", "Seed item 2", "Seed item 3");
        Post post = postTitled("Seed item 2");

        // The map menu item swaps PostMapFragment into the container; the map helper waits for it.
        shadowOf(main).clickMenuItem(R.id.action_map);
        final GoogleMap map = map(main);
        final List<Marker> near = new ArrayList<>();
        AppTestHarness.waitFor("the markers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                near.clear();
                for (Marker marker : map.getMarkers()) {
                    // Only markers within 0.01 degrees, about a kilometre, of Berlin are counted,
                    // and exactly three must be present, one per seeded post.
                    if (Math.abs(marker.getPosition().latitude - 52.52) < 0.01 && Math.abs(marker.getPosition().longitude - 13.405) < 0.01) {
                        near.add(marker);
                    }
                }
                return near.size() == 3;
            }
        });
        Marker marker = null;
        for (Marker each : near) {
            // Markers are matched to the post by exact latitude, which picks item 2 only if the
            // seeded posts have distinct latitudes; the loop keeps the last match.
            if (each.getPosition().latitude == post.getLocations().get(0).getLatitude()) {
                marker = each;
            }
        }
        assertNotNull(marker);
        map.performMarkerClick(marker);
        // Clicking the marker shows its info window, whose title view must carry the post's title
        // before the window is tapped.
        assertEquals("Seed item 2", ((TextView) map.getInfoWindowView().findViewById(R.id.title)).getText().toString());
        map.performInfoWindowClick();
        PostDetailActivity detail = AppTestHarness.nextActivity(main, PostDetailActivity.class);
        // The default of 0 makes a missing extra fail the comparison with the post id.
        assertEquals(post.getId().longValue(), detail.getIntent().getLongExtra("EXTRA_POST_ID", 0));
        assertTrue(AppTestHarness.visibleTexts(detail.getWindow().getDecorView()).contains("Seed item 2"));
    }

    /** A like shows at once and reaches the stand-in; a failed like is rolled back. */
    @Test
    public void likeFromFeedAndRollBack() throws Exception {
        BackendServer server = AppTestHarness.setUpDevice();
        AppTestHarness.setLocation(35.6762, 139.6503);
        server.seedPosts("tokyo.seller@example.com", 2, 35.6762, 139.6503);
        MainActivity main = openTile(start(), R.string.label_quick_select_nearby);
        awaitNearby(main, "Seed item 1", "Seed item 2");

        final View first = item(main, "Seed item 1");
        first.findViewById(R.id.like_container).performClick();
        // The count changes to 1 before any answer arrives; the container is then waited for until
        // it is enabled again, which the test takes as the request having finished.
        assertEquals("1", ((TextView) first.findViewById(R.id.like_value)).getText().toString());
        AppTestHarness.waitFor("the like's answer", isEnabled(first.findViewById(R.id.like_container)));
        Answer<Post> liked = new Answer<>();
        // Reading the post back from the server confirms that the like was stored and flagged as
        // the current user's.
        SwapApi.fetchPostById(main, liked, postTitled("Seed item 1").getId());
        assertEquals(1, liked.get().getCountLikes().intValue());
        assertTrue(liked.get().getAlreadyLiked());

        // The seller's post is gone (the stand-in's admin deletes it): the like fails and is undone
        BackendServer.setAdmin(server, AppTestHarness.ACCOUNT, true);
        try {
            Answer<Void> deleted = new Answer<>();
            SwapApi.deletePost(main, deleted, postTitled("Seed item 2").getId());
            deleted.get();
        } finally {
            BackendServer.setAdmin(server, AppTestHarness.ACCOUNT, false);
        }
        final View second = item(main, "Seed item 2");
        second.findViewById(R.id.like_container).performClick();
        assertEquals("1", ((TextView) second.findViewById(R.id.like_value)).getText().toString());
        AppTestHarness.waitFor("the like's answer", isEnabled(second.findViewById(R.id.like_container)));
        // After the failure the count falls back to 0 and the generic action error appears as a
        // toast.
        assertEquals("0", ((TextView) second.findViewById(R.id.like_value)).getText().toString());
        assertEquals(main.getString(R.string.toast_action_error), ShadowToast.getTextOfLatestToast());
    }

    /** PostListState.matches: status, condition, category (unknown ones count as OTHER), language, price bounds and the featured flag. */
    @Test
    public void postListStateMatches() {
        PostListState state = new PostListState();
        // A fresh state accepts an ACTIVE, USED post in any category, including one it does not
        // know, but rejects a sold or new one.
        assertTrue(state.matches(post(1, "BOOKS", 20)));
        assertTrue(state.matches(post(1, "UNKNOWN", 20)));
        assertFalse(state.matches(post(1, "BOOKS", 20).set("state", App.ListingStatus.SOLD.name())));
        assertFalse(state.matches(post(1, "BOOKS", 20).set("condition", "NEW")));

        state.setSubcategories(new ArrayList<>(Arrays.asList("BOOKS", "PHONES")));
        assertTrue(state.matches(post(1, "PHONES", 20)));
        // Once categories are chosen, an unknown category no longer passes, since it is neither
        // BOOKS nor PHONES.
        assertFalse(state.matches(post(1, "UNKNOWN", 20)));

        // Excluding "zh" hides posts whose input language is zh, while the helper's "en" posts
        // still pass.
        state.setExcludedKeywards(new HashSet<>(Collections.singletonList("zh")));
        assertFalse(state.matches(post(1, "BOOKS", 20).set("inputLang", "zh")));
        assertTrue(state.matches(post(1, "BOOKS", 20)));

        state.setExpiringOnly(true);
        assertFalse(state.matches(post(1, "BOOKS", 20)));
        // With expiring only on, a post passes only when its featured-until date is set; here it
        // is set one minute (60000 ms) ahead.
        assertTrue(state.matches(post(1, "BOOKS", 20).setFeaturedUntil(new com.google.api.client.util.DateTime(System.currentTimeMillis() + 60000))));
    }

    /** Price bounds: the slider's stops, the clamped selection, and ends that follow a wider range. */
    @Test
    public void priceBounds() {
        PostListState state = new PostListState();
        state.updateMaxPrice(0L, 1000L);
        // A range of 0 to 1000 gives these eleven slider stops, and the selection starts at the
        // top bound.
        assertEquals(Arrays.asList(0L, 1L, 3L, 7L, 10L, 30L, 60L, 100L, 200L, 500L, 1000L), state.getPricePoints());
        assertEquals(1000L, state.getMaxSelected());
        // With the selection at the top bound, a price of 5000 above it still passes.
        assertTrue(state.matches(post(1, "BOOKS", 5000)));

        // The minimum of -5 is clamped to 0. With a maximum of 200, a price of 200.4 still passes
        // and 201 does not, and the narrowed range is no longer the default.
        state.setPriceRange(-5L, 200L);
        assertEquals(0L, state.getMinSelected());
        assertEquals(200L, state.getMaxSelected());
        assertTrue(state.matches(post(1, "BOOKS", 200.4)));
        assertFalse(state.matches(post(1, "BOOKS", 201)));
        assertFalse(state.isDefault());

        // Widening the bound to 2000 keeps a narrowed selection at 200. A selection set to the
        // full 2000 moves to 5000 when the bound widens to 5000.
        state.updateMaxPrice(0L, 2000L);
        assertEquals(200L, state.getMaxSelected());
        assertEquals(2000L, state.getMaxBound());
        state.setPriceRange(0L, 2000L);
        state.updateMaxPrice(0L, 5000L);
        assertEquals(5000L, state.getMaxSelected());

        // Free only admits a price of 0 and refuses even 1.
        state.setFreeOnly(true);
        assertTrue(state.matches(post(1, "BOOKS", 0)));
        assertFalse(state.matches(post(1, "BOOKS", 1)));
    }

    /** FilterOptions: positions and values outside the arrays fall back to the defaults. */
    @Test
    public void filterOptionsFallBackToDefaults() {
        // Position 1 is in range and gives DATE. Positions 7, -1, 3 and 99 lie outside their
        // arrays and give DISTANCE, EVERYONE_ELSE, ACTIVE and OTHER.
        assertEquals(App.SortOrder.DATE, FilterOptions.getSortingOption(1));
        assertEquals(App.SortOrder.DISTANCE, FilterOptions.getSortingOption(7));
        assertEquals(App.Audience.EVERYONE_ELSE, FilterOptions.getSellersFilterOption(-1));
        assertEquals(App.ListingStatus.ACTIVE, FilterOptions.getStateOption(3));
        assertEquals(App.ItemCategory.OTHER, FilterOptions.getCategoryOption(99));
        // An unknown category maps to OTHER's position, a null sorting to DISTANCE's, and an
        // unknown condition is named as Used.
        assertEquals(FilterOptions.indexOfCategory("OTHER"), FilterOptions.indexOfCategory("CARS"));
        assertEquals(FilterOptions.indexOfSorting("DISTANCE"), FilterOptions.indexOfSorting(null));
        assertEquals("Phones", FilterOptions.getCategoryName("PHONES"));
        assertEquals("Used", FilterOptions.getConditionName("BROKEN"));
        assertFalse(FilterOptions.isPremiumCategory("PHONES"));
    }

    /** Paging: an appended page drops posts already listed and is filtered like the first page. */
    @Test
    public void pagesAppendOnlyNewMatchingPosts() {
        PostListState state = new PostListState();
        state.setSubcategories(new ArrayList<>(Collections.singletonList("BOOKS")));
        // The callback writes into an array because an anonymous class can only capture
        // effectively final locals: [0] is the total, [1] the count that passes the state.
        final int[] counts = new int[2];
        PostListFragment.PostAdapter adapter = new PostListFragment.PostAdapter(RuntimeEnvironment.getApplication(), new PostListFragment.PostListCallbacks() {
            @Override
            public void onPostClicked(PostListFragment.PostViewHolder holder, Post post) {
            }

            @Override
            public void onCountsChanged(int total, int filtered) {
                counts[0] = total;
                counts[1] = filtered;
            }
        }, state, null, false);
        // Only the BOOKS post passes, so the adapter shows one post plus two extra rows.
        adapter.replacePosts(new ArrayList<>(Arrays.asList(post(1, "BOOKS", 1), post(2, "PHONES", 2))));
        assertEquals(1 + 2, adapter.getItemCount());
        // Post 1 is already listed and is dropped, leaving four distinct posts in total. Two of
        // them, 1 and 3, are BOOKS, so the adapter shows 2 + 2 rows.
        adapter.appendPosts(new ArrayList<>(Arrays.asList(post(1, "BOOKS", 1), post(3, "BOOKS", 3), post(4, "PHONES", 4))));
        assertEquals(4, counts[0]);
        assertEquals(2, counts[1]);
        assertEquals(2 + 2, adapter.getItemCount());
        // Removing post 3 leaves one matching post, reported through the same callback.
        adapter.removePost(3L);
        assertEquals(1, counts[1]);
    }

    // ---- helpers ----

    /** The launcher, with fresh API clients for the device account (as in a new process: earlier tests may have switched accounts). */
    private static MainActivity start() throws IOException {
        // Signing in first sets up the API clients for the device account before the splash screen
        // starts. setup() runs the splash through create, start and resume, so it has launched
        // MainActivity when nextActivity reads it.
        AppTestHarness.signIn(AppTestHarness.ACCOUNT);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return AppTestHarness.nextActivity(splash, MainActivity.class);
    }

    /** Taps the home grid's tile of this label. */
    private static MainActivity openTile(MainActivity main, int label) {
        // Every tile whose title equals the label is clicked; when none matches, nothing is
        // clicked and the same activity is returned.
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.quick_select_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (main.getString(label).equals(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                grid.getChildAt(i).performClick();
            }
        }
        return main;
    }

    /** Waits until the posts shown within a kilometre are these, in this order. */
    private static void awaitNearby(final MainActivity main, String... titles) {
        // Equality of lists means the same titles in the same order, and calling with no titles
        // waits for no row in meters at all.
        final List<String> expected = Arrays.asList(titles);
        try {
            AppTestHarness.waitFor("the posts nearby", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return expected.equals(titles(nearby(AppTestHarness.shownPosts(main))));
                }
            });
        } catch (AssertionError e) {
            // The failure is rethrown with every shown row, including rows in km, to show what the
            // feed held instead.
            throw new AssertionError("Expected " + expected + " nearby, shown: " + AppTestHarness.shownPosts(main), e);
        }
    }

    /**
     * Waits until the top row starts with the prefix and ends with the suffix, as in "Seed item 2
     * · " and " km" for a post farther than a kilometre.
     */
    private static void awaitFirst(final MainActivity main, final String prefix, final String suffix) {
        try {
            AppTestHarness.waitFor("the first post", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    List<String> shown = AppTestHarness.shownPosts(main);
                    return !shown.isEmpty() && shown.get(0).startsWith(prefix) && shown.get(0).endsWith(suffix);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("Expected " + prefix + "…" + suffix + " first, shown: " + AppTestHarness.shownPosts(main), e);
        }
    }

    /**
     * Keeps the rows whose distance ends in a space and the app's short meter unit, so rows in km
     * are left out.
     */
    private static List<String> nearby(List<String> shown) {
        List<String> nearby = new ArrayList<>();
        for (String post : shown) {
            if (post.endsWith(" " + RuntimeEnvironment.getApplication().getString(R.string.unit_meter_short))) {
                nearby.add(post);
            }
        }
        return nearby;
    }

    /**
     * Cuts each row at the first " · ", so "Seed item 3 · 12 m" becomes "Seed item 3"; a row
     * without that separator makes substring throw.
     */
    private static List<String> titles(List<String> shown) {
        List<String> titles = new ArrayList<>();
        for (String post : shown) {
            titles.add(post.substring(0, post.indexOf(" · ")));
        }
        return titles;
    }

    /** The shown list item of the post of this title. */
    private static View item(MainActivity main, String title) {
        // Only the list's attached children are searched, so a post scrolled out of view is
        // reported as not shown.
        ViewGroup list = (ViewGroup) main.findViewById(R.id.posts_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = (TextView) list.getChildAt(i).findViewById(R.id.post_title);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("Not shown: " + title);
    }

    /** The first post of this title the app last listed. */
    private static Post postTitled(String title) {
        // The app's getUserItems list is searched, so this must be called after the feed has
        // loaded the posts it looks for.
        for (Post post : App.getInstance().getUserItems()) {
            if (title.equals(post.getTitle())) {
                return post;
            }
        }
        throw new AssertionError("Not listed: " + title);
    }

    /**
     * Each option row in the container holds its own radioButton, picked by the option's position
     * in the FilterOptions values.
     */
    private static CompoundButton radio(View drawer, int container, int index) {
        return (CompoundButton) ((ViewGroup) drawer.findViewById(container)).getChildAt(index).findViewById(R.id.radioButton);
    }

    /**
     * Waits for PostMapFragment to replace the container's content, then for its map callback. The
     * map is passed out through a one-element array because the anonymous callback can only
     * capture final locals.
     */
    private static GoogleMap map(final MainActivity main) {
        AppTestHarness.waitFor("the map screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PostMapFragment;
            }
        });
        final GoogleMap[] map = new GoogleMap[1];
        ((PostMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        AppTestHarness.waitFor("the map", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map[0] != null;
            }
        });
        return map[0];
    }

    /**
     * Returns a condition for waitFor that reads the view's state on each poll.
     */
    private static Callable<Boolean> isEnabled(final View view) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.isEnabled();
            }
        };
    }

    /**
     * Builds an ACTIVE, USED, English post with chained set calls; tests change single fields the
     * same way before matching.
     */
    private static Post post(long id, String category, double price) {
        return new Post().set("id", id).set("state", App.ListingStatus.ACTIVE.name()).set("condition", App.ItemCondition.USED.name())
                .set("category", category).set("price", price).set("inputLang", "en");
    }

    /** The answer of an app request, waited for. */
    private static final class Answer<T> implements ApiTask.ResultCallback<T> {
        /**
         * Holds null until the callback runs: Boolean.TRUE for a successful null answer, the
         * answer itself, or an AssertionError for a failed request, so null can mean "not yet
         * answered".
         */
        private Object result;

        @Override
        public void onSuccess(T value) {
            result = value == null ? Boolean.TRUE : value;
        }

        @Override
        public void onError(int statusCode, String errorMessage, Exception exception) {
            result = new AssertionError("Request failed: " + statusCode + " " + errorMessage, exception);
        }

        @SuppressWarnings("unchecked")
        T get() {
            AppTestHarness.waitFor("the answer", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return result != null;
                }
            });
            // A failed request surfaces as an AssertionError in the test thread rather than in the
            // callback, and the TRUE marker is turned back into null.
            if (result instanceof AssertionError) {
                throw (AssertionError) result;
            }
            return result == Boolean.TRUE ? null : (T) result;
        }
    }
}
