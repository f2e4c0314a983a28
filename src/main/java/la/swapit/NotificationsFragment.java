/*
 * Shows the user's stored notifications as a list. A loader backed by NotificationStore delivers a
 * Cursor, NotificationAdapter turns each row into a holder chosen by the row's type code, and a
 * tap on a holder opens the screen that fits its type. Each holder subclass parses the row's JSON
 * content into its own model, fills a shared item layout, and keeps the parsed model so the click
 * handler can read ids from it. The loader and click listener are set up in onAttach, before any
 * cursor arrives. The adapter is built from the first cursor and attached to the RecyclerView by
 * whichever of onCreateView or updateCursor runs second, and an options menu action marks every
 * stored notification as seen on a background thread.
 */
package la.swapit;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;

import la.swapit.chat.CursorRecyclerAdapter;
import la.swapit.chat.sync.NotificationStore;
import la.swapit.utils.ApiModels;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.NotificationHelper;
import la.swapit.widgets.DividerItemDecoration;
import la.swapit.widgets.RoundedUrlImageView;

import org.json.JSONException;

public class NotificationsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks {

    /**
     * Built from the first loaded cursor and kept when the view is recreated; later cursors are
     * swapped in with changeCursor.
     */
    private NotificationAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Kept so that an adapter created after the view can still be handed the empty label.
     */
    private View emptyView;

    /**
     * The one NotificationStore instance, created by onCreateLoader; the platform message click
     * and the mark-all-seen action both call it, so both need the loader to have been created.
     */
    private NotificationStore loader;

    /**
     * Set in setUpLoader before the loader starts, so the adapter built from the first cursor
     * receives it.
     */
    private OnItemClickListener itemClickListener;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the list, sets a vertical layout manager and divider, and fills the empty label;
     * the adapter is attached here only if it already exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.list_view_default, container, false);

        // get reference to the RecyclerView
        recyclerView = view.findViewById(R.id.recycler_view);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(container.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // add decoration
        recyclerView.addItemDecoration(new DividerItemDecoration() {
            @Override
            public Drawable createDivider() {
                // Looked up through the fragment's current context each time the decoration asks
                // for it.
                return ContextCompat.getDrawable(NotificationsFragment.this.getContext(), R.drawable.divider_list_item_default);
            }

            @Override
            public Insets createInsets() {
                return new Insets(0, 0, 8, 8, NotificationsFragment.this.getContext());
            }
        });

        // The empty view is cast to TextView, so the layout's empty_view must be a TextView.
        emptyView = view.findViewById(R.id.empty_view);
        ((TextView) emptyView).setText(R.string.label_empty_notifications);

        // The loader may finish before this view exists, for example when the view is recreated
        // while the fragment stays; the existing adapter is then reattached here, and setEmptyView
        // refreshes the label's visibility at once.
        if (adapter != null) {
            adapter.setEmptyView(emptyView);
            recyclerView.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs at attach time because setUpLoader needs getActivity() both for the intents and for
        // the activity's LoaderManager.
        setUpLoader();
    }

    /**
     * Builds the click handler first and only then starts loader 1, because the first cursor
     * delivered creates the adapter with whatever itemClickListener holds at that moment.
     */
    private void setUpLoader() {
        this.itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(final NotificationViewHolder holder) {

                // Read before the type checks so that the tracking call at the end can name the
                // type.
                final NotificationStore.NotificationType notificationType = holder.getType();

                // Each holder subclass maps to one screen: post rows open PostDetailActivity with
                // the post id, the request row opens PostMessagesActivity with post and requesting
                // user ids, and follow and friend rows open ProfileActivity with the user id;
                // every intent also names the notification type that led there.
                if (holder instanceof NewPostViewHolder) {
                    Intent intent = new Intent(getActivity(), PostDetailActivity.class);
                    intent.putExtra("EXTRA_POST_ID", ((NewPostViewHolder) holder).getData().postId);
                    intent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.NEW_POST.name());
                    AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
                }
                else if (holder instanceof PostCommentViewHolder) {
                    Intent intent = new Intent(getActivity(), PostDetailActivity.class);
                    intent.putExtra("EXTRA_POST_ID", ((PostCommentViewHolder) holder).getData().postId);
                    intent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.POST_COMMENT.name());
                    AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
                }
                else if (holder instanceof PostRequestViewHolder) {
                    Intent intent = new Intent(getActivity(), PostMessagesActivity.class);
                    intent.putExtra("EXTRA_POST_ID", ((PostRequestViewHolder) holder).getData().postId);
                    intent.putExtra("EXTRA_USER_ID", ((PostRequestViewHolder) holder).getData().requestUserId);
                    intent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.POST_REQUEST.name());
                    AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
                }
                else if (holder instanceof PostLikeViewHolder) {
                    Intent intent = new Intent(getActivity(), PostDetailActivity.class);
                    intent.putExtra("EXTRA_POST_ID", ((PostLikeViewHolder) holder).getData().postId);
                    intent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.POST_LIKE.name());
                    AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
                }
                else if (holder instanceof PostSoldViewHolder) {
                    Intent intent = new Intent(getActivity(), PostDetailActivity.class);
                    intent.putExtra("EXTRA_POST_ID", ((PostSoldViewHolder) holder).getData().postId);
                    intent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.POST_SOLD.name());
                    AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
                }
                else if (holder instanceof PostNotYetSoldViewHolder) {
                    Intent intent = new Intent(getActivity(), PostDetailActivity.class);
                    intent.putExtra("EXTRA_POST_ID", ((PostNotYetSoldViewHolder) holder).getData().postId);
                    intent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.POST_NOT_YET_SOLD.name());
                    AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
                }
                else if (holder instanceof CompetingInterestViewHolder) {
                    Intent intent = new Intent(getActivity(), PostDetailActivity.class);
                    intent.putExtra("EXTRA_POST_ID", ((CompetingInterestViewHolder) holder).getData().postId);
                    intent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.COMPETING_INTEREST.name());
                    AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
                }
                else if (holder instanceof PlatformMessageViewHolder) {
                    // Platform messages open no screen of their own: the row is marked seen in the
                    // store by its unique id, the matching system notification is dismissed by
                    // message id, and the action URL is opened.
                    PlatformMessageViewHolder castHolder = (PlatformMessageViewHolder) holder;
                    loader.setSeen(castHolder.message, NotificationStore.NotificationType.PLATFORM_MESSAGE, true);

                    NotificationHelper.cancelPlatformNotification(getActivity(), castHolder.getData().messageId);
                    AppUtils.openUrl(getActivity(), castHolder.getData().actionUrl);
                }
                else if (holder instanceof SwapitAlertViewHolder) {
                    Intent intent = new Intent(getActivity(), PostDetailActivity.class);
                    intent.putExtra("EXTRA_POST_ID", ((SwapitAlertViewHolder) holder).getData().postId);
                    intent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.SWAPIT_ALERT.name());
                    AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
                }
                else if (holder instanceof UserFollowViewHolder) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("EXTRA_USER_ID", ((UserFollowViewHolder) holder).getData().userId);
                    intent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.USER_FOLLOW.name());
                    AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
                }
                else if (holder instanceof FriendJoinedViewHolder) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("EXTRA_USER_ID", ((FriendJoinedViewHolder) holder).getData().userId);
                    intent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.FRIEND_JOINED.name());
                    AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
                }
                else {
                    // A holder of any other type does nothing and is not tracked.
                    return;
                }

                // Reached only after one of the handled branches; for example a like row logs
                // "POST_LIKE - Inbox clicked".
                Tracker.getInstance().logNotification(notificationType.name() + " - Inbox clicked");
            }
        };

        this.loaderCallbacks = this;
        // Loader id 1 ties together initLoader here, the switch in updateCursor and destroyLoader
        // in onDestroy, so changing it in one place alone would stop cursors reaching the adapter.
        // The activity's LoaderManager is used, and initLoader reuses an existing loader with the
        // same id instead of starting a second one.
        getActivity().getSupportLoaderManager().initLoader(1, null, loaderCallbacks);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns the same NotificationStore on every call and creates it only the first time, so
        // the loader field always refers to the store that delivers the cursors.
        if (loader == null) {
            loader = new NotificationStore(getActivity());
        }
        return loader;
    }

    /**
     * The callbacks are declared without type arguments, so the data arrives as Object and is cast
     * back to the Cursor the store delivers.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateCursor(loader, (Cursor) data);
    }

    /**
     * The first cursor builds the adapter, which reads its column indices from it; each later
     * cursor replaces the adapter's current one through changeCursor. The adapter is attached here
     * only if the view exists and has no adapter yet; otherwise onCreateView attaches it.
     */
    public void updateCursor(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1: {
                if (adapter == null) {
                    adapter = new NotificationAdapter(data, itemClickListener);
                    if (recyclerView != null && recyclerView.getAdapter() == null) {
                        adapter.setEmptyView(emptyView);
                        recyclerView.setAdapter(adapter);
                    }
                }
                else {
                    adapter.changeCursor(data);
                }

                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor the loader is about to invalidate so the list stops reading from it.
        adapter.changeCursor(null);
    }

    @Override
    public void onDestroy() {
        // The loader was registered with the activity's LoaderManager, so it is destroyed here
        // explicitly rather than left running after this fragment goes.
        getActivity().getSupportLoaderManager().destroyLoader(1);

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_notifications_general, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false unless this fragment handles the item, in which case super is not asked.
        boolean result = false;
        switch (item.getItemId()) {
            // This case has no break, so control falls into default, where result being true keeps
            // the item from being passed to super.
            case R.id.action_mark_all_seen: {

                // The store update runs on its own thread, off the main thread. The notifications of
                // the unseen rows are cancelled first, while those rows can still be found, and the
                // groups are rebuilt only after markAllSeen returns, because all three calls run in
                // order on this one thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationHelper.dispatchStoredNotifications(App.getInstance(), true);
                        loader.markAllSeen();
                        NotificationHelper.showAllNotifications(App.getInstance(), true);
                    }
                });
                // The method returns at once without waiting for the thread to finish.
                t.start();

                result = true;
            }
            default: {
                if (!result) {
                    result = super.onOptionsItemSelected(item);
                }
            }
        }
        return result;
    }

    /**
     * Binds cursor rows to holders. Column indices are read once from the cursor passed to the
     * constructor, so every later cursor given to changeCursor must have the same columns in the
     * same order.
     */
    public class NotificationAdapter extends CursorRecyclerAdapter {

        private int columnType;
        private int columnUniqueId;
        private int columnContent;
        private int columnPriority;
        private int columnSeen;
        private int columnCreatedAt;

        private OnItemClickListener listener;
        private View emptyView;

        public NotificationAdapter(Cursor cursor, OnItemClickListener listener) {
            super(cursor);
            // getColumnIndex returns -1 for a column the cursor lacks.
            this.columnUniqueId = cursor.getColumnIndex("unique_id");
            this.columnType = cursor.getColumnIndex("type");
            this.columnContent = cursor.getColumnIndex("content");
            this.columnPriority = cursor.getColumnIndex("priority");
            this.columnSeen = cursor.getColumnIndex("seen");
            this.columnCreatedAt = cursor.getColumnIndex("created_at");

            // Resolves the colors once into NotificationViewHolder's static fields, which every
            // holder reads in bind; holders are only created by this adapter, so the colors are
            // set before any bind. getContext() is the enclosing fragment's, so the fragment must
            // be attached at this point.
            NotificationViewHolder.colorDefault = ContextCompat.getColor(getContext(), android.R.color.transparent);
            NotificationViewHolder.colorPriorityLow = ContextCompat.getColor(getContext(), R.color.notification_priority_low);
            NotificationViewHolder.colorPriorityMedium = ContextCompat.getColor(getContext(), R.color.notification_priority_medium);
            NotificationViewHolder.colorPriorityHigh = ContextCompat.getColor(getContext(), R.color.notification_priority_high);
            NotificationViewHolder.colorNeutral = ContextCompat.getColor(getContext(), R.color.font_color_neutral);
            NotificationViewHolder.colorNeutralDark = ContextCompat.getColor(getContext(), R.color.font_color_neutral_darker);

            this.listener = listener;
        }

        public void setEmptyView (View view) {
            // Stored before the count is read so that the visibility update has a view to change.
            this.emptyView = view;

            // getItemCount() updates the empty view's visibility
            getItemCount();
        }

        /**
         * Skipped while there is no cursor, so the empty label is not shown before the first load;
         * the hidden state uses INVISIBLE, which keeps the label's layout space.
         */
        private void updateEmptyVisibility (boolean empty) {
            if (emptyView != null && this.getCursor() != null) {
                this.emptyView.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Returns the NotificationViewHolder that createItemViewHolder builds for this type
            // code.
            return this.createItemViewHolder(parent, viewType);
        }

        /**
         * Each holder gets one click listener when it is created. The listener forwards the holder
         * itself, so the handler reads the type and parsed data of whatever row the holder is
         * bound to at the moment of the tap.
         */
        public NotificationViewHolder createItemViewHolder (ViewGroup parent, int viewType) {
            final NotificationViewHolder holder = NotificationViewHolder.createViewHolder(parent, viewType);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(holder);
                    }
                }
            });

            return holder;
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor data) {

            // The cast holds because onCreateViewHolder only returns NotificationViewHolder
            // instances.
            this.bindItem((NotificationViewHolder) viewHolder, data);
        }

        public void bindItem(NotificationViewHolder holder, Cursor data) {

            String id = data.getString(columnUniqueId);
            // Only the integer 1 counts as seen; 0 or any other value counts as unseen.
            boolean seen = data.getInt(columnSeen) == 1;
            String content = data.getString(columnContent);
            // The priority column must hold the exact name of an App.Priority constant, such as
            // "HIGH"; valueOf throws IllegalArgumentException for any other text and
            // NullPointerException for null.
            App.Priority priority = App.Priority.valueOf(data.getString(columnPriority));
            long timestamp = data.getLong(columnCreatedAt);

            // Passes the unique id along so the holder can report it back for setSeen.
            holder.bind(id, content, seen, priority, timestamp);
        }

        @Override
        public int getItemViewType(int position, Cursor data) {
            // The type column's integer code becomes the view type, which onCreateViewHolder hands
            // to createViewHolder; rows of the same type share recycled holders.
            return data.getInt(columnType);
        }

        /**
         * Each call also refreshes the empty label; for example a cursor with 0 rows shows it and
         * one with 3 rows hides it.
         */
        @Override
        public int getItemCount() {
            int itemCount = super.getItemCount();
            updateEmptyVisibility(itemCount <= 0);
            return itemCount;
        }
    }

    /**
     * Receives the tapped holder rather than a position, so handlers read the parsed row data
     * straight from the holder.
     */
    public interface OnItemClickListener {
        void onItemClick(NotificationViewHolder holder);
    }

    /**
     * Shared base for all row holders: it finds the common views in the item layout, applies date,
     * background and title color in bind, and leaves type-specific parsing to bindContent.
     */
    public abstract static class NotificationViewHolder extends RecyclerView.ViewHolder {

        /**
         * Static, so all holders share one set of colors; the values stay 0 until
         * NotificationAdapter's constructor sets them.
         */
        public static int colorDefault;
        public static int colorPriorityLow;
        public static int colorPriorityMedium;
        public static int colorPriorityHigh;
        public static int colorNeutral;
        public static int colorNeutralDark;

        /**
         * Holds the row's unique id, not message text; the platform message click passes it to
         * setSeen.
         */
        protected String message;
        protected RoundedUrlImageView thumbnail;
        protected ImageView typeIcon;
        protected TextView titleView;
        protected TextView subtitleView;
        protected TextView dateView;
        protected TextView typeView;

        protected NotificationViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            typeIcon = itemView.findViewById(R.id.image_type);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.subtitle);
            dateView = itemView.findViewById(R.id.date);
            typeView = itemView.findViewById(R.id.type);
        }

        public void bind(String id, String content, boolean seen, App.Priority priority, long timestamp) {
            this.message = id;
            // DateUtils reads the created_at value as epoch milliseconds and renders it relative
            // to now.
            this.dateView.setText(DateUtils.getRelativeTimeSpanString(timestamp));

            // Seen rows always get the default transparent background, and unseen rows are tinted
            // by priority; for example seen false with HIGH gives colorPriorityHigh, while seen
            // true with HIGH gives colorDefault.
            int priorityColor =  colorDefault;
            if (!seen) {
                switch (priority) {
                    case LOW: {
                        priorityColor = colorPriorityLow; break;
                    }
                    case MEDIUM: {
                        priorityColor = colorPriorityMedium; break;
                    }
                    case HIGH: {
                        priorityColor = colorPriorityHigh; break;
                    }
                }
            }

            // Set on every bind, the default included, because a recycled holder may still carry
            // the previous row's color.
            itemView.setBackgroundColor(priorityColor);

            // Unseen titles use the darker neutral color and seen titles the lighter one.
            this.titleView.setTextColor(seen ? colorNeutral : colorNeutralDark);
            // Called last, after the shared fields are set.
            bindContent(content);
        }

        /**
         * Parses the row's JSON content and fills the type-specific views; implementations keep
         * the parsed model for getData.
         */
        protected abstract void bindContent(String content);

        /**
         * Constant for each subclass; the click handler logs its name.
         */
        public abstract NotificationStore.NotificationType getType();

        /**
         * Creates a new UI holder according to the notification type
         */
        public static NotificationViewHolder createViewHolder(ViewGroup parent, int viewType) {
            // Every type inflates the same item layout; each subclass constructor then sets its
            // icon, label and thumbnail shape.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notification_general, parent, false);
            NotificationViewHolder holder = null;

            // Maps the view type code back to a NotificationType, so these codes must match the
            // ones getItemViewType reads from the type column.
            switch(NotificationStore.NotificationType.fromCode(viewType)) {
                case NEW_POST: {
                    holder = new NewPostViewHolder(v); break;
                }
                case POST_COMMENT: {
                    holder = new PostCommentViewHolder(v); break;
                }
                case POST_REQUEST: {
                    holder = new PostRequestViewHolder(v); break;
                }
                case POST_LIKE: {
                    holder = new PostLikeViewHolder(v); break;
                }
                case POST_SOLD: {
                    holder = new PostSoldViewHolder(v); break;
                } case POST_NOT_YET_SOLD: {
                    holder = new PostNotYetSoldViewHolder(v); break;
                } case COMPETING_INTEREST: {
                    holder = new CompetingInterestViewHolder(v); break;
                } case PLATFORM_MESSAGE: {
                    holder = new PlatformMessageViewHolder(v); break;
                } case SWAPIT_ALERT: {
                    holder = new SwapitAlertViewHolder(v); break;} case USER_FOLLOW: {
                    holder = new UserFollowViewHolder(v); break;
                } case FRIEND_JOINED: {
                    holder = new FriendJoinedViewHolder(v); break;
                }
            }

            return holder;
        }
    }

    /**
     * Row for a new post: a rounded post thumbnail and a title built from the post title, the
     * formatted price and the poster's name.
     */
    public static class NewPostViewHolder extends NotificationViewHolder {

        /**
         * Formats prices in the default locale; for example 1234.5 becomes 1,234.5 in a US locale,
         * and the currency symbol is put in front of it.
         */
        private NumberFormat numberFormat = NumberFormat.getInstance();
        private ApiModels.PostDetails data;

        public NewPostViewHolder(View view) {
            super(view);

            // Post-based rows use rounded corners and a post placeholder, while user-based rows
            // use an oval and a profile placeholder.
            float radius = view.getResources().getDimension(R.dimen.notification_post_thumbnail_corner_radius);
            thumbnail.setCornerRadius(radius);
            thumbnail.setInitialDrawable(R.drawable.placeholder_post_small);

            typeView.setText(R.string.label_type_new_post);
            typeIcon.setImageResource(R.drawable.ic_notification_new_post);
        }

        @Override
        public NotificationStore.NotificationType getType() {
            return NotificationStore.NotificationType.NEW_POST;
        }

        @Override
        public void bindContent(String content) {
            Context context = itemView.getContext();
            try {
                // If the content does not parse, the exception is swallowed, and data and the
                // views keep whatever an earlier bind of this recycled holder left in them.
                data = new ApiModels.PostDetails(content);
                thumbnail.loadUrlWithContext(context, data.thumbnail, RoundedUrlImageView.ImageScale.CENTER_CROP);
                // The formatted string is passed through Html.fromHtml, so any markup in it is
                // rendered as styled text.
                titleView.setText(Html.fromHtml(context.getResources().getString(R.string.label_notification_new_post_list_title,
                        data.postTitle, CurrencyLocale.getCurrencySymbol(data.currencyCode) + this.numberFormat.format(data.price), data.postUserName)));
            } catch (JSONException ex) {
                //do nothing
            }
        }

        /**
         * Null until a bind has parsed content; the click handler reads postId from it.
         */
        public ApiModels.PostDetails getData() {
            return data;
        }
    }

    /**
     * Comment row: the commenter's oval thumbnail, a title naming commenter and post, and the
     * comment text below.
     */
    public static class PostCommentViewHolder extends NotificationViewHolder {

        private ApiModels.PostComment data;

        public PostCommentViewHolder(View view) {
            super(view);
            thumbnail.setOval(true);
            thumbnail.setInitialDrawable(R.drawable.placeholder_profile_1);

            typeView.setText(R.string.label_type_comment);
            // Made visible once here; bindContent only changes its text.
            subtitleView.setVisibility(View.VISIBLE);
            typeIcon.setImageResource(R.drawable.ic_notification_comment);
        }

        @Override
        public NotificationStore.NotificationType getType() {
            return NotificationStore.NotificationType.POST_COMMENT;
        }

        @Override
        public void bindContent(String content) {
            Context context = itemView.getContext();
            try {
                data = new ApiModels.PostComment(content);

                thumbnail.loadUrlWithContext(context, data.commentUserThumbnail, RoundedUrlImageView.ImageScale.CENTER_CROP);
                titleView.setText(Html.fromHtml(context.getResources().getString(R.string.label_notification_comment_list_title, data.commentUserName, data.postTitle)));
                // Set as plain text, unlike the title, which goes through Html.fromHtml.
                subtitleView.setText(data.commentText);
            } catch (JSONException ex) {}
        }

        public ApiModels.PostComment getData() {
            return data;
        }
    }

    /**
     * Request row: the thumbnail shows the requesting user, and the parsed data also supplies
     * requestUserId, which the click handler passes to PostMessagesActivity.
     */
    public static class PostRequestViewHolder extends NotificationViewHolder {

        private ApiModels.PostRequest data;

        public PostRequestViewHolder(View view) {
            super(view);
            thumbnail.setOval(true);
            thumbnail.setInitialDrawable(R.drawable.placeholder_profile_1);

            typeView.setText(R.string.label_type_request);
            typeIcon.setImageResource(R.drawable.ic_notification_interest);
        }

        @Override
        public NotificationStore.NotificationType getType() {
            return NotificationStore.NotificationType.POST_REQUEST;
        }

        @Override
        public void bindContent(String content) {
            Context context = itemView.getContext();
            try {
                data = new ApiModels.PostRequest(content);

                thumbnail.loadUrlWithContext(context, data.requestUserThumbnail, RoundedUrlImageView.ImageScale.CENTER_CROP);
                titleView.setText(Html.fromHtml(context.getResources().getString(R.string.label_notification_request_list_title, data.requestUserName, data.postTitle)));
            } catch (JSONException ex) {
                //do nothing
            }
        }

        public ApiModels.PostRequest getData() {
            return data;
        }
    }

    /**
     * Like row: shows the liking user's thumbnail and a title naming that user and the post.
     */
    public static class PostLikeViewHolder extends NotificationViewHolder {

        private ApiModels.PostLike data;

        public PostLikeViewHolder(View view) {
            super(view);
            thumbnail.setOval(true);
            thumbnail.setInitialDrawable(R.drawable.placeholder_profile_1);

            typeView.setText(R.string.label_type_like);
            typeIcon.setImageResource(R.drawable.ic_notification_like);
        }

        @Override
        public NotificationStore.NotificationType getType() {
            return NotificationStore.NotificationType.POST_LIKE;
        }

        @Override
        public void bindContent(String content) {
            Context context = itemView.getContext();
            try {
                data = new ApiModels.PostLike(content);

                thumbnail.loadUrlWithContext(context, data.likeUserThumbnail, RoundedUrlImageView.ImageScale.CENTER_CROP);
                titleView.setText(Html.fromHtml(context.getResources().getString(R.string.label_notification_like_list_title, data.likeUserName, data.postTitle)));
            } catch (JSONException ex) {
                //do nothing
            }
        }

        public ApiModels.PostLike getData() {
            return data;
        }
    }

    /**
     * Sold row: post thumbnail and a title given the poster's name, the post title and the
     * formatted price, in that order.
     */
    public static class PostSoldViewHolder extends NotificationViewHolder {

        private NumberFormat numberFormat = NumberFormat.getInstance();
        private ApiModels.PostSold data;

        public PostSoldViewHolder(View view) {
            super(view);

            float radius = view.getResources().getDimension(R.dimen.notification_post_thumbnail_corner_radius);
            thumbnail.setCornerRadius(radius);
            thumbnail.setInitialDrawable(R.drawable.placeholder_post_small);

            typeView.setText(R.string.label_type_sold);
            typeIcon.setImageResource(R.drawable.ic_notification_sold);
        }

        @Override
        public NotificationStore.NotificationType getType() {
            return NotificationStore.NotificationType.POST_SOLD;
        }

        @Override
        public void bindContent(String content) {
            Context context = itemView.getContext();
            try {
                data = new ApiModels.PostSold(content);
                thumbnail.loadUrlWithContext(context, data.thumbnail, RoundedUrlImageView.ImageScale.CENTER_CROP);
                titleView.setText(Html.fromHtml(context.getResources().getString(R.string.label_notification_sold_list_title,
                        data.postUserName,  data.postTitle,
                        CurrencyLocale.getCurrencySymbol(data.currencyCode) + this.numberFormat.format(data.price))));

            } catch (JSONException ex) {
                //do nothing
            }
        }

        public ApiModels.PostSold getData() {
            return data;
        }
    }

    /**
     * Reminder row for a post not yet sold; it parses a PostLink and shows only the post thumbnail
     * and title.
     */
    public static class PostNotYetSoldViewHolder extends NotificationViewHolder {

        private ApiModels.PostLink data;

        public PostNotYetSoldViewHolder(View view) {
            super(view);

            float radius = view.getResources().getDimension(R.dimen.notification_post_thumbnail_corner_radius);
            thumbnail.setCornerRadius(radius);
            thumbnail.setInitialDrawable(R.drawable.placeholder_post_small);

            typeView.setText(R.string.label_type_not_yet_sold);
            typeIcon.setImageResource(R.drawable.ic_notification_reminder);
        }

        @Override
        public NotificationStore.NotificationType getType() {
            return NotificationStore.NotificationType.POST_NOT_YET_SOLD;
        }

        @Override
        public void bindContent(String content) {
            Context context = itemView.getContext();
            try {
                data = new ApiModels.PostLink(content);
                thumbnail.loadUrlWithContext(context, data.postThumbnail, RoundedUrlImageView.ImageScale.CENTER_CROP);
                titleView.setText(Html.fromHtml(context.getResources().getString(R.string.label_notification_not_yet_sold_list_title, data.postTitle)));
            } catch (JSONException ex) {
                //do nothing
            }
        }

        public ApiModels.PostLink getData() {
            return data;
        }
    }

    /**
     * Competing interest row: the post thumbnail and a title naming the requesting user and the
     * post, taken from a PostRequestInfo.
     */
    public static class CompetingInterestViewHolder extends NotificationViewHolder {

        private ApiModels.PostRequestInfo data;

        public CompetingInterestViewHolder(View view) {
            super(view);

            float radius = view.getResources().getDimension(R.dimen.notification_post_thumbnail_corner_radius);
            thumbnail.setCornerRadius(radius);
            thumbnail.setInitialDrawable(R.drawable.placeholder_post_small);

            typeView.setText(R.string.label_type_competing_interest);
            typeIcon.setImageResource(R.drawable.ic_notification_competition);
        }

        @Override
        public NotificationStore.NotificationType getType() {
            return NotificationStore.NotificationType.COMPETING_INTEREST;
        }

        @Override
        public void bindContent(String content) {
            Context context = itemView.getContext();
            try {
                data = new ApiModels.PostRequestInfo(content);
                thumbnail.loadUrlWithContext(context, data.postThumbnail, RoundedUrlImageView.ImageScale.CENTER_CROP);
                titleView.setText(Html.fromHtml(context.getResources().getString(R.string.label_notification_competing_interest_list_title, data.requestUserName, data.postTitle)));
            } catch (JSONException ex) {
                //do nothing
            }
        }

        public ApiModels.PostRequestInfo getData() {
            return data;
        }
    }

    /**
     * Friend joined row: user thumbnail and a title naming the social platform and the user; it
     * shares the follow icon with UserFollowViewHolder.
     */
    public static class FriendJoinedViewHolder extends NotificationViewHolder {

        private ApiModels.SocialUser data;

        public FriendJoinedViewHolder(View view) {
            super(view);
            thumbnail.setOval(true);
            thumbnail.setInitialDrawable(R.drawable.placeholder_profile_1);

            typeView.setText(R.string.label_type_friend_joined);
            typeIcon.setImageResource(R.drawable.ic_notification_follow_user);
        }

        @Override
        public NotificationStore.NotificationType getType() {
            return NotificationStore.NotificationType.FRIEND_JOINED;
        }

        @Override
        public void bindContent(String content) {
            Context context = itemView.getContext();
            try {
                data = new ApiModels.SocialUser(content);

                thumbnail.loadUrlWithContext(context, data.userThumbnail, RoundedUrlImageView.ImageScale.CENTER_CROP);
                titleView.setText(Html.fromHtml(context.getResources().getString(R.string.label_notification_friend_joined_list_title, data.socialPlatformName, data.userName)));
            } catch (JSONException ex) {
                //do nothing
            }
        }

        public ApiModels.SocialUser getData() {
            return data;
        }
    }

    /**
     * Follow row: the follower's oval thumbnail and a title with only the user's name; the click
     * handler reads userId to open the profile.
     */
    public static class UserFollowViewHolder extends NotificationViewHolder {

        private ApiModels.FollowedUser data;

        public UserFollowViewHolder(View view) {
            super(view);
            thumbnail.setOval(true);
            thumbnail.setInitialDrawable(R.drawable.placeholder_profile_1);

            typeView.setText(R.string.label_type_follow);
            typeIcon.setImageResource(R.drawable.ic_notification_follow_user);
        }

        @Override
        public NotificationStore.NotificationType getType() {
            return NotificationStore.NotificationType.USER_FOLLOW;
        }

        @Override
        public void bindContent(String content) {
            Context context = itemView.getContext();
            try {
                data = new ApiModels.FollowedUser(content);

                thumbnail.loadUrlWithContext(context, data.userThumbnail, RoundedUrlImageView.ImageScale.CENTER_CROP);
                titleView.setText(Html.fromHtml(context.getResources().getString(R.string.label_notification_user_follow_list_title, data.userName)));
            } catch (JSONException ex) {
                //do nothing
            }
        }

        public ApiModels.FollowedUser getData() {
            return data;
        }
    }

    /**
     * Platform message row: a fixed bulletin image instead of a loaded thumbnail, no type icon,
     * and title and subtitle allowed any number of lines so the whole message shows.
     */
    public static class PlatformMessageViewHolder extends NotificationViewHolder {

        private ApiModels.MessageNotice data;

        public PlatformMessageViewHolder(View view) {
            super(view);
            float radius = view.getResources().getDimension(R.dimen.notification_post_thumbnail_corner_radius);
            thumbnail.setCornerRadius(radius);
            thumbnail.setImageResource(R.drawable.ic_notification_bulletin);

            typeView.setText(R.string.label_type_platform_message);

            titleView.setMaxLines(Integer.MAX_VALUE);
            subtitleView.setMaxLines(Integer.MAX_VALUE);

            typeIcon.setVisibility(View.GONE);
        }

        @Override
        public NotificationStore.NotificationType getType() {
            return NotificationStore.NotificationType.PLATFORM_MESSAGE;
        }

        @Override
        public void bindContent(String content) {
            try {
                data = new ApiModels.MessageNotice(content);
                // The message and sub-message come from the parsed content rather than string
                // resources and are rendered as HTML directly.
                titleView.setText(Html.fromHtml(data.message));
                if (AppUtils.hasText(data.subMessage)) {
                    subtitleView.setText(Html.fromHtml(data.subMessage));
                    subtitleView.setVisibility(View.VISIBLE);
                }
                else {
                    //remove the subMessage
                    subtitleView.setVisibility(View.GONE);
                }
            } catch (JSONException ex) {
                //do nothing
            }
        }

        public ApiModels.MessageNotice getData() {
            return data;
        }
    }

    /**
     * Alert row for a post summary; it reuses the new-post title string, so it reads like a new
     * post row apart from its type label and icon.
     */
    public static class SwapitAlertViewHolder extends NotificationViewHolder {

        private ApiModels.PostSummary data;
        private NumberFormat numberFormat = NumberFormat.getInstance();

        public SwapitAlertViewHolder(View view) {
            super(view);
            float radius = view.getResources().getDimension(R.dimen.notification_post_thumbnail_corner_radius);
            thumbnail.setCornerRadius(radius);
            thumbnail.setInitialDrawable(R.drawable.placeholder_post_small);

            typeView.setText(R.string.label_type_swapit_alert);
            typeIcon.setImageResource(R.drawable.ic_notification_swapit_alert);
        }

        @Override
        public NotificationStore.NotificationType getType() {
            return NotificationStore.NotificationType.SWAPIT_ALERT;
        }

        @Override
        public void bindContent(String content) {
            Context context = itemView.getContext();
            try {
                data = new ApiModels.PostSummary(content);
                thumbnail.loadUrlWithContext(context, data.thumbnail, RoundedUrlImageView.ImageScale.CENTER_CROP);
                titleView.setText(Html.fromHtml(context.getResources().getString(R.string.label_notification_new_post_list_title,
                        data.postTitle, CurrencyLocale.getCurrencySymbol(data.currencyCode) + this.numberFormat.format(data.price), data.postUserName)));
            } catch (JSONException ex) {
                //do nothing
            }
        }

        /**
         * The click handler opens PostDetailActivity with postId from this summary.
         */
        public ApiModels.PostSummary getData() {
            return data;
        }
    }
}
