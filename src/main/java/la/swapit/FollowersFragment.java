/*
 * Shows the people who follow one user in a pull-to-refresh list that loads more pages while the
 * user scrolls. The fragment owns the paging state (loading flag, end-of-list flag, next-page
 * cursor) and asks the user endpoints for 50 followers at a time. Each result either replaces or
 * extends the adapter's list. The adapter and the loaded list are kept in fields across detach and
 * reattach, so a reattached fragment reuses them instead of fetching again. Each row opens the
 * follower's profile when tapped, and its follow and unfollow buttons update the row at once, then
 * roll it back if the server call fails.
 */
package la.swapit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import debug.log.Logger;
import la.swapit.api.FeedPage;
import la.swapit.api.Follow;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.widgets.RoundedUrlImageView;

public class FollowersFragment extends Fragment {

    /**
     * Shows a spinner while a page loads, and lets the user pull down to reload from the first
     * page.
     */
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FollowersAdapter adapter;
    private View emptyView;
    /**
     * True while a request is in flight; it stops both scroll paging and refresh from starting a
     * second request.
     */
    private boolean loading = false;
    /**
     * Set when a page comes back without a next-page token; it stops further paging until a reset.
     */
    private boolean endOfList = false;
    private OnFollowerClickListener clickListener;
    /**
     * List saved in onDetach so that setupList can show it again without a network call.
     */
    private List<Follow> followers;
    private long userId;
    /**
     * Next-page token from the last successful response; null means start from the first page.
     */
    private String nextCursor;

    /**
     * The user id travels in the arguments under "EXTRA_USER_ID" and is read back in onAttach, so
     * it survives re-creation of the fragment.
     */
    public static FollowersFragment newInstance(long userId) {
        FollowersFragment fragment = new FollowersFragment();
        final Bundle bundle = new Bundle();
        bundle.putLong("EXTRA_USER_ID", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_layout_default, container, false);

        swipeRefresh = v.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setEnabled(true);
        swipeRefresh.setColorSchemeResources(R.color.theme_primary);
        // The spinner starts on and is turned off by the first load's success or error callback.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // useRefresh is true because the gesture already shows the spinner, and reset is
                // true so the cursor is cleared and the list is replaced.
                loadFollowers(true, true);
            }
        });

        recyclerView = v.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(container.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page once more than 20 rows exist and the last visible row is
                // within 20 of the end; e.g. 50 rows with position 30 visible gives 50 - 30 = 20,
                // which triggers. loadFollowers itself ignores the call while loading or after the
                // end is reached.
                if (adapter.getItemCount() > 20 && layoutManager.getItemCount() - layoutManager.findLastVisibleItemPosition() <= 20) {
                    loadFollowers(false, false);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        emptyView = v.findViewById(R.id.empty_view);
        ((TextView)emptyView).setText(R.string.label_empty_followers);

        setupList();

        return v;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.userId = getArguments().getLong("EXTRA_USER_ID");
        // Runs here and from onCreateView; setupList's guard makes it do nothing until the
        // fragment is added and a RecyclerView exists.
        setupList();
    }

    @Override
    public void onDetach() {
        // Keeps a reference to the adapter's current list, which setupList hands back to the
        // adapter after reattaching.
        this.followers = adapter.getFollowers();
        super.onDetach();
    }

    /**
     * Attaches the adapter to the current RecyclerView, creating the adapter only once, then
     * either fetches the first page or shows the saved list.
     */
    private void setupList() {
        Logger.log("prepareNotificationsList");

        if (isAdded() && recyclerView != null) {
            // Create mAdapter (same mAdapter is kept if fragment was detatched/reattached with
            //  the same mAdapter intance)
            if (adapter == null) {
                Logger.log("create mRecyclerViewAdapter");
                clickListener = new OnFollowerClickListener() {
                    @Override
                    public void onFollowerSelected(FollowerViewHolder follower) {
                        Intent userIntent = new Intent(getActivity(), ProfileActivity.class);
                        userIntent.putExtra("EXTRA_USER_ID", follower.follower.getUserId());
                        AppUtils.startActivityMaybeAnimated(getActivity(), userIntent, false);
                    }
                };
                adapter = new FollowersAdapter(clickListener);
                adapter.setEmptyView(emptyView);
                recyclerView.setAdapter(adapter);
            } else if (recyclerView.getAdapter() == null) {
                adapter.setEmptyView(emptyView);
                recyclerView.setAdapter(adapter);
            }

            if (followers == null) {
                loadFollowers(false, true);
            } else {
                Logger.log("reuse followers");
                swipeRefresh.setRefreshing(false);
                adapter.setFollowers(followers);
            }
        }
    }

    /**
     * useRefresh tells whether the spinner is already showing, and reset tells whether to start
     * from the first page and replace the list. A reset still runs after the end of the list has
     * been reached; a plain page request does not. Example: with endOfList true, a scroll call
     * does nothing, while a pull-to-refresh clears the flags and loads again.
     */
    private void loadFollowers(boolean useRefresh, final boolean reset) {
        Logger.log("loadFollowers");

        if (!loading && (reset || !endOfList)) {
            loading = true;
            if (!useRefresh) swipeRefresh.setRefreshing(true);

            if (reset) {
                endOfList = false;
                nextCursor = null;
            }

            Logger.log("loadFollowers started");

            UserEndpoints.loadFollowers(getActivity(), new ApiTask.ResultCallback<FeedPage>() {
                @Override
                public void onSuccess(FeedPage result) {
                    loading = false;
                    // A null token marks the last page, so scrolling stops asking for more; the
                    // token is still stored, which leaves nextCursor null.
                    if (result.getNextPageToken() == null) {
                        endOfList = true;
                        Logger.log("isEndOfList");
                    }
                    nextCursor = result.getNextPageToken();

                    if (reset) {
                        // A null item list becomes an empty list, so the adapter still counts as
                        // loaded and can show the empty view.
                        adapter.setFollowers(result.getItems() != null ? result.getItems() : new ArrayList<Follow>(0));
                    } else {
                        adapter.appendFollowers(result.getItems() != null ? result.getItems() : new ArrayList<Follow>(0));
                    }
                    swipeRefresh.setRefreshing(false);
                }

                @Override
                public void onError(int statusCode, String message, Exception cause) {
                    // Only the flags and spinner are reset; the cursor stays, so the next scroll
                    // or refresh retries the same page.
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                    Logger.log("followers list fetch error");
                }
            }, userId, 50, nextCursor);
        }
    }

    /**
     * {@link RecyclerView.Adapter} that displays followers.
     */
    public static class FollowersAdapter extends RecyclerView.Adapter {

        /**
         * Starts empty and mutable. setFollowers swaps in the caller's list, which later appends
         * add to, so that list must accept addAll.
         */
        private List<Follow> followerItems;
        /**
         * Stays false until the first setFollowers or appendFollowers call, so the empty view is
         * not shown before any data has arrived.
         */
        private boolean hasLoaded = false;
        private View emptyViewRef;
        private OnFollowerClickListener clickListener;

        public FollowersAdapter(OnFollowerClickListener clickListener) {
            this.followerItems = new ArrayList<>();
            this.clickListener = clickListener;
        }

        public void setFollowers(List<Follow> items) {
            hasLoaded = true;
            this.followerItems = items;
            notifyDataSetChanged();
        }

        public void appendFollowers(List<Follow> items) {
            hasLoaded = true;
            this.followerItems.addAll(items);
            // The start index is taken after addAll: 50 existing rows plus 50 new ones gives size
            // 100, so the insert starts at 100 - 50 = 50 and covers 50 rows.
            notifyItemRangeInserted(followerItems.size() - items.size(), items.size());
        }

        public List<Follow> getFollowers() {
            return followerItems;
        }

        public void setEmptyView(View v){
            this.emptyViewRef = v;
            // getItemCount() also updates the empty view's visibility
            getItemCount();
        }

        private void updateEmptyVisibility(boolean empty){
            if (emptyViewRef != null && hasLoaded) {
                // INVISIBLE keeps the empty view's layout space while hiding it.
                emptyViewRef.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFollowerViewHolder(parent, viewType);
        }

        public FollowerViewHolder createFollowerViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_follow, parent, false);
            final FollowerViewHolder holder = new FollowerViewHolder(v);

            // The listeners are set once per holder and read holder.follower when clicked, so a
            // recycled holder acts on the row it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onFollowerSelected(holder);
                    }
                }
            });

            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    followUser(holder);
                }
            });

            holder.unfollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unfollowUser(holder);
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            bindFollower((FollowerViewHolder) holder, position);
        }

        public void bindFollower(FollowerViewHolder holder, int position) {
            holder.follower = followerItems.get(position);
            holder.nameView.setText(holder.follower.getUser().getName());
            holder.subtitleView.setText(
                    DateUtils.getRelativeTimeSpanString(holder.follower.getCreated().getValue()));
            holder.avatarView.setImageUrl(holder.follower.getUser().getThumbImageUrl());
            // A null following state hides the follow buttons altogether (see setFollowState).
            holder.setFollowState(holder.follower.getUser().getFollowing());
        }

        @Override
        public int getItemCount() {
            // Called by the RecyclerView on every layout, so the empty view always matches the
            // list size here.
            updateEmptyVisibility(followerItems.size() <= 0);
            return followerItems.size();
        }

        /**
         * Shows the followed state at once, before the server answers. The Follow is captured
         * first because the holder may be rebound to another row before the callback runs.
         */
        private void followUser(final FollowerViewHolder holder) {
            final Follow follower = holder.follower;
            holder.setFollowState(true);
            UserEndpoints.followUser(holder.itemView.getContext(), new ApiTask.ResultCallback<Follow>() {
                @Override
                public void onSuccess(Follow result) {
                    // The model is updated only on success, so a later rebind shows the state the
                    // server accepted.
                    follower.getUser().setFollowing(true);
                    Tracker.getInstance().logFollowAction("Follow", "Followers List");
                }

                @Override
                public void onError(int statusCode, String message, Exception cause) {
                    // Rolls the buttons back only if the holder still shows the same Follow; a
                    // recycled holder keeps its new row's state.
                    if (holder.follower == follower) {
                        holder.setFollowState(false);
                    }
                    // The toast uses the application context, not the row's view.
                    Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_LONG).show();
                }
            }, follower.getUser().getId().longValue());
        }

        private void unfollowUser(final FollowerViewHolder holder) {
            final Follow follower = holder.follower;
            // Mirrors followUser: the buttons switch at once, the model changes only on success,
            // and the buttons roll back on failure.
            holder.setFollowState(false);
            UserEndpoints.unfollowUser(holder.itemView.getContext(), new ApiTask.ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    follower.getUser().setFollowing(false);
                    Tracker.getInstance().logFollowAction("Unfollow", "Followers List");
                }

                @Override
                public void onError(int statusCode, String message, Exception cause) {
                    if (holder.follower == follower) {
                        holder.setFollowState(true);
                    }
                    Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_LONG).show();
                }
            }, follower.getUser().getId().longValue());
        }
    }

    public interface OnFollowerClickListener {
        public void onFollowerSelected(FollowerViewHolder follower);
    }

    public static class FollowerViewHolder extends RecyclerView.ViewHolder {

        /**
         * Hides the base class's itemView field, but holds the same view passed to the
         * constructor.
         */
        public View itemView;
        public TextView nameView;
        public TextView subtitleView;
        public RoundedUrlImageView avatarView;
        public View followContainer;
        public View followButton;
        public View unfollowButton;
        /**
         * Row currently bound, set in bindFollower and compared by the follow callbacks to detect
         * recycling.
         */
        public Follow follower;

        public FollowerViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.name);
            subtitleView = itemView.findViewById(R.id.subtitle);
            avatarView = itemView.findViewById(R.id.thumbnail);
            followContainer = itemView.findViewById(R.id.follow_btn_container);
            followButton = itemView.findViewById(R.id.btn_follow);
            unfollowButton = itemView.findViewById(R.id.btn_unfollow);
        }

        /**
         * null hides the whole button container; true shows only the unfollow button; false shows
         * only the follow button.
         */
        public void setFollowState(Boolean state) {
            if (state == null) {
                followContainer.setVisibility(View.GONE);
            } else {
                followContainer.setVisibility(View.VISIBLE);
                followButton.setVisibility(state ? View.GONE : View.VISIBLE);
                unfollowButton.setVisibility(state ? View.VISIBLE : View.GONE);
            }
        }
    }
}
