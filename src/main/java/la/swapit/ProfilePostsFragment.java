/*
 * Shows one profile's posts of a single listing status in a list. newInstance stores the status
 * and an owner flag as arguments, and onAttach reads them back. If the host implements
 * OnPostListAttachedListener, onAttach also hands it this fragment. setListeners builds the
 * PostsAdapter from those values, so it must run after onAttach and before setPosts or removePost,
 * which use the adapter directly. Incoming posts are copied and filtered down to the fragment's
 * status before display, and the owner flag decides whether rows respond to action gestures.
 */
package la.swapit;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import la.swapit.model.Post;
import la.swapit.utils.CurrencyLocale;
import la.swapit.widgets.RoundedUrlImageView;

public class ProfilePostsFragment extends Fragment {
    private PostsAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private App.ListingStatus postState;
    private boolean isOwner;
    private View emptyView;

    public static ProfilePostsFragment newInstance(App.ListingStatus state, boolean isOwner) {
        ProfilePostsFragment fragment = new ProfilePostsFragment();
        Bundle args = new Bundle();
        // The enum is stored by name and restored with valueOf in onAttach.
        args.putString("extra_post_state", state.name());
        args.putBoolean("extra_is_owner", isOwner);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_layout_default, container, false);
        recyclerView = root.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        emptyView = root.findViewById(R.id.empty_view);
        ((TextView) emptyView).setText(R.string.label_empty_posts);

        if (adapter != null) {
            adapter.setEmptyView(emptyView);
            recyclerView.setAdapter(adapter);
        }

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            // The arguments are read before the host is notified, so a setListeners call made from
            // that callback builds the adapter with the right status and flag.
            this.postState = App.ListingStatus.valueOf(getArguments().getString("extra_post_state"));
            this.isOwner = getArguments().getBoolean("extra_is_owner", false);
        }
        if (context instanceof OnPostListAttachedListener) {
            ((OnPostListAttachedListener) context).onPostListAttached(this);
        }
    }

    public void setListeners(PostsAdapter.OnPostClickListener clickListener, PostsAdapter.OnPostActionListener actionListener) {
        // A new adapter replaces any earlier one and starts empty. It is attached now if the view
        // exists; otherwise onCreateView attaches it.
        this.adapter = new PostsAdapter(postState, isOwner, clickListener, actionListener);
        if (recyclerView != null) {
            this.adapter.setEmptyView(emptyView);
            recyclerView.setAdapter(adapter);
        }
    }

    public void setPosts(List<Post> posts, boolean replace) {
        // The copy is needed because filterPosts removes entries in place; without it the caller's
        // list would lose its non-matching posts.
        List<Post> sourcePosts = new ArrayList<>();
        sourcePosts.addAll(posts);
        if(replace){
            this.adapter.replacePosts(sourcePosts);
        } else {
            this.adapter.addPosts(sourcePosts);
        }
    }

    public void removePost(long postId) {
        adapter.removePost(postId);
    }

    public interface OnPostListAttachedListener {
        void onPostListAttached(ProfilePostsFragment fragment);
    }

    public static class PostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Post> posts = new ArrayList<>();
        private OnPostClickListener clickListener;
        private OnPostActionListener longClickListener;
        /**
         * The ACTIVE default is always overwritten by the constructor's state.
         */
        private App.ListingStatus filterState = App.ListingStatus.ACTIVE;
        private NumberFormat priceFormat = NumberFormat.getInstance();
        private final boolean isOwner;
        private View emptyView;
        /**
         * Stays false until the first addPosts or replacePosts, which keeps the empty view hidden
         * while nothing has loaded.
         */
        private boolean hasLoaded = false;

        public PostsAdapter(App.ListingStatus state, boolean isOwner, OnPostClickListener clickListener, OnPostActionListener longClickListener) {
            this.filterState = state;
            this.isOwner = isOwner;
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
        }

        /**
         * filterPosts shrinks the passed list in place, so posts.size() afterwards is the number
         * kept. With 3 shown and 5 incoming of which 2 match, the list grows to 5 and rows 3 and 4
         * are announced. The isEmpty check runs before filtering, so a fully filtered batch
         * announces a range of zero.
         */
        public void addPosts(List<Post> posts) {
            hasLoaded = true;
            if (!posts.isEmpty()) {
                this.posts.addAll(filterPosts(posts));
                notifyItemRangeInserted(this.posts.size() - posts.size(), posts.size());
            }
        }

        public void replacePosts(List<Post> posts) {
            hasLoaded = true;
            this.posts.clear();
            this.posts.addAll(filterPosts(posts));
            notifyDataSetChanged();
        }

        // Removes, in place, every post whose state differs from the filter state
        public List<Post> filterPosts(List<Post> posts) {
            // Walking from the end keeps the remaining indices valid while removing. A post whose
            // state is null is removed as well, since equals returns false.
            for (int i = posts.size() - 1; i >= 0; i--) {
                if (!filterState.name().equals(posts.get(i).getState())) {
                    posts.remove(i);
                }
            }
            return posts;
        }

        /**
         * Removes only the first post with that id and announces just that row; an unknown id
         * changes nothing.
         */
        public void removePost(long id) {
            for (int i = 0; i < posts.size(); i++) {
                if (posts.get(i).getId().equals(id)) {
                    this.posts.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }

        /**
         * getItemCount is called for its side effect of setting the empty view's visibility.
         */
        public void setEmptyView(View emptyView) {
            this.emptyView = emptyView;
            getItemCount();
        }

        private void setEmptyVisibility(boolean visible) {
            if (emptyView != null) {
                // The view is shown only when the adapter has loaded and is empty; before any load
                // it stays invisible even with zero posts.
                emptyView.setVisibility(hasLoaded && visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_my_post, parent, false);

            final PostViewHolder vh = new PostViewHolder(view);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The contains check skips holders whose post is no longer in the list, for
                    // example after removePost.
                    if (clickListener != null && posts.contains(vh.post)) {
                        clickListener.onPostClick(vh, vh.post);
                    }
                }
            });
            vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean handled;
                    if (longClickListener != null && posts.contains(vh.post)) {
                        longClickListener.onPostAction(vh, vh.post);
                        handled = true;
                    } else {
                        handled = false;
                    }
                    return handled;
                }
            });
            // A tap on the thumbnail goes to the action listener, like a long press on the row.
            // Both respond only for owners, because onBindViewHolder sets clickability from
            // isOwner.
            vh.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (longClickListener != null && posts.contains(vh.post)) {
                        longClickListener.onPostAction(vh, vh.post);
                    }
                }
            });

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PostViewHolder vh = (PostViewHolder) holder;
            Post post = posts.get(position);
            vh.post = post;

            // The overlay and checkmark show for every state except ACTIVE. The checkmark uses the
            // sold icon for SOLD and the inactive icon otherwise.
            int visibility = post.getState().equals(App.ListingStatus.ACTIVE.name()) ? View.INVISIBLE : View.VISIBLE;
            vh.overlay.setVisibility(visibility);
            vh.checkmark.setVisibility(visibility);
            vh.checkmark.setImageResource(post.getState().equals(App.ListingStatus.SOLD.name()) ? R.drawable.ic_sold_white : R.drawable.ic_inactive_post_white);
            vh.loadingView.setVisibility(View.INVISIBLE);

            vh.titleView.setText(post.getTitle());
            // The price is rounded to a whole number, formatted with the default locale's grouping
            // and prefixed with the currency symbol. For example, 1234.5 rounds to 1235 and prints
            // as 1,235 in an English locale.
            vh.subtitleView.setText(CurrencyLocale.getCurrencySymbol(post.getCurrencyCode()) + priceFormat.format(Math.round(post.getPrice().doubleValue())));
            vh.dateView.setText(DateUtils.getRelativeTimeSpanString(post.getCreated().getValue()));

            vh.thumbnail.setImageUrl(post.getThumbImageUrl());
            vh.thumbnail.setClickable(isOwner);
            vh.itemView.setLongClickable(isOwner);
        }

        @Override
        public int getItemCount() {
            int items = posts.size();
            setEmptyVisibility(items <= 0);
            return items;
        }

        public interface OnPostClickListener {
            void onPostClick(PostViewHolder vh, Post post);
        }

        public interface OnPostActionListener {
            void onPostAction(PostViewHolder vh, Post post);
        }

    }

    public static class PostViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public View infoContainer;
        public ImageView checkmark;
        public View overlay;
        public View loadingView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView dateView;
        public RoundedUrlImageView thumbnail;
        public View iconContainer;
        public Post post;

        public PostViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.infoContainer = itemView.findViewById(R.id.info_container);
            this.checkmark = itemView.findViewById(R.id.checkmark);
            this.overlay = itemView.findViewById(R.id.overlay);
            this.loadingView = itemView.findViewById(R.id.action_loading);
            this.titleView = itemView.findViewById(R.id.post_title);
            this.subtitleView = itemView.findViewById(R.id.post_subtitle);
            this.dateView = itemView.findViewById(R.id.post_date);
            this.iconContainer = itemView.findViewById(R.id.icon_container);
            this.thumbnail = itemView.findViewById(R.id.thumbnail);
            this.thumbnail.setResetOnLoading(true);
        }
    }
}
