/*
 * Shows one user's profile: header details, follow state, per-currency summaries of active and
 * sold listings, and tabbed lists of their posts. The profile loads in two parts. A user fetch and
 * a chain of post pages both count down pendingLoads, and the swipe-refresh spinner stops when
 * that count reaches zero. Post lists go to the pager's fragments as they arrive, and fragments
 * created later receive the cached list when they attach. On the owner's own profile, a long press
 * on a post opens an action mode that changes its status, duplicates, edits or deletes it.
 * actionView and actionPost act as a one-at-a-time lock for status changes and deletes. EventBus
 * events mark posts for removal or reload, or replace the shown user.
 */
package la.swapit;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.lujun.androidtagview.TagContainerLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import la.swapit.App.AccountStatus;
import la.swapit.App.ListingStatus;
import la.swapit.admin.AdminEndpointTasks;
import la.swapit.model.Post;
import la.swapit.model.PostPage;
import la.swapit.api.Follow;
import la.swapit.api.User;
import la.swapit.billing.BillingManager;
import la.swapit.chat.sync.NotificationStore;
import la.swapit.dialogs.AlertDialogFragment;
import la.swapit.dialogs.DeletePostDialog;
import la.swapit.dialogs.PremiumFeatureDialog;
import la.swapit.dialogs.WriteReviewDialog;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.events.PostEvent;
import la.swapit.events.UserEvent;
import la.swapit.utils.ApiClientProvider;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.NotificationHelper;
import la.swapit.widgets.RoundedUrlImageView;

/**
 * Shows a user profile
 * Intent params:
 *      EXTRA_USER_ID = [long] the user ID
 * Default user is own ID
 */

public class ProfileActivity extends ToolbarActivity implements AppBarLayout.OnOffsetChangedListener,
        GoogleApiClient.OnConnectionFailedListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        DeletePostDialog.OnDeleteListener, AlertDialogFragment.OnDialogButtonListener,
        ProfilePostsFragment.OnPostListAttachedListener,
        ApiClientProvider {
    /**
     * Default shared preferences, read for the signed-in user's ID and the admin flag.
     */
    private SharedPreferences preferences;
    /**
     * ID of the signed-in user, or 0 when the preference is missing; comparing it with
     * profileUserId decides owner-only tabs, menu items and buttons.
     */
    private long currentUserId;
    /**
     * ID of the user whose profile is shown; set once in onCreate and sent with every user, post
     * and follow request.
     */
    private long profileUserId;
    /**
     * Last user object from the server or a UserEvent; null until the first fetch succeeds, so the
     * menu code checks it before reading its state.
     */
    private User user;

    private NavigationDrawerFragment navigationDrawer;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private View followFriendsButton;
    private View followButton;
    private View unfollowButton;

    /**
     * Action mode for the selected post, or null when none is open; PostActionModeCallback sets it
     * back to null when the mode is destroyed.
     */
    private ActionMode actionMode;

    /**
     * Latest vertical offset of the app bar; 0 means fully expanded, and pull-to-refresh is
     * allowed only then.
     */
    private int appBarOffset = 0;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * True while a post page request is in flight; with nextPageCursor it stops a second paging
     * request from starting.
     */
    private boolean isLoadingPosts = false;
    /**
     * Time the current post list load began; a callback whose request started earlier than this is
     * dropped as out of date.
     */
    private long loadStartTime;
    private PostsPagerAdapter pagerAdapter;
    /**
     * Row view currently marked selected for the action mode, or null when nothing is selected.
     */
    private View selectedView;
    /**
     * Row view being changed or deleted; non-null together with actionPost while an action is
     * pending, which blocks any second action.
     */
    private View actionView;
    /**
     * Post being changed or deleted; onDeleteResult matches the dialog's result against its ID.
     */
    private Post actionPost;

    /**
     * Count of outstanding parts of a profile load: 2 after refreshProfile, one for the user fetch
     * and one for the post paging chain.
     */
    private int pendingLoads = 0;
    /**
     * All posts loaded so far across pages, in arrival order; the summary is rebuilt from it and
     * it is handed to fragments that attach late.
     */
    private List<Post> posts;
    /**
     * Server token for the next post page; null before the first page of a load, so null also
     * marks a fresh list.
     */
    private String nextPageCursor;
    /**
     * Set when a page arrives without a next token; loadPosts then does nothing until a refresh
     * clears it.
     */
    private boolean isEndOfList = false;

    private GoogleApiClient googleApiClient;
    /**
     * Set by PostEvent for changes made elsewhere; onResume reloads the posts once and clears it.
     */
    private boolean needsRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        currentUserId = preferences.getLong("key_user_id", 0);
        // Without the extra this is 0, and the user ID is then read from the intent's URI.
        profileUserId = getIntent().getLongExtra("EXTRA_USER_ID", 0);

        if (profileUserId == 0) {
            try {
                Uri uri = getIntent().getData();
                // The last path segment is taken as the ID; for example a URI with path segments u
                // and 42 shows user 42.
                if (uri.getScheme().equals("http") || uri.getScheme().equals("la-swapit") ||
                        uri.getScheme().equals("swapit")) {
                    List<String> segments = uri.getPathSegments();
                    profileUserId = Long.parseLong(segments.get(segments.size() - 1));
                }
            } catch (Exception ex) {
                // A missing URI, missing scheme or non-numeric last segment lands here and shows
                // the signed-in user's profile.
                profileUserId = currentUserId;
            }
        }

        // Root launches use the layout with a navigation drawer; the drawer set-up below runs only
        // when that layout supplies the drawer fragment.
        if (getIntent().getBooleanExtra("EXTRA_IS_ROOT", false)) {
            setContentView(R.layout.activity_profile_w_drawer);
        } else {
            setContentView(R.layout.activity_profile);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Null when the inflated layout has no navigation drawer fragment, in which case the
        // drawer set-up is skipped.
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (navigationDrawer != null) {
            // Set up the drawer.
            navigationDrawer.setUp(
                    R.id.navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout_navigation),
                    1);
        }

        // Built before the fragments need it, since getApiClient hands out this field.
        buildGoogleApiClient();

        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        // The listener updates appBarOffset, which both this listener and the pager listener use
        // to gate pull-to-refresh.
        appBarLayout.addOnOffsetChangedListener(this);

        collapsingToolbar = findViewById(R.id.collapse_toolbar);
        // The collapsing title is turned off so only the toolbar title shows.
        collapsingToolbar.setTitleEnabled(false);

        ViewPager viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new PostsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Refresh is allowed only when the pager is not being swiped and the app bar is
                // fully expanded, so a horizontal swipe or a collapsed header does not start a
                // reload.
                swipeRefresh.setEnabled(state == ViewPager.SCROLL_STATE_IDLE &&
                        appBarOffset == 0);
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.theme_primary);
        // The spinner shows at once because refreshProfile below starts loading.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes true because the swipe gesture has already shown the spinner.
                refreshProfile(true);
            }
        });

        followFriendsButton = findViewById(R.id.btn_follow_friends);
        followButton = findViewById(R.id.btn_follow);
        unfollowButton = findViewById(R.id.btn_unfollow);

        // Starts the user fetch and the first post page.
        refreshProfile(false);

        // Clears follow, friend-joined and like notifications that concern this profile.
        markUserNotificationsSeen();

        Tracker.getInstance().logScreen("Profile");
    }

    /**
     * Auto-manage ties the location client's connection to this activity's lifecycle and reports
     * connection failures to onConnectionFailed.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(LocationServices.API)
                .build();
    }

    private void refreshProfile(boolean isRefreshing) {
        // Ignored while an earlier load still has outstanding parts, so repeated refreshes cannot
        // overlap.
        if (pendingLoads <= 0) {
            pendingLoads = 2;
            // A swipe has already shown the spinner; other callers need it turned on here.
            if (!isRefreshing) {
                swipeRefresh.setRefreshing(true);
            }
            fetchUser();
            loadPosts(true);
        }
    }

    /**
     * Loads the profile user and, on success, binds it to the header and refreshes the menu so the
     * admin items can match the user's state. Each outcome takes one from pendingLoads.
     */
    private void fetchUser() {
        UserEndpoints.loadUser(this, new ApiTask.ResultCallback<User>() {
            @Override
            public void onSuccess(User result) {
                timber.log.Timber.d("User profile fetched");
                user = result;
                bindUser(user);
                decrementPendingLoads();
                invalidateOptionsMenu();
            }

            @Override
            public void onError(int code, String message, Exception error) {
                timber.log.Timber.d("Load user error with code " + code + ": " + message);
                decrementPendingLoads();
            }
        }, profileUserId);
    }

    /**
     * Fetches one page of up to 100 posts. A refresh starts from the first page; each successful
     * page then schedules the next until the server sends no next token. The chain as a whole
     * takes one from pendingLoads, at its end or on an error.
     */
    private void loadPosts(final boolean isRefresh) {
        // A refresh clears the cursor and end flag, which also lets it pass the guard below even
        // while an older chain is still loading.
        if (isRefresh) {
            nextPageCursor = null;
            isEndOfList = false;
        }

        // Blocks a paging call while a page is in flight, and blocks everything once the end is
        // reached; a first-page load (null cursor) is not blocked by an in-flight request.
        if ((isLoadingPosts && nextPageCursor != null) || isEndOfList) {
            return;
        }

        isLoadingPosts = true;

        // A null cursor marks the first page of a new load, so its start time becomes the mark
        // that older callbacks compare against.
        if (nextPageCursor == null) {
            loadStartTime = System.currentTimeMillis();
        }

        // Captured per request; if a later load sets loadStartTime past this value, this request's
        // callbacks are ignored.
        final long requestTime = System.currentTimeMillis();

        SwapApi.fetchUserPosts(this, new ApiTask.ResultCallback<PostPage>() {
            @Override
            public void onSuccess(PostPage result) {
                if (loadStartTime > requestTime) {
                    // This is no longer the most recent request
                    return;
                }

                timber.log.Timber.d("User posts fetched with size: " + result.getItems());
                isLoadingPosts = false;

                // No next token means this is the last page; the paging chain ends here and
                // releases its pendingLoads share.
                if (result.getNextPageToken() == null) {
                    isEndOfList = true;
                    decrementPendingLoads();
                    timber.log.Timber.d("isEndOfList");
                }

                // On the first page the list is replaced, or becomes empty if the page has no
                // items, and fragments are told to start over; later pages append, and fragments
                // receive only the new items.
                if (nextPageCursor == null) {
                    posts = result.getItems() == null ?
                            new ArrayList<Post>(0) : result.getItems();
                    updateFragmentPosts(posts, true);
                } else if (result.getItems() != null) {
                    posts.addAll(result.getItems());
                    updateFragmentPosts(result.getItems(), false);
                }

                // Stored after the branch above, which reads the old cursor to tell a first page
                // from a later one.
                nextPageCursor = result.getNextPageToken();
                // The summary is recomputed from all posts loaded so far after every page.
                updatePostSummary(posts);

                // The next page is queued on the UI thread with a 10 ms delay instead of being
                // requested from inside this callback.
                if (!isEndOfList) {
                    // Load the next page
                    swipeRefresh.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadPosts(false);
                        }
                    }, 10);
                }
            }

            @Override
            public void onError(int code, String message, Exception error) {
                if (loadStartTime > requestTime) {
                    return;
                }

                timber.log.Timber.d("Load user post error!");
                isLoadingPosts = false;
                // An error ends the paging chain and releases its pendingLoads share; the cursor
                // is kept, so the next call goes on from the same page.
                decrementPendingLoads();
            }
        }, profileUserId, 100, nextPageCursor);
    }

    private void markUserNotificationsSeen() {
        // Notifications about another user's follows or joins are cleared only when viewing
        // someone else's profile.
        if (profileUserId != currentUserId) {
            // Runs on a background thread, so the notification store is not written from the UI
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new NotificationStore(ProfileActivity.this).setSeen(
                            NotificationStore.followKey(profileUserId, currentUserId),
                            NotificationStore.NotificationType.USER_FOLLOW, true);
                    new NotificationStore(ProfileActivity.this).setSeen(
                            NotificationStore.friendJoinedKey(profileUserId),
                            NotificationStore.NotificationType.FRIEND_JOINED, true);

                    NotificationHelper.showFollowNotifications(ProfileActivity.this, false, true);
                    NotificationHelper.cancelFriendJoinedNotification(ProfileActivity.this, profileUserId);
                    NotificationHelper.cancelLikeNotification(ProfileActivity.this, profileUserId);
                }
            }).start();
        }
    }

    /**
     * verticalOffset is 0 when the app bar is fully expanded and negative as it collapses; refresh
     * is enabled only at 0.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        appBarOffset = verticalOffset;
        swipeRefresh.setEnabled(appBarOffset == 0);
    }

    /**
     * Pushes posts to every pager page that currently exists and is a post list. The likes page
     * and pages not yet created are skipped; a page created later gets the posts in
     * onPostListAttached.
     */
    private void updateFragmentPosts(List<Post> posts, boolean isNew) {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getFragmentAt(i);
            if (fragment instanceof ProfilePostsFragment) {
                ((ProfilePostsFragment) fragment).setPosts(posts, isNew);
            }
        }
    }

    /**
     * Removes one post by ID from each post list page that exists.
     */
    private void removePostFromFragments(long postId) {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getFragmentAt(i);
            if (fragment instanceof ProfilePostsFragment) {
                ((ProfilePostsFragment) fragment).removePost(postId);
            }
        }
    }

    /**
     * Called once per finished load part; the spinner stops when the count reaches zero or below.
     */
    private void decrementPendingLoads() {
        pendingLoads--;
        if (pendingLoads <= 0) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Fills the header from the user and wires its click targets. It is called again whenever the
     * user changes, so each listener and visibility is set every time.
     */
    private void bindUser(final User user) {
        RoundedUrlImageView imagePhoto = findViewById(R.id.photo_container);

        imagePhoto.loadUrlWithActivity(this, user.getThumbImageUrl(), RoundedUrlImageView.ImageScale.DEFAULT);

        findViewById(R.id.profile_verified_icon).setVisibility(user.getVerified() ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.profile_verified_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogFragment.show(getSupportFragmentManager(), "verified_dialog",
                        getResources().getString(R.string.dialog_title_verified_user), getResources().getString(R.string.dialog_msg_verified_user),
                        R.string.btn_ok, 0, true);
            }
        });

        ((TextView) findViewById(R.id.user_name)).setText(user.getName());

        TextView createdTextView = findViewById(R.id.user_created_at);
        String dateText = new SimpleDateFormat("MMM yyyy").format(new Date(user.getCreated().getValue()));
        createdTextView.setText(
                getResources().getString(R.string.label_profile_joined, dateText));

        // Opens the full-size photo only when an original image URL exists; on the owner's profile
        // this listener is replaced further down.
        if (user.getOriginalImageUrl() != null) {
            findViewById(R.id.photo_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProfileActivity.this, ImageViewerActivity.class);
                    intent.putStringArrayListExtra("EXTRA_IMAGE_URLS", Lists.newArrayList(new String[]{user.getOriginalImageUrl()}));
                    AppUtils.startActivityMaybeAnimated(ProfileActivity.this, intent, false);
                }
            });
        }

        // The following and followers counters open the same follow screen, on tab 1 and tab 0.
        findViewById(R.id.following).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, FollowActivity.class);
                intent.putExtra("EXTRA_USER_ID", user.getId());
                intent.putExtra("EXTRA_USER_NAME", user.getName());
                intent.putExtra("EXTRA_TAB_POSITION", 1);
                AppUtils.startActivityMaybeAnimated(ProfileActivity.this, intent, false);
            }
        });

        findViewById(R.id.followers).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, FollowActivity.class);
                intent.putExtra("EXTRA_USER_ID", user.getId());
                intent.putExtra("EXTRA_USER_NAME", user.getName());
                intent.putExtra("EXTRA_TAB_POSITION", 0);
                AppUtils.startActivityMaybeAnimated(ProfileActivity.this, intent, false);
            }
        });

        // Reads the follower counts from the user just bound.
        updateFollowCounts();

        // The owner gets an edit headline, a photo that opens the profile editor and a
        // follow-friends button instead of follow or unfollow.
        if (profileUserId == currentUserId) {
            ((TextView)findViewById(R.id.list_headline)).setText(R.string.label_edit_item);

            // Replaces the image viewer listener set above, since a view keeps only one click
            // listener.
            findViewById(R.id.photo_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.startActivityMaybeAnimated(ProfileActivity.this, new Intent(ProfileActivity.this, EditProfileActivity.class), false);
                }
            });

            followFriendsButton.setVisibility(View.VISIBLE);
            followFriendsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.startActivityMaybeAnimated(ProfileActivity.this, new Intent(ProfileActivity.this, FollowFriendsActivity.class), false);
                }
            });
        } else {

            // A null following flag hides both follow and unfollow buttons; otherwise exactly one
            // of them shows.
            followButton.setVisibility(user.getFollowing() != null && !user.getFollowing()
                    ? View.VISIBLE : View.GONE);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    followUser();
                }
            });
            unfollowButton.setVisibility(user.getFollowing() != null && user.getFollowing()
                    ? View.VISIBLE : View.GONE);
            unfollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unfollowUser();
                }
            });
        }

        // The list headline is shown only to the owner.
        findViewById(R.id.list_headline).setVisibility(profileUserId == currentUserId ? View.VISIBLE : View.GONE);
        findViewById(R.id.user_follow_info_container).setVisibility(View.VISIBLE);

        TagContainerLayout tagLayout = findViewById(R.id.language_tag_container);
        // Language codes become display names with duplicates dropped; two codes that map to the
        // same name give one tag, and an empty or missing list hides the tag row.
        if (user.getLanguages() != null && user.getLanguages().size() > 0) {
            List<String> languages = new ArrayList<>(user.getLanguages().size());
            for (String langCode : user.getLanguages()) {
                String language = CurrencyLocale.getLanguageName(CurrencyLocale.parseLanguageCode(langCode));
                if (!languages.contains(language)) {
                    languages.add(language);
                }
            }

            tagLayout.setTags(languages);
            tagLayout.setVisibility(View.VISIBLE);
        } else {
            tagLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Needs a non-null user; called after binding and after each follow or unfollow success.
     */
    private void updateFollowCounts() {
        ((TextView) findViewById(R.id.following_value)).setText(String.valueOf(user.getCountFollowing()));
        ((TextView) findViewById(R.id.followers_value)).setText(String.valueOf(user.getCountFollowers()));
    }

    /**
     * Counts active and sold posts and sums their prices per currency, each price rounded before
     * adding. For example active prices 10.4 USD, 5.6 USD and 3 EUR give 3 active, with lines for
     * 16 USD and 3 EUR. Posts in any other state are not counted.
     */
    private void updatePostSummary(List<Post> posts) {
        Map<String,Long> valuesPosted = new HashMap<>();
        Map<String,Long> valuesSold = new HashMap<>();

        int amountActive = 0;
        int amountSold = 0;

        // Runs over the full cached list, so the result after each page reflects every page loaded
        // so far.
        for (Post post : posts) {
            if (post.getState().equals(ListingStatus.SOLD.name())) {
                amountSold++;
                if (!valuesSold.containsKey(post.getCurrencyCode())) {
                    valuesSold.put(post.getCurrencyCode(), 0L);
                }
                // The currency key is seeded with 0 above so this read always finds a value.
                valuesSold.put(post.getCurrencyCode(),
                        valuesSold.get(post.getCurrencyCode()) + Math.round(post.getPrice()));
            } else if (post.getState().equals(ListingStatus.ACTIVE.name())) {
                amountActive++;
                if (!valuesPosted.containsKey(post.getCurrencyCode())) {
                    valuesPosted.put(post.getCurrencyCode(), 0L);
                }
                valuesPosted.put(post.getCurrencyCode(),
                        valuesPosted.get(post.getCurrencyCode()) + Math.round(post.getPrice()));
            }
        }

        // Builds one line per currency joined by newlines; lines follow HashMap order, so they can
        // come out in any order.
        String textActive = "";
        String textSold = "";

        for (Map.Entry<String,Long> e : valuesPosted.entrySet()) {
            textActive += (!textActive.equals("") ? "\n" : "") +
                    CurrencyLocale.getCurrencySymbol(e.getKey()) + AppUtils.formatCount(this, e.getValue());
        }

        for (Map.Entry<String,Long> e : valuesSold.entrySet()) {
            textSold += (!textSold.equals("") ? "\n" : "") +
                    CurrencyLocale.getCurrencySymbol(e.getKey()) + AppUtils.formatCount(this, e.getValue());
        }

        ((TextView)findViewById(R.id.amount_posts_active)).setText(String.valueOf(amountActive));
        ((TextView)findViewById(R.id.amount_posts_sold)).setText(String.valueOf(amountSold));
        ((TextView)findViewById(R.id.value_posts_active)).setText(textActive);
        ((TextView)findViewById(R.id.value_posts_sold)).setText(textSold);
        // The summary area is shown once the first results are in.
        findViewById(R.id.user_posts_info_container).setVisibility(View.VISIBLE);
    }

    /**
     * Sends a status change for one post and shows a spinner over its row while waiting. It does
     * nothing while another action is pending; both callbacks clear the lock before updating the
     * row.
     */
    private void updatePostStatus(final View view, final Post post, ListingStatus status) {
        if (actionView != null || actionPost != null) {
            return;
        }
        actionView = view;
        actionPost = post;

        // The status icon is hidden while the request runs; the callbacks choose what to show
        // afterwards.
        view.findViewById(R.id.checkmark).setVisibility(View.INVISIBLE);

        view.findViewById(R.id.overlay).setVisibility(View.VISIBLE);
        view.findViewById(R.id.action_loading).setVisibility(View.VISIBLE);

        SwapApi.updatePostState(this, new ApiTask.ResultCallback<Post>() {
            @Override
            public void onSuccess(Post result) {
                actionView = null;
                actionPost = null;
                // The local post takes the server's state, so the action menu and summary logic
                // see the new status.
                post.setState(result.getState());

                view.findViewById(R.id.action_loading).setVisibility(View.INVISIBLE);

                // A sold result shows the sold icon and may offer the review dialog, but only
                // while the activity is not finishing, since the dialog needs a live fragment
                // manager.
                if (result.getState().equals(ListingStatus.SOLD.name()) &&
                        !isFinishing()) {
                    ImageView checkmark = view.findViewById(R.id.checkmark);
                    checkmark.setImageResource(R.drawable.ic_sold_white);
                    checkmark.setVisibility(View.VISIBLE);

                    WriteReviewDialog.showIfNotShown(ProfileActivity.this, getSupportFragmentManager(),
                            "write_a_review_dialog", WriteReviewDialog.ReviewSource.AFTER_SOLD);
                } else if (result.getState().equals(ListingStatus.INACTIVE.name())) {
                    ImageView checkmark = view.findViewById(R.id.checkmark);
                    checkmark.setImageResource(R.drawable.ic_inactive_post_white);
                    checkmark.setVisibility(View.VISIBLE);
                } else {
                    // Any other resulting state, such as active, clears the overlay.
                    view.findViewById(R.id.overlay).setVisibility(View.INVISIBLE);
                }

                // Tells other screens that this post changed.
                EventBus.getDefault().post(new PostEvent(this, PostEvent.PostEventStatus.UPDATED, result.getId(), result.getUser().getId()));
                Tracker.getInstance().logItemChanged(result.getState(), "Profile");
            }

            @Override
            public void onError(int code, String message, Exception error) {
                // Releases the lock first so the user can try again.
                actionView = null;
                actionPost = null;

                Toast.makeText(ProfileActivity.this, R.string.toast_action_error, Toast.LENGTH_LONG).show();
                view.findViewById(R.id.action_loading).setVisibility(View.INVISIBLE);
                // The row goes back to its earlier look: sold posts keep the overlay and icon,
                // others lose the overlay.
                if (post.getState().equals(ListingStatus.SOLD.name())) {
                    view.findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.overlay).setVisibility(View.INVISIBLE);
                }
            }
        }, post.getId(), status.name());
    }

    /**
     * Takes the action lock and shows the busy overlay, then asks for confirmation. The dialog's
     * answer comes back through onDeleteResult, which restores the row or leaves it for removal.
     */
    private void confirmDeletePost(final View view, final Post post) {
        if (actionView != null || actionPost != null) {
            return;
        }
        actionView = view;
        actionPost = post;

        view.findViewById(R.id.checkmark).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.overlay).setVisibility(View.VISIBLE);
        view.findViewById(R.id.action_loading).setVisibility(View.VISIBLE);

        DeletePostDialog.showDeleteDialog(getSupportFragmentManager(), "deletePostDialog", post.getId(), "Profile");
    }

    /**
     * The buttons switch before the request is sent and switch back if it fails; on success the
     * local follower count goes up by one.
     */
    private void followUser() {
        // true shows the unfollow button and hides the follow button.
        setFollowButtonsVisible(true);

        UserEndpoints.followUser(this, new ApiTask.ResultCallback<Follow>() {
            @Override
            public void onSuccess(Follow result) {
                user.setFollowing(true);
                user.setCountFollowers(user.getCountFollowers() + 1);
                updateFollowCounts();
                Tracker.getInstance().logFollowAction("Follow", "Profile");
            }

            @Override
            public void onError(int code, String message, Exception error) {
                // Switches the buttons back, since the optimistic switch is undone.
                setFollowButtonsVisible(false);
                Toast.makeText(getApplicationContext(), R.string.toast_action_error, Toast.LENGTH_LONG).show();
            }
        }, profileUserId);
    }

    /**
     * Mirror of followUser: buttons switch at once, the follower count goes down by one on
     * success, and the buttons switch back on failure.
     */
    private void unfollowUser() {
        setFollowButtonsVisible(false);

        UserEndpoints.unfollowUser(this, new ApiTask.ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                user.setFollowing(false);
                user.setCountFollowers(user.getCountFollowers() - 1);
                updateFollowCounts();
                Tracker.getInstance().logFollowAction("Unfollow", "Profile");
            }

            @Override
            public void onError(int code, String message, Exception error) {
                setFollowButtonsVisible(true);
                Toast.makeText(getApplicationContext(), R.string.toast_action_error, Toast.LENGTH_LONG).show();
            }
        }, profileUserId);
    }

    /**
     * The flag means the user is now followed: true hides follow and shows unfollow, false does
     * the reverse.
     */
    private void setFollowButtonsVisible(boolean visible) {
        followButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        unfollowButton.setVisibility(!visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDeleteResult(String tag, int what, long id, boolean result) {
        // Acts only when the result is for the post that took the action lock; results for other
        // IDs are ignored.
        if (actionPost != null && actionPost.getId() == id) {
            // On a cancel or failed delete the row is restored as in updatePostStatus's error
            // path; after a successful delete the overlay stays.
            if (what != Dialog.BUTTON_POSITIVE || !result) {
                actionView.findViewById(R.id.action_loading).setVisibility(View.INVISIBLE);
                if (actionPost.getState().equals(ListingStatus.SOLD.name())) {
                    actionView.findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
                } else {
                    actionView.findViewById(R.id.overlay).setVisibility(View.INVISIBLE);
                }
            }

            // The lock is released for any matching result, whether or not the delete succeeded.
            actionView = null;
            actionPost = null;
        }
    }

    /**
     * Each post list fragment calls this when attached, to receive click handlers and any posts
     * that have already loaded.
     */
    @Override
    public void onPostListAttached(ProfilePostsFragment postsFragment) {
        postsFragment.setListeners(new ProfilePostsFragment.PostsAdapter.OnPostClickListener() {
            @Override
            public void onPostClick(ProfilePostsFragment.PostViewHolder holder, Post post) {
                // While a post is selected, a tap ends the action mode instead of opening the
                // post.
                if (selectedView != null) {
                    selectedView.setSelected(false);
                    actionMode.finish();
                } else {
                    // The post is kept in the app singleton before the detail screen opens with
                    // its ID.
                    App.getInstance().putItem(post);

                    Intent intent = new Intent(ProfileActivity.this, PostDetailActivity.class);
                    intent.putExtra("EXTRA_POST_ID", post.getId());
                    AppUtils.startActivityMaybeAnimated(ProfileActivity.this, intent, false);
                }
            }
        }, new ProfilePostsFragment.PostsAdapter.OnPostActionListener() {
            @Override
            public void onPostAction(ProfilePostsFragment.PostViewHolder holder, Post post) {
                // A long press on the row that is already selected toggles the selection off; on
                // another row the old row is unmarked and a new action mode starts for the new
                // one.
                if (selectedView != null) {
                    selectedView.setSelected(false);
                    if (selectedView == holder.itemView) {
                        actionMode.finish();
                        return;
                    }
                }

                // The action mode is started from the toolbar; if there is no toolbar nothing
                // becomes selected.
                if (toolbar != null) {
                    selectedView = holder.itemView;
                    selectedView.setSelected(true);
                    actionMode = toolbar.startActionMode(new PostActionModeCallback(selectedView, post));
                    actionMode.setTitle(R.string.title_item_edit);
                }
            }
        });

        // Fragments created after posts have loaded get the full list at once.
        if (posts != null) {
            postsFragment.setPosts(posts, true);
        }
    }

    /**
     * Gives fragments and helpers the location client built in onCreate.
     */
    @Override
    public GoogleApiClient getApiClient() {
        return this.googleApiClient;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Position 1 is this screen, as passed to the drawer in onCreate; choosing any other item
     * closes this activity. Returning false tells the drawer the item was not fully handled here.
     */
    @Override
    public boolean onDrawerItemSelected(int i) {
        if (i != 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Editing is offered only on the signed-in user's own profile.
        menu.findItem(R.id.action_edit).setVisible(profileUserId == currentUserId);

        // Admins see activate only for a locked user and suspend only for an active one; both stay
        // hidden until the user has loaded.
        final boolean isAdmin = preferences.getBoolean("key_is_admin", false);
        if (isAdmin) {
            // Admin menu items
            menu.findItem(R.id.action_activate).setVisible(user != null && AccountStatus.LOCKED.name().equals(user.getState()));
            menu.findItem(R.id.action_suspend).setVisible(user != null && AccountStatus.ACTIVE.name().equals(user.getState()));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // When launched with a stored up-intent, a new task stack is built from it instead
                // of just going back.
                if (getIntent() != null && getIntent().hasExtra("EXTRA_UP_NAVIGATION")) {
                    Intent upIntent = getIntent().getParcelableExtra("EXTRA_UP_NAVIGATION");
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    // Back is not pressed on an activity that is already finishing.
                    if (!isFinishing()) {
                        onBackPressed();
                    }
                }
                break;

            case R.id.action_edit:
                AppUtils.startActivityMaybeAnimated(this, new Intent(this, EditProfileActivity.class), false);
                break;

            case R.id.action_wallet:
                AppUtils.startActivityMaybeAnimated(this, new Intent(this, PaymentWalletActivity.class), false);
                break;

            case R.id.action_activate:
                AlertDialogFragment.show(getSupportFragmentManager(), "DIALOG_TAG_ACTIVATE_USER",
                        null, getResources().getString(R.string.dialog_msg_activate_user),
                        R.string.btn_yes, R.string.btn_cancel, false);
                break;

            case R.id.action_suspend:
                AlertDialogFragment.show(getSupportFragmentManager(), "DIALOG_TAG_SUSPEND_USER",
                        null, getResources().getString(R.string.dialog_msg_suspend_user),
                        R.string.btn_yes, R.string.btn_cancel, false);
                break;

            default:
                r = super.onOptionsItemSelected(item);
                break;
        } // end:switch

        return r;
    }

    /**
     * Tags are compared ignoring case, and only the positive button acts; cancel and other tags do
     * nothing.
     */
    @Override
    public void onDialogButton(String tag, int which) {
        if ("DIALOG_TAG_ACTIVATE_USER".equalsIgnoreCase(tag)) {
            if (which == Dialog.BUTTON_POSITIVE) {
                updateUserState(AccountStatus.ACTIVE);
            }
        } else if ("DIALOG_TAG_SUSPEND_USER".equalsIgnoreCase(tag)) {
            if (which == Dialog.BUTTON_POSITIVE) {
                updateUserState(AccountStatus.LOCKED);
            }
        }
    }

    /**
     * Admin call that sets the profile user's account state. On success the user is replaced and
     * the menu is rebuilt so activate and suspend swap; the header is not rebound.
     */
    private void updateUserState(AccountStatus accountStatus) {
        AdminEndpointTasks.updateUserState(this, new ApiTask.ResultCallback<User>() {
                    @Override
                    public void onSuccess(User result) {
                        user = result;
                        Toast.makeText(ProfileActivity.this, R.string.toast_user_state_update_successful, Toast.LENGTH_LONG).show();
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onError(int code, String message, Exception error) {
                        Toast.makeText(ProfileActivity.this, R.string.toast_action_error, Toast.LENGTH_LONG).show();
                    }
                },
                profileUserId, accountStatus.name());
    }

    /**
     * Delivered by EventBus on the posting thread. Deletions for this profile are removed at once;
     * other changes from elsewhere only set needsRefresh, which onResume acts on.
     */
    public void onEvent(PostEvent event) {
        if (profileUserId == event.userId) {
            if (event.status == PostEvent.PostEventStatus.DELETED) {
                removePostFromFragments(event.postId);
            } else if (!event.isHandledBy(this)) {
                needsRefresh = true;
            }
        }
    }

    /**
     * Delivered by EventBus on the main thread, so bindUser can change views; only events for the
     * shown user are applied.
     */
    public void onEventMainThread(UserEvent event) {
        if (profileUserId == event.user.getId()) {
            user = event.user;
            bindUser(event.user);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts reload only when something changed elsewhere and no load is running; the flag is
        // cleared in both cases.
        if (needsRefresh && pendingLoads <= 0) {
            loadPosts(true);
        }
        needsRefresh = false;
    }

    /**
     * Builds the pages: one post list per status, plus a likes page on the owner's own profile.
     */
    private class PostsPagerAdapter extends FragmentPagerAdapter {
        private String[] titles;
        /**
         * Status for each post list page, by position; its length also marks where the likes page
         * begins.
         */
        private ListingStatus[] statuses;
        private Map<Integer,Integer> fragmentIds = new HashMap<>();

        /**
         * The owner sees active, sold and inactive pages; visitors see only active and sold, each
         * with a matching title.
         */
        public PostsPagerAdapter(FragmentManager fm) {
            super(fm);
            if (profileUserId == currentUserId) {
                statuses = new ListingStatus[] { ListingStatus.ACTIVE, ListingStatus.SOLD, ListingStatus.INACTIVE };
                titles = new String[] {
                        getResources().getString(R.string.label_state_active),
                        getResources().getString(R.string.label_state_sold),
                        getResources().getString(R.string.label_state_inactive)
                };
            } else {
                statuses = new ListingStatus[] { ListingStatus.ACTIVE, ListingStatus.SOLD };
                titles = new String[] {
                        getResources().getString(R.string.label_state_active),
                        getResources().getString(R.string.label_state_sold)
                };
            }
        }

        /**
         * Positions below the number of statuses create a post list page for that status; the next
         * position, present only for the owner, creates the likes page.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f;
            if (position < statuses.length) {
                f = ProfilePostsFragment.newInstance(statuses[position], profileUserId == currentUserId);
                fragmentIds.put(position, f.getId());
            } else {
                f = new MyPostsFragment();
            }
            return f;
        }

        /**
         * Looks up a page by the tag FragmentPagerAdapter gives its fragments, built from the
         * pager's view ID and position. It returns null for pages not yet created.
         */
        public Fragment getFragmentAt(int position) {
            return ProfileActivity.this.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        }

        /**
         * The owner has 3 status pages plus the likes page, 4 in all; visitors have 2.
         */
        @Override
        public int getCount() {
            return statuses.length + (profileUserId == currentUserId ? 1 : 0);
        }

        /**
         * Positions past the status pages take the likes title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return position < statuses.length ? titles[position] :
                    getResources().getString(R.string.label_my_likes);
        }
    }

    /**
     * Action mode menu for one selected post. Each menu choice ends the mode, and ending it clears
     * the row's selection.
     */
    public class PostActionModeCallback implements ActionMode.Callback {
        private View view;
        private Post post;

        public PostActionModeCallback(View view, Post post) {
            this.view = view;
            this.post = post;
        }

        /**
         * Fills the action mode with the post action items.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_my_posts, menu);
            return true;
        }

        /**
         * Hides the action for the post's current status and offers delete only for inactive
         * posts. Returns false, reporting the menu as unchanged.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.findItem(R.id.action_active).setVisible(!post.getState().equals(ListingStatus.ACTIVE.name()));
            menu.findItem(R.id.action_sold).setVisible(!post.getState().equals(ListingStatus.SOLD.name()));
            menu.findItem(R.id.action_inactive).setVisible(!post.getState().equals(ListingStatus.INACTIVE.name()));
            menu.findItem(R.id.action_delete).setVisible(post.getState().equals(ListingStatus.INACTIVE.name()));
            return false;
        }

        /**
         * Status changes go through updatePostStatus, duplicate and edit open the post creation
         * screen, and delete goes to confirmDeletePost. Each handled item ends the mode and
         * returns true; unknown items return false.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_active: {
                    updatePostStatus(view, post, ListingStatus.ACTIVE);
                    actionMode.finish();
                    return true;
                }
                case R.id.action_sold: {
                    updatePostStatus(view, post, ListingStatus.SOLD);
                    actionMode.finish();
                    return true;
                }
                case R.id.action_inactive: {
                    updatePostStatus(view, post, ListingStatus.INACTIVE);
                    actionMode.finish();
                    return true;
                }
                // Duplicate opens the creation screen with the post's ID and the duplicate flag
                // set.
                case R.id.action_duplicate: {
                    App.getInstance().putItem(post);
                    Intent intent = new Intent(ProfileActivity.this, CreatePostActivity.class);
                    intent.putExtra("EXTRA_POST_ID", post.getId());
                    intent.putExtra("EXTRA_DUPLICATE", true);
                    AppUtils.startActivityMaybeAnimated(ProfileActivity.this, intent, false);
                    actionMode.finish();
                    return true;
                }
                case R.id.action_edit: {
                    if (System.currentTimeMillis() - post.getCreated().getValue() > Long.MAX_VALUE && !BillingManager.isPremiumUser()) {
                        PremiumFeatureDialog.show(getSupportFragmentManager(), "premium_dialog", null,
                                getResources().getString(R.string.dialog_msg_premium_feature_edit_post, 153722867280912L),
                                "EDIT POST");
                    } else {
                        // The post is kept in the app singleton before the creation screen opens
                        // it by ID for editing.
                        App.getInstance().putItem(post);
                        Intent intent = new Intent(ProfileActivity.this, CreatePostActivity.class);
                        intent.putExtra("EXTRA_POST_ID", post.getId());
                        AppUtils.startActivityMaybeAnimated(ProfileActivity.this, intent, false);
                    }
                    actionMode.finish();
                    return true;
                }
                // Deletion first takes the action lock and shows the confirmation dialog.
                case R.id.action_delete: {
                    confirmDeletePost(view, post);
                    actionMode.finish();
                    return true;
                }
            }
            return false;
        }

        /**
         * Clears the selection and the activity's action mode reference so the next long press
         * starts fresh.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            clearSelection(view);
            actionMode = null;
        }

        /**
         * Unmarks the given row, and clears the activity's selection only if it still points to
         * that row, so a newer selection is kept.
         */
        private void clearSelection(View selectedView) {
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            if (ProfileActivity.this.selectedView == selectedView) {
                ProfileActivity.this.selectedView = null;
            }
        }
    }
}
