/*
 * Shows one kind of user ranking (followers, active posts or likes) as a list sorted from highest
 * to lowest count, with a follow or unfollow button on each row and a tap that opens the user's
 * profile. The ranking type comes from the fragment arguments, which are read in onAttach, and the
 * list is only wired up once the fragment is attached, its view exists and the type is known.
 * Ranking data can arrive before that point, so it is held and applied on the next refreshAdapter
 * call. The adapter turns the ranking into sorted user and count pairs, and it toggles follow
 * state optimistically through the user endpoints.
 */
package la.swapit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import la.swapit.statistic.model.Ranking;
import la.swapit.statistic.model.Rankings;
import la.swapit.statistic.model.User;
import la.swapit.api.Follow;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.widgets.RoundedUrlImageView;

public class RankingFragment extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private View emptyView;
    private RankingAdapter adapter;
    private RankingType rankingType;
    /**
     * Rankings received while no adapter exists yet; refreshAdapter applies them once and then
     * clears this field.
     */
    private Rankings pendingRanking;

    /**
     * The type is stored by its enum name so that onAttach can restore it with
     * RankingType.valueOf, including after the system recreates the fragment from its arguments.
     */
    public static RankingFragment newInstance(RankingType rankingType) {
        RankingFragment fragment = new RankingFragment();
        Bundle args = new Bundle();
        args.putString("extra_ranking_type", rankingType.name());
        fragment.setArguments(args);
        return fragment;
    }

    public enum RankingType {
        FOLLOWERS, ACTIVE_POSTS, LIKES
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_layout_default, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);

        emptyView = view.findViewById(R.id.empty_view);
        ((TextView) emptyView).setText(R.string.label_empty_posts);
        // The adapter field outlives the view, so a recreated view gets the existing adapter and
        // its items back instead of an empty list.
        if (adapter != null) {
            adapter.setEmptyView(emptyView);
            recyclerView.setAdapter(adapter);
        }
        // On a first creation the adapter does not exist yet, and this call builds it now that the
        // RecyclerView is available.
        refreshAdapter();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            rankingType = RankingType.valueOf(getArguments().getString("extra_ranking_type"));
        }
        // The view usually does not exist yet at this point, in which case refreshAdapter does
        // nothing and the call from onCreateView does the work instead.
        refreshAdapter();
        if (context instanceof RankingFragmentListener) {
            ((RankingFragmentListener) context).onFragmentAttached(this);
        }
    }

    private void refreshAdapter() {
        // All three conditions are needed: the click listener uses getActivity(), the adapter is
        // attached to recyclerView, and its rows are formatted according to rankingType.
        if (isAdded() && recyclerView!=null && rankingType!=null) {
            if (adapter == null) {
                timber.log.Timber.d("create mRecyclerViewAdapter");
                adapter = new RankingAdapter(rankingType, new RankingAdapter.OnUserClickListener() {
                    @Override
                    public void onUserClick(UserViewHolder viewHolder) {
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra("EXTRA_USER_ID", viewHolder.user.getId());
                        AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                    }
                });
                adapter.setEmptyView(emptyView);
                recyclerView.setAdapter(adapter);
            }
            else if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }

            // Held data is applied once and then cleared, so later data is not overwritten.
            if (pendingRanking!=null) {
                setRankingData(pendingRanking);
                pendingRanking = null;
            }
        }
    }

    /**
     * The adapter is only created once rankingType is set, so rankingType is non-null whenever the
     * switch runs. Without an adapter the rankings are held in pendingRanking, and a later call
     * replaces any rankings still held.
     */
    public void setRankingData(Rankings rankings) {
        if (adapter!=null) {
            switch (rankingType) {
                case FOLLOWERS:
                    adapter.updateItems(buildRankingEntries(rankings.getFollowedRanking(), rankings.getUsers()));
                    break;
                case ACTIVE_POSTS:
                    adapter.updateItems(buildRankingEntries(rankings.getActivePostRanking(), rankings.getUsers()));
                    break;
                case LIKES:
                    adapter.updateItems(buildRankingEntries(rankings.getLikedRanking(), rankings.getUsers()));
                    break;
            }
        }
        else {
            pendingRanking = rankings;
        }
    }

    /**
     * Joins the ranking's user ids with the user objects through an id map, then sorts the pairs
     * by count in descending order. Keys and values are parsed from decimal strings, and an entry
     * whose key or value does not parse is skipped. An id with no matching user yields a pair with
     * a null user. For example, counts 5, 12 and 3 come out in the order 12, 5, 3.
     */
    private List<Entry<User, Long>> buildRankingEntries(Ranking ranking, List<User> users) {
        Map<Long, User> userMap = new HashMap<>(users.size());
        for (User user : users) {
            userMap.put(user.getId(), user);
        }
        List<Entry<User, Long>> result = new ArrayList<>(ranking.size());
        for (Entry<?, ?> entry : ranking.entrySet()) {
            try {
                result.add(new SimpleEntry<>(userMap.get(Long.parseLong((String) entry.getKey())),
                        Long.parseLong((String) entry.getValue())));
            } catch (NumberFormatException ignored) {
            }
        }
        Collections.sort(result, new Comparator<Entry<User, Long>>() {
            @Override
            public int compare(Entry<User, Long> lhs, Entry<User, Long> rhs) {
                // Comparing rhs to lhs reverses the natural order, so the largest count comes
                // first and is shown as position 1.
                return rhs.getValue().compareTo(lhs.getValue());
            }
        });
        return result;
    }

    public static class RankingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Stays false until the first updateItems call, so the empty view is only shown once data
         * has actually loaded and not while the list is still waiting.
         */
        private boolean dataLoaded = false;
        private RankingType rankingType;
        private OnUserClickListener listener;
        private List<Entry<User, Long>> items = new ArrayList<>();
        private View emptyView;
        private NumberFormat numberFormat = NumberFormat.getInstance();

        public RankingAdapter(RankingType rankingType, OnUserClickListener listener) {
            this.rankingType = rankingType;
            this.listener = listener;
        }

        /**
         * The list is copied into the adapter's own list, so later changes to the caller's list do
         * not affect the rows that are shown.
         */
        public void updateItems(List<Entry<User, Long>> items) {
            dataLoaded = true;
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public void setEmptyView(View emptyView) {
            this.emptyView = emptyView;
            // getItemCount updates the empty view's visibility
            getItemCount();
        }

        private void setEmptyVisibility(boolean isEmpty) {
            if (emptyView != null) {
                // INVISIBLE rather than GONE keeps the empty view's layout space while it is
                // hidden.
                emptyView.setVisibility(isEmpty && dataLoaded ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_user_follow, parent, false);
            // The holder is final so that the click listeners act on whichever user is bound to it
            // when the click happens, not on the user it was first created for.
            final UserViewHolder holder = new UserViewHolder(v);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener!=null) {
                        listener.onUserClick(holder);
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
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final UserViewHolder viewHolder = (UserViewHolder) holder;
            Entry<User, Long> item = items.get(position);
            viewHolder.user = item.getKey();
            // The position shown is 1-based: the first sorted entry displays as 1.
            viewHolder.positionText.setText(String.valueOf(position + 1));
            viewHolder.nameText.setText(item.getKey().getName());
            switch (rankingType) {
                case FOLLOWERS:
                    viewHolder.subtitleText.setText(
                            viewHolder.itemView.getResources().getString(R.string.label_amount_followed,
                                    numberFormat.format(item.getValue()) ));
                    break;
                case ACTIVE_POSTS:
                    viewHolder.subtitleText.setText(
                            viewHolder.itemView.getResources().getString(R.string.label_amount_selling,
                                    numberFormat.format(item.getValue()) ));
                    break;
                case LIKES:
                    viewHolder.subtitleText.setText(
                            viewHolder.itemView.getResources().getString(R.string.label_amount_liked,
                                    numberFormat.format(item.getValue()) ));
                    break;
            }
            viewHolder.thumbnail.setImageUrl(item.getKey().getThumbImageUrl());

            // A null following value hides the follow buttons completely (see setFollowState).
            viewHolder.setFollowState(item.getKey().getFollowing());
        }

        @Override
        public int getItemCount() {
            int count = items.size();
            // This has a side effect: each time the count is queried, the empty view's visibility
            // is updated from the current item count.
            setEmptyVisibility(count <= 0);
            return count;
        }

        /**
         * The button flips to the new state before the request is sent. The user is captured now
         * because the holder may be rebound to a different row while the request is running.
         */
        private void follow(final UserViewHolder holder) {
            final User user = holder.user;
            holder.setFollowState(true);
            UserEndpoints.followUser(holder.itemView.getContext(), new ApiTask.ResultCallback<Follow>() {
                @Override
                public void onSuccess(Follow result) {
                    // Updating the model means that a later rebind of this row shows the confirmed
                    // state.
                    user.setFollowing(true);
                    Tracker.getInstance().logFollowAction("Follow",
                            "User Ranking: " + rankingType.name());
                }

                @Override
                public void onError(int httpStatusCode, String detailedMsg, Exception e) {
                    // The holder is only reverted if it still shows the same user, so that a
                    // recycled row showing someone else is not changed.
                    if (holder.user.getId().equals(user.getId())) {
                        holder.setFollowState(false);
                    }
                    Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_LONG).show();
                }
            }, user.getId());
        }

        /**
         * Mirrors follow: an optimistic switch to the not-following state, which is confirmed on
         * the model when the request succeeds or rolled back on the holder when it fails.
         */
        private void unfollow(final UserViewHolder holder) {
            final User user = holder.user;
            holder.setFollowState(false);
            UserEndpoints.unfollowUser(holder.itemView.getContext(), new ApiTask.ResultCallback<java.lang.Void>() {
                @Override
                public void onSuccess(java.lang.Void result) {
                    user.setFollowing(false);
                    Tracker.getInstance().logFollowAction("Unfollow",
                            "User Ranking: " + rankingType.name());
                }

                @Override
                public void onError(int httpStatusCode, String detailedMsg, Exception e) {
                    if (holder.user.getId().equals(user.getId())) {
                        holder.setFollowState(true);
                    }
                    Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_LONG).show();
                }
            }, user.getId());
        }

        public interface OnUserClickListener {
            void onUserClick(UserViewHolder holder);
        }
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView positionText;
        public RoundedUrlImageView thumbnail;
        public TextView nameText;
        public TextView subtitleText;
        public View followContainer;
        public View followButton;
        public View unfollowButton;

        /**
         * Set by onBindViewHolder. The click handlers and the follow and unfollow callbacks use it
         * to find out which user this row currently shows.
         */
        public User user;

        public UserViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            positionText = itemView.findViewById(R.id.position);
            // The layout's position label is made visible explicitly for ranking rows.
            positionText.setVisibility(View.VISIBLE);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            thumbnail.setResetOnLoading(true);
            nameText = itemView.findViewById(R.id.name);
            subtitleText = itemView.findViewById(R.id.subtitle);
            followContainer = itemView.findViewById(R.id.follow_btn_container);
            followButton = itemView.findViewById(R.id.btn_follow);
            unfollowButton = itemView.findViewById(R.id.btn_unfollow);
        }

        /**
         * Takes three states: null hides the whole button container, true shows only unfollow, and
         * false shows only follow.
         */
        public void setFollowState(Boolean following) {
            if (following==null) {
                followContainer.setVisibility(View.GONE);
            } else {
                followContainer.setVisibility(View.VISIBLE);
                followButton.setVisibility(following ? View.GONE : View.VISIBLE);
                unfollowButton.setVisibility(following ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * An activity that implements this interface receives the fragment in onAttach, which gives it
     * a way to push rankings through setRankingData.
     */
    public interface RankingFragmentListener {
        void onFragmentAttached(RankingFragment fragment);
    }
}
