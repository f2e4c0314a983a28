/*
 * Lists the message threads on one post, one row per user id from the cursor, below a header that
 * shows the post's thumbnail, title and price. onCreate reads the post id from the intent and
 * fills the header from the App cache, or fetches the post if it is not cached. It then starts
 * loader 0, whose PostThreadsLoader cursor reaches ThreadAdapter through bindCursor. Tapping a row
 * opens PostMessagesActivity with the post id and that row's user id. onDestroy releases the
 * loader's database before destroying loader 0.
 */
package la.swapit;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import la.swapit.model.Post;
import la.swapit.chat.CursorRecyclerAdapter;
import la.swapit.chat.PostMessageDbAdapter.MessageState;
import la.swapit.chat.PostMessageDbAdapter.PostThreadsLoader;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.widgets.DividerItemDecoration;
import la.swapit.widgets.RoundedUrlImageView;

public class SellerMessageThreadsActivity extends ToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private ThreadAdapter adapter;
	
	private View emptyView;
	private long userId;
	
	/**
	 * Read once from the intent and used for the header, the loader and every thread opened from
	 * this screen.
	 */
	private long postId;
	/**
	 * Created lazily in onCreateLoader, so a repeated call returns the same instance, and released
	 * in onDestroy.
	 */
	private PostThreadsLoader loader;
	
	private OnThreadClickListener clickListener;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_messages);
        
        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		userId = PreferenceManager.getDefaultSharedPreferences(this).getLong("key_user_id", 0);
        
        // Falls back to 0 when the extra is absent.
        postId = getIntent().getLongExtra("EXTRA_POST_ID", 0);
        
        recyclerView = findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration() {
			@Override
			public Drawable createDivider() {
				return ContextCompat.getDrawable(SellerMessageThreadsActivity.this, R.drawable.divider_list_item_default);
			}
			@Override
			public DividerItemDecoration.Insets createInsets() {
				return new DividerItemDecoration.Insets(0, 0, 16, 16, SellerMessageThreadsActivity.this);
			}
		});
		
		emptyView = findViewById(R.id.empty_view);
		TextView emptyText = (TextView) emptyView;
		emptyText.setText(R.string.label_empty_message_threads);
		
		// The userId parameter shadows the field, so the thread opened belongs to the tapped row's
		// user, not to the signed-in user.
		clickListener = new OnThreadClickListener() {
			@Override
			public void onThreadClick(ThreadViewHolder holder, long userId) {
				Intent intent = new Intent(SellerMessageThreadsActivity.this, PostMessagesActivity.class);
				intent.putExtra("EXTRA_POST_ID", postId);
				intent.putExtra("EXTRA_USER_ID", userId);
				AppUtils.startActivityMaybeAnimated(SellerMessageThreadsActivity.this, intent, true);
			}
		};
		
		// A cached post fills the header right away; otherwise loadPost fills it later, when the
		// request returns.
		Post post = App.getInstance().getItem(postId);
		if (post != null) {
			bindPost(post);
		} else {
			loadPost();
		}
		
		// Id 0 must match the case in bindCursor and the destroyLoader call in onDestroy.
		getSupportLoaderManager().initLoader(0, null, this);
		
		Tracker.getInstance().logScreen("Seller Message Threads");
	}
	
	private void bindPost(Post post) {
		RoundedUrlImageView thumbnail = findViewById(R.id.thumbnail);
		thumbnail.loadUrlWithActivity(this, post.getThumbImageUrl(), RoundedUrlImageView.ImageScale.CENTER_CROP);
		
		View overlay = findViewById(R.id.overlay);
		// The overlay and the checkmark both appear only when the state string equals SOLD.
		overlay.setVisibility(post.getState().equals(App.ListingStatus.SOLD.toString()) ? View.VISIBLE : View.GONE);
		
		View checkmark = findViewById(R.id.checkmark);
		checkmark.setVisibility(post.getState().equals(App.ListingStatus.SOLD.toString()) ? View.VISIBLE : View.GONE);
		
		((TextView) findViewById(R.id.post_title)).setText(post.getTitle());
		
		// The price is rounded to a whole number and then formatted with the default locale's
		// grouping, so 1234.6 with a US locale gives the currency symbol followed by "1,235".
		String priceString = CurrencyLocale.getCurrencySymbol(post.getCurrencyCode()) +
			NumberFormat.getInstance().format(Math.round(post.getPrice().doubleValue()));
		((TextView) findViewById(R.id.post_subtitle)).setText(priceString);
	}
	
	private void loadPost() {
		// Errors are ignored, which leaves the header views unfilled.
		SwapApi.fetchPostById(this, new ApiTask.ResultCallback<Post>() {
			@Override
			public void onSuccess(Post result) {
				bindPost(result);
			}
			@Override
			public void onError(int code, String errorMessage, Exception e) {
			}
		}, postId);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (loader == null) {
			loader = new PostThreadsLoader(this, postId);
		}
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		bindCursor(loader, data);
	}
	
	/**
	 * The first cursor builds the adapter and attaches the empty view, and later cursors are
	 * swapped in. The adapter resolves column indices only from that first cursor, so later
	 * cursors must keep the same columns.
	 */
	public void bindCursor(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case 0:
			if (adapter == null) {
				adapter = new ThreadAdapter(loader.getContext(), data, clickListener);
				adapter.setEmptyView(emptyView);
				recyclerView.setAdapter(adapter);
			} else {
				adapter.swapCursor(data);
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
	
	@Override
    public void onDestroy() {
		// The database is released and the field cleared before the loader itself is destroyed.
		if (loader != null) {
			loader.releaseDatabase();
			loader = null;
		}
		getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Holds one row's views, plus the user id that bindThread sets for that row.
	 */
	public static class ThreadViewHolder extends RecyclerView.ViewHolder {

		public View rootView;
		
		public RoundedUrlImageView thumbnail;
		public ImageView marker;
		public TextView userName;
		public TextView date;
		public TextView message;
		public long userId;
		
		public ThreadViewHolder(View itemView) {
			super(itemView);
			
			rootView = itemView;
			
			thumbnail = itemView.findViewById(R.id.thumbnail);
			thumbnail.setResetOnLoading(true);
			marker = itemView.findViewById(R.id.marker);
			userName = itemView.findViewById(R.id.user_name);
			date = itemView.findViewById(R.id.date);
			message = itemView.findViewById(R.id.message);
			// The row layout's post title is hidden because the screen header already shows the
			// post.
			itemView.findViewById(R.id.post_title).setVisibility(View.GONE);
		}
		
	}
	
	public interface OnThreadClickListener {
		public void onThreadClick(ThreadViewHolder holder, long userId);
	}
	
	/**
	 * Binds the thread cursor to rows and shows the empty view whenever the item count is zero.
	 */
	public class ThreadAdapter extends CursorRecyclerAdapter {
		
		private OnThreadClickListener clickListener;
		
		private View emptyView;
		
		private int userIdColumn;
		private int userNameColumn;
		private int thumbnailColumn;
		private int messageColumn;
		private int stateColumn;
		private int createdColumn;
		private int markedStateColumn;
		
		private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");
		private DateFormat dateFormat;
		
		private int neutralColor;
	    private int blackColor;

		public ThreadAdapter(Context context, Cursor c, OnThreadClickListener listener) {
	        super(c);
	        // Indices are looked up once here; getColumnIndex returns -1 for a column the cursor
	        // lacks.
	        userIdColumn = c.getColumnIndex("user_id");
	        userNameColumn = c.getColumnIndex("user_name");
	        thumbnailColumn = c.getColumnIndex("user_thumbnail");
	        messageColumn = c.getColumnIndex("message");
	        stateColumn = c.getColumnIndex("state");
	        createdColumn = c.getColumnIndex("created");
	        markedStateColumn = c.getColumnIndex("marked_state");
	        
	        clickListener = listener;
			dateFormat = android.text.format.DateFormat.getDateFormat(context);
			
			neutralColor = ContextCompat.getColor(context, R.color.font_color_neutral);
			blackColor = Color.BLACK;
	    }
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
			bindThread((ThreadViewHolder) holder, cursor);
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createThreadViewHolder(parent, viewType);
		}
		
		/**
		 * Calling getItemCount here applies the empty-view visibility at once, instead of waiting
		 * for the first layout pass.
		 */
		public void setEmptyView(View emptyView) {
			this.emptyView = emptyView;
			getItemCount();
		}
		
		private void updateEmptyVisibility(boolean isEmpty) {
			// With no cursor, the empty view is left as it is, so it only reacts once data has
			// arrived.
			if (emptyView != null && getCursor() != null) {
				// INVISIBLE rather than GONE keeps the empty view's layout space.
				emptyView.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
			}
		}
		
		public ThreadViewHolder createThreadViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_post_message_thread, parent, false);
			final ThreadViewHolder holder = new ThreadViewHolder(view);
			holder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						// holder.userId is read at click time, so a recycled holder reports
						// whichever row is bound to it now.
						clickListener.onThreadClick(holder, holder.userId);
					}
				}
			});
			return holder;
		}
		
		public void bindThread(ThreadViewHolder holder, Cursor cursor) {
			// Stores the row's user id on the holder, where the click handler reads it.
			holder.userId = cursor.getLong(userIdColumn);
			holder.userName.setText(cursor.getString(userNameColumn));
			holder.thumbnail.loadUrlWithScale(cursor.getString(thumbnailColumn), RoundedUrlImageView.ImageScale.CENTER_CROP);
			
			String markedState = cursor.getString(markedStateColumn);
			// The marker state is matched by enum name; null or any other value clears the marker
			// image.
			if (App.MatchState.POTENTIAL.name().equals(markedState)) {
				holder.marker.setImageResource(R.drawable.ic_state_potential);
			} else if (App.MatchState.UNLIKELY.name().equals(markedState)) {
				holder.marker.setImageResource(R.drawable.ic_state_no_potential);
			} else if (App.MatchState.NO_STATE.name().equals(markedState)) {
				holder.marker.setImageResource(R.drawable.ic_state_chat_open);
			} else {
				holder.marker.setImageDrawable(null);
			}
			
			// Treats created as epoch milliseconds and shows it relative to now, for example "5
			// minutes ago".
			holder.date.setText(DateUtils.getRelativeTimeSpanString(cursor.getLong(createdColumn)));
			
			// Any state other than RECEIVED counts as sent: sent text is drawn in the neutral
			// color and received text in black.
			boolean sent = cursor.getInt(stateColumn) != MessageState.RECEIVED.getCode();
			String message = cursor.getString(messageColumn);
			holder.message.setText(message);
			holder.message.setTextColor(sent ? neutralColor : blackColor);
			// A blank message hides the text view, so the row shows only the name, date and
			// marker.
			holder.message.setVisibility(AppUtils.isBlank(message) ? View.GONE : View.VISIBLE);
		}
		
		@Override
		public int getItemCount() {
			// Each count query also refreshes the empty view, so a count of zero shows the empty
			// label.
			int count = super.getItemCount();
			updateEmptyVisibility(count <= 0);
			return count;
		}
	}
}
