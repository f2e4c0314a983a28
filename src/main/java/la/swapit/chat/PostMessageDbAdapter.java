/*
 * Keeps a local SQLite copy of chat threads, each keyed by a post and a user, together with their
 * messages and a queue of threads that need a server sync, and serves it to loaders as cursors.
 * Each public database call opens the reference-counted DatabaseManager, works on post_user,
 * messages or outstanding_syncs, and releases its reference, except the cursor getters, which keep
 * theirs. Most write calls then call notifyChange so registered observers reload. Most per-thread
 * writes whose post and user pair is not in the static cache of post_user row ids are not applied;
 * they add the pair to outstanding_syncs instead. initialize must run before any database call.
 */
package la.swapit.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import debug.log.Logger;
import la.swapit.App.DataChangeType;
import la.swapit.App.NotificationType;
import la.swapit.model.ChatMessage;
import la.swapit.model.ChatThread;
import la.swapit.model.Empty;
import la.swapit.utils.AppUtils;
import la.swapit.utils.RxHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

/**
 * Loader backed by a local SQLite database holding chat threads per post and user
 * (table post_user), their messages (table messages) and threads that still need
 * a sync with the server (table outstanding_syncs).
 */
public class PostMessageDbAdapter extends ContentChangeLoader {
	
	/**
	 * Static cache shared by all adapters and loaders. It is filled once from post_user on first
	 * use, and afterwards only new inserts are added to it until clearAll empties it.
	 */
	private static Map<String, Long> postUserIds;
	
	/**
	 * Returns whatever loadCursor gives; the nested subclasses only override loadCursor to change
	 * the query.
	 */
	@Override
	public Object loadInBackground() {
		return this.loadCursor();
	}
	
	/**
	 * Row of a user message still in CREATED state, as read by getPendingMessages; rowId is the
	 * local messages._id and messageId is the stored message_id, which createPendingMessage sets
	 * to the negated creation time.
	 */
	public static class PendingMessage {
		public long rowId;
		public long postId;
		public long userId;
		public long messageId;
		public String message;
	}
	
	/**
	 * Denormalized view of one post_user row; getPostThread fills every field, while
	 * getOutOfSyncThreads only sets postId and userId and leaves the rest null or zero.
	 */
	public static class PostThread {
        public PostThread(long postId, long userId) {
            this.postId = postId;
            this.userId = userId;
        }
        
		public long postId;
		public long userId;
		public String postTitle;
	    public String postThumbnail;
	    public long ownerId;
	    public String ownerName;
	    public String ownerThumbnail;
	    public String userName;
	    public String userThumbnail;
        public String markedState;
	}
		
	/**
	 * Stored as an integer in the type column; the queries that select user messages compare
	 * against USER_MESSAGE's code.
	 */
	public enum MessageKind {
		SYSTEM(0),
		USER_MESSAGE(1);
		
		private final int code;
		
		private MessageKind(int code) {
			this.code = code;
		}
		
		public int getCode() {return code;}
		
		/**
		 * Maps the sender label: only "USER" gives USER_MESSAGE, and "SYSTEM" as well as any
		 * unknown label falls back to SYSTEM. A null name throws, as switching on a null string
		 * does.
		 */
		public static MessageKind fromName(String name) {
			switch (name) {
				case "USER" : return USER_MESSAGE;
				case "SYSTEM" : 
				default : return SYSTEM;
			}
		}
	};
	
	/**
	 * Stored in the message_type column; schema version 5 added that column with DEFAULT's code as
	 * the default for older rows.
	 */
	public enum MessageType {
		DEFAULT(0),
        PAYMENT(1)
        ;

        private final int code;
		
		private MessageType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
		
		/**
		 * Only "PAYMENT" maps to PAYMENT; any other label, including "DEFAULT", gives DEFAULT, and
		 * null throws like any string switch.
		 */
		public static MessageType fromName(String name) {
			switch (name) {
				case "PAYMENT": return PAYMENT;
				case "DEFAULT":
				default:
					return DEFAULT;
			}
		}
		
		/**
		 * Reverse of getCode for values read from the message_type column; an unknown code such as
		 * 7 becomes DEFAULT instead of failing.
		 */
		public static MessageType fromCode(int code) {
			switch (code) {
				case 1:
					return PAYMENT;
				case 0:
				default:
					return DEFAULT;
			}
		}
	}
	
	/**
	 * Codes kept in the state column. Local sends start as CREATED until the server copy replaces
	 * them, and markThreadSeen and markAllSeen move RECEIVED rows to SEEN.
	 */
	public enum MessageState {
		CREATED(1),
		SENT(2),
		RECEIVED(3),
		SEEN(4),
        RECIPIENT_SEEN(5),
		ERROR(6);
		
		private final int code;
		
		private MessageState(int code) {
			this.code = code;
		}
		
		public int getCode() {return code;}
	}
	
	/**
	 * Single static list handed to the base class by getLoaders, so every instance and both nested
	 * subclasses share the same observers; the weak references do not keep them reachable.
	 */
	private static List<WeakReference<ChangeObserver>> observers = new ArrayList<>();

	/**
	 * Must run before any database call; later calls are ignored, so the helper keeps the first
	 * context passed.
	 */
	public static void initialize(Context context) {
		DatabaseManager.initialize(context);
	}
	
	/**
	 * Registers itself with the base class right away, so it lands in the shared observers list.
	 */
	public PostMessageDbAdapter(Context context) {
		super(context);
		Logger.log("init PostMessageDBAdapter: " + this.toString());
		registerLoader(this);
	}
	
	/**
	 * Decrements the shared open count once and closes the connection when it reaches zero; the
	 * cursor getters such as getAllPostThreads open without closing, which leaves a count for this
	 * call to balance.
	 */
	public void releaseDatabase() {
		DatabaseManager.getInstance().closeDatabase();
	}
	
	@Override
	protected List<WeakReference<ChangeObserver>> getLoaders() {
		return observers;
	}
	
	/**
	 * Tags every change from this adapter as a POST_MESSAGE notification before handing it to the
	 * base class.
	 */
	protected void notifyChange(DataChangeType changeType) {
		notifyChange(NotificationType.POST_MESSAGE, changeType);
	}
	
	/**
	 * Reads every post_user row into a map keyed "postId_userId"; for example, post 12 and user 7
	 * give key "12_7". The query runs outside the lock, so the map is installed only if no other
	 * thread installed one meanwhile, and a map built by another caller wins. It opens and closes
	 * its own database reference, which does not close a caller's connection because the count
	 * stays above zero.
	 */
	private void loadPostUserIds() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.query("post_user", new String[] {ID, POST_ID, USER_ID}, null, null, null, null, null);
		int idIndex = cursor.getColumnIndex(ID);
		int postIndex = cursor.getColumnIndex(POST_ID);
		int userIndex = cursor.getColumnIndex(USER_ID);

		Map<String, Long> ids = new HashMap<>();

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				ids.put(cursor.getLong(postIndex) + "_" + cursor.getLong(userIndex), cursor.getLong(idIndex));
				cursor.moveToNext();
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();

		synchronized (PostMessageDbAdapter.class) {
			if (postUserIds == null) {
				postUserIds = ids;
			}
		}
	}
	
	/**
	 * Returns the post_user row id for the pair, or null when the pair is not cached, which most
	 * callers treat as an unknown thread and answer with an outstanding sync. The first call loads
	 * the whole table.
	 */
	private Long findPostUserId(long postId, long userId) {
		if (postUserIds == null) {
			loadPostUserIds();
		}
		
		synchronized (PostMessageDbAdapter.class) {
			return postUserIds.get(postId + "_" + userId);
		}
	}
	
	/**
	 * Records a freshly inserted row id so later lookups find it without reloading; an existing
	 * key is overwritten.
	 */
	private void cachePostUserId(long postId, long userId, long rowId) {
		if (postUserIds == null) {
			loadPostUserIds();
		}
		
		synchronized (PostMessageDbAdapter.class) {
			postUserIds.put(postId + "_" + userId, rowId);
		}
	}
	
	/**
	 * Wraps the work in a Callable passed to RxHelper.toObservable. On a fresh insert observers
	 * get INSERT, and when the pair already existed and was updated instead they get UPDATE. The
	 * result is the cached row id, or -1 when the cache has no entry for the pair.
	 */
	public Observable<Long> createPost(final long currentUserId,
                                       final long postId,
                                       final String postTitle,
                                       final String postThumbnail,
                                       final long ownerId,
                                       final String ownerName,
                                       final String ownerThumbnail,
                                       final long userId,
                                       final String userName,
                                       final String userThumbnail,
                                       final long newestMsgTime,
                                       final String markedState) {
		return RxHelper.<Long>toObservable(new Callable<Long>() {
			@Override
			public Long call() {
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				long rowCreated = insertPostUser(db, currentUserId, postId, postTitle, postThumbnail, ownerId, ownerName, ownerThumbnail, userId, userName, userThumbnail, newestMsgTime, markedState);
				DatabaseManager.getInstance().closeDatabase();

				// insertPostUser returns a row id on insert and -2 when it fell back to updating,
				// so -2 maps to UPDATE, and -1 skips the notification.
				if (rowCreated != -1) {
					notifyChange((rowCreated > -1) ? DataChangeType.INSERT : DataChangeType.UPDATE);
				}
				
				Long found = findPostUserId(postId, userId);
				return (found == null) ? -1 : found;
			}
		});
	}
	
	/**
	 * Inserts the thread row with newest_msg_id 0, then adds a SYSTEM message that opens the
	 * thread and points newest_msg_id at it. Returns the new row id, or -2 when the insert threw,
	 * such as when the unique (post_id, user_id) pair already exists. In that case the non-null
	 * fields are written over the existing row instead.
	 */
	private long insertPostUser(final SQLiteDatabase db, final long currentUserId, final long postId, final String postTitle, final String postThumbnail, final long ownerId, final String ownerName, final String ownerThumbnail, final long userId, final String userName, final String userThumbnail, final long newestMsgTime, final String markedState) {
		ContentValues values = new ContentValues();

		values.put(POST_ID, postId);
		values.put(POST_TITLE, postTitle);
		values.put(POST_THUMBNAIL, postThumbnail);
		values.put(OWNER_ID, ownerId);
		values.put(OWNER_NAME, ownerName);
		values.put(OWNER_THUMBNAIL, ownerThumbnail);
		values.put(USER_ID, userId);
		values.put(USER_NAME, userName);
		values.put(USER_THUMBNAIL, userThumbnail);
		values.put(NEWEST_MSG_ID, 0);
		values.put(POST_USER_CREATED, newestMsgTime);
		values.put(MARKED_STATE, markedState);

		long result;
		try {
			result = db.insertOrThrow("post_user", null, values);

            // The opening system message takes the negated thread time as its message_id, so a
            // thread created at 1000 gets message id -1000 and created 1000. Its state is SENT
            // when the current user owns the post and RECEIVED otherwise.
            long messageId = insertMessage(db, result, -newestMsgTime, MessageKind.SYSTEM, 0, (currentUserId == ownerId) ? MessageState.SENT : MessageState.RECEIVED, MessageType.DEFAULT, null, null, null, newestMsgTime);
            if (messageId > -1) {
                updateNewestMessage(db, result, messageId);
            }

			// Only reached on a real insert, so the cache learns new row ids and never the -2
			// marker.
			cachePostUserId(postId, userId, result);
		} catch (SQLException e) {
			updatePostUser(db, postId, postTitle, postThumbnail, ownerName, ownerThumbnail, userId, userName, userThumbnail, newestMsgTime, markedState);
			result = -2;
		}

		return result;
	}
	
	/**
	 * Writes a participant's new name and picture into the thread. When the receiver is the owner
	 * the owner columns change, when it is the thread's user the user columns change, and any
	 * other receiver changes nothing. If the owner and the user have the same id, the owner branch
	 * wins.
	 */
	public void updateThreadFields(long postId, long ownerId, long userId, long receiverId, String receiverName, String receiverThumbnail) {
		if (ownerId == receiverId) {
			upsertPost(postId, null, null, receiverName, receiverThumbnail, userId, null, null, null);
		} else if (userId == receiverId) {
			upsertPost(postId, null, null, null, null, userId, receiverName, receiverThumbnail, null);
		}
	}
	
	/**
	 * Never creates a thread row: an unknown pair only gets an outstanding_syncs entry and no
	 * notification. For a known pair only the non-null arguments are written, and the time passed
	 * as -1 leaves the created column unchanged.
	 */
	public void upsertPost(final long postId, final String postTitle, final String postThumbnail, final String ownerName, final String ownerThumbnail, final long userId, final String userName, final String userThumbnail, final String markedState) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Long postUserId = findPostUserId(postId, userId);
	
		if (postUserId == null) {
			insertOutstandingSync(db, postId, userId);
			DatabaseManager.getInstance().closeDatabase();
		} else {
			updatePostUser(db, postId, postTitle, postThumbnail, ownerName, ownerThumbnail, userId, userName, userThumbnail, -1, markedState);
			DatabaseManager.getInstance().closeDatabase();
			notifyChange(DataChangeType.UPDATE);
		}
	}
	
	/**
	 * Builds a partial update: null strings and negative times are skipped, so callers pass null
	 * for fields they do not change. Rows are matched by post_id and user_id, not by row id.
	 */
	private void updatePostUser(final SQLiteDatabase db, final long postId, final String postTitle, final String postThumbnail, final String ownerName, final String ownerThumbnail, final long userId, final String userName, final String userThumbnail, final long newestMsgTime, final String markedState) {
		ContentValues values = new ContentValues();
		if (postTitle != null) {values.put(POST_TITLE, postTitle);}
		if (postThumbnail != null) {values.put(POST_THUMBNAIL, postThumbnail);}
		if (ownerName != null) {values.put(OWNER_NAME, ownerName);}
		if (ownerThumbnail != null) {values.put(OWNER_THUMBNAIL, ownerThumbnail);}
		if (userName != null) {values.put(USER_NAME, userName);}
		if (userThumbnail != null) {values.put(USER_THUMBNAIL, userThumbnail);}
		if (newestMsgTime >= 0) {values.put(POST_USER_CREATED, newestMsgTime);}
		if (markedState != null) {values.put(MARKED_STATE, markedState);}
		
		db.update("post_user", values, POST_ID + "=? AND " + USER_ID + "=?", new String[] {String.valueOf(postId), String.valueOf(userId)});
	}
	
	/**
	 * Points the thread at a message by its local messages._id, which the thread list queries join
	 * on.
	 */
	private void updateNewestMessage(final SQLiteDatabase db, final long postUserId, final long messageId) {
		ContentValues values = new ContentValues();
		values.put(NEWEST_MSG_ID, messageId);
		db.update("post_user", values, ID + "=?", new String[] {String.valueOf(postUserId)});
	}
	
	/**
	 * Only marked_state is passed, so the thread row keeps every other column; an unknown thread
	 * is queued for sync instead.
	 */
	public void updateMarkedState(long postId, long userId, String markedState) {
		upsertPost(postId, null, null, null, null, userId, null, null, markedState);
	}
	
	/**
	 * Stores a message the user typed as a USER_MESSAGE in CREATED state whose message_id is the
	 * negated creation time; sending at 5000 gives message_id -5000. Returns the new row id, -1
	 * when the thread is unknown after queueing a sync, or -2 when a row with that message id
	 * already existed and was updated. For -2 no notification is sent.
	 */
	public Observable<Long> createPendingMessage(final long postId, final long userId, final long createdBy, final String messageText, final long createdTime) {
		return RxHelper.<Long>toObservable(new Callable<Long>() {
			@Override
			public Long call() {
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				Long postUserId = findPostUserId(postId, userId);
				long rowCreated = -1;
				
				if (postUserId == null) {
					insertOutstandingSync(db, postId, userId);
					DatabaseManager.getInstance().closeDatabase();
				} else {
					rowCreated = insertMessage(db, postUserId, -createdTime, MessageKind.USER_MESSAGE, createdBy, MessageState.CREATED, MessageType.DEFAULT, messageText, null, null, createdTime);
                    if (rowCreated > -1) {
                        // The newest pointer moves only if the message it already references is
                        // not strictly newer.
                        updateNewestIfLatest(db, postUserId, rowCreated, createdTime);
                    }
					DatabaseManager.getInstance().closeDatabase();
					if (rowCreated > -1) {
						notifyChange(DataChangeType.INSERT);
					}
				}
				return rowCreated;
			}
		});
	}

	/**
	 * Stores one message in an existing thread and returns true when a row was inserted or
	 * updated. When the current user sent it, the local CREATED copy with the same text is deleted
	 * first, so the pending copy and the stored copy are not both kept. An unknown thread is only
	 * queued for sync and gives false.
	 */
	public boolean receiveMessage(long currentUserId, long postId, long userId, long receiverId, long messageId, MessageKind kind, long senderId, MessageState state, MessageType messageType, String message, String messageData, String translations, long created) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Long postUserId = findPostUserId(postId, userId);
		long rowCreated = -1;
		
		if (postUserId == null) {
			insertOutstandingSync(db, postId, userId);
			DatabaseManager.getInstance().closeDatabase();
		} else {
			if (currentUserId == senderId) {
				// Matching is by exact text within the thread, so every pending message with that
				// text is removed, not just one.
				deleteMessageByText(db, postUserId, message);
			}

			rowCreated = insertMessage(db, postUserId, messageId, kind, senderId, state, messageType, message, messageData, translations, created);
					
			if (rowCreated > -1) {
				updateNewestIfLatest(db, postUserId, rowCreated, created);
			}

			DatabaseManager.getInstance().closeDatabase();

			if (rowCreated != -1) {
				notifyChange((rowCreated > -1) ? DataChangeType.INSERT : DataChangeType.UPDATE);
			}
		}
		
		return rowCreated != -1; // TODO: check update status
	}
	
	/**
	 * Writes a list of threads in one transaction, so an exception rolls back all of them. For
	 * each thread it inserts the post_user row, or on conflict updates it and looks up the
	 * existing id, then stores the messages. Observers get a single INSERT once the transaction
	 * has ended, even when nothing new was added.
	 */
	public void saveAll(final List<ChatThread> chatThreads, long currentUserId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		long postUserId = -1;
		
		db.beginTransaction();
		
		try {
			ChatThread chatThread;
			List<ChatMessage> chatMessages;
			
			for (int i = 0; i < chatThreads.size(); i++) {
				chatThread = chatThreads.get(i);
				chatMessages = chatThread.getMessages();
				
				postUserId = insertPostUser(db, 
											 currentUserId, 
											 chatThread.getPost().getId(), 
											 chatThread.getPost().getTitle(), 
											 chatThread.getPost().getThumbImageUrl(), 
											 chatThread.getPost().getUser().getId(), 
											 chatThread.getPost().getUser().getName(), 
											 chatThread.getPost().getUser().getThumbImageUrl(), 
											 chatThread.getUser().getId(), 
											 chatThread.getUser().getName(), 
											 chatThread.getUser().getThumbImageUrl(),
											 chatThread.getCreated().getValue(),
                                             null);
				// A negative result here is -2 from the update fallback; the id then comes from
				// the cache, and -1 is left if the cache misses too.
				if (postUserId < 0) {
					Long existingId = findPostUserId(chatThread.getPost().getId(), chatThread.getUser().getId());
					postUserId = (existingId == null) ? -1 : existingId;
				}
				insertMessages(db, postUserId, chatThread.getPost().getId(), chatMessages, currentUserId);
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			DatabaseManager.getInstance().closeDatabase();
		}

		notifyChange(DataChangeType.INSERT);
	}
	
	/**
	 * Like saveAll for a single thread, but the thread row is inserted only when the cache misses
	 * and is not updated otherwise. The owner id comes from getPostOwnerId here rather than from
	 * the post's user.
	 */
	public void savePost(final ChatThread chatThread, long currentUserId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		Long postUserId = findPostUserId(chatThread.getPost().getId(), chatThread.getUser().getId());
		if (postUserId == null) {
			postUserId = insertPostUser(db, 
											currentUserId, 
											chatThread.getPost().getId(),
                                            chatThread.getPost().getTitle(),
                                            chatThread.getPost().getThumbImageUrl(),
					                        chatThread.getPostOwnerId(),
                                            chatThread.getPost().getUser().getName(),
                                            chatThread.getPost().getUser().getThumbImageUrl(),
                                            chatThread.getUser().getId(),
                                            chatThread.getUser().getName(),
                                            chatThread.getUser().getThumbImageUrl(),
                                            chatThread.getCreated().getValue(),
                                            null);
		}
		// The transaction opens after the thread insert, so a failure while storing messages rolls
		// back only the messages.
		db.beginTransaction();
		
		try {
			insertMessages(db, postUserId, chatThread.getPost().getId(), chatThread.getMessages(), currentUserId);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			DatabaseManager.getInstance().closeDatabase();
		}

		notifyChange(DataChangeType.INSERT);
	}
	
	/**
	 * Stores messages for one thread. Messages the current user sent replace their pending CREATED
	 * copies and are stored as SENT, and all others are stored as SEEN, so messages saved this way
	 * never count as RECEIVED. Messages already stored are updated instead of inserted.
	 */
	private void insertMessages(final SQLiteDatabase db, final long postUserId, long postId, final List<ChatMessage> messages, long currentUserId) {
		if (messages != null) {
			long insertedId;
			long newestCreated = 0;
			for (ChatMessage message : messages) {
                if (message.getSenderId().equals(currentUserId)) {
                    deleteMessageByText(db, postUserId, message.getMessage());
                }
				insertedId = insertMessage(db,
                                 postUserId, 
		                         message.getId(), 
                                 MessageKind.fromName(message.getSender()), 
                                 message.getSenderId(), 
                                 (currentUserId == message.getSenderId()) ? MessageState.SENT : MessageState.SEEN,
                                 MessageType.fromName(message.getType()),
                                 message.getMessage(), 
                                 message.getMessageData(),
                                 (message.getTranslations() != null) ? message.getTranslations().toString() : null,
                                 message.getCreated().getValue());

                // Tracks the newest creation time within this batch only, starting at 0. With
                // times 5, 3 and 8 the pointer moves at 5 and at 8, and a message that updated an
                // existing row returns -2 and never moves it.
                if (newestCreated < message.getCreated().getValue() && insertedId > -1) {
                    updateNewestMessage(db, postUserId, insertedId);
                    newestCreated = message.getCreated().getValue();
                }
			}
		}
	}
	
	/**
	 * Sets the state of one message found by its message id within the thread; an unknown thread
	 * is queued for sync, and observers get no notification.
	 */
	public void updateMessageState(long postId, long userId, long messageId, MessageState newState) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Long postUserId = findPostUserId(postId, userId);
		
		if (postUserId == null) {
			insertOutstandingSync(db, postId, userId);
			DatabaseManager.getInstance().closeDatabase();
		} else {
			ContentValues values = new ContentValues();
			values.put(MESSAGE_STATE, newState.getCode());
			db.update("messages", values, MESSAGE_MESSAGE_ID + "=? AND " + MESSAGE_POST_USER_ID + "=?", new String[] {String.valueOf(messageId), String.valueOf(postUserId)});

			DatabaseManager.getInstance().closeDatabase();

			notifyChange(DataChangeType.UPDATE);
		}
	}
	
	/**
	 * Inserts a message row, where messageType is the kind written to the type column and type is
	 * the value for message_type. message_data and translations are written only when they have
	 * text. Returns the new row id, or, when the insert throws, for example on the unique
	 * (message_id, post_user_id) pair, updates that row and returns -2, or -1 if no row matched.
	 */
	private long insertMessage(final SQLiteDatabase db, 
                            final long postUserId, 
                            final long messageId, 
                            final MessageKind messageType, 
                            final long senderId,
                            final MessageState state,
                            final MessageType type,
                            final String message,
                            final String messageData,
                            final String translations,
                            final long created) {
		ContentValues values = new ContentValues();
		values.put(MESSAGE_MESSAGE_ID, messageId);
		values.put(MESSAGE_POST_USER_ID, postUserId);
		values.put(MESSAGE_SENDER_ID, senderId);
		values.put(TYPE, messageType.getCode());
		values.put(MESSAGE_TYPE, type.getCode());
		values.put(MESSAGE_MSG, message);
		if (AppUtils.hasText(messageData)) {
			values.put(MESSAGE_MSG_DATA, messageData);
		}
		if (AppUtils.hasText(translations)) {
			values.put(MESSAGE_TRANSLATIONS, translations);
		}
		values.put(MESSAGE_STATE, state.getCode());
		values.put(MESSAGE_CREATED, created);

		long result;
		try {
			result = db.insertOrThrow("messages", null, values);
		} catch (SQLException e) {
			result = (updateMessage(db, postUserId, messageId, message, messageData, translations, state, created) > 0) ? -2 : -1;
		}
		
		return result;
	}

	/**
	 * Overwrites the text, state and created time of the row matched by message id and thread,
	 * keeping the stored message_data and translations when the new ones are empty. Returns the
	 * number of rows changed.
	 */
	private int updateMessage(final SQLiteDatabase db, final long postUserId, final long messageId, final String message, final String messageData, final String translations, final MessageState state, final long created) {
		ContentValues values = new ContentValues();
		values.put(MESSAGE_MSG, message);
		if (AppUtils.hasText(messageData)) {
			values.put(MESSAGE_MSG_DATA, messageData);
		}
		if (AppUtils.hasText(translations)) {
			values.put(MESSAGE_TRANSLATIONS, translations);
		}
		values.put(MESSAGE_STATE, state.getCode());
		values.put(MESSAGE_CREATED, created);

		return db.update("messages", values, MESSAGE_MESSAGE_ID + "=? AND " + MESSAGE_POST_USER_ID + "=?", new String[] {String.valueOf(messageId), String.valueOf(postUserId)});
	}
	
	/**
	 * Sets the newest pointer unless the thread's current newest message is strictly newer. The
	 * join yields a row only when that message exists and its created time is greater. With a
	 * current newest at 100, a new message at 90 is skipped and one at 100 takes over, and a
	 * thread whose pointer matches no message, such as 0, always moves.
	 */
	private void updateNewestIfLatest(final SQLiteDatabase db, long postUserId, long newMessageId, long newMessageCreated) {
		Cursor cursor = db.rawQuery(
					"SELECT post_user._id FROM post_user" +
					" LEFT JOIN messages" +
					" ON post_user.newest_msg_id = messages._id" +
					" WHERE post_user._id = " + postUserId + " AND messages.created>" + newMessageCreated,
					null);

		if (cursor.getCount() == 0) {
			updateNewestMessage(db, postUserId, newMessageId);
		}
		
		cursor.close();
	}

	/**
	 * Removes pending local copies only: user messages in CREATED state in that thread whose text
	 * matches exactly.
	 */
	private void deleteMessageByText(final SQLiteDatabase db, long postUserId, String text) {
		db.delete("messages", MESSAGE_POST_USER_ID + "=? AND " + TYPE + "=? AND " + MESSAGE_STATE + "=? AND " + MESSAGE_MSG + "=?", new String[] {String.valueOf(postUserId), String.valueOf(MessageKind.USER_MESSAGE.getCode()), String.valueOf(MessageState.CREATED.getCode()), text});
	}
	
	/**
	 * Takes the local messages._id, not the message_id, and sends no change notification.
	 */
	public void deleteMessage(final long messageId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.delete("messages", ID + "=?", new String[] {String.valueOf(messageId)});
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Turns every RECEIVED message of the thread into SEEN; other states stay as they are.
	 */
	public void markThreadSeen(long postId, long userId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		Long postUserId = findPostUserId(postId, userId);
		
		if (postUserId == null) {
			insertOutstandingSync(db, postId, userId);
			DatabaseManager.getInstance().closeDatabase();
		} else {
			ContentValues values = new ContentValues();
			values.put(MESSAGE_STATE, MessageState.SEEN.getCode());
			db.update("messages", values, MESSAGE_POST_USER_ID + "=? AND " + MESSAGE_STATE + "=?", new String[]{String.valueOf(postUserId), String.valueOf(MessageState.RECEIVED.getCode())});

			DatabaseManager.getInstance().closeDatabase();

			notifyChange(DataChangeType.UPDATE);
		}
	}
	
	/**
	 * Same as markThreadSeen across all threads, and it notifies observers even when no row
	 * changed.
	 */
	public void markAllSeen() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = new ContentValues();
		values.put(MESSAGE_STATE, MessageState.SEEN.getCode());
		db.update("messages", values, MESSAGE_STATE + "=?", new String[]{String.valueOf(MessageState.RECEIVED.getCode())});
		DatabaseManager.getInstance().closeDatabase();
		notifyChange(DataChangeType.UPDATE);
	}

	/**
	 * One row per thread with the text, state and time of its newest message, newest first.
	 * Threads whose pointer matches no message get null columns and, since SQLite sorts nulls
	 * lowest, come last. messages.created is aliased because post_user also has a created column.
	 * The cursor is returned open and the database reference it took is not released here.
	 */
	public Cursor getAllPostThreads() {
		Logger.log("getAllPostThreads()");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT " +
				"post_user._id AS _id," +
				"post_id,post_title,post_thumbnail," +
				"owner_id,owner_name,owner_thumbnail," +
				"user_id,user_name,user_thumbnail," +
				"message,state," +
				"marked_state," +
				"messages.created AS created" +
				" FROM post_user" +
				" LEFT JOIN messages" +
				" ON post_user.newest_msg_id = messages._id" +
				" ORDER BY messages.created DESC",
						null);
		Logger.log("Cursor size: " + cursor.getCount());
		
		return cursor;
	}
	
	/**
	 * Same columns and order as getAllPostThreads, limited to the threads of one post.
	 */
	public Cursor getPostThreadsByPostId(long postId) {
		Logger.log("getAllPostThreadsbyPostId()");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT " +
				"post_user._id AS _id," +
				"post_id,post_title,post_thumbnail," +
				"owner_id,owner_name,owner_thumbnail," +
				"user_id,user_name,user_thumbnail," +
				"message,state," +
				"marked_state," +
				"messages.created AS created" +
				" FROM post_user" +
				" LEFT JOIN messages" +
				" ON post_user.newest_msg_id = messages._id" +
				" WHERE post_user.post_id = " + postId +
				" ORDER BY messages.created DESC",
						null);
		Logger.log("Cursor size: " + cursor.getCount());
		
		return cursor;
	}
	
	/**
	 * Returns the thread's messages newest first. When the pair is not cached, the argument
	 * becomes the text "null", which matches no integer row id, so the cursor is empty. The
	 * database reference stays taken for the open cursor.
	 */
	public Cursor getMessagesByThread(long postId, long userId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.query("messages", null, MESSAGE_POST_USER_ID + "=?", new String[] {String.valueOf(findPostUserId(postId, userId))}, null, null, MESSAGE_CREATED + " DESC");
		Logger.log("getAllMessagesByPostThread");
		
		return cursor;
	}

	/**
	 * Lists user messages still in RECEIVED state, oldest first, each with its thread's columns
	 * and sender. Here _id is the thread's post_user._id, not the message's row id.
	 */
	public Cursor getUnseenMessages() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		Cursor cursor = db.rawQuery(
							"SELECT " +
							"post_user._id AS _id," +
							"post_id,post_title,post_thumbnail," +
							"owner_id,owner_name,owner_thumbnail," +
							"user_id,user_name,user_thumbnail," +
							"message,state," +
							"marked_state," +
							"sender_id," +
							"messages.created AS created" +
							" FROM messages" +
							" LEFT JOIN post_user" +
							" ON post_user._id = messages.post_user_id" +
							" WHERE type = " + MessageKind.USER_MESSAGE.getCode() + " AND state = " + MessageState.RECEIVED.getCode() +
							" ORDER BY messages.created ASC",
				null);
		
		Logger.log("getAllUnseenMessages cursor size: " + cursor.getCount());
		
		return cursor;
	}

	/**
	 * Reads every pending user message, oldest first, together with the post and user of its
	 * thread. Unlike the cursor getters, it closes both the cursor and its database reference and
	 * returns a plain list, which is empty when nothing is pending.
	 */
	public List<PendingMessage> getPendingMessages() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		Cursor cursor = db.rawQuery(
				"SELECT " +
						"messages._id AS _id," +
						"post_id,user_id," +
						"message_id," +
						"message" +
						" FROM messages" +
						" LEFT JOIN post_user" +
						" ON post_user._id = messages.post_user_id" +
						" WHERE type = " + MessageKind.USER_MESSAGE.getCode() + " AND state = " + MessageState.CREATED.getCode() +
						" ORDER BY messages.created ASC",
				null);

		List<PendingMessage> messages = new ArrayList<>();
		if (cursor.moveToFirst()) {
			// Indexes are looked up once, after a first row is known to exist; in this query _id
			// is the alias of messages._id.
			int rowIdIndex = cursor.getColumnIndex(ID);
			int postIdIndex = cursor.getColumnIndex(POST_ID);
			int userIdIndex = cursor.getColumnIndex(USER_ID);
			int messageIdIndex = cursor.getColumnIndex(MESSAGE_MESSAGE_ID);
			int messageIndex = cursor.getColumnIndex(MESSAGE_MSG);

			while (!cursor.isAfterLast()) {
				PendingMessage message = new PendingMessage();
				message.rowId = cursor.getLong(rowIdIndex);
				message.postId = cursor.getLong(postIdIndex);
				message.userId = cursor.getLong(userIdIndex);
				message.messageId = cursor.getLong(messageIdIndex);
				message.message = cursor.getString(messageIndex);

				messages.add(message);
				cursor.moveToNext();
			}
		}
		cursor.close();

		DatabaseManager.getInstance().closeDatabase();

		Logger.log("getAllPendingMessages with size: " + messages.size());

		return messages;
	}
	
	/**
	 * Reads the thread row for the pair and emits null when no row matches, including when the
	 * pair is not cached and the lookup argument becomes "null". If a column read fails, the
	 * fields set before the failure are kept and the rest stay null or zero.
	 */
	public Observable<PostThread> getPostThread(final long postId, final long userId) {
		return RxHelper.<PostThread>toObservable(new Callable<PostThread>() {
			@Override
			public PostThread call() {
				PostThread thread = null;

		        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				Cursor cursor = db.query("post_user", 
			            null, 
			            ID + "=?", 
			            new String[] {String.valueOf(findPostUserId(postId, userId))}, 
			            null,
			            null,
			            null);
				
		        if (cursor.moveToFirst()) {
		        	try {
			        	thread = new PostThread(postId, userId);
						thread.postTitle = cursor.getString(cursor.getColumnIndexOrThrow(POST_TITLE));
						thread.postThumbnail = cursor.getString(cursor.getColumnIndexOrThrow(POST_THUMBNAIL));
				        thread.ownerId = cursor.getLong(cursor.getColumnIndexOrThrow(OWNER_ID));
				        thread.ownerName = cursor.getString(cursor.getColumnIndexOrThrow(OWNER_NAME));
				        thread.ownerThumbnail = cursor.getString(cursor.getColumnIndexOrThrow(OWNER_THUMBNAIL));
				        thread.userName = cursor.getString(cursor.getColumnIndexOrThrow(USER_NAME));
				        thread.userThumbnail = cursor.getString(cursor.getColumnIndexOrThrow(USER_THUMBNAIL));
			            thread.markedState = cursor.getString(cursor.getColumnIndexOrThrow(MARKED_STATE));
					} catch (Exception e) {
						// keep the fields read so far
					}
		        }
				cursor.close();
				
				DatabaseManager.getInstance().closeDatabase();
				return thread;
			}
		});
	}

	/**
	 * Counts user messages still in CREATED state across all threads, the same rows
	 * getPendingMessages returns.
	 */
	public long countPendingMessages() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		long count = DatabaseUtils.queryNumEntries(db, "messages",
				TYPE + "=? AND " + MESSAGE_STATE + "=?",
				new String[]{String.valueOf(MessageKind.USER_MESSAGE.getCode()), String.valueOf(MessageState.CREATED.getCode())});

		DatabaseManager.getInstance().closeDatabase();

		return count;
	}

	/**
	 * True when the pair has an entry in outstanding_syncs, that is, when an earlier call queued
	 * that thread.
	 */
	public boolean hasOutstandingSync(long postId, long userId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		long rowCount = DatabaseUtils.queryNumEntries(db, "outstanding_syncs",
				OUTSTANDING_SYNC_POST_ID + "=? AND " + OUTSTANDING_SYNC_USER_ID + "=?",
				new String[]{String.valueOf(postId), String.valueOf(userId)});

		DatabaseManager.getInstance().closeDatabase();

		return rowCount > 0;
	}
	
	/**
	 * Returns every queued pair as a PostThread carrying only postId and userId; the queue stays
	 * in place until clearOutOfSync removes it.
	 */
	public List<PostThread> getOutOfSyncThreads() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.query("outstanding_syncs",
				null,
				null,
				null,
				null,
				null,
				null);
		
		Logger.log("getAllOutOfSyncThreads");
		
        List<PostThread> threads = new ArrayList<>();
        if (cursor.moveToFirst()) {
            int postIdIndex = cursor.getColumnIndex(OUTSTANDING_SYNC_POST_ID);
            int userIdIndex = cursor.getColumnIndex(OUTSTANDING_SYNC_USER_ID);
            
            while (!cursor.isAfterLast()) {
            	PostMessageDbAdapter.PostThread thread = new PostMessageDbAdapter.PostThread(cursor.getLong(postIdIndex), cursor.getLong(userIdIndex));
            	threads.add(thread);
                cursor.moveToNext();
            }
        }
		
		cursor.close();
		
		DatabaseManager.getInstance().closeDatabase();
		
		return threads;
	}
	
	/**
	 * Removes the given pairs from the queue in one transaction; pairs not in the queue are
	 * ignored.
	 */
	public void clearOutOfSync(List<PostThread> threads) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		db.beginTransaction();
		
		try {
			for (PostThread thread : threads) {
				db.delete("outstanding_syncs", 
						OUTSTANDING_SYNC_POST_ID + "=? AND " + OUTSTANDING_SYNC_USER_ID + "=?",
						new String[] {String.valueOf(thread.postId), String.valueOf(thread.userId)});
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * Stores no message: returns true when the thread is known and already holds a message with
	 * this id, and otherwise queues the thread for sync and returns false.
	 */
	public boolean insertIfAbsent(long postId, long userId, long messageId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Long postUserId = findPostUserId(postId, userId);
		boolean addToOutstanding;
		
		if (postUserId == null) {
			addToOutstanding = true;
		} else {
		    long msgCount = DatabaseUtils.queryNumEntries(db, "messages", MESSAGE_POST_USER_ID + "=? AND " + MESSAGE_MESSAGE_ID + "=?", new String[] {String.valueOf(postUserId), String.valueOf(messageId)});
		    addToOutstanding = (msgCount <= 0);
		}
		
		if (addToOutstanding) {
			insertOutstandingSync(db, postId, userId);
		}
		
		DatabaseManager.getInstance().closeDatabase();
		
		return !addToOutstanding;
	}
	
	/**
	 * The table has a unique (post_id, user_id) pair, so a second request for the same thread
	 * throws and is dropped, keeping the time of the first.
	 */
	private void insertOutstandingSync(SQLiteDatabase db, long postId, long userId) {
		ContentValues values = new ContentValues();

		values.put(OUTSTANDING_SYNC_POST_ID, postId);
		values.put(OUTSTANDING_SYNC_USER_ID, userId);
		values.put(OUTSTANDING_SYNC_CREATED, System.currentTimeMillis());
		
		try {
			db.insertOrThrow("outstanding_syncs", null, values);
		} catch (SQLException e) {
			// Do nothing
		}
	}
	
	/**
	 * Deletes the queue and the messages before the threads they reference, then replaces the
	 * cache with an empty map rather than null, so later lookups do not reload from the database.
	 * Observers are not notified.
	 */
	public void clearAll() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.delete("outstanding_syncs", null, null);
		db.delete("messages", null, null);
		db.delete("post_user", null, null);
		synchronized (PostMessageDbAdapter.class) {
			postUserIds = new HashMap<>();
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * The base adapter loads the full thread list; the subclasses return narrower cursors.
	 */
	@Override
	public Cursor loadCursor() {
		return this.getAllPostThreads();
	}
	
	/**
	 * Loader for the messages of one thread; it reuses the adapter's queries and registers in the
	 * same shared observer list.
	 */
	public static class MessagesLoader extends PostMessageDbAdapter {
		
		private long postId;
		private long userId;

		@Override
		public Object loadInBackground() {
			return this.loadCursor();
		}
		
		public MessagesLoader(Context context, long postId, long userId) {
			super(context);
			this.postId = postId;
			this.userId = userId;
		}
		
		@Override
		public Cursor loadCursor() {
			return getMessagesByThread(this.postId, this.userId);
		}
		
		/**
		 * Adds nothing to the base class's reset.
		 */
		@Override
		protected void onReset() {
			super.onReset();
		}
		
	}
	
	/**
	 * Loader for the threads of one post, using getPostThreadsByPostId.
	 */
	public static class PostThreadsLoader extends PostMessageDbAdapter {
		
		private long postId;

		@Override
		public Object loadInBackground() {
			return this.loadCursor();
		}
		
		public PostThreadsLoader(Context context, long postId) {
			super(context);
			this.postId = postId;
		}
		
		@Override
		public Cursor loadCursor() {
			return getPostThreadsByPostId(postId);
		}
		
	}

	/**
	 * Shares one SQLiteDatabase among all callers by counting opens: the first open creates it,
	 * and the close that brings the count back to zero closes it. Each openDatabase must be
	 * matched by exactly one closeDatabase; otherwise the connection stays open or is closed under
	 * another caller.
	 */
	private static class DatabaseManager {

		/**
		 * Both changes to the count happen inside synchronized methods, so an open and a close
		 * cannot interleave.
		 */
		private AtomicInteger refCount = new AtomicInteger();

		private SQLiteDatabase database;

		private static DatabaseManager instance;
		private static DatabaseHelper helper;

		/**
		 * Only the first call creates the manager and the helper, which keeps the context passed
		 * for later opens.
		 */
		public static synchronized void initialize(Context appContext) {
			if (instance == null) {
				instance = new DatabaseManager();
				helper = new DatabaseHelper(appContext);
			}
		}

		/**
		 * Throws until initialize has run.
		 */
		public static synchronized DatabaseManager getInstance() {
			if (instance == null) {
				throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
						" is not initialized, call initializeInstance(..) method first.");
			}

			return instance;
		}

		/**
		 * With nested use, such as findPostUserId inside an open transaction, the count goes from
		 * 1 to 2 and back without reopening, so callers see the same database object and
		 * transaction.
		 */
		public synchronized SQLiteDatabase openDatabase() {
			if (refCount.incrementAndGet() == 1) {
				// Opening new database
				database = helper.getWritableDatabase();
			}

			return database;
		}

		public synchronized void closeDatabase() {
			if (refCount.decrementAndGet() == 0) {
				// Closing database
				database.close();
			}
		}
	}

	/**
	 * Creates the database "post_messages" at schema version 5 and upgrades older files step by
	 * step.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, "post_messages", null, 5);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The unique (post_id, user_id) pair makes insertPostUser fall back to an update for a
			// thread that already exists.
			db.execSQL("create table post_user ("
					+ ID + " integer primary key autoincrement, "
					+ POST_ID + " integer not null, "
					+ POST_TITLE + " text not null, "
					+ POST_THUMBNAIL + " text, "
					+ OWNER_ID + " integer not null, "
					+ OWNER_NAME + " text not null, "
					+ OWNER_THUMBNAIL + " text, "
					+ USER_ID + " integer not null, "
					+ USER_NAME + " text not null, "
					+ USER_THUMBNAIL + " text, "
					+ NEWEST_MSG_ID + " integer not null, "
					+ POST_USER_CREATED + " integer not null" + ", "
					+ MARKED_STATE + " integer"
					+ ", unique (" + POST_ID + ", " + USER_ID + ")"
					+ ");");

			// The unique (message_id, post_user_id) pair makes insertMessage update instead of
			// insert for a message already stored in that thread.
			db.execSQL("create table messages ("
					+ ID + " integer primary key autoincrement, "
					+ MESSAGE_MESSAGE_ID + " integer not null, "
					+ MESSAGE_POST_USER_ID + " integer references post_user(" + ID + ")" + ","
					+ MESSAGE_SENDER_ID + " integer not null, "
					+ TYPE + " integer not null, "
					+ MESSAGE_TYPE + " integer not null, "
					+ MESSAGE_MSG + " text, "
					+ MESSAGE_MSG_DATA + " text, "
					+ TRANSLATIONS + " text, "
					+ MESSAGE_STATE + " integer not null, "
					+ MESSAGE_CREATED + " integer not null"
					+ ", unique (" + MESSAGE_MESSAGE_ID + ", " + MESSAGE_POST_USER_ID + ")"
					+ ");");

			db.execSQL("create table outstanding_syncs ("
					+ OUTSTANDING_SYNC_POST_ID + " integer not null, "
					+ OUTSTANDING_SYNC_USER_ID + " integer not null, "
					+ OUTSTANDING_SYNC_CREATED + " integer not null"
					+ ", unique (" + OUTSTANDING_SYNC_POST_ID + ", " + OUTSTANDING_SYNC_USER_ID + ")"
					+ ");");
		}

		/**
		 * Each step adds the column its version introduced. The checks are cumulative, so a
		 * version 1 file runs all four steps and a version 4 file only adds message_type.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE " + POST_USER_TABLE + " ADD COLUMN " + MARKED_STATE + " text;");
			}

			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + TRANSLATIONS + " text;");
			}

			if (oldVersion < 4) {
				db.execSQL("ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_MSG_DATA + " text;");
			}

			if (oldVersion < 5) {
				db.execSQL("ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_TYPE + " integer not null DEFAULT " + MessageType.DEFAULT.getCode() + ";");
			}
		}
	}
	
	private static final String ID = "_id";
	private static final String POST_ID = "post_id";
	private static final String POST_TITLE = "post_title";
	private static final String POST_THUMBNAIL = "post_thumbnail";
	private static final String OWNER_ID = "owner_id";
	private static final String OWNER_NAME = "owner_name";
	private static final String OWNER_THUMBNAIL = "owner_thumbnail";
	private static final String USER_ID = "user_id";
	private static final String USER_NAME = "user_name";
	private static final String USER_THUMBNAIL = "user_thumbnail";
	private static final String TYPE = "type";
	
	private static final String POST_USER_TABLE = "post_user";
	private static final String NEWEST_MSG_ID = "newest_msg_id";
	/**
	 * Shares the name created with the messages and queue tables, which is why the join queries
	 * alias messages.created explicitly.
	 */
	private static final String POST_USER_CREATED = "created";
	private static final String MARKED_STATE = "marked_state";

	private static final String MESSAGE_TABLE = "messages";
	private static final String MESSAGE_MESSAGE_ID = "message_id";
	private static final String MESSAGE_MSG = "message";
	private static final String MESSAGE_MSG_DATA = "message_data";
	private static final String MESSAGE_POST_USER_ID = "post_user_id";
	private static final String MESSAGE_SENDER_ID = "sender_id";
	private static final String MESSAGE_TYPE = "message_type";
	private static final String MESSAGE_STATE = "state";
	private static final String MESSAGE_CREATED = "created";
	private static final String TRANSLATIONS = "translations";
	private static final String MESSAGE_TRANSLATIONS = TRANSLATIONS;
	
	/**
	 * The queue reuses the post_id and user_id column names of post_user.
	 */
	private static final String OUTSTANDING_SYNC_POST_ID = POST_ID;
	private static final String OUTSTANDING_SYNC_USER_ID = USER_ID;
	private static final String OUTSTANDING_SYNC_CREATED = "created";
	
	/**
	 * Copies each top-level key of a JSON object into an Empty as a string. Input without text
	 * gives an empty result, and a parse error stops the copy, keeping the keys already set.
	 */
	public static Empty parseParams(String json) {
		Empty empty = new Empty();
		if (AppUtils.hasText(json)) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				JSONArray names = jsonObject.names();
				for (int i = 0; names != null && i < names.length(); i++) {
					empty.set(names.getString(i), jsonObject.getString(names.getString(i)));
				}
			} catch (JSONException ignored) {}
		}
		return empty;
	}
	
}
