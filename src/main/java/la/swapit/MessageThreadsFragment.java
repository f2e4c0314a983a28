/*
 * Shows the user's chat threads as a list backed by a database cursor, and opens a thread's
 * messages when a row is tapped. Attaching the fragment sets up the click handler and starts
 * loader 0 on the activity's LoaderManager. The lazily created PostMessageDbAdapter serves as that
 * loader, and each cursor it delivers either builds the ThreadsAdapter or is swapped into it.
 * Because the adapter can exist before or after the view, both onCreateView and updateCursor
 * attach it to the RecyclerView. A menu action marks all threads seen on a background thread,
 * which shares the loader with onDestroy under a lock on the fragment.
 */
package la.swapit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import la.swapit.chat.CursorRecyclerAdapter;
import la.swapit.chat.PostMessageDbAdapter;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.NotificationHelper;
import la.swapit.widgets.DividerItemDecoration;
import la.swapit.widgets.RoundedUrlImageView;

public class MessageThreadsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private ThreadsAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private OnThreadClickListener clickListener;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    /**
     * Created on the first onCreateLoader and reused after that. onDestroy releases its database
     * and sets it back to null, and the mark-all-seen thread checks for null under the same lock.
     */
    private PostMessageDbAdapter loader;
    private View emptyView;
    private RecyclerView recyclerView;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (loader == null) {
            loader = new PostMessageDbAdapter(getActivity());
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        updateCursor(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the list stops reading from it once the loader resets.
        adapter.swapCursor(null);
    }

    /**
     * Only loader id 0 is handled. The first cursor creates the adapter, which reads its column
     * indices from that cursor, so any cursor swapped in later must have the same columns. The
     * adapter is attached here only if the view already exists and has no adapter; otherwise
     * onCreateView attaches it.
     */
    public void updateCursor(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                if (adapter == null) {
                    adapter = new ThreadsAdapter(loader.getContext(), data, clickListener);

                    if (recyclerView != null && recyclerView.getAdapter() == null) {
                        adapter.setEmptyView(emptyView);
                        recyclerView.setAdapter(adapter);
                    }

                } else {
                    adapter.swapCursor(data);
                }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment add the mark-all-seen entry in onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_view_default, container, false);

        recyclerView = root.findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(container.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration() {
            @Override
            public Drawable createDivider() {
                return ContextCompat.getDrawable(getContext(), R.drawable.divider_list_item_default);
            }

            @Override
            public Insets createInsets() {
                Context context = getContext();
                return new Insets(0, 0, 16, 16, context);
            }
        });

        // The cast requires the layout's empty_view to be a TextView.
        emptyView = root.findViewById(R.id.empty_view);
        ((TextView) emptyView).setText(R.string.label_empty_message_threads);

        // Covers a cursor that arrived before this view was created, such as when the view is
        // rebuilt while the fragment and its adapter live on.
        if (adapter != null) {
            adapter.setEmptyView(emptyView);
            recyclerView.setAdapter(adapter);
        }

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The loader starts here, before onCreateView, so the first cursor can arrive with no
        // RecyclerView yet; updateCursor allows for that.
        initLoader();
    }

    private void initLoader() {
        // Opens the messages screen for the tapped thread with its post and user ids as extras,
        // then logs the inbox click.
        this.clickListener = new OnThreadClickListener() {
            @Override
            public void onThreadClick(ThreadViewHolder vh, long postId, long userId) {
                Intent intent = new Intent(getActivity(), PostMessagesActivity.class);
                intent.putExtra("EXTRA_POST_ID", postId);
                intent.putExtra("EXTRA_USER_ID", userId);
                AppUtils.startActivityMaybeAnimated(getActivity(), intent, true);
                Tracker.getInstance().logNotification("CHAT_MESSAGE - Inbox clicked");
            }
        };
        this.loaderCallbacks = this;
        // The loader is registered on the activity's manager. If a loader with id 0 already exists
        // there, initLoader reuses it; otherwise it calls onCreateLoader.
        getActivity().getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    public void onDestroy() {
        // Locking on the fragment pairs with the mark-all-seen thread, so the database is not
        // released while markAllSeen runs. The nulled field then tells that thread to skip the
        // call.
        synchronized (this) {
            if (loader != null) {
                loader.releaseDatabase();
                loader = null;
            }
        }
        // Destroying loader 0 stops further cursor deliveries to this fragment.
        getActivity().getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_notifications_message_threads, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        if (id == R.id.action_mark_all_seen) {
            // The database update runs off the main thread, and holding the fragment lock keeps
            // onDestroy from releasing the loader meanwhile. Notifications are refreshed
            // afterwards even when the loader was already gone.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MessageThreadsFragment.this) {
                        if (loader != null) {
                            loader.markAllSeen();
                        }
                    }
                    NotificationHelper.showMessageNotifications(App.getInstance(), false, true);
                }
            }).start();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Binds cursor rows to thread rows; column indices and display settings are fixed at
     * construction.
     */
    public static class ThreadsAdapter extends CursorRecyclerAdapter {

        private int ownerIdColumn;
        private int ownerNameColumn;
        private int ownerThumbnailColumn;
        private int userIdColumn;
        private int userNameColumn;
        private int userThumbnailColumn;
        private int postIdColumn;
        private int postTitleColumn;
        private int messageColumn;
        private int stateColumn;
        private int markedStateColumn;
        private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");
        private int createdColumn;
        private DateFormat dateFormat;
        private OnThreadClickListener clickListener;
        private long currentUserId;
        private int neutralColor;
        private int fallbackColor;
        private View emptyView;

        public ThreadsAdapter(final Context context, Cursor cursor, OnThreadClickListener clickListener) {
            super(cursor);
            this.ownerIdColumn = cursor.getColumnIndex("owner_id");
            this.ownerNameColumn = cursor.getColumnIndex("owner_name");
            this.ownerThumbnailColumn = cursor.getColumnIndex("owner_thumbnail");
            this.userIdColumn = cursor.getColumnIndex("user_id");
            this.userNameColumn = cursor.getColumnIndex("user_name");
            this.userThumbnailColumn = cursor.getColumnIndex("user_thumbnail");
            this.postIdColumn = cursor.getColumnIndex("post_id");
            this.postTitleColumn = cursor.getColumnIndex("post_title");
            this.messageColumn = cursor.getColumnIndex("message");
            this.stateColumn = cursor.getColumnIndex("state");
            this.createdColumn = cursor.getColumnIndex("created");
            this.markedStateColumn = cursor.getColumnIndex("marked_state");
            this.clickListener = clickListener;
            this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
            // The signed-in user's id, or 0 when the preference is missing. It decides which
            // participant each row shows.
            this.currentUserId = PreferenceManager.getDefaultSharedPreferences(context).getLong("key_user_id", 0);
            this.neutralColor = ContextCompat.getColor(context, R.color.font_color_neutral);
            this.fallbackColor = Color.BLACK;
        }

        /**
         * getItemCount is called for its side effect of applying the empty-view visibility.
         */
        public void setEmptyView(View emptyView) {
            this.emptyView = emptyView;
            getItemCount();
        }

        /**
         * Does nothing while there is no cursor, so the empty view keeps whatever visibility it
         * had before the first load.
         */
        private void setEmptyVisibility(boolean visible) {
            if (emptyView != null && getCursor() != null) {
                emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            int items = super.getItemCount();
            setEmptyVisibility(items <= 0);
            return items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createThreadViewHolder(parent, viewType);
        }

        public ThreadViewHolder createThreadViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_post_message_thread, parent, false);

            final ThreadViewHolder vh = new ThreadViewHolder(view);
            // postId and userId are rewritten on every bind, so a tap reports the row currently
            // shown in this holder.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onThreadClick(vh, vh.postId, vh.userId);
                    }
                }
            });

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            bindThreadViewHolder((ThreadViewHolder) holder, cursor);
        }

        public void bindThreadViewHolder(ThreadViewHolder holder, Cursor cursor) {
            long ownerId = cursor.getLong(ownerIdColumn);
            // When the current user owns the post, show the other participant instead
            boolean isCurrentUser = ownerId == currentUserId;
            // userId always comes from the user_id column, whichever participant the row displays,
            // and it is what a tap passes on.
            holder.userId = cursor.getLong(userIdColumn);
            holder.postId = cursor.getLong(postIdColumn);
            holder.userNameView.setText(
                    cursor.getString(
                            isCurrentUser
                                    ? userNameColumn
                                    : ownerNameColumn
                    )
            );
            holder.thumbnail.loadUrlWithContext(holder.thumbnail.getContext(),
                    cursor.getString(isCurrentUser ? userThumbnailColumn : ownerThumbnailColumn),
                    RoundedUrlImageView.ImageScale.CENTER_CROP);

            // POTENTIAL, UNLIKELY and NO_STATE each get their own marker icon. Any other value,
            // including null, clears the marker.
            String state = cursor.getString(markedStateColumn);

            if (App.MatchState.POTENTIAL.name().equals(state)) {
                holder.marker.setImageResource(R.drawable.ic_state_potential);
            } else if(App.MatchState.UNLIKELY.name().equals(state)){
                holder.marker.setImageResource(R.drawable.ic_state_no_potential);
            } else if(App.MatchState.NO_STATE.name().equals(state)){
                holder.marker.setImageResource(R.drawable.ic_state_chat_open);
            } else {
                holder.marker.setImageDrawable(null);
            }

            holder.tagView.setVisibility(isCurrentUser ? View.VISIBLE : View.GONE);
            holder.dateView.setText(DateUtils.getRelativeTimeSpanString(cursor.getLong(createdColumn)));

            // A row is unread only when its state code equals RECEIVED. Unread rows draw title and
            // message in black, and read rows use the neutral color.
            boolean isRead = cursor.getInt(stateColumn) != PostMessageDbAdapter.MessageState.RECEIVED.getCode();

            holder.titleView.setText(cursor.getString(postTitleColumn));
            holder.titleView.setTextColor(isRead ? neutralColor : fallbackColor);

            String message = cursor.getString(messageColumn);
            holder.messageView.setText(message);
            holder.messageView.setTextColor(isRead ? neutralColor : fallbackColor);
            // A blank message hides the message line instead of leaving an empty gap.
            holder.messageView.setVisibility(!AppUtils.isBlank(message) ? View.VISIBLE : View.GONE);
        }
    }

    public interface OnThreadClickListener {
        void onThreadClick(ThreadViewHolder vh, long postId, long userId);
    }

    /**
     * Holds the row's views plus the ids from the last bind, which the click listener reads.
     */
    public static class ThreadViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public RoundedUrlImageView thumbnail;
        public ImageView marker;
        public TextView userNameView;
        public TextView dateView;
        public TextView titleView;
        public TextView messageView;
        public long userId;
        public long postId;
        public View tagView;

        public ThreadViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.thumbnail = itemView.findViewById(R.id.thumbnail);
            this.thumbnail.setResetOnLoading(true);
            this.marker = itemView.findViewById(R.id.marker);
            this.tagView = itemView.findViewById(R.id.tag);
            this.userNameView = itemView.findViewById(R.id.user_name);
            this.dateView = itemView.findViewById(R.id.date);
            this.titleView = itemView.findViewById(R.id.post_title);
            this.messageView = itemView.findViewById(R.id.message);
        }
    }
}
