/*
 * Shows the user's liked posts as a paged, scrollable list, and opens a post's detail screen when
 * its row is tapped. Pages come from SwapApi.fetchLikedPosts with a page token. Each page is
 * appended both to the fragment's loadedPosts and to PostAdapter, and scrolling near the end
 * requests the next page. The adapter and loadedPosts outlive the view, so setupAdapter either
 * starts the first fetch or hands the posts already fetched to the adapter. When the shared
 * GoogleApiClient connects, the last known location is passed to the adapter so each row can show
 * its distance from the user.
 */
package la.swapit;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import la.swapit.model.Location2;
import la.swapit.model.Post;
import la.swapit.model.PostPage;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.utils.ApiClientProvider;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.LocationUtils;
import la.swapit.widgets.RoundedUrlImageView;

public class MyPostsFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Caches the row's subviews and the Post bound to it, so the click listener can read the post
     * without looking up the row's position.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public View infoContainer;
        /**
         * Replaced in onBindViewHolder each time the holder is reused for another row.
         */
        public Post post;
        public TextView titleView;
        public TextView subtitleView;
        public TextView dateView;
        public View iconContainer;
        public View overlay;
        public ImageView checkmark;
        public RoundedUrlImageView thumbnail;

        public PostViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            infoContainer = itemView.findViewById(R.id.info_container);
            checkmark = itemView.findViewById(R.id.checkmark);
            overlay = itemView.findViewById(R.id.overlay);

            titleView = itemView.findViewById(R.id.post_title);
            subtitleView = itemView.findViewById(R.id.post_subtitle);
            dateView = itemView.findViewById(R.id.post_date);
            iconContainer = itemView.findViewById(R.id.icon_container);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }
    }

    /**
     * Binds posts to rows, and shows or hides the empty view as a side effect of each
     * getItemCount() call.
     */
    public static class PostAdapter extends RecyclerView.Adapter<PostViewHolder> {

        private OnPostClickListener clickListener;
        private List<Post> posts = new ArrayList<>();
        /**
         * Null until a location arrives, and while it is null rows hide the distance line.
         */
        private Location userLocation;
        /**
         * Stays false until the first page or error arrives, so the empty view is not shown while
         * the first request is still running.
         */
        private boolean hasLoaded = false;
        private View emptyView;
        private NumberFormat numberFormat = NumberFormat.getInstance();

        public PostAdapter(OnPostClickListener listener) {

            clickListener = listener;
        }

        public void setUserLocation(Location userLocation) {

            this.userLocation = userLocation;
            notifyDataSetChanged();
        }

        /**
         * Keeps a reference to the given list, and appendPosts later adds to it. A caller must not
         * pass a list it also appends to itself, which setupAdapter avoids by passing a copy.
         */
        public void setPosts(List<Post> posts) {
            hasLoaded = true;
            this.posts = posts;
            notifyDataSetChanged();
        }

        public void appendPosts(List<Post> posts) {
            hasLoaded = true;
            this.posts.addAll(posts);
            // An empty page changes no range, so RecyclerView would not call getItemCount(),
            // which also updates the empty view
            getItemCount();
            // The start index is the size after adding minus the page size. With 50 rows already
            // shown and a page of 50, rows 50 to 99 are inserted.
            notifyItemRangeInserted(
                    this.posts.size() - posts.size(),
                    posts.size()
            );
        }

        public void setEmptyView(View emptyView) {

            this.emptyView = emptyView;
            // getItemCount() also updates the empty view
            getItemCount();
        }

        /**
         * notify is true when the list is empty. INVISIBLE rather than GONE keeps the empty view's
         * layout space when rows exist.
         */
        private void updateEmptyView(boolean notify) {

            if (emptyView != null && hasLoaded) {
                emptyView.setVisibility(notify ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_post, parent, false);
            final PostViewHolder holder = new PostViewHolder(v);
            // The holder is captured instead of a position, so a click uses whatever post the
            // holder is bound to at that moment.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (clickListener != null) {
                        clickListener.onPostClick(holder);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            holder.post = posts.get(position);

            // Any state other than ACTIVE dims the row with the overlay and the checkmark. For an
            // ACTIVE post both are hidden.
            int overlaysVisibility = holder.post.getState().equals(App.ListingStatus.ACTIVE.name()) ? View.INVISIBLE : View.VISIBLE;
            holder.overlay.setVisibility(overlaysVisibility);
            holder.checkmark.setVisibility(overlaysVisibility);

            // SOLD posts get the sold icon and every other state gets the inactive icon. For
            // ACTIVE posts the icon is set but not visible.
            holder.checkmark.setImageResource(holder.post.getState().equals(App.ListingStatus.SOLD.name()) ?
                    R.drawable.ic_sold_white : R.drawable.ic_inactive_post_white);
            holder.titleView.setText(holder.post.getTitle());
            // The price is rounded to a whole number, then grouped for the default locale, after
            // the currency's symbol. For example 1234.6 becomes 1235, and in an English locale
            // "1,235".
            holder.subtitleView.setText(CurrencyLocale.getCurrencySymbol(holder.post.getCurrencyCode()) + numberFormat.format(Math.round(holder.post.getPrice())));
            holder.dateView.setVisibility(userLocation != null ? View.VISIBLE : View.GONE);
            if(userLocation != null) {
                // A post can list several locations, so the distance shown is to the one nearest
                // the user.
                Location2 closest = LocationUtils.findNearest(userLocation, holder.post.getLocations());
                holder.dateView.setText(
                        holder.dateView.getContext().getResources().getString(
                       R.string.label_distance_from_you,
                       LocationUtils.formatDistance(holder.dateView.getContext(),
                            userLocation,
                            closest.getLatitude(),
                            closest.getLongitude()
                       )
                    )
                );
            }
            holder.thumbnail.setImageUrl(holder.post.getThumbImageUrl());
        }

        @Override
        public int getItemCount() {
            // Called by RecyclerView and also by appendPosts and setEmptyView, so the empty view
            // follows the list size whenever the count is read.
            updateEmptyView(posts.size() <= 0);
            return posts.size();
        }
    }

    public interface OnPostClickListener {
        void onPostClick(PostViewHolder viewHolder);
    }

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private PostAdapter adapter;
    private GoogleApiClient apiClient;
    private Location lastLocation;
    private OnPostClickListener postClickListener;
    /**
     * Every post fetched so far, across all pages. It is null until the first page succeeds, which
     * is how setupAdapter decides to fetch.
     */
    private List<Post> loadedPosts;
    /**
     * Token sent with the next request; null for the first page.
     */
    private String nextPageToken;
    /**
     * Scroll events fire often, so this blocks a second request while one is still in flight.
     */
    private boolean loadingPosts = false;
    /**
     * Set once a page comes back without a next token, after which loadPosts does nothing.
     */
    private boolean endOfList = false;

    private View emptyView;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.list_layout_default, container, false);
        recyclerView = root.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(container.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fetches only when the adapter holds more than 20 posts and the last visible row
                // is within 20 of the end. With 50 rows and row 30 last visible, 50 - 30 = 20
                // triggers a fetch. With 20 or fewer posts loaded, scrolling fetches nothing more,
                // and the flags in loadPosts stop repeated calls from stacking requests.
                if (adapter.getItemCount() > 20 && layoutManager.getItemCount() - layoutManager.findLastVisibleItemPosition() <= 20) {
                    loadPosts();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        emptyView = root.findViewById(R.id.empty_view);
        ((TextView) emptyView).setText(R.string.label_empty_likes);
        // The RecyclerView and the empty view exist only from this point, so this call binds the
        // adapter to each new view.
        setupAdapter();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The location client belongs to the activity; the fragment only registers itself for that
        // client's callbacks.
        if (getActivity() instanceof ApiClientProvider) {
            apiClient = ((ApiClientProvider) getActivity()).getApiClient();
            apiClient.registerConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            apiClient.registerConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Returns without doing anything while recyclerView is still null, as on the first attach
        // before onCreateView.
        setupAdapter();
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Unregistering stops the shared client from calling back into a detached fragment.
        if(apiClient != null) {
            apiClient.unregisterConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this);
            apiClient.unregisterConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this);
        }
    }

    /**
     * Binds the adapter to the current RecyclerView, creating the adapter on first use. It then
     * either starts the first fetch or shows the posts already fetched.
     */
    private void setupAdapter() {
        timber.log.Timber.d("prepareNotificationsList");

        if(isAdded() && recyclerView != null) {

            if(adapter == null) {
                timber.log.Timber.d("create mRecyclerViewAdapter");

                postClickListener = new OnPostClickListener() {
                    @Override
                    public void onPostClick(PostViewHolder viewHolder) {
                        App.getInstance().putItem(viewHolder.post);

                        Intent intent = new Intent(getActivity(), PostDetailActivity.class);
                        intent.putExtra("EXTRA_POST_ID", viewHolder.post.getId());
                        AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                    }
                };

                adapter = new PostAdapter(postClickListener);
                adapter.setEmptyView(emptyView);
                recyclerView.setAdapter(adapter);
            } else if (recyclerView.getAdapter() == null) {
                adapter.setEmptyView(emptyView);
                recyclerView.setAdapter(adapter);
            }

            // Applies a location that arrived while no adapter existed.
            if(lastLocation != null) {
                adapter.setUserLocation(lastLocation);
            }
            // The first setup fetches. Later setups, such as after the view is recreated, hand
            // loadedPosts to the existing adapter instead of fetching. loadedPosts holds every
            // page fetched so far.
            if(loadedPosts == null) {
                loadPosts();
            } else {
                timber.log.Timber.d("reuse loadedPosts");
                // This is a copy because onSuccess adds each page to loadedPosts and appendPosts
                // adds it to the adapter's list. If both shared one list, every later page would
                // be added twice.
                adapter.setPosts(new ArrayList<>(loadedPosts));
            }
        }
    }

    /**
     * Requests the next page unless one is already loading or the last page has arrived.
     */
    private void loadPosts() {
        timber.log.Timber.d("loadPosts");
        if(!loadingPosts && !endOfList) {
            loadingPosts = true;
            timber.log.Timber.d("loadPosts started");
            endOfList = false;

            SwapApi.fetchLikedPosts(
                    getActivity(),
                    new ApiTask.ResultCallback<PostPage>() {
                        @Override
                        public void onSuccess(PostPage result) {

                            loadingPosts = false;
                            if (result.getNextPageToken() == null) {
                                // End of list reached.
                                endOfList = true;
                                timber.log.Timber.d("isEndOfList");
                            }
                            // Set next page token.
                            nextPageToken = result.getNextPageToken();
                            // Set loaded posts variable.
                            List<Post> page = result.getItems() == null ? new ArrayList<Post>(0) :
                                    result.getItems();
                            if (loadedPosts == null) {
                                loadedPosts = new ArrayList<>();
                            }
                            // Added to loadedPosts before the adapter so that a view recreated
                            // later can reuse every page.
                            loadedPosts.addAll(page);

                            // Runs even for an empty page, including null items replaced above by
                            // an empty list, so the adapter is marked loaded and can show the
                            // empty view.
                            adapter.appendPosts(page);
                        }

                        @Override
                        public void onError(int statusCode, String reason, Exception e) {
                            // nextPageToken and endOfList are left unchanged, so a later call asks
                            // for the same page again.
                            loadingPosts = false;
                            timber.log.Timber.d("post list fetch error");
                            // Marks the list as loaded so the empty view shows when nothing is listed
                            adapter.appendPosts(new ArrayList<Post>(0));
                        }
                    },
                    50,
                    nextPageToken
            );
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        //getting the last known location
        timber.log.Timber.d("onConnected");
        // The last location can be null, in which case rows keep hiding the distance.
        if(apiClient.isConnected() && LocationUtils.hasLocationPermission()) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            // The client can connect before the adapter exists; in that case setupAdapter applies
            // lastLocation later.
            if (adapter != null && lastLocation != null) {
                adapter.setUserLocation(lastLocation);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

        timber.log.Timber.d("onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        timber.log.Timber.d("onConnectionFailed");
    }
}
