/*
 * Shows and sends the messages of one buyer's thread about one post. onCreate reads the post and
 * buyer ids, fetches the thread's post and people through loadThread, starts a sync check of the
 * thread and starts loader 0, whose cursors MessagesAdapter shows. Sending writes a pending row
 * through the loader and then starts the pending queue, so the new row appears through the loader
 * before it is sent. While resumed, the thread is registered as the visible chat and marked seen,
 * and onDestroy releases the loader's database.
 */
package la.swapit;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

import la.swapit.model.ChatMessage;
import la.swapit.model.PostSale;
import la.swapit.chat.CursorRecyclerAdapter;
import la.swapit.chat.PostMessageDbAdapter;
import la.swapit.chat.PostMessageDbAdapter.MessageKind;
import la.swapit.chat.PostMessageDbAdapter.MessageState;
import la.swapit.chat.PostMessageDbAdapter.MessageType;
import la.swapit.chat.PostMessageDbAdapter.MessagesLoader;
import la.swapit.dialogs.PriceInputDialog;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.services.PostNotificationsSyncService;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.NotificationHelper;
import la.swapit.utils.Tracker;

/**
 * The chat about one post with one buyer (EXTRA_POST_ID, EXTRA_USER_ID = the buyer). Messages come
 * from the local store through loader 0 and follow its changes; a sent message goes into the
 * pending queue, which PostNotificationsSyncService sends.
 */
public class PostMessagesActivity extends ToolbarActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, PriceInputDialog.OnPriceListener {

	private long postId;
	/**
	 * The buyer of the thread. When it equals currentUserId the user is the buyer, which shows the
	 * offer button and records buyer chat use.
	 */
	private long userId;
	private long currentUserId;
	/**
	 * Null until loadThread succeeds. The offer button and onPriceSet read the post's currency and
	 * price from it.
	 */
	private PostSale postSale;

	/**
	 * Created by onCreateLoader, which initLoader in onCreate calls, so sendMessage can use it. It
	 * is cleared in onDestroy after its database is released.
	 */
	private MessagesLoader loader;
	private MessagesAdapter adapter;
	private RecyclerView recyclerView;
	private EditText input;
	private View offerButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_messages);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		currentUserId = PreferenceManager.getDefaultSharedPreferences(this).getLong("key_user_id", 0);
		postId = getIntent().getLongExtra("EXTRA_POST_ID", 0);
		userId = getIntent().getLongExtra("EXTRA_USER_ID", 0);

		recyclerView = findViewById(R.id.recycler_view);
		// The store returns the newest message first; a reversed layout shows it at the bottom.
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));

		input = findViewById(R.id.input);
		findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so whitespace-only input sends nothing and stays in the field.
				String text = input.getText().toString().trim();
				if (!text.isEmpty()) {
					sendMessage(text);
					// Cleared right after queuing; the pending row then shows through the loader.
					input.setText(null);
				}
			}
		});

		offerButton = findViewById(R.id.button_offer);
		offerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog starts at the post's price rounded to a whole amount; for example,
				// 19.5 becomes 20.
				PriceInputDialog.show(getSupportFragmentManager(), "make_offer", postSale.getPost().getCurrencyCode(),
						Math.round(postSale.getPost().getPrice()));
			}
		});

		loadThread();
		// Starts the service's sync check of this thread alongside the fetch above.
		PostNotificationsSyncService.startCheckMessageThreadInSync(this, postId, userId);

		getSupportLoaderManager().initLoader(0, null, this);

		Tracker.getInstance().logScreen("Post Messages");
	}

	/**
	 * Fetches the post and the buyer of this thread and creates the local thread, or refreshes it
	 * when it exists. The offer button shows for the buyer once the post's price is known.
	 */
	private void loadThread() {
		SwapApi.fetchPostSale(this, new ApiTask.ResultCallback<PostSale>() {
			@Override
			public void onSuccess(PostSale result) {
				postSale = result;
				setTitle(result.getPost().getTitle());
				// Shown only when the current user is the buyer, otherwise hidden once the fetch
				// returns.
				offerButton.setVisibility(currentUserId == userId ? View.VISIBLE : View.GONE);
				// Passes the post, owner and buyer details with the current time and the request's
				// marked state; the returned row id is not used.
				new PostMessageDbAdapter(getApplicationContext()).createPost(currentUserId, postId,
						result.getPost().getTitle(), result.getPost().getThumbImageUrl(),
						result.getPostOwnerId(), result.getPost().getUser().getName(), result.getPost().getUser().getThumbImageUrl(),
						userId, result.getUser().getName(), result.getUser().getThumbImageUrl(),
						System.currentTimeMillis(), result.getMarkedState())
						.subscribe(new Action1<Long>() {
							@Override
							public void call(Long rowId) {
								// the thread row exists now
							}
						});
			}

			@Override
			public void onError(int statusCode, String errorMessage, Exception exception) {
				// The thread stays as stored
			}
		}, postId, userId);
	}

	private void sendMessage(String text) {
		// Sending as the buyer records in preferences that the chat was used in that role.
		if (currentUserId == userId) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("key_has_chat_used_as_buyer", true).apply();
		}
		// The pending row is written first, and the queue check starts only once its row id comes
		// back, so the row exists when the service looks.
		loader.createPendingMessage(postId, userId, currentUserId, text, System.currentTimeMillis())
				.subscribe(new Action1<Long>() {
					@Override
					public void call(Long rowId) {
						PostNotificationsSyncService.startCheckPendingMessageQueue(getApplicationContext());
					}
				});
	}

	/**
	 * Translates a message of the other user into the user's language and keeps the answer in the
	 * chat store, as the sync keeps a sent message.
	 */
	private void translateMessage(long messageId) {
		SwapApi.translateMessage(this, new ApiTask.ResultCallback<ChatMessage>() {
			@Override
			public void onSuccess(ChatMessage result) {
				// Stored as SEEN, with the translations in their string form, which
				// storedTranslation parses as JSON; the loader then rebinds the changed row.
				new PostMessageDbAdapter(getApplicationContext()).receiveMessage(currentUserId, postId, userId,
						result.getPostUser().getId(), result.getId(),
						MessageKind.fromName(result.getSender()), result.getSenderId(),
						MessageState.SEEN, MessageType.fromName(result.getType()), result.getMessage(),
						result.getMessageData(), result.getTranslations() != null ? result.getTranslations().toString() : null, result.getCreated().getValue());
			}

			@Override
			public void onError(int statusCode, String errorMessage, Exception exception) {
				Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_SHORT).show();
			}
		}, postId, userId, messageId, CurrencyLocale.getLanguageOrDefault("en"));
	}

	@Override
	public void onPriceSet(long price) {
		// A dialog price of 25 with a "$" symbol gives offer text built around "$25", sent like a
		// typed message.
		sendMessage(getString(R.string.text_message_offer,
				CurrencyLocale.getCurrencySymbol(postSale.getPost().getCurrencyCode()) + price));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this thread as the one on screen; onPause resets it to 0, 0.
		App.setVisibleChat(postId, userId);
		// The store update runs on a separate thread, off the main thread; message notifications
		// are shown again after the thread is marked seen.
		new Thread(new Runnable() {
			@Override
			public void run() {
				new PostMessageDbAdapter(getApplicationContext()).markThreadSeen(postId, userId);
				NotificationHelper.showMessageNotifications(App.getInstance(), false, true);
			}
		}).start();
	}

	@Override
	protected void onPause() {
		App.setVisibleChat(0, 0);
		super.onPause();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (loader == null) {
			loader = new MessagesLoader(this, postId, userId);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The adapter is built from the first cursor, which fixes its column indexes; later
		// cursors are swapped in.
		if (adapter == null) {
			adapter = new MessagesAdapter(data);
			recyclerView.setAdapter(adapter);
		} else {
			adapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onDestroy() {
		// The loader's database is released before loader 0 is destroyed.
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
			// Up finishes this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class MessageViewHolder extends RecyclerView.ViewHolder {

		public TextView message;
		public TextView date;
		public TextView translation;

		public MessageViewHolder(View itemView) {
			super(itemView);
			message = itemView.findViewById(R.id.message);
			date = itemView.findViewById(R.id.date);
			translation = itemView.findViewById(R.id.translation);
		}
	}

	/**
	 * One row per message: the user's own on the right with its sending state, the other party's
	 * on the left, system messages in the centre. A tap on the other party's message translates it;
	 * its stored translation into the user's language shows under it.
	 */
	public class MessagesAdapter extends CursorRecyclerAdapter {

		private int senderIdColumn;
		private int typeColumn;
		private int messageColumn;
		private int stateColumn;
		private int createdColumn;
		private int messageIdColumn;
		private int translationsColumn;

		/**
		 * Column indexes are read once from the first cursor, so every swapped-in cursor must
		 * place these columns at the same indexes.
		 */
		public MessagesAdapter(Cursor c) {
			super(c);
			senderIdColumn = c.getColumnIndex("sender_id");
			typeColumn = c.getColumnIndex("type");
			messageColumn = c.getColumnIndex("message");
			stateColumn = c.getColumnIndex("state");
			createdColumn = c.getColumnIndex("created");
			messageIdColumn = c.getColumnIndex("message_id");
			translationsColumn = c.getColumnIndex("translations");
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_post_message, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
			MessageViewHolder vh = (MessageViewHolder) holder;
			// The type column is compared with SYSTEM's code; own rows are those whose sender id
			// equals the current user's. System rows are centred, own rows end-aligned and the
			// others start-aligned.
			boolean system = cursor.getInt(typeColumn) == MessageKind.SYSTEM.getCode();
			boolean own = cursor.getLong(senderIdColumn) == currentUserId;
			((LinearLayout) vh.itemView).setGravity(system ? Gravity.CENTER_HORIZONTAL : (own ? Gravity.END : Gravity.START));

			String message = cursor.getString(messageColumn);
			vh.message.setText(message);
			// The system message that opens a thread has no text
			vh.message.setVisibility(message == null ? View.GONE : View.VISIBLE);

			final long messageId = cursor.getLong(messageIdColumn);
			// Only the other party's messages get the translate listener. Null clears a listener
			// that a recycled holder may still carry.
			vh.message.setOnClickListener(system || own ? null : new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					translateMessage(messageId);
				}
			});
			String translation = storedTranslation(cursor.getString(translationsColumn));
			vh.translation.setText(translation);
			vh.translation.setVisibility(translation == null ? View.GONE : View.VISIBLE);

			// CREATED shows as sending and ERROR as not sent. Any other state shows the created
			// time relative to now, such as "5 minutes ago".
			int state = cursor.getInt(stateColumn);
			if (state == MessageState.CREATED.getCode()) {
				vh.date.setText(R.string.label_message_sending);
			} else if (state == MessageState.ERROR.getCode()) {
				vh.date.setText(R.string.label_message_not_sent);
			} else {
				vh.date.setText(DateUtils.getRelativeTimeSpanString(cursor.getLong(createdColumn)));
			}
		}

		/** The translation into the user's language among a message's stored translations, or null. */
		private String storedTranslation(String translations) {
			try {
				// A stored {"de":"Hallo"} with the user's language de gives Hallo. A missing
				// language, a null column or malformed JSON gives null, which hides the
				// translation.
				return translations == null ? null : new JSONObject(translations).optString(CurrencyLocale.getLanguageOrDefault("en"), null);
			} catch (JSONException e) {
				return null;
			}
		}
	}
}
