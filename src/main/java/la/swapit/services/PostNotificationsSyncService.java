/*
 * Runs chat sync work one intent at a time on the IntentService worker thread. Each static start
 * method sends an explicit intent with an action string, and onHandleIntent dispatches on that
 * string to one private routine. checkPendingMessageQueue posts locally queued messages through
 * ApiCall and stores the server's copy. It reschedules itself with AlarmManager, carrying a
 * growing backoff multiplier, and starts the all-threads sync when insertIfAbsent for a reply's
 * previous message id returns false. The thread routines fetch message history and save it through
 * PostMessageDbAdapter, clearing out-of-sync marks only for threads whose request did not fail.
 */
package la.swapit.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import debug.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import la.swapit.model.ChatMessage;
import la.swapit.model.ChatThread;
import la.swapit.model.ItemPage;
import la.swapit.model.PostSale;
import la.swapit.chat.PostMessageDbAdapter;
import la.swapit.endpoint.ApiCall;
import la.swapit.endpoint.SwapApi;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PostNotificationsSyncService extends IntentService {

    /**
     * Written by the ApiCall callbacks inside checkPendingMessageQueue and read after its loop;
     * both are reset to false at the start of every pass that reads them, so a value from an
     * earlier intent never decides a later retry.
     */
    private boolean hasUnsynced = false, hasFailed = false;

    public PostNotificationsSyncService() {
        // The name handed to IntentService is used for its worker thread.
        super(PostNotificationsSyncService.class.getSimpleName());
    }

    /**
     * Requests a full download of every message thread; the work runs only when a positive user id
     * is stored in preferences.
     */
    public static void startInitFetchAllMessages(Context context) {
        Intent intent = new Intent(context, PostNotificationsSyncService.class);
        intent.setAction("la.swapit.utils.action.INIT_FETCH_ALL_MESSAGES");
        context.startService(intent);
    }

    /**
     * Sends no backoff extra, so onHandleIntent uses multiplier 1 and a first retry, if one is
     * needed, waits 5000 ms.
     */
    public static void startCheckPendingMessageQueue(Context context) {
        Intent intent = new Intent(context, PostNotificationsSyncService.class);
        intent.setAction("la.swapit.utils.action.CHECK_PENDING_MESSAGE_QUEUE");
        context.startService(intent);
    }

    public static void startCheckAllMessageThreadsInSync(Context context) {
        Intent intent = new Intent(context, PostNotificationsSyncService.class);
        intent.setAction("la.swapit.utils.action.CHECK_ALL_MESSAGE_THREADS_IN_SYNC");
        context.startService(intent);
    }

    /**
     * Both ids travel as long extras and are read back in onHandleIntent with 0 as the default.
     */
    public static void startCheckMessageThreadInSync(Context context, long postId, long userId) {
        Intent intent = new Intent(context, PostNotificationsSyncService.class);
        intent.putExtra("la.swapit.utils.extra.POST_ID", postId);
        intent.putExtra("la.swapit.utils.extra.USER_ID", userId);
        intent.setAction("la.swapit.utils.action.CHECK_MESSAGE_THREAD_IN_SYNC");
        context.startService(intent);
    }

    /**
     * Asks for the post and user details behind a chat thread so they can be upserted locally.
     */
    public static void startFetchPostUserData(Context context, long postId, long userId) {
        Intent intent = new Intent(context, PostNotificationsSyncService.class);
        intent.putExtra("la.swapit.utils.extra.POST_ID", postId);
        intent.putExtra("la.swapit.utils.extra.USER_ID", userId);
        intent.setAction("la.swapit.utils.action.FETCH_POST_USER_DATA");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may deliver a null intent, in which case nothing runs; an action that
        // matches none of the five strings is ignored as well.
        if (intent != null) {
            final String action = intent.getAction();
            if ("la.swapit.utils.action.CHECK_ALL_MESSAGE_THREADS_IN_SYNC".equals(action)) {
                syncAllMessageThreads();
            } else if ("la.swapit.utils.action.CHECK_PENDING_MESSAGE_QUEUE".equals(action)) {
                // The first request from startCheckPendingMessageQueue has no extra, so this is 1;
                // alarms scheduled by checkPendingMessageQueue carry the doubled value.
                final int backoffMultiplier = intent.getIntExtra("la.swapit.utils.extra.BACKOFF_MULTIPLIER", 1);
                checkPendingMessageQueue(backoffMultiplier);
            } else if ("la.swapit.utils.action.CHECK_MESSAGE_THREAD_IN_SYNC".equals(action)) {
                // An intent without these extras yields post 0 and user 0, which are passed on
                // unchanged.
                long postId = intent.getLongExtra("la.swapit.utils.extra.POST_ID", 0);
                long userId = intent.getLongExtra("la.swapit.utils.extra.USER_ID", 0);
                syncMessageThread(postId, userId);
            } else if ("la.swapit.utils.action.INIT_FETCH_ALL_MESSAGES".equals(action)) {
                initFetchAllMessages();
            } else if ("la.swapit.utils.action.FETCH_POST_USER_DATA".equals(action)) {
                long postId = intent.getLongExtra("la.swapit.utils.extra.POST_ID", 0);
                long userId = intent.getLongExtra("la.swapit.utils.extra.USER_ID", 0);
                fetchPostUserData(postId, userId);
            }
        }
    }

    private void checkPendingMessageQueue(int backoffMultiplier) {
        // 0 when no user is stored; the value is passed as the local user id when a sent message
        // is saved.
        final long userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getLong("key_user_id", 0);

        // A fresh adapter per pass; the callbacks below capture this instance.
        final PostMessageDbAdapter messageDb = new PostMessageDbAdapter(getApplicationContext());
        // Re-run service after some time for outstanding messages
        final Intent service = new Intent(this, PostNotificationsSyncService.class);
        // The retry intent uses the same action, so an alarm brings control back to this method
        // with the new multiplier.
        service.setAction("la.swapit.utils.action.CHECK_PENDING_MESSAGE_QUEUE");

        // The next run gets twice this multiplier, so each retry waits twice as long as the
        // previous one, until the multiplier reaches the four-hour cap.
        service.putExtra("la.swapit.utils.extra.BACKOFF_MULTIPLIER", Math.min(backoffMultiplier * 2, 14400000 / 5000));
        // Request code 0 and the same action match the PendingIntent from any earlier pass, and
        // FLAG_UPDATE_CURRENT replaces its extras with the new multiplier.
        final PendingIntent pendingIntent = PendingIntent.getService(this, 0, service, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Drops a retry that is already scheduled; a new alarm is set below only if this pass
        // still needs one, so with no pending messages no retry stays scheduled.
        alarmManager.cancel(pendingIntent);

        if (messageDb.countPendingMessages() > 0) {
            // Clears both flags before the callbacks run.
            hasUnsynced = hasFailed = false;

            if (AppUtils.isNetworkConnected(this)) {
                // One ApiCall per queued row; each anonymous call captures its own pending row.
                for (final PostMessageDbAdapter.PendingMessage pending : messageDb.getPendingMessages()) {

                    new ApiCall<ChatMessage>() {
                        @Override
                        protected ChatMessage fetchData() throws IOException {
                            return fetchMessage();
                        }

                        protected ChatMessage fetchMessage() throws IOException {
                            return SwapApi.getService(PostNotificationsSyncService.this)
                                    .sendMessage(pending.userId, pending.message, pending.postId).execute();
                        }

                        @Override
                        public void onSuccess(ChatMessage result) {
                            Logger.log("sync onSuccess: " + result);
                            if (result != null) {
                                // The queued row is removed and the server's copy stored as SENT
                                // with its server id, sender, type, text, data and creation time,
                                // so the message is not posted again on the next pass.
                                messageDb.deleteMessage(pending.rowId);
                                messageDb.receiveMessage(userId, pending.postId, pending.userId,
                                        result.getPostUser().getId(), result.getId(),
                                        PostMessageDbAdapter.MessageKind.fromName(result.getSender()), result.getSenderId(),
                                        PostMessageDbAdapter.MessageState.SENT, PostMessageDbAdapter.MessageType.fromName(result.getType()), result.getMessage(),
                                        result.getMessageData(), result.getTranslations() != null ? result.getTranslations().toString() : null, result.getCreated().getValue());

                                if (result.getPrevMessageId() != null) {
                                    // When the server names a previous message, its id is inserted
                                    // for this thread if absent; a false return sets hasUnsynced,
                                    // which starts the all-threads sync after the loop.
                                    boolean isInserted = messageDb.insertIfAbsent(pending.postId, pending.userId, result.getPrevMessageId());
                                    if (!isInserted) {
                                        hasUnsynced = true;
                                    }
                                }
                            }
                            Tracker.getInstance().logChatMessageSent("Success");
                        }

                        @Override
                        public void onError(int statusCode, String description, Exception exception) {
                            Logger.log("sync onError: " + statusCode);

                            // A 401 or a 400 removes the queued row so it is never retried; only
                            // the 400 branch also marks the shown message ERROR. Any other status
                            // keeps the row and sets hasFailed, which schedules a retry.
                            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                // clear pending message
                                messageDb.deleteMessage(pending.rowId);
                                Tracker.getInstance().logChatMessageSent("Unauthorized Error");

                            } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                                // clear invalid message
                                messageDb.deleteMessage(pending.rowId);
                                messageDb.updateMessageState(pending.postId, pending.userId, pending.messageId, PostMessageDbAdapter.MessageState.ERROR);
                                Tracker.getInstance().logChatMessageSent("Bad Request Error");

                            } else {
                                hasFailed = true;
                            }
                        }
                    }.execute();
                }

                // Starts a separate intent that reconciles every thread marked out of sync.
                if (hasUnsynced) {
                    startCheckAllMessageThreadsInSync(this);
                }
            } else {
                // With no network nothing is posted and the pass counts as failed.
                hasFailed = true;
            }

            // set alarm to re-try sync if sync failed or there are pending messages
            if (hasFailed || messageDb.countPendingMessages() > 0) {
                if (AppUtils.isNetworkConnected(this)) {
                    Calendar calendar = Calendar.getInstance();
                    // Multiplier 1 waits 5000 ms and 4 waits 20000 ms; from 2880 on the wait stays
                    // at 14400000 ms.
                    calendar.add(Calendar.MILLISECOND, Math.min(backoffMultiplier * 5000, 14400000));
                    // RTC_WAKEUP fires at a wall-clock time and wakes the device to deliver the
                    // service intent.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                } else {
                    // Offline, no alarm is set; ConnectivityService is started instead.
                    ConnectivityService.startConnectivityWatch(this);
                }
            }
        }
    }


    /**
     * Re-downloads one thread's history, but only when the local store reports an outstanding sync
     * for that post and user pair; otherwise no request is made.
     */
    private void syncMessageThread(final long postId, final long userId) {
        final long currentUserId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getLong("key_user_id", 0);
        final PostMessageDbAdapter messageDb = new PostMessageDbAdapter(getApplicationContext());

        Logger.log("sync thread p: " + postId + ", u: " + userId);
        // Skips the network entirely for threads already in sync.
        if (messageDb.hasOutstandingSync(postId, userId)) {

            new ApiCall<ChatThread>() {
                @Override
                protected ChatThread fetchData() throws IOException {
                    return fetchThread();
                }

                protected ChatThread fetchThread() throws IOException {
                    return SwapApi.getService(PostNotificationsSyncService.this)
                            .getMessageHistory(userId, postId).execute();
                }

                @Override
                public void onSuccess(ChatThread result) {
                    if (result != null) {
                        // Saves the fetched thread for the current user, then clears the
                        // out-of-sync mark for just this pair; on error the mark stays, so a later
                        // sync can retry.
                        messageDb.savePost(result, currentUserId);
                        List<PostMessageDbAdapter.PostThread> cleared = new ArrayList<PostMessageDbAdapter.PostThread>(1);
                        cleared.add(new PostMessageDbAdapter.PostThread(postId, userId));
                        messageDb.clearOutOfSync(cleared);
                    }
                }

                @Override
                public void onError(int statusCode, String description, Exception exception) {
                    // Ignore on purpose
                }
            }.execute();
        }
    }

    /**
     * Fetches history for every thread the store marks out of sync, saves all fetched threads in
     * one call, then clears the marks of the threads left in the list.
     */
    private void syncAllMessageThreads() {
        final long userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getLong("key_user_id", 0);
        final PostMessageDbAdapter messageDb = new PostMessageDbAdapter(getApplicationContext());

        final List<ChatThread> savedThreads = new ArrayList<>();
        // This list is also the set passed to clearOutOfSync at the end, so removing an entry
        // keeps that thread marked.
        final List<PostMessageDbAdapter.PostThread> outOfSyncThreads = messageDb.getOutOfSyncThreads();
        Logger.log("out of sync thread size: " + outOfSyncThreads.size());

        // An explicit iterator is kept so onError can remove the current entry through it while
        // the loop is running.
        for (final Iterator<PostMessageDbAdapter.PostThread> iterator = outOfSyncThreads.iterator(); iterator.hasNext(); ) {
            final PostMessageDbAdapter.PostThread thread = iterator.next();

            Logger.log("sync thread p: " + thread.postId + ", u: " + thread.userId);
            new ApiCall<ChatThread>() {
                @Override
                protected ChatThread fetchData() throws IOException {
                    return fetchThread();
                }

                protected ChatThread fetchThread() throws IOException {
                    return SwapApi.getService(PostNotificationsSyncService.this)
                            .getMessageHistory(thread.userId, thread.postId).execute();
                }

                @Override
                public void onSuccess(ChatThread result) {
                    Logger.log("sync onSuccess: " + result);
                    if (result != null) {
                        // Successful results are collected here and written together after the
                        // loop.
                        savedThreads.add(result);
                    }
                }

                @Override
                public void onError(int statusCode, String description, Exception exception) {
                    // A null result on success is not saved, yet its thread stays in the list and
                    // is cleared below.
                    Logger.log("sync onError: " + statusCode);

                    // unable to sync a thread - leave it marked out of sync
                    iterator.remove();
                }
            }.execute();
        }

        // Saves the fetched threads for the stored user id, then clears the marks for every thread
        // still in outOfSyncThreads.
        messageDb.saveAll(savedThreads, userId);
        messageDb.clearOutOfSync(outOfSyncThreads);
    }

    /**
     * Replaces the whole local message store with the server's list of message histories.
     */
    private void initFetchAllMessages() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final long userId = prefs.getLong("key_user_id", 0);

        // No request is made without a stored positive user id.
        if (userId > 0) {
            new ApiCall<List<ChatThread>>() {
                @Override
                protected List<ChatThread> fetchData() throws IOException {
                    return fetchMessages();
                }

                protected List<ChatThread> fetchMessages() throws IOException {
                    ItemPage threadPage = SwapApi.getService(PostNotificationsSyncService.this)
                            .listMessageHistories().execute();
                    // Only the items of the returned page are used.
                    return threadPage.getItems();
                }

                @Override
                public void onSuccess(List<ChatThread> results) {
                    if (results != null) {
                        final PostMessageDbAdapter messageDb = new PostMessageDbAdapter(PostNotificationsSyncService.this.getApplicationContext());
                        // Local data is wiped only after a non-null result arrives, so a failed
                        // request leaves the old store in place.
                        messageDb.clearAll();
                        messageDb.saveAll(results, userId);
                        // The init-fetch flag is turned off only after a successful save; on error
                        // it stays as it was.
                        prefs.edit().putBoolean("key_init_fetch_messages", false).commit();
                    }
                }

                @Override
                public void onError(int statusCode, String description, Exception exception) {
                    // Ignore on purpose
                }
            }.execute();
        }
    }

    /**
     * Requests one post and user pair and upserts the returned details; errors are ignored and
     * leave the store unchanged.
     */
    private void fetchPostUserData(final long postId, final long userId) {
        final PostMessageDbAdapter messageDb = new PostMessageDbAdapter(getApplicationContext());


        Logger.log("fetch post user data with p: " + postId + ", u: " + userId);
        new ApiCall<PostSale>() {
            @Override
            protected PostSale fetchData() throws IOException {
                return fetchPostSale();
            }

            protected PostSale fetchPostSale() throws IOException {
                return SwapApi.getService(PostNotificationsSyncService.this)
                        .requestPost(postId, userId).execute();
            }

            @Override
            public void onSuccess(PostSale result) {
                if (result != null) {
                    // Stores the post id, title and thumbnail, the post owner's name and
                    // thumbnail, and the sale's id, user name, user thumbnail and marked state.
                    messageDb.upsertPost(result.getPostId(), result.getPost().getTitle(), result.getPost().getThumbImageUrl(),
                            result.getPost().getUser().getName(), result.getPost().getUser().getThumbImageUrl(),
                            result.getId(), result.getUser().getName(), result.getUser().getThumbImageUrl(), result.getMarkedState());
                }
            }

            @Override
            public void onError(int statusCode, String description, Exception exception) {
                // Ignore on purpose
            }
        }.execute();
    }
}
