/*
 * Lists the user's Facebook friends who are also on the service, and lets the user follow or
 * unfollow each one or open their profile. loadFriends fetches the list through UserEndpoints and
 * fills FriendsAdapter. An unauthorized reply starts a Facebook login asking for user_friends,
 * whose outcome comes back through onActivityResult into callbackManager and the registered
 * FacebookCallback. The loading and permissionRequested flags are shared by the fetch, the login
 * callbacks, the token event handler and the empty-state views. A granted permission does not
 * reload the list by itself; the reload waits for a FacebookTokenUploadedEvent.
 */
package la.swapit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.net.HttpURLConnection;
import java.util.Collections;

import debug.log.Logger;
import la.swapit.api.Follow;
import la.swapit.api.Friends;
import la.swapit.api.User;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.events.FacebookTokenUploadedEvent;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.widgets.RoundedUrlImageView;

/**
 * List of user friends
 */
public class FollowFriendsActivity extends ToolbarActivity {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FriendsAdapter friendsAdapter;
    private FriendActionListener adapterListener;
    /**
     * Guards loadFriends against overlapping requests; it is set when a fetch starts and cleared
     * on every outcome of it.
     */
    private boolean loading = false;
    /**
     * True while a user_friends login started by this screen is pending. It decides whether a
     * login result, an unauthorized reply or a token event is treated as the answer to that
     * request.
     */
    private boolean permissionRequested = false;

    private View emptyView;
    private TextView emptyLabel;
    private Button emptyButton;
    /**
     * Handler for the empty-state button, attached only by showPermissionMissing.
     */
    private View.OnClickListener permissionClickListener;

    private CallbackManager callbackManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_follow_friends);

        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.theme_primary);
        // The spinner is on from the start because onCreate ends by calling loadFriends(false).
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes true because the swipe gesture already shows the spinner.
                loadFriends(true);
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        emptyView = findViewById(R.id.empty_view);
        emptyLabel = findViewById(R.id.label_empty);
        emptyButton = findViewById(R.id.btn_empty);

        // init adapter
        adapterListener = new FriendActionListener() {
            // A tap on a row opens that friend's profile; the follow and unfollow buttons are
            // handled inside the adapter.
            @Override
            public void onFollowClick(FriendViewHolder holder) {
                // open user profile
                Intent intent = new Intent(FollowFriendsActivity.this, ProfileActivity.class);
                intent.putExtra("EXTRA_USER_ID", holder.friend.getId());
                AppUtils.startActivityMaybeAnimated(FollowFriendsActivity.this, intent, false);
            }
        };
        friendsAdapter = new FriendsAdapter(adapterListener);
        recyclerView.setAdapter(friendsAdapter);

        permissionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the login starts, so the login callbacks and the later token event
                // treat the result as this screen's request.
                permissionRequested = true;
                LoginManager.getInstance().logInWithReadPermissions(FollowFriendsActivity.this, Collections.singletonList("user_friends"));
            }
        };

        findViewById(R.id.btn_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivityMaybeAnimated(FollowFriendsActivity.this, new Intent(FollowFriendsActivity.this, ReferralActivity.class), false);
            }
        });

        // register for facebook login callbacks
        callbackManager = CallbackManager.Factory.create();
        // These callbacks fire only for results forwarded to callbackManager in onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A login that succeeds without user_friends shows the permission message
                        // only if this screen asked for it. When the permission is granted nothing
                        // happens here, and the reload waits for onEventMainThread.
                        if (!loginResult.getRecentlyGrantedPermissions().contains("user_friends")) {
                            // permission not granted
                            if (permissionRequested) {
                                showPermissionMissing();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // cancelled
                        Logger.log("FacebookCallback onCancel");
                        // Unlike onSuccess, cancel and error show the permission message whether
                        // or not permissionRequested is set.
                        showPermissionMissing();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // error
                        Logger.log("FacebookCallback onError");
                        showPermissionMissing();
                    }
                });

        // load friends from api, will request permission if needed
        loadFriends(false);

        Tracker.getInstance().logScreen("Follow Friends");
    }

    /**
     * Reloads after the Facebook token is uploaded, but only for a login this screen started and
     * only if the current token is unexpired and includes user_friends. Because
     * permissionRequested is still true during that reload, a further unauthorized reply shows the
     * permission message instead of starting another login.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(FacebookTokenUploadedEvent event) {
        Logger.log("onEventMainThread(FacebookTokenUploadedEvent event)");

        // reload friends only if the permission was requested before
        if (permissionRequested) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            // check if login is valid and we have permission to fetch friends
            if (accessToken != null && !accessToken.isExpired() && accessToken.getPermissions().contains("user_friends")) {
                loadFriends(false);
            }
        }
    }

    /**
     * Fetches the friends list; isRefresh means the swipe gesture already shows the spinner. On
     * success the adapter is filled and either the list or the no-friends view is shown. An
     * unauthorized reply with no pending request, and a token that is missing, expired or lacks
     * user_friends, starts the Facebook login and returns with the spinner still running; the
     * login callbacks or the token event then finish the flow.
     */
    private void loadFriends(boolean isRefresh) {

        Logger.log("loadFriends");

        // skip call if we already loading
        if (loading) {
            return;
        }

        // Set before the asynchronous call, so a second call, such as a swipe while the first
        // fetch runs, returns at the check above.
        loading = true;

        // show progress
        if (!isRefresh) {
            refreshLayout.setRefreshing(true);
        }

        Logger.log("loadFriends started");

        UserEndpoints.loadFriends(this, new ApiTask.ResultCallback<Friends>() {
            @Override
            public void onSuccess(Friends result) {
                loading = false;
                // Clearing permissionRequested here means a later token event will not trigger
                // another reload.
                permissionRequested = false;
                // The adapter takes the result even when it is null; getItemCount then reports 0
                // rows.
                friendsAdapter.setFriends(result);
                refreshLayout.setRefreshing(false);

                // A null result or an empty list counts as having no friends here.
                if (result == null || result.getFriendsOnSwapit() == null || result.getFriendsOnSwapit().isEmpty()) {
                    showNoFriends();
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg, Exception exception) {
                Logger.log("friends list fetch error (" + errorCode + "): " + errorMsg);

                // Only 401 is treated as a permission problem. Any other error just stops the
                // spinner and leaves the current list and empty view as they were.
                if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // permission missing
                    if (!permissionRequested) {
                        // A token that is valid and already has user_friends skips the login, so
                        // the 401 falls through to the reset below without any message.
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();

                        // check if login is valid and we have permission to fetch friends
                        if (accessToken == null || accessToken.isExpired() || !accessToken.getPermissions().contains("user_friends")) {
                            // show login dialog
                            permissionRequested = true;
                            // Cleared before the login, so the reload triggered after the token
                            // upload is not skipped by the loading check.
                            loading = false;
                            LoginManager.getInstance().logInWithReadPermissions(FollowFriendsActivity.this, Collections.singletonList("user_friends"));
                            return;
                        }
                    } else {
                        // A second unauthorized reply while a login request is pending shows the
                        // permission message instead of logging in again.
                        showPermissionMissing();
                    }
                }

                // Reached for every error except the branch that starts the login. It also clears
                // permissionRequested, so after the permission message both flags are false.
                loading = false;
                permissionRequested = false;
                refreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Ends any pending request and turns the empty view into a prompt whose button restarts the
     * user_friends login through permissionClickListener.
     */
    private void showPermissionMissing() {
        loading = false;
        permissionRequested = false;
        refreshLayout.setRefreshing(false);

        emptyView.setVisibility(View.VISIBLE);
        emptyLabel.setText(R.string.label_empty_permission_missing);

        emptyButton.setText(R.string.btn_allow_permission);
        emptyButton.setOnClickListener(permissionClickListener);
        emptyButton.setVisibility(View.VISIBLE);
    }

    /**
     * The button is hidden so a permission button left over from showPermissionMissing does not
     * remain under the no-friends label.
     */
    private void showNoFriends() {
        emptyView.setVisibility(View.VISIBLE);
        emptyLabel.setText(R.string.label_empty_friends);
        emptyButton.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first; then the Facebook SDK receives the same request and result codes so it
        // can match them to its login request.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply finishes this screen; no parent stack is rebuilt.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /* ViewHolder */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView, subtitleView;
        public RoundedUrlImageView thumbnailView;
        public View itemView, followButton, unfollowButton, followContainer;
        /**
         * The friend currently bound to this row. It is replaced on each bind, so the follow
         * callbacks compare it to detect that a row was recycled.
         */
        public User friend;

        public FriendViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.nameView = itemView.findViewById(R.id.name);
            this.subtitleView = itemView.findViewById(R.id.subtitle);
            this.thumbnailView = itemView.findViewById(R.id.thumbnail);

            this.followContainer = itemView.findViewById(R.id.follow_btn_container);
            this.followButton = itemView.findViewById(R.id.btn_follow);
            this.unfollowButton = itemView.findViewById(R.id.btn_unfollow);
        }

        /**
         * Three states: null hides the follow controls, true shows only the unfollow button and
         * false shows only the follow button.
         */
        public void updateFollowState(Boolean following) {
            if (following == null) {
                followContainer.setVisibility(View.GONE);
            } else {
                followContainer.setVisibility(View.VISIBLE);
                followButton.setVisibility(following ? View.GONE : View.VISIBLE);
                unfollowButton.setVisibility(following ? View.VISIBLE : View.GONE);
            }
        }

    }

    /* Adapter */
    public static class FriendsAdapter extends RecyclerView.Adapter {

        /**
         * Null until the first setFriends call; getItemCount returns 0 until then.
         */
        private Friends friendData;
        private boolean loaded = false;
        private FriendActionListener listener;

        public FriendsAdapter(FriendActionListener listener) {
            this.listener = listener;
        }

        /**
         * Replaces the whole list and redraws every row.
         */
        public void setFriends(Friends friends) {
            loaded = true;
            friendData = friends;
            notifyDataSetChanged();
        }

        /* Adapter Methods */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return FriendsAdapter.this.createItem(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FriendsAdapter.this.bindItem((FriendViewHolder) holder, position);
        }

         /* Implementation methods */
        public FriendViewHolder createItem(ViewGroup parent, int viewType) {
            // Click listeners are attached once per holder here, not on each bind. They read
            // holder.friend at click time, so a recycled row acts on whichever friend it currently
            // shows.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_follow, parent, false);
            final FriendViewHolder holder = new FriendViewHolder(itemView);

            // click on item = view friend
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener!=null) {
                        listener.onFollowClick(holder);
                    }
                }
            });

            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    follow(holder);
                }
            });

            holder.unfollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unfollow(holder);
                }
            });

            return  holder;
        }

         public void bindItem(FriendViewHolder holder, int position) {

             // Row positions index friendsOnSwapit. The subtitle is looked up in the Facebook
             // friends data by the friend's Facebook id, and a null follow state hides the
             // buttons.
             holder.friend = friendData.getFriendsOnSwapit().get(position);

             holder.nameView.setText(holder.friend.getName());
             holder.subtitleView.setText((String) friendData.getFriendsOnFacebook().get(holder.friend.getFacebookId()));
             holder.thumbnailView.setImageUrl(holder.friend.getThumbImageUrl());

             holder.updateFollowState(holder.friend.getFollowing());

         }

        @Override
        public int getItemCount() {
            return friendData == null ? 0 : friendData.getFriendsOnSwapit().size();
        }

        /**
         * Updates the row before the server answers: the unfollow button appears at once and the
         * model is updated only on success. On failure the row reverts only if it still shows the
         * same User object, because a recycled holder may already show another friend.
         */
        private void follow(final FriendViewHolder holder) {
            Context context = holder.itemView.getContext();
            final User user = holder.friend;

            // show progress by updating state
            holder.updateFollowState(true);

            UserEndpoints.followUser(context, new ApiTask.ResultCallback<Follow>() {
                @Override
                public void onSuccess(Follow result) {
                    // update follow state for underlying model
                    user.setFollowing(true);

                    Tracker.getInstance().logFollowAction("Follow", "Follow Friends List");
                }

                @Override
                public void onError(int errorCode, String errorMsg, Exception exception) {
                    // reset state if this view holder is still showing this user
                    if (holder.friend == user) {
                        holder.updateFollowState(false);
                    }

                    // show error
                    Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_LONG).show();
                }
            }, user.getId());

        }

        /**
         * Mirror of follow: the follow button appears at once, the model flag is cleared on
         * success, and on failure the unfollow button is restored only while the row still shows
         * the same user.
         */
        private void unfollow(final FriendViewHolder holder) {
            final User user = holder.friend;
            Context context = holder.itemView.getContext();

            // show progress by updating state
            holder.updateFollowState(false);

            UserEndpoints.unfollowUser(context, new ApiTask.ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // update follow state for underlying model
                    user.setFollowing(false);
                    Tracker.getInstance().logFollowAction("Unfollow", "Follow Friends List");
                }

                @Override
                public void onError(int errorCode, String errorMsg, Exception exception) {
                    // reset state if this view holder is still showing this user
                    if (holder.friend == user) {
                        holder.updateFollowState(true);
                    }

                    // show error
                    Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_LONG).show();
                }
            }, user.getId());

        }

    }

    /**
     * Row tap callback; the activity's implementation opens the friend's profile.
     */
    public interface FriendActionListener {
        void onFollowClick(FriendViewHolder holder);
    }
}
