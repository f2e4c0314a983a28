/*
 * Shows admin users a paged list of posts fetched through AdminEndpointTasks.loadPosts, and opens
 * a post's detail screen when one is tapped. The activity holds the paging state (a loading flag,
 * an end-of-list flag and the next cursor). It calls loadPosts from three places: the first page
 * in onCreate, the scroll listener near the end of the list, and pull-to-refresh after a failed
 * first load. Each successful page is appended to PostAdapter, which binds posts into
 * PostViewHolder rows and reports taps back through OnPostClickListener. Non-admin users are sent
 * away before any of this is set up.
 */
package la.swapit.admin;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import debug.log.Logger;
import la.swapit.App;
import la.swapit.PostDetailActivity;
import la.swapit.R;
import la.swapit.ToolbarActivity;
import la.swapit.model.Post;
import la.swapit.model.PostPage;
import la.swapit.endpoint.ApiTask;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.widgets.RoundedUrlImageView;

public class PostImportActivity extends ToolbarActivity {

    private RecyclerView recyclerView;
    private PostAdapter adapter;
    private LinearLayoutManager layoutManager;
    private OnPostClickListener clickListener;
    private SwipeRefreshLayout refreshLayout;

    /**
     * True while a request is in flight. loadPosts ignores every call until the callback clears
     * it, so scroll events that arrive during a fetch don't start duplicate requests.
     */
    private boolean loading = false;
    /**
     * Set when a page comes back without a next-page token. It blocks further scroll-driven loads
     * but not a start-over load.
     */
    private boolean endOfList = false;
    /**
     * Page token returned by the last successful load and sent with the next request; null asks
     * for the first page.
     */
    private String nextCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout_default);
        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Non-admin users leave at once, and the return skips all view setup and the first load.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_is_admin", false)) {
            finish();
            return;
        }

        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh starts disabled and is only enabled while no posts have loaded, so a
        // failed first page can be retried. It starts out spinning for the initial load.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.theme_primary);
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe gesture already shows its own spinner, so includeLoader is true and
                // loadPosts leaves the spinner alone. startOver clears the end flag and the cursor
                // so the first page is fetched again.
                loadPosts(true, true);
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load the next page once the user is within 20 items of the end
                if (adapter.getItemCount() > 20
                        && (layoutManager.getItemCount()) - layoutManager.findLastVisibleItemPosition() <= 20) {
                    // Example: with 50 rows and row 30 as the last visible one, 50 - 30 = 20, so
                    // the next page is requested. A list of 20 rows or fewer never pages this way.
                    // Repeated scroll events do no harm because loadPosts returns while loading is
                    // true or endOfList is set.
                    loadPosts(false, false);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        clickListener = new OnPostClickListener() {
            @Override
            public void onPostClick(PostViewHolder holder) {
                // The full Post is handed over through the App singleton, while only its id
                // travels in the intent extra.
                App.getInstance().putItem(holder.post);
                Intent intent = new Intent(PostImportActivity.this, PostDetailActivity.class);
                intent.putExtra("EXTRA_POST_ID", holder.post.getId());
                AppUtils.startActivityMaybeAnimated(PostImportActivity.this, intent, false);
            }
        };

        adapter = new PostAdapter(clickListener);
        recyclerView.setAdapter(adapter);

        // First page: startOver resets the paging state, and the spinner was already turned on
        // above.
        loadPosts(false, true);

        Tracker.getInstance().logScreen("Post Import List");
    }

    /**
     * includeLoader true means the caller already shows the refresh spinner; false makes this
     * method turn it on. startOver resets endOfList and nextCursor before the request, so it is
     * the only way to load again once the end of the list is reached.
     */
    private void loadPosts(boolean includeLoader, boolean startOver) {
        Logger.log("loadPosts");
        if (!loading && (startOver || !endOfList)) {
            loading = true;
            if (!includeLoader) {
                refreshLayout.setRefreshing(true);
            }
            if (startOver) {
                endOfList = false;
                nextCursor = null;
            }
            Logger.log("loadPosts started");
            // The request sends 50, a one-element list holding the ACTIVE status name, and the
            // current cursor, which is null after a start-over.
            AdminEndpointTasks.loadPosts(this, new ApiTask.ResultCallback<PostPage>() {
                @Override
                public void onSuccess(PostPage result) {
                    loading = false;
                    if (result.getNextPageToken() == null) {
                        endOfList = true;
                        Logger.log("isEndOfList");
                    }
                    nextCursor = result.getNextPageToken();
                    // A page with no items appends nothing, but it still marks the adapter as
                    // loaded.
                    adapter.addPosts(result.getItems() == null ? new ArrayList<Post>(0) : result.getItems());
                    refreshLayout.setRefreshing(false);
                    // Pull-to-refresh is turned off again after any success, since only an empty
                    // list needs the retry gesture.
                    refreshLayout.setEnabled(false);
                }

                @Override
                public void onError(int status, String reason, Exception e) {
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    Logger.log("post list fetch error");
                    // Errors on later pages keep the posts already shown and stay silent; only an
                    // empty list offers the pull-down retry. Because a retry is only possible
                    // while the adapter is empty, a start-over load never appends onto old rows.
                    if (adapter.getItemCount() == 0) {
                        refreshLayout.setEnabled(true);
                        Toast.makeText(PostImportActivity.this, "Could not load posts. Pull down to retry.", Toast.LENGTH_LONG).show();
                    }
                }
            }, 50, Arrays.asList(App.ListingStatus.ACTIVE.name()), nextCursor);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static class PostViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind, so the click listener created once per holder always reports the post
         * currently shown in that row.
         */
        public Post post;
        public View container, infoContainer, overlay, iconContainer;
        public TextView titleView, subtitleView, dateView;
        public RoundedUrlImageView thumbnail;
        public ImageView checkmark;

        public PostViewHolder(View itemView) {
            super(itemView);
            this.container = itemView;
            this.infoContainer = itemView.findViewById(R.id.info_container);
            this.checkmark = itemView.findViewById(R.id.checkmark);
            this.overlay = itemView.findViewById(R.id.overlay);
            this.titleView = itemView.findViewById(R.id.post_title);
            this.subtitleView = itemView.findViewById(R.id.post_subtitle);
            this.dateView = itemView.findViewById(R.id.post_date);
            this.iconContainer = itemView.findViewById(R.id.icon_container);
            this.thumbnail = itemView.findViewById(R.id.thumbnail);
        }
    }

    public static class PostAdapter extends RecyclerView.Adapter<PostViewHolder> {
        private List<Post> posts;
        private OnPostClickListener listener;
        private View emptyView;
        /**
         * Stays false until the first page arrives, so the empty view is not shown before any load
         * has finished.
         */
        private boolean hasLoaded;

        private NumberFormat numberFormat;

        public PostAdapter(OnPostClickListener listener) {
            this.numberFormat = NumberFormat.getInstance();
            this.posts = new ArrayList<>();
            this.hasLoaded = false;
            this.listener = listener;
        }

        /**
         * Appends a page and notifies only the new range. Example: 50 existing posts plus 50 new
         * ones give a size of 100, so the insert starts at 100 - 50 = 50 with a count of 50.
         */
        public void addPosts(List<Post> items) {
            hasLoaded = true;
            posts.addAll(items);
            notifyItemRangeInserted(posts.size() - items.size(), items.size());
        }

        private void setEmptyVisible(boolean visible) {
            if (emptyView != null && hasLoaded) {
                emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public PostViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_post, parent, false);
            final PostViewHolder holder = new PostViewHolder(view);
            // The listener is attached once per created holder and reads holder.post at click
            // time, so recycled rows need no new listener.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPostClick(holder);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            holder.post = posts.get(position);
            // Non-active posts are dimmed and marked as sold or inactive
            boolean isActive = holder.post.getState().equals(App.ListingStatus.ACTIVE.name());
            holder.overlay.setVisibility(isActive ? View.INVISIBLE : View.VISIBLE);
            holder.checkmark.setVisibility(isActive ? View.INVISIBLE : View.VISIBLE);
            // A SOLD post gets the sold icon; any other non-active state gets the inactive icon.
            holder.checkmark.setImageResource(holder.post.getState().equals(App.ListingStatus.SOLD.name()) ?
                    R.drawable.ic_sold_white : R.drawable.ic_inactive_post_white);
            holder.titleView.setText(holder.post.getTitle());
            // The price is rounded to a whole number with Math.round and grouped by the default
            // locale's NumberFormat, then prefixed with the currency symbol. For example, 1234.6
            // becomes the symbol followed by 1,235 in an English locale.
            holder.subtitleView.setText(CurrencyLocale.getCurrencySymbol(holder.post.getCurrencyCode()) +
                    numberFormat.format(Math.round(holder.post.getPrice().doubleValue())));
            // Creation time is shown relative to now, such as "3 hours ago".
            holder.dateView.setText(DateUtils.getRelativeTimeSpanString(holder.post.getCreated().getValue()));
            holder.thumbnail.setImageUrl(holder.post.getThumbImageUrl());
        }

        @Override
        public int getItemCount() {
            // Called by RecyclerView and by the scroll listener, this also updates the empty
            // view's visibility each time it reports the size.
            setEmptyVisible(posts.size() <= 0);
            return posts.size();
        }
    }

    /**
     * Callback for row taps. It receives the holder so the handler can read the post bound to it.
     */
    public interface OnPostClickListener {
        void onPostClick(PostViewHolder holder);
    }

}
