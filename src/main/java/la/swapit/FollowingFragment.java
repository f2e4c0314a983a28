/*
 * Shows a paged list of the users that a given user follows, with pull-to-refresh and
 * follow/unfollow buttons on each row. The user id comes from the fragment arguments. setupList
 * builds the adapter once the fragment is added and its RecyclerView exists, then either shows
 * items kept from an earlier detach or calls loadFollowing. The scroll listener, the refresh
 * gesture and setupList all go through loadFollowing, which shares the loading, endOfList and
 * nextPageToken fields so that only one request runs at a time and each page continues from the
 * last token. Row taps open a profile, while button taps change the row at once and undo the
 * change if the request fails.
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

public class FollowingFragment extends Fragment {
    /**
     * Key for the followed user's id in the fragment arguments; the same key names the intent
     * extra when a profile is opened.
     */
    private static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    private long userId;

    private SwipeRefreshLayout refreshLayout;

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private FollowingAdapter adapter;
    private View emptyView;
    private UserClickListener clickListener;

    /**
     * True while a request is in flight; loadFollowing refuses to start another until a callback
     * clears it.
     */
    private boolean loading = false;
    /**
     * Set when the server returns no next-page token, which stops scroll-driven loads until a
     * refresh resets it.
     */
    private boolean endOfList = false;
    /**
     * Token sent with the next request; null asks for the first page.
     */
    private String nextPageToken;
    /**
     * Adapter list kept in onDetach so that setupList can show it again without a network call.
     */
    private List<Follow> cachedItems;

    public interface UserClickListener {
        void onUserClick(FollowingViewHolder item);
    }

    public static FollowingFragment newInstance(long userId) {
        FollowingFragment fragment = new FollowingFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(EXTRA_USER_ID, userId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflate = inflater.inflate(R.layout.list_layout_default, container, false);

        refreshLayout = inflate.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setEnabled(true);
        refreshLayout.setColorSchemeResources(R.color.theme_primary);
        // The spinner runs from the start and stops when the first load finishes or when cached
        // items are shown instead.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh resets paging and replaces the whole list. showLoader is true,
                // so loadFollowing does not set the spinner again because the gesture already
                // shows it.
                loadFollowing(true, true);
            }
        });

        recyclerView = inflate.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(container.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page when close to the end of the list
                if (adapter.getItemCount() > 20 && (layoutManager.getItemCount() - layoutManager.findLastVisibleItemPosition()) <= 20) {
                    // refresh is false, so this call is ignored once endOfList is set and its
                    // results are appended.
                    loadFollowing(false, false);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        emptyView = inflate.findViewById(R.id.empty_view);
        ((TextView) emptyView).setText(R.string.label_empty_following);

        // setupList does nothing until the fragment is added and recyclerView is set, so calling
        // it from both here and onAttach is harmless when one of them comes too early.
        setupList();

        return inflate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // userId must be read before setupList, because loadFollowing sends it with the request.
        userId = getArguments().getLong(EXTRA_USER_ID);
        setupList();
    }

    @Override
    public void onDetach() {
        // Keeps the adapter's own list object, not a copy, so later appends to that list are
        // reused too.
        cachedItems = adapter.getItems();
        super.onDetach();
    }

    private class FollowingClickListener implements UserClickListener {
        @Override
        public void onUserClick(FollowingViewHolder item) {
            Intent intent = new Intent(FollowingFragment.this.getActivity(), ProfileActivity.class);
            intent.putExtra(EXTRA_USER_ID, item.item.getFollowedUserId());
            AppUtils.startActivityMaybeAnimated(FollowingFragment.this.getActivity(), intent, false);
        }
    }

    /**
     * Holds the rows and the empty view. hasItems stays false until a load delivers items, so the
     * empty view keeps its layout state until the first result arrives.
     */
    public static class FollowingAdapter extends RecyclerView.Adapter {
        private List<Follow> items = new ArrayList<>();
        private View emptyView;
        private boolean hasItems = false;
        private UserClickListener clickListener;

        public FollowingAdapter(UserClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setItems(List<Follow> items) {
            hasItems = true;
            // The list passed in becomes the adapter's list, and appendItems later adds to this
            // same object.
            this.items = items;
            notifyDataSetChanged();
        }

        public void appendItems(List<Follow> itemList) {
            hasItems = true;
            this.items.addAll(itemList);
            // The insert position is computed after the add. Example: 50 old rows plus 50 new rows
            // give a size of 100, so 50 rows are inserted from position 50.
            notifyItemRangeInserted(items.size() - itemList.size(), itemList.size());
        }

        public List<Follow> getItems() {
            return items;
        }

        public void setEmptyView(View emptyView) {
            this.emptyView = emptyView;
            // Called only to update the empty view's visibility at once.
            getItemCount();
        }

        private void updateEmptyView(boolean showEmptyView) {
            if (emptyView != null && hasItems) {
                emptyView.setVisibility(showEmptyView ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public FollowingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_user_follow, parent, false);

            final FollowingViewHolder holder = new FollowingViewHolder(itemView);
            // The listeners are set once per holder and read holder.item at click time, so a
            // recycled holder acts on whichever item is bound to it now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onUserClick(holder);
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
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FollowingViewHolder facHolder = ((FollowingViewHolder) holder);

            // The item is stored on the holder for the click listeners and for the follow request
            // callbacks.
            facHolder.item = items.get(position);
            facHolder.nameView.setText(facHolder.item.getFollowedUser().getName());
            facHolder.subtitleView.setText(DateUtils.getRelativeTimeSpanString(facHolder.item.getCreated().getValue()));
            facHolder.thumbnailView.setImageUrl(facHolder.item.getFollowedUser().getThumbImageUrl());
            // getFollowing returns a Boolean; null hides both buttons, as setFollowState shows.
            facHolder.setFollowState(facHolder.item.getFollowedUser().getFollowing());
        }

        @Override
        public int getItemCount() {
            // Each count query also updates the empty view: it is shown for an empty list, but
            // only after some load has set hasItems.
            updateEmptyView((items.size() <= 0));
            return items.size();
        }

        /**
         * Updates the button before the request completes. The item is captured first, so on
         * success the right Follow is updated even if the holder has been rebound. On error the
         * button is reverted only if the holder still shows that item.
         */
        private void followUser(final FollowingViewHolder holder) {
            final Follow item = holder.item;
            holder.setFollowState(true);
            UserEndpoints.followUser(
                    holder.itemView.getContext(),
                    new ApiTask.ResultCallback<Follow>() {
                        @Override
                        public void onSuccess(Follow result) {
                            item.getFollowedUser().setFollowing(true);
                            Tracker.getInstance().logFollowAction("Follow", "Following List");
                        }

                        @Override
                        public void onError(int code, String message, Exception e) {
                            if (holder.item == item) {
                                holder.setFollowState(false);
                            }
                            // The toast uses the application context, so it does not need the
                            // fragment's activity when the callback arrives.
                            Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_LONG).show();
                        }
                    },
                    item.getFollowedUser().getId());
        }

        /**
         * Mirror of followUser: shows the follow button at once and restores the unfollow button
         * on error, again only if the holder still shows the same item.
         */
        private void unfollowUser(final FollowingViewHolder holder) {
            final Follow item = holder.item;
            holder.setFollowState(false);
            UserEndpoints.unfollowUser(
                    holder.itemView.getContext(),
                    new ApiTask.ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            item.getFollowedUser().setFollowing(false);
                            Tracker.getInstance().logFollowAction("Unfollow", "Following List");
                        }

                        @Override
                        public void onError(int code, String message, Exception e) {
                            if (holder.item == item) {
                                holder.setFollowState(true);
                            }
                            Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_LONG).show();
                        }
                    },
                    item.getFollowedUser().getId());
        }
    }

    public static class FollowingViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView, subtitleView;
        public RoundedUrlImageView thumbnailView;
        public Follow item;
        public View followButtonContainer, followButton, unfollowButton, itemView;

        public FollowingViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.name);
            subtitleView = itemView.findViewById(R.id.subtitle);
            thumbnailView = itemView.findViewById(R.id.thumbnail);
            followButtonContainer = itemView.findViewById(R.id.follow_btn_container);
            followButton = itemView.findViewById(R.id.btn_follow);
            unfollowButton = itemView.findViewById(R.id.btn_unfollow);
        }

        /**
         * null hides the whole button area; true shows only the unfollow button; false shows only
         * the follow button.
         */
        public void setFollowState(Boolean isFollowing) {
            if (isFollowing == null) {
                followButtonContainer.setVisibility(View.GONE);
            } else {
                followButtonContainer.setVisibility(View.VISIBLE);
                followButton.setVisibility(isFollowing ? View.GONE : View.VISIBLE);
                unfollowButton.setVisibility(isFollowing ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The adapter is created only once. If the view is rebuilt while the adapter survives, the new
     * RecyclerView has no adapter, so the existing adapter is attached again along with the new
     * empty view.
     */
    private void setupList() {
        Logger.debug("prepareNotificationsList");
        if (isAdded() && recyclerView != null) {
            if (adapter == null) {
                Logger.debug("create mRecyclerViewAdapter");
                clickListener = new FollowingClickListener();
                adapter = new FollowingAdapter(clickListener);
                adapter.setEmptyView(emptyView);
                recyclerView.setAdapter(adapter);
            } else if (recyclerView.getAdapter() == null) {
                adapter.setEmptyView(emptyView);
                recyclerView.setAdapter(adapter);
            }
            if (cachedItems == null) {
                // refresh is true, so the first page replaces the list; showLoader false keeps the
                // spinner running.
                loadFollowing(false, true);
            } else {
                Logger.debug("reuse following");
                refreshLayout.setRefreshing(false);
                adapter.setItems(cachedItems);
            }
        }
    }

    private void loadFollowing(boolean showLoader, final boolean refresh) {
        Logger.debug("loadFollowing");
        // Runs only when no request is in flight and, unless this is a refresh, only while more
        // pages remain.
        if (!loading && (refresh || !endOfList)) {
            loading = true;
            if (!showLoader) {
                refreshLayout.setRefreshing(true);
            }
            if (refresh) {
                endOfList = false;
                // Clearing the token makes this request fetch the first page again.
                nextPageToken = null;
            }
            Logger.debug("loadFollowing started");
            UserEndpoints.loadFollowing(
                    getActivity(),
                    new ApiTask.ResultCallback<FeedPage>() {
                        @Override
                        public void onSuccess(FeedPage result) {
                            loading = false;
                            if (result.getNextPageToken() == null) {
                                endOfList = true;
                                Logger.debug("isEndOfList");
                            }
                            nextPageToken = result.getNextPageToken();
                            if (refresh) {
                                // A null page becomes an empty list, so setItems still sets
                                // hasItems and the empty view can appear.
                                adapter.setItems(result.getItems() != null ? result.getItems() : new ArrayList<Follow>(0));
                            } else {
                                adapter.appendItems(result.getItems() != null ? result.getItems() : new ArrayList<Follow>(0));
                            }
                            refreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onError(int code, String message, Exception e) {
                            // Clearing the flag allows a later scroll or pull to retry;
                            // nextPageToken is unchanged, so a retry asks for the same page.
                            loading = false;
                            refreshLayout.setRefreshing(false);
                            Logger.debug("following list fetch error");
                        }
                    },
                    userId,
                    50,
                    nextPageToken);
        }
    }
}
