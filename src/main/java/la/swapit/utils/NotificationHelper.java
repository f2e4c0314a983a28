/*
 * Turns unseen chat messages and rows kept in the notification store into Android status-bar
 * notifications, and removes them again. Each kind has a public show method that runs a private
 * builder either on the calling thread or on a new thread. The builder reads unseen rows through a
 * cursor, parses each row's JSON content into an ApiModels type, and skips rows that fail to
 * parse. Grouped kinds post one summary notification, while per-item kinds call a show method once
 * per row. Every tagged notification uses a tag built from an enum name, often with an id
 * appended, and an int id that is that tag's hashCode, so the matching cancel methods can rebuild
 * the same pair. Dismiss and action buttons pass the stored row keys to NotificationReceiver
 * intents, and large icons are fetched through Glide and clipped by frameBitmap.
 */
package la.swapit.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import com.bumptech.glide.Glide;

import debug.log.Logger;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import la.swapit.App;
import la.swapit.CreatePostActivity;
import la.swapit.FollowActivity;
import la.swapit.MainActivity;
import la.swapit.NotificationsActivity;
import la.swapit.PostDetailActivity;
import la.swapit.PostMessagesActivity;
import la.swapit.ProfileActivity;
import la.swapit.R;
import la.swapit.ReferralActivity;
import la.swapit.SplashScreenActivity;
import la.swapit.chat.PostMessageDbAdapter;
import la.swapit.chat.sync.NotificationStore;

import org.json.JSONException;

/**
 * Holds only static methods and no fields. All state lives in the NotificationStore and chat
 * databases and in the notifications already posted, so any method can be called from any thread
 * that may touch those stores.
 */
public class NotificationHelper {

    /**
     * Rebuilds the eleven stored kinds, each with notifyByAlert false, so none of them vibrates or
     * plays a sound. Chat messages are not part of this set and need showMessageNotifications.
     * With sync false, each builder starts its own new thread, so eleven threads run and the order
     * in which the notifications are posted is not fixed.
     */
    public static void showAllNotifications(final Context context, boolean sync) {
        showNewPostNotifications(context, false, sync);
        showStoredNotifications(context, false, sync);
        showRequestNotifications(context, false, sync);
        showLikeNotifications(context, false, sync);
        showSoldPostNotifications(context, false, sync);
        showNotYetSoldNotifications(context, false, sync);
        showCompetingInterestNotifications(context, false, sync);
        showPlatformNotifications(context, false, sync);
        showSwapitAlertNotifications(context, false, sync);
        showFollowNotifications(context, false, sync);
        showFriendJoinedNotifications(context, false, sync);
    }

    /**
     * Removes every per-item notification tied to one post: the likes on it and its sold,
     * not-yet-sold, competing-interest and alert notifications. Sold, not-yet-sold,
     * competing-interest and alert tags carry the post id directly, so they are cancelled by
     * postId below. Like tags carry the liking user's id instead, so the unseen like rows are
     * scanned first to find whose notifications point at this post.
     */
    public static void cancelAllNotifications(final Context context, final long postId) {
        // Like notifications are keyed by the liking user's id; the shown one per user is the
        // last unseen row read for that user.
        Map<Long, Long> shownLikes = new HashMap<>();
        Cursor cursor = new NotificationStore(context).queryUnseenByType(NotificationStore.NotificationType.POST_LIKE);
        // An empty cursor leaves shownLikes empty, and only the post-keyed cancels below run.
        if (cursor.moveToFirst()) {
            int contentIndex = cursor.getColumnIndexOrThrow("content");
            while(!cursor.isAfterLast()) {
                try {
                    // A row whose content fails to parse is skipped silently and does not stop the
                    // scan.
                    ApiModels.PostLike like = new ApiModels.PostLike(cursor.getString(contentIndex));
                    shownLikes.put(like.likeUserId, like.postId);
                } catch (JSONException e) {}
                cursor.moveToNext();
            }
        }
        cursor.close();
        for(Map.Entry<Long, Long> entry : shownLikes.entrySet()) {
            // Example: user 4 likes post 10 and then post 11. The map holds 4→11, so cancelling
            // post 10 leaves user 4's notification in place, because that notification now shows
            // the like on post 11.
            if(entry.getValue() == postId) {
                cancelLikeNotification(context, entry.getKey());
            }
        }
        // These four tags are built from the post id itself, so no lookup is needed before
        // cancelling them.
        cancelPostSoldNotification(context, postId);
        cancelNotYetSoldNotification(context, postId);
        cancelCompetingInterestNotification(context, postId);
        cancelSwapitAlertNotification(context, postId);
    }

    /**
     * With sync true the work runs on the calling thread. Otherwise a new unmanaged thread runs
     * it, and the call returns before any notification is cancelled.
     */
    public static void dispatchStoredNotifications(final Context context, boolean sync) {
        if(sync) {
            dispatchStoredNotifications(context);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    dispatchStoredNotifications(context);
                }
            });
            thread.start();
        }
    }

    /**
     * Walks every unseen stored row of any type and cancels the notification that row maps to,
     * rebuilding each tag from the id parsed out of the row. Types without a case in the switch,
     * such as comments, requests, new posts and follows, are left untouched. A row whose content
     * fails to parse is skipped.
     */
    private static void dispatchStoredNotifications(final Context context) {
        Cursor cursor = new NotificationStore(context).queryUnseen();
        if (cursor.moveToFirst()) {
            int contentIndex = cursor.getColumnIndexOrThrow("content");
            int typeIndex = cursor.getColumnIndexOrThrow("type");

            while(!cursor.isAfterLast()) {
                try {
                    // The stored int code is mapped back to the enum so the switch can pick the
                    // matching ApiModels parser for the content.
                    NotificationStore.NotificationType type = NotificationStore.NotificationType.fromCode(cursor.getInt(typeIndex));
                    switch(type) {
                        case POST_LIKE:
                            // Like notifications are tagged by the liking user, so likeUserId, not
                            // postId, is what the cancel needs.
                            cancelLikeNotification(context, new ApiModels.PostLike(cursor.getString(contentIndex)).likeUserId);
                            break;
                        case POST_SOLD:
                            cancelPostSoldNotification(context, new ApiModels.PostSold(cursor.getString(contentIndex)).postId);
                            break;
                        case POST_NOT_YET_SOLD:
                            cancelNotYetSoldNotification(context, new ApiModels.PostLink(cursor.getString(contentIndex)).postId);
                            break;
                        case COMPETING_INTEREST:
                            cancelCompetingInterestNotification(context, new ApiModels.PostRequestInfo(cursor.getString(contentIndex)).postId);
                            break;
                        case PLATFORM_MESSAGE:
                            cancelPlatformNotification(context, new ApiModels.MessageNotice(cursor.getString(contentIndex)).messageId);
                            break;
                        case SWAPIT_ALERT:
                            cancelSwapitAlertNotification(context, new ApiModels.PostSummary(cursor.getString(contentIndex)).postId);
                            break;
                        case FRIEND_JOINED:
                            cancelFriendJoinedNotification(context, new ApiModels.SocialUser(cursor.getString(contentIndex)).userId);
                            break;
                    }
                } catch (JSONException e) {}
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * With sync false the builder runs on a new thread, which matters because building blocks
     * while avatar images load.
     */
    public static void showMessageNotifications(final Context context, final boolean notifyByAlert, boolean sync) {
        if(sync) {
            buildMessageNotifications(context, notifyByAlert);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    buildMessageNotifications(context, notifyByAlert);
                }
            });
            thread.start();
        }
    }

    /**
     * Collapses all unseen chat messages into a single notification under the POST_USER_MESSAGE
     * tag. Each message adds a line prefixed with the sender's name. Messages are also grouped
     * into conversations keyed by post id and user id, and the number of conversations decides the
     * wording and where a tap leads.
     */
    private static void buildMessageNotifications(final Context context, final boolean notifyByAlert) {
        Map<String, Integer> ongoingConversations = new HashMap<>();
        List<String> recentMessages = new ArrayList<>();
        List<String> recentMessagesSenderAvatar = new ArrayList<>();
        // Starts as the current time, then takes each row's created value in turn, so it ends as
        // the created time of the cursor's last row.
        long recentTime = System.currentTimeMillis();

        PostMessageDbAdapter adapter = new PostMessageDbAdapter(context);

        Cursor cursor = adapter.getUnseenMessages();
        if(cursor.moveToFirst()) {
            int postIdIndex = cursor.getColumnIndexOrThrow("post_id");
            int userIdIndex = cursor.getColumnIndexOrThrow("user_id");
            int senderIdIndex = cursor.getColumnIndexOrThrow("sender_id");
            int userNameIndex = cursor.getColumnIndexOrThrow("user_name");
            int ownerNameIndex = cursor.getColumnIndexOrThrow("owner_name");
            int messageIndex = cursor.getColumnIndexOrThrow("message");
            int userThumbnailIndex = cursor.getColumnIndexOrThrow("user_thumbnail");
            int ownerThumbnailIndex = cursor.getColumnIndexOrThrow("owner_thumbnail");
            int creationIndex = cursor.getColumnIndexOrThrow("created");

            while(!cursor.isAfterLast()) {
                long postId = cursor.getLong(postIdIndex);
                long userId = cursor.getLong(userIdIndex);
                long senderId = cursor.getLong(senderIdIndex);
                // When sender_id equals the row's user_id, the user_name and user_thumbnail
                // columns describe the sender. Otherwise the owner_name and owner_thumbnail
                // columns are used.
                String senderName = cursor.getString(userId == senderId ? userNameIndex : ownerNameIndex);
                String senderThumbnail = cursor.getString(userId == senderId ? userThumbnailIndex : ownerThumbnailIndex);
                // Example: post 7 and user 3 give the key "7_3", which is split on "_" later to
                // get both ids back. Both parts are numeric, so the split always yields exactly
                // two pieces.
                String conversationKey = postId + "_" + userId;

                if (!ongoingConversations.containsKey(conversationKey)) {
                    ongoingConversations.put(conversationKey, 0);
                }
                // Only the number of keys is read later; the per-conversation counts are never
                // shown.
                ongoingConversations.put(conversationKey, ongoingConversations.get(conversationKey) + 1);
                recentMessages.add(senderName + ": " + cursor.getString(messageIndex));
                recentMessagesSenderAvatar.add(senderThumbnail);

                recentTime = cursor.getLong(creationIndex);

                cursor.moveToNext();
            }
        }
        // The cursor is closed and the database released before the notification is built, so no
        // database handle stays open during the blocking avatar download below.
        cursor.close();
        adapter.releaseDatabase();

        // With nothing unseen, any message notification already showing is removed rather than
        // left stale.
        if(recentMessages.isEmpty()) {
            cancelNotification(context, App.NotificationKind.POST_USER_MESSAGE.name());
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                    .setAutoCancel(true)
                    .setWhen(recentTime);
            // The ticker shows the newest line, the last one added. This is the only kind in this
            // class that also plays the default notification sound. Its vibration is a single 200
            // ms pulse.
            if(notifyByAlert) {
                builder = builder
                        .setTicker(recentMessages.get(recentMessages.size() - 1))
                        .setVibrate(new long[] {0, 200})
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            // A single message always means a single conversation, so this branch pairs with the
            // one-conversation branch below.
            if(recentMessages.size() == 1) {
                builder
                        .setContentTitle(context.getResources().getString(R.string.notification_title_new_message))
                        .setContentText(recentMessages.get(0));
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(recentMessages.get(0)));
            } else {
                String title = context.getResources().getString(R.string.notification_title_new_messages);
                // Example: 3 messages in 2 conversations pick the plural-conversations string with
                // arguments (3, 2). 3 messages in one conversation pick the singular string with
                // (3, 1).
                String summary = context.getResources().getString(ongoingConversations.size() > 1 ? R.string.notification_summary_new_messages_conversations : R.string.notification_summary_new_messages_conversation, recentMessages.size(), ongoingConversations.size());
                builder
                        .setContentTitle(title)
                        .setContentText(summary);
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                for(String message : recentMessages) {
                    style.addLine(message);
                }
                style.setSummaryText(summary);
                builder.setStyle(style);
            }

            Intent destinationIntent;
            // Messages from several conversations open the notifications screen on tab 0 instead
            // of a single chat.
            if(ongoingConversations.size() > 1) {
                destinationIntent = new Intent(context, NotificationsActivity.class);
                destinationIntent.putExtra("EXTRA_TAB_POSITION", 0);
                destinationIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", "CHAT_MESSAGE");
            } else {
                // Exactly one conversation exists here, so its key gives the post and user ids for
                // the chat screen. The large icon is the first message's sender avatar, clipped to
                // a circle.
                String identifier = ongoingConversations.keySet().iterator().next();
                long postId = Long.parseLong(identifier.split("_")[0]);
                long userId = Long.parseLong(identifier.split("_")[1]);

                builder.setLargeIcon(loadAvatarBitmap(context, 1, recentMessagesSenderAvatar.get(0)));

                destinationIntent = new Intent(context, PostMessagesActivity.class);
                destinationIntent.putExtra("EXTRA_POST_ID", postId);
                destinationIntent.putExtra("EXTRA_USER_ID", userId);
                destinationIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", "CHAT_MESSAGE");
            }

            // The tag's hash serves as the notify id and as the pending intent request code.
            // cancelNotification(context, name) recomputes the same value, so it removes this
            // notification.
            int notificationId = App.NotificationKind.POST_USER_MESSAGE.name().hashCode();
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            stackBuilder.addNextIntentWithParentStack(destinationIntent);

            // FLAG_UPDATE_CURRENT makes a repost with the same request code replace the extras of
            // the existing pending intent, so a tap follows the latest destination.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                    App.NotificationKind.POST_USER_MESSAGE.name(),
                    notificationId,
                    builder.build());
        }
    }

    /**
     * Despite its name, this method builds only the grouped comment notification, on the caller's
     * thread or a new one.
     */
    public static void showStoredNotifications(final Context context, final boolean notifyByAlert, boolean sync) {
        if(sync) {
            buildCommentNotifications(context, notifyByAlert);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    buildCommentNotifications(context, notifyByAlert);
                }
            });
            thread.start();
        }
    }

    /**
     * Groups unseen comment rows by post into one notification under the COMMENT tag. One post
     * yields a single-post text and opens that post. Several posts yield an inbox list and open
     * the notifications screen. All parsed comment keys go to the delete intent.
     */
    private static void buildCommentNotifications(final Context context, final boolean notifyByAlert) {
        // LinkedHashMap keeps posts in the order they were first seen, which is the order of the
        // inbox lines. pendingComments keeps only the last comment read for each post.
        Map<Long, Integer> pendingThreads = new LinkedHashMap<>();
        Map<Long, ApiModels.PostComment> pendingComments = new HashMap<>();
        ArrayList<String> threadIds = new ArrayList<>();
        int pendingCount = 0;
        String notificationTicker = "";
        long createdAt = System.currentTimeMillis();

        Cursor cursor = new NotificationStore(context).queryUnseenByType(NotificationStore.NotificationType.POST_COMMENT);
        if (cursor.moveToFirst()) {
            int contentIndex = cursor.getColumnIndexOrThrow("content");
            int creationIndex = cursor.getColumnIndexOrThrow("created_at");

            while(!cursor.isAfterLast()) {
                try {
                    ApiModels.PostComment comment = new ApiModels.PostComment(cursor.getString(contentIndex));
                    if(!pendingThreads.containsKey(comment.postId)) {
                        pendingThreads.put(comment.postId, 0);
                    }
                    pendingThreads.put(comment.postId, pendingThreads.get(comment.postId) + 1);
                    pendingComments.put(comment.postId, comment);
                    // Every parsed comment adds its key, even when several comments share a post,
                    // so dismissing covers all of them.
                    threadIds.add(NotificationStore.commentKey(comment.postId, comment.commentId));

                    // Only the cursor's very first row sets the ticker and time. If that row fails
                    // to parse, the ticker stays empty and the time stays at the current moment.
                    if(cursor.isFirst()) {
                        notificationTicker = context.getResources().getString(R.string.notification_content_new_comment, comment.commentUserName, comment.postTitle);
                        createdAt = cursor.getLong(creationIndex);
                    }

                    pendingCount += 1;

                } catch (JSONException e) {}
                cursor.moveToNext();
            }
        }
        cursor.close();

        // When no comment parses, the existing comment notification is cancelled.
        if(pendingThreads.isEmpty()) {
            cancelNotification(context, App.NotificationEvent.COMMENT.name());
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                    .setAutoCancel(true)
                    .setWhen(createdAt);
            if(notifyByAlert) {
                // The pattern waits 0 ms, vibrates 200 ms, pauses 200 ms and vibrates 200 ms
                // again, giving two short pulses.
                builder = builder.setTicker(notificationTicker).setVibrate(new long[] {0, 200, 200, 200});
            }

            Intent destinationIntent;
            // Example: two comments on post 5 and nothing else give {5:2}. This branch then uses
            // the count form of the text with argument 2 and the title of post 5.
            if(pendingThreads.size() == 1) {
                long postId = pendingThreads.keySet().iterator().next();

                if(pendingThreads.get(postId) > 1) {
                    String notificationText = context.getResources().getString(R.string.notification_content_new_comments, pendingThreads.get(postId), pendingComments.get(postId).postTitle);

                    builder
                            .setContentTitle(context.getResources().getString(R.string.notification_title_new_comments))
                            .setContentText(notificationText);
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
                } else {
                    // With exactly one comment, the text names the commenter and the large icon is
                    // that commenter's thumbnail, clipped to a circle.
                    String notificationText = context.getResources().getString(R.string.notification_content_new_comment, pendingComments.get(postId).commentUserName, pendingComments.get(postId).postTitle);

                    builder
                            .setContentTitle(context.getResources().getString(R.string.notification_title_new_comment))
                            .setContentText(notificationText)
                            .setLargeIcon(loadAvatarBitmap(context, 1, pendingComments.get(postId).commentUserThumbnail));
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
                }

                destinationIntent = new Intent(context, PostDetailActivity.class);
                destinationIntent.putExtra("EXTRA_POST_ID", postId);
                destinationIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.POST_COMMENT.name());
            } else {
                // Example: two comments on post 5 and one on post 9 give pendingCount 3 over 2
                // posts. The list then shows a count line for post 5 and a commenter line for post
                // 9.
                String summary = context.getResources().getString(R.string.notification_summary_new_comments_posts, pendingCount, pendingThreads.size());
                builder
                        .setContentTitle(context.getResources().getString(R.string.notification_title_new_comments))
                        .setContentText(summary);

                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                for(long postId : pendingThreads.keySet()) {
                    if(pendingThreads.get(postId) > 1) {
                        style.addLine(context.getResources().getString(R.string.notification_content_new_comments, pendingThreads.get(postId), pendingComments.get(postId).postTitle));
                    } else {
                        style.addLine(context.getResources().getString(R.string.notification_content_new_comment, pendingComments.get(postId).commentUserName, pendingComments.get(postId).postTitle));
                    }
                }
                style.setSummaryText(summary);
                builder.setStyle(style);

                // Tab 1 of the notifications screen is the target used by comments, requests and
                // grouped new posts.
                destinationIntent = new Intent(context, NotificationsActivity.class);
                destinationIntent.putExtra("EXTRA_TAB_POSITION", 1);
                destinationIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.POST_COMMENT.name());
            }

            int notificationId = App.NotificationEvent.COMMENT.name().hashCode();
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            stackBuilder.addNextIntentWithParentStack(destinationIntent);

            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            // The delete intent carries every comment key collected above, so the receiver can act
            // on all of those rows when the user swipes the notification away.
            builder.setDeleteIntent(NotificationReceiver.notificationCanceledIntent(context, threadIds, NotificationStore.NotificationType.POST_COMMENT));

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                    App.NotificationEvent.COMMENT.name(),
                    notificationId,
                    builder.build());
        }
    }

    /**
     * With sync false the builder runs on a new thread, so price formatting and the avatar load
     * happen off the caller.
     */
    public static void showNewPostNotifications(final Context context, final boolean notifyByAlert, boolean sync) {
        if(sync) {
            buildNewPostNotifications(context, notifyByAlert);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    buildNewPostNotifications(context, notifyByAlert);
                }
            });
            thread.start();
        }
    }

    /**
     * Groups unseen new-post rows into one notification under the NEW_POST tag. Each post becomes
     * a line of price and title. Sellers are tracked so that a follow-seller action appears only
     * when exactly one seller is involved.
     */
    private static void buildNewPostNotifications(final Context context, final boolean notifyByAlert) {
        // Keyed by seller id with the last name seen, so its size is the number of distinct
        // sellers.
        Map<Long, String> pendingPeers = new HashMap<>();
        List<String> pendingPosts = new ArrayList<>();
        ArrayList<String> postIds = new ArrayList<>();
        String notificationTicker = "";
        long recentPostId = 0;
        String recentAvatar = null;
        long createdAt = System.currentTimeMillis();

        Cursor cursor = new NotificationStore(context).queryUnseenByType(NotificationStore.NotificationType.NEW_POST);
        if (cursor.moveToFirst()) {
            int contentIndex = cursor.getColumnIndexOrThrow("content");
            int creationIndex = cursor.getColumnIndexOrThrow("created_at");

            // A single NumberFormat for the default locale formats every price in the loop. For
            // example, 1234.5 shows as "1,234.5" in an English locale.
            NumberFormat formatter = NumberFormat.getInstance();

            while(!cursor.isAfterLast()) {
                try {
                    ApiModels.PostDetails post = new ApiModels.PostDetails(cursor.getString(contentIndex));
                    String currencySymbol = CurrencyLocale.getCurrencySymbol(post.currencyCode);

                    pendingPeers.put(post.postUserId, post.postUserName);
                    // Each line reads currency symbol, formatted price, a space and the title. For
                    // example, a symbol "$" with price 20 gives "$20 Bike".
                    pendingPosts.add(currencySymbol + formatter.format(post.price) + " " + post.postTitle);
                    postIds.add(NotificationStore.postKey(post.postId));

                    // The first row that parses alone supplies the ticker, the post opened on tap,
                    // the avatar and the timestamp.
                    if(pendingPosts.size() == 1) {
                        notificationTicker = context.getResources().getString(R.string.notification_content_new_post, currencySymbol + formatter.format(post.price), post.postTitle);
                        recentPostId = post.postId;
                        recentAvatar = post.thumbnail;
                        createdAt = cursor.getLong(creationIndex);
                    }

                } catch (JSONException e) {}

                cursor.moveToNext();
            }
        }
        cursor.close();

        if(pendingPosts.isEmpty()) {
            cancelNotification(context, App.NotificationKind.NEW_POST.name());
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                    .setAutoCancel(true)
                    .setWhen(createdAt);
            if(notifyByAlert) {
                builder = builder.setTicker(notificationTicker).setVibrate(new long[] {0, 200, 200, 200});
            }

            Intent destinationIntent;
            // With one post, the content text repeats the ticker string, and the summary under the
            // list names the seller.
            if(pendingPosts.size() == 1) {
                builder
                        .setContentTitle(context.getResources().getString(R.string.notification_title_new_post))
                        .setContentText(notificationTicker);

                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                style.addLine(notificationTicker);
                style.setSummaryText(context.getResources().getString(R.string.notification_summary_new_post_user, pendingPeers.values().iterator().next()));
                builder.setStyle(style);

                // The follow action carries the seller id and the post keys, so following can also
                // settle those stored rows.
                builder.addAction(R.drawable.ic_follow_user, context.getResources().getString(R.string.action_follow_seller), NotificationReceiver.followUsersByIdIntent(context, pendingPeers.keySet().iterator().next(), postIds, NotificationStore.NotificationType.NEW_POST));
                // Post thumbnails use shape 3, a rounded rectangle, while people's avatars
                // elsewhere use shape 1, a circle.
                builder.setLargeIcon(loadAvatarBitmap(context, 3, recentAvatar));

                destinationIntent = new Intent(context, PostDetailActivity.class);
                destinationIntent.putExtra("EXTRA_POST_ID", recentPostId);
                destinationIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.NEW_POST.name());
            } else {
                String summary;
                // Several sellers get only a count summary and no follow action, because there is
                // no single seller to follow. One seller with several posts still gets the action,
                // carrying every post key.
                if(pendingPeers.size() > 1) {
                    summary = context.getResources().getString(R.string.notification_summary_new_posts_users, pendingPosts.size(), pendingPeers.size());
                } else {
                    summary = context.getResources().getString(R.string.notification_summary_new_posts_user, pendingPosts.size(), pendingPeers.values().iterator().next());
                    builder.addAction(R.drawable.ic_follow_user, context.getResources().getString(R.string.action_follow_seller), NotificationReceiver.followUsersByIdIntent(context, pendingPeers.keySet().iterator().next(), postIds, NotificationStore.NotificationType.NEW_POST));
                }
                builder
                        .setContentTitle(context.getResources().getString(R.string.notification_title_new_posts))
                        .setContentText(summary);
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                for(String post : pendingPosts) {
                    style.addLine(post);
                }
                style.setSummaryText(summary);
                builder.setStyle(style);

                destinationIntent = new Intent(context, NotificationsActivity.class);
                destinationIntent.putExtra("EXTRA_TAB_POSITION", 1);
                destinationIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.NEW_POST.name());
            }

            int notificationId = App.NotificationKind.NEW_POST.name().hashCode();
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            stackBuilder.addNextIntentWithParentStack(destinationIntent);

            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            // Dismissing passes every collected post key, whichever branch was taken.
            builder.setDeleteIntent(NotificationReceiver.notificationCanceledIntent(context, postIds, NotificationStore.NotificationType.NEW_POST));

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                    App.NotificationKind.NEW_POST.name(),
                    notificationId,
                    builder.build());
        }
    }

    /**
     * With sync false the builder runs on a new thread; otherwise it runs on the caller's thread.
     */
    public static void showRequestNotifications(final Context context, final boolean notifyByAlert, boolean sync) {
        if(sync) {
            buildRequestNotifications(context, notifyByAlert);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    buildRequestNotifications(context, notifyByAlert);
                }
            });
            thread.start();
        }
    }

    /**
     * Groups unseen interest requests by post into one notification under the REQUEST tag. One
     * post opens the chat with the first requester. Several posts open the notifications screen
     * with one line per post.
     */
    private static void buildRequestNotifications(final Context context, final boolean notifyByAlert) {
        // Per-post counts stay in first-seen order for the inbox lines. The title and
        // requester-name maps keep the last value read for each post.
        Map<Long, Integer> pendingRequests = new LinkedHashMap<>();
        Map<Long, String> pendingTitles = new HashMap<>();
        Map<Long, String> pendingRequestUsers = new HashMap<>();
        ArrayList<String> requestIds = new ArrayList<>();
        ApiModels.PostRequest recentRequest = null;
        long createdAt = System.currentTimeMillis();
        int pendingCount = 0;

        Cursor cursor = new NotificationStore(context).queryUnseenByType(NotificationStore.NotificationType.POST_REQUEST);
        if (cursor.moveToFirst()) {
            int contentIndex = cursor.getColumnIndexOrThrow("content");
            int creationIndex = cursor.getColumnIndexOrThrow("created_at");

            while(!cursor.isAfterLast()) {
                try {
                    ApiModels.PostRequest request = new ApiModels.PostRequest(cursor.getString(contentIndex));
                    if(!pendingRequests.containsKey(request.postId)) {
                        pendingRequests.put(request.postId, 0);
                    }
                    pendingRequests.put(request.postId, pendingRequests.get(request.postId) + 1);
                    pendingTitles.put(request.postId, request.postTitle);
                    pendingRequestUsers.put(request.postId, request.requestUserName);
                    // Keys combine the post id and the requester id, so two requests on the same
                    // post from different users stay distinct.
                    requestIds.add(NotificationStore.requestKey(request.postId, request.requestUserId));

                    // recentRequest comes only from the first row that parses. The ticker and the
                    // single-post branch read it.
                    if(recentRequest == null) {
                        recentRequest = request;
                        createdAt = cursor.getLong(creationIndex);
                    }

                    pendingCount += 1;

                } catch (JSONException e) {}
                cursor.moveToNext();
            }
        }
        cursor.close();

        if(pendingRequests.isEmpty()) {
            cancelNotification(context, App.NotificationEvent.REQUEST.name());
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                    .setAutoCancel(true)
                    .setWhen(createdAt);
            if(notifyByAlert) {
                // recentRequest cannot be null here, because a non-empty pendingRequests means at
                // least one row parsed and set it.
                builder = builder.setTicker(context.getResources().getString(R.string.notification_content_new_interest, recentRequest.requestUserName, recentRequest.postTitle)).setVibrate(new long[] {0, 200, 200, 200});
            }

            Intent destinationIntent;
            // With one post, its key equals recentRequest.postId.
            if(pendingRequests.size() == 1) {
                if(pendingRequests.get(recentRequest.postId) > 1) {
                    String notificationText = context.getResources().getString(R.string.notification_content_new_interests, pendingRequests.get(recentRequest.postId), pendingTitles.get(recentRequest.postId));

                    builder
                            .setContentTitle(context.getResources().getString(R.string.notification_title_new_interests))
                            .setContentText(notificationText);
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
                } else {
                    String notificationText = context.getResources().getString(R.string.notification_content_new_interest, recentRequest.requestUserName, recentRequest.postTitle);

                    builder
                            .setContentTitle(context.getResources().getString(R.string.notification_title_new_interest))
                            .setContentText(notificationText)
                            .setLargeIcon(loadAvatarBitmap(context, 3, recentRequest.postThumbnail));
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
                }

                // The tap always opens the chat with recentRequest's requester, even when the post
                // has several requests.
                destinationIntent = new Intent(context, PostMessagesActivity.class);
                destinationIntent.putExtra("EXTRA_POST_ID", recentRequest.postId);
                destinationIntent.putExtra("EXTRA_USER_ID", recentRequest.requestUserId);
                destinationIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.POST_REQUEST.name());
            } else {
                // Example: three requests spread over two posts give the summary arguments (3, 2).
                String summary = context.getResources().getString(R.string.notification_summary_new_interests_posts, pendingCount, pendingRequests.size());
                builder
                        .setContentTitle(context.getResources().getString(R.string.notification_title_new_interests))
                        .setContentText(summary);

                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                for(long postId : pendingRequests.keySet()) {
                    if(pendingRequests.get(postId) > 1) {
                        style.addLine(context.getResources().getString(R.string.notification_content_new_interests, pendingRequests.get(postId), pendingTitles.get(postId)));
                    } else {
                        // A post with one request shows that requester's name, taken from the last
                        // row read for the post.
                        style.addLine(context.getResources().getString(R.string.notification_content_new_interest, pendingRequestUsers.get(postId), pendingTitles.get(postId)));
                    }
                }
                style.setSummaryText(summary);
                builder.setStyle(style);

                destinationIntent = new Intent(context, NotificationsActivity.class);
                destinationIntent.putExtra("EXTRA_TAB_POSITION", 1);
                destinationIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.POST_REQUEST.name());
            }

            int notificationId = App.NotificationEvent.REQUEST.name().hashCode();
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            stackBuilder.addNextIntentWithParentStack(destinationIntent);

            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            builder.setDeleteIntent(NotificationReceiver.notificationCanceledIntent(context, requestIds, NotificationStore.NotificationType.POST_REQUEST));

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                    App.NotificationEvent.REQUEST.name(),
                    notificationId,
                    builder.build());
        }
    }

    /**
     * With sync false the builder runs on a new thread; otherwise it runs on the caller's thread.
     */
    public static void showFollowNotifications(final Context context, final boolean notifyByAlert, boolean sync) {
        if(sync) {
            buildFollowNotifications(context, notifyByAlert);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    buildFollowNotifications(context, notifyByAlert);
                }
            });
            thread.start();
        }
    }

    /**
     * Collects unseen follow rows into one notification under the USER_FOLLOW tag. One follower
     * opens that follower's profile. Several followers open the follow list. A follow or
     * follow-all action is offered only if some follower is not already followed back.
     */
    private static void buildFollowNotifications(final Context context, final boolean notifyByAlert) {
        ArrayList<ApiModels.FollowedUser> pendingUsers = new ArrayList<>();
        ArrayList<String> followIds = new ArrayList<>();
        // Any parsed row with followingBack false flips this to false, and that is what adds the
        // follow action. With no rows it stays true, but then no notification is posted.
        boolean isFollowedByAll = true;
        long createdAt = System.currentTimeMillis();

        Cursor cursor = new NotificationStore(context).queryUnseenByType(NotificationStore.NotificationType.USER_FOLLOW);
        if (cursor.moveToFirst()) {
            int contentIndex = cursor.getColumnIndexOrThrow("content");
            int creationIndex = cursor.getColumnIndexOrThrow("created_at");

            while(!cursor.isAfterLast()) {
                try {
                    ApiModels.FollowedUser user = new ApiModels.FollowedUser(cursor.getString(contentIndex));
                    pendingUsers.add(user);
                    followIds.add(NotificationStore.followKey(user.userId, user.followedUserId));
                    if(!user.followingBack) {
                        isFollowedByAll = false;
                    }

                    // Only the cursor's first row sets the time. If that row fails to parse, the
                    // current time is kept.
                    if(cursor.isFirst()) {
                        createdAt = cursor.getLong(creationIndex);
                    }

                } catch (JSONException e) {}
                cursor.moveToNext();
            }
        }
        cursor.close();

        if(pendingUsers.isEmpty()) {
            cancelNotification(context, App.NotificationKind.USER_FOLLOW.name());
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                    .setAutoCancel(true)
                    .setWhen(createdAt);
            if(notifyByAlert) {
                // Only vibration depends on notifyByAlert here. The ticker is set in both branches
                // below whatever its value.
                builder = builder.setVibrate(new long[] {0, 200, 200, 200});
            }

            // Unlike most kinds, these intents are added without a parent stack. The screen to go
            // up to is passed in the EXTRA_UP_NAVIGATION extra instead.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            if(pendingUsers.size() == 1) {
                String title = context.getResources().getString(R.string.notification_title_new_follower);
                String notificationText = context.getResources().getString(R.string.notification_content_new_follower, pendingUsers.get(0).userName);

                builder
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(notificationText)
                        .setLargeIcon(loadAvatarBitmap(context, 1, pendingUsers.get(0).userThumbnail));
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));

                if(!isFollowedByAll) {
                    builder.addAction(R.drawable.ic_follow_user, context.getResources().getString(R.string.action_follow), NotificationReceiver.followUsersByIdIntent(context, pendingUsers.get(0).userId, followIds, NotificationStore.NotificationType.USER_FOLLOW));
                }

                Intent profileIntent = new Intent(context, ProfileActivity.class);
                profileIntent.putExtra("EXTRA_USER_ID", pendingUsers.get(0).userId);
                profileIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.USER_FOLLOW.name());
                profileIntent.putExtra("EXTRA_UP_NAVIGATION", new Intent(context, MainActivity.class));

                stackBuilder.addNextIntent(profileIntent);
            } else {
                // Example: followers A, B and C give latestUser "C" and otherUsers "A, B", because
                // the comma is added only before the last of the earlier names.
                String latestUser = pendingUsers.get(pendingUsers.size() - 1).userName;
                String otherUsers = "";
                for(int i = 0; i < pendingUsers.size() - 1; i++) {
                    otherUsers += pendingUsers.get(i).userName;
                    if(i < pendingUsers.size() - 2) {
                        otherUsers += ", ";
                    }
                }

                // The follower count goes into the title, for example 3 for three followers.
                String title = context.getResources().getString(R.string.notification_title_new_followers, pendingUsers.size());
                String summary = context.getResources().getString(R.string.notification_content_new_followers, otherUsers, latestUser);
                builder
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(summary);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(summary));


                if(!isFollowedByAll) {
                    // User ids are passed as strings. The follow keys go along so the receiver can
                    // act on the same stored rows.
                    ArrayList<String> userIds = new ArrayList<>(pendingUsers.size());
                    for (ApiModels.FollowedUser user : pendingUsers) {
                        userIds.add(String.valueOf(user.userId));
                    }
                    builder.addAction(R.drawable.ic_follow_user, context.getResources().getString(R.string.action_follow_all), NotificationReceiver.followUsersNotificationIntent(context, userIds, followIds, NotificationStore.NotificationType.USER_FOLLOW));
                }

                Intent followIntent = new Intent(context, FollowActivity.class);
                // Opens tab 0 of the follow screen for the first row's followedUserId, and up
                // navigation leads to that user's profile.
                followIntent.putExtra("EXTRA_USER_ID", pendingUsers.get(0).followedUserId);
                followIntent.putExtra("EXTRA_TAB_POSITION", 0);
                followIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.USER_FOLLOW.name());
                followIntent.putExtra("EXTRA_UP_NAVIGATION", new Intent(context, ProfileActivity.class).putExtra("EXTRA_USER_ID", pendingUsers.get(0).followedUserId));

                stackBuilder.addNextIntent(followIntent);
            }

            // The tag hash is the request code and the notify id; cancelNotification(context,
            // name) recomputes the same value.
            int notificationId = App.NotificationKind.USER_FOLLOW.name().hashCode();
            builder.setContentIntent(stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setDeleteIntent(NotificationReceiver.notificationCanceledIntent(context, followIds, NotificationStore.NotificationType.USER_FOLLOW));

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                    App.NotificationKind.USER_FOLLOW.name(),
                    notificationId,
                    builder.build());
        }
    }

    /**
     * With sync false the builder runs on a new thread; otherwise it runs on the caller's thread.
     */
    public static void showSoldPostNotifications(final Context context, final boolean notifyByAlert, boolean sync) {
        if(sync) {
            buildSoldNotifications(context, notifyByAlert);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    buildSoldNotifications(context, notifyByAlert);
                }
            });
            thread.start();
        }
    }

    /**
     * Goes through every unseen sold row and posts or removes one notification per post.
     * notifyByAlert is a local copy, so clearing it affects only later rows of this call.
     */
    private static void buildSoldNotifications(final Context context, boolean notifyByAlert) {
        Cursor cursor = new NotificationStore(context).queryUnseenByType(NotificationStore.NotificationType.POST_SOLD);
        if (cursor.moveToFirst()) {
            int contentIndex = cursor.getColumnIndexOrThrow("content");
            int creationIndex = cursor.getColumnIndexOrThrow("created_at");

            while(!cursor.isAfterLast()) {
                try {
                    ApiModels.PostSold postSold = new ApiModels.PostSold(cursor.getString(contentIndex));

                    // Only rows whose stateChanged string equals the SOLD enum name are shown. Any
                    // other state cancels that post's notification, so a listing that changed back
                    // stops showing as sold.
                    if(App.ListingStatus.SOLD.name().equals(postSold.stateChanged)) {
                        showPostSoldNotification(context, postSold, cursor.getLong(creationIndex), notifyByAlert);
                        notifyByAlert = false; // do not vibrate on subsequent messages
                    } else {
                        cancelNotification(context, App.NotificationEvent.CONTENT_UPDATE.name() + postSold.postId);
                    }

                } catch (JSONException e) {}
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Posts under the tag CONTENT_UPDATE plus the post id, so post 42 gets "CONTENT_UPDATE42" and
     * its hash. A later row for the same post replaces the earlier notification instead of adding
     * a second one.
     */
    private static void showPostSoldNotification(Context context, ApiModels.PostSold post, long createdAt, boolean notifyByAlert) {
        String notificationName = App.NotificationEvent.CONTENT_UPDATE.name() + post.postId;
        int notificationId = notificationName.hashCode();

        String currencySymbol = CurrencyLocale.getCurrencySymbol(post.currencyCode);
        String title = context.getResources().getString(R.string.notification_title_post_sold);
        // The price is the currency symbol followed by the default-locale formatted number, passed
        // with the title into the sold text.
        String text = context.getResources().getString(R.string.notification_content_post_sold, currencySymbol + NumberFormat.getInstance().format(post.price), post.postTitle);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(loadAvatarBitmap(context, 3, post.thumbnail))
                .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(createdAt)
                .setStyle(style)
                .setAutoCancel(true);
        if(notifyByAlert) {
            builder = builder.setTicker(title + " - " + text).setVibrate(new long[]{0, 200, 200, 200});
        }

        Intent destinationIntent = new Intent(context, PostDetailActivity.class);
        destinationIntent.putExtra("EXTRA_POST_ID", post.postId);
        destinationIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.POST_SOLD.name());
        PendingIntent resultPendingIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(destinationIntent)
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        // The follow action and the delete intent below pass the same postSoldKey(post.postId) key, so
        // either one acts on the same stored row.
        builder.addAction(R.drawable.ic_follow_user, context.getResources().getString(R.string.action_follow_seller), NotificationReceiver.followUserWithIdIntent(context, post.postUserId, NotificationStore.postSoldKey(post.postId), NotificationStore.NotificationType.POST_SOLD));

        builder.setContentIntent(resultPendingIntent);
        builder.setDeleteIntent(NotificationReceiver.notificationCanceledForIdIntent(context, NotificationStore.postSoldKey(post.postId), NotificationStore.NotificationType.POST_SOLD));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                notificationName,
                notificationId,
                builder.build());
    }

    /**
     * Rebuilds the same tag and hash used when the sold notification was posted, so only that
     * post's notification is removed.
     */
    public static void cancelPostSoldNotification(final Context context, long postId) {
        String notificationName = App.NotificationEvent.CONTENT_UPDATE.name() + postId;
        cancelNotification(context, notificationName, notificationName.hashCode());
    }

    /**
     * With sync false the builder runs on a new thread; otherwise it runs on the caller's thread.
     */
    public static void showNotYetSoldNotifications(final Context context, final boolean notifyByAlert, boolean sync) {
        if(sync) {
            buildNotYetSoldNotifications(context, notifyByAlert);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    buildNotYetSoldNotifications(context, notifyByAlert);
                }
            });
            thread.start();
        }
    }

    /**
     * Every parsed unseen not-yet-sold row posts its own notification. notifyByAlert is cleared
     * only after a successful post, so the first row that parses is the one that alerts.
     */
    private static void buildNotYetSoldNotifications(final Context context, boolean notifyByAlert) {
        Cursor cursor = new NotificationStore(context).queryUnseenByType(NotificationStore.NotificationType.POST_NOT_YET_SOLD);
        if (cursor.moveToFirst()) {
            int contentIndex = cursor.getColumnIndexOrThrow("content");
            int creationIndex = cursor.getColumnIndexOrThrow("created_at");

            while(!cursor.isAfterLast()) {
                try {
                    // The time is read before the content is parsed. A row that fails to parse
                    // throws, skips the post and leaves notifyByAlert unchanged for the next row.
                    long createdAt = cursor.getLong(creationIndex);
                    showNotYetSoldNotification(context, new ApiModels.PostLink(cursor.getString(contentIndex)), createdAt, notifyByAlert);
                    notifyByAlert = false; // do not vibrate on subsequent messages
                } catch (JSONException e) {}
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * The tag comes from App.SaleState.NOT_YET_SOLD, not from NotificationEvent, plus the post id,
     * giving one notification per post. Two actions are offered: marking the post sold and sharing
     * it with its title and web URL.
     */
    private static void showNotYetSoldNotification(Context context, ApiModels.PostLink post, long createdAt, boolean notifyByAlert) {
        String notificationName = App.SaleState.NOT_YET_SOLD.name() + post.postId;
        int notificationId = notificationName.hashCode();

        String title = context.getResources().getString(R.string.notification_title_post_action_not_yet_sold);
        String text = context.getResources().getString(R.string.notification_content_post_action_not_yet_sold, post.postTitle);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(loadAvatarBitmap(context, 3, post.postThumbnail))
                .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(createdAt)
                .addAction(R.drawable.ic_sold_white, context.getResources().getString(R.string.action_sold), NotificationReceiver.markSoldIntent(context, post.postId))
                .addAction(R.drawable.ic_share, context.getResources().getString(R.string.action_share), NotificationReceiver.sharePostIntent(context, post.postId, post.postTitle, post.postWebUrl))
                .setStyle(style)
                .setAutoCancel(true);
        if(notifyByAlert) {
            builder = builder.setTicker(title + " - " + text).setVibrate(new long[] {0, 200, 200, 200});
        }

        Intent destinationIntent = new Intent(context, PostDetailActivity.class);
        destinationIntent.putExtra("EXTRA_POST_ID", post.postId);
        destinationIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.POST_NOT_YET_SOLD.name());
        PendingIntent resultPendingIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(destinationIntent)
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
        builder.setDeleteIntent(NotificationReceiver.notificationCanceledForIdIntent(context, NotificationStore.notYetSoldKey(post.postId), NotificationStore.NotificationType.POST_NOT_YET_SOLD));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                notificationName,
                notificationId,
                builder.build());
    }

    /**
     * Uses the same SaleState-based tag and its hash, so it matches what
     * showNotYetSoldNotification posted.
     */
    public static void cancelNotYetSoldNotification(final Context context, long postId) {
        String notificationName = App.SaleState.NOT_YET_SOLD.name() + postId;
        cancelNotification(context, notificationName, notificationName.hashCode());
    }

    /**
     * With sync false the builder runs on a new thread; otherwise it runs on the caller's thread.
     */
    public static void showLikeNotifications(final Context context, final boolean notifyByAlert, boolean sync) {
        if(sync) {
            buildLikeNotifications(context, notifyByAlert);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    buildLikeNotifications(context, notifyByAlert);
                }
            });
            thread.start();
        }
    }

    /**
     * Posts one notification per parsed unseen like row. Tags are keyed by the liking user, so
     * later rows from the same user replace earlier ones, leaving the last row read visible.
     */
    private static void buildLikeNotifications(final Context context, boolean notifyByAlert) {
        Cursor cursor = new NotificationStore(context).queryUnseenByType(NotificationStore.NotificationType.POST_LIKE);
        if (cursor.moveToFirst()) {
            int contentIndex = cursor.getColumnIndexOrThrow("content");
            int creationIndex = cursor.getColumnIndexOrThrow("created_at");

            while(!cursor.isAfterLast()) {
                try {
                    long createdAt = cursor.getLong(creationIndex);
                    showPostLikeNotification(context, new ApiModels.PostLike(cursor.getString(contentIndex)), createdAt, notifyByAlert);
                    notifyByAlert = false; // do not vibrate on subsequent messages
                } catch (JSONException e) {}
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Tag LIKE plus likeUserId gives one notification per liking user, whatever the post. The
     * existing notification under that pair is cancelled first, so the post below creates a new
     * entry rather than updating the old one in place.
     */
    private static void showPostLikeNotification(Context context, ApiModels.PostLike post, long createdAt, boolean notifyByAlert) {
        String notificationName = App.NotificationEvent.LIKE.name() + post.likeUserId;
        int notificationId = notificationName.hashCode();

        cancelNotification(context, notificationName, notificationId);

        String title = context.getResources().getString(R.string.notification_title_post_new_like);
        String text = context.getResources().getString(R.string.notification_content_post_new_like, post.likeUserName, post.postTitle);

        // This profile intent backs the Profile action button. Unlike the tap intent, it carries
        // no EXTRA_VIA_NOTIFICATION_TYPE.
        Intent destinationIntent = new Intent(context, ProfileActivity.class);
        destinationIntent.putExtra("EXTRA_USER_ID", post.likeUserId);

        PendingIntent resultPendingIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(destinationIntent)
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        // The share action carries the liking user's id along with the post's id, title and URL.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(loadAvatarBitmap(context, 1, post.likeUserThumbnail))
                .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(createdAt)
                .addAction(R.drawable.ic_profile_white, context.getResources().getString(R.string.action_profile), resultPendingIntent)
                .addAction(R.drawable.ic_share, context.getResources().getString(R.string.action_share), NotificationReceiver.sharePostWithUserIntent(context, post.postId, post.postTitle, post.postWebUrl, post.likeUserId))
                .setStyle(style)
                .setAutoCancel(true);
        if(notifyByAlert) {
            builder = builder.setTicker(title + " - " + text).setVibrate(new long[] {0, 200, 200, 200});
        }

        // Tapping the body opens the liked post. This pending intent and the profile one share the
        // request code but target different activities.
        Intent postIntent = new Intent(context, PostDetailActivity.class);
        postIntent.putExtra("EXTRA_POST_ID", post.postId);
        postIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.POST_LIKE.name());
        PendingIntent postPendingIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(postIntent)
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(postPendingIntent);
        // The delete key combines the post id and the liker's id, which is finer than the tag,
        // keyed by liker alone.
        builder.setDeleteIntent(NotificationReceiver.notificationCanceledForIdIntent(context, NotificationStore.likeKey(post.postId, post.likeUserId), NotificationStore.NotificationType.POST_LIKE));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                notificationName,
                notificationId,
                builder.build());
    }

    /**
     * The argument is appended to the LIKE tag just as showPostLikeNotification appends
     * likeUserId. To match, callers pass a liking user's id, as cancelAllNotifications and
     * dispatchStoredNotifications do.
     */
    public static void cancelLikeNotification(final Context context, long postId) {
        String notificationName = App.NotificationEvent.LIKE.name() + postId;
        cancelNotification(context, notificationName, notificationName.hashCode());
    }

    /**
     * With sync false the builder runs on a new thread; otherwise it runs on the caller's thread.
     */
    public static void showCompetingInterestNotifications(final Context context, final boolean notifyByAlert, boolean sync) {
        if(sync) {
            buildCompetingInterestNotifications(context, notifyByAlert);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    buildCompetingInterestNotifications(context, notifyByAlert);
                }
            });
            thread.start();
        }
    }

    /**
     * Posts one notification per parsed unseen competing-interest row. Only the first row that
     * parses alerts, and rows for the same post replace each other.
     */
    private static void buildCompetingInterestNotifications(final Context context, boolean notifyByAlert) {
        Cursor cursor = new NotificationStore(context).queryUnseenByType(NotificationStore.NotificationType.COMPETING_INTEREST);
        if (cursor.moveToFirst()) {
            int contentIndex = cursor.getColumnIndexOrThrow("content");
            int creationIndex = cursor.getColumnIndexOrThrow("created_at");

            while(!cursor.isAfterLast()) {
                try {
                    long createdAt = cursor.getLong(creationIndex);
                    showCompetingInterestNotification(context, new ApiModels.PostRequestInfo(cursor.getString(contentIndex)), createdAt, notifyByAlert);
                    notifyByAlert = false; // do not vibrate on subsequent messages
                } catch (JSONException e) {}
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Tag COMPETING_INTEREST plus the post id gives one notification per post. The delete key also
     * includes the requester id, so it names the exact stored row behind the notification now
     * showing.
     */
    private static void showCompetingInterestNotification(Context context, ApiModels.PostRequestInfo post, long createdAt, boolean notifyByAlert) {
        String notificationName = App.NotificationEvent.COMPETING_INTEREST.name() + post.postId;
        int notificationId = notificationName.hashCode();

        String title = context.getResources().getString(R.string.notification_title_post_competing_interest);
        String text = context.getResources().getString(R.string.notification_content_post_competing_interest, post.postTitle);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(loadAvatarBitmap(context, 3, post.postThumbnail))
                .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(createdAt)
                .setStyle(style)
                .setAutoCancel(true);
        if(notifyByAlert) {
            builder = builder.setTicker(title + " - " + text).setVibrate(new long[] {0, 200, 200, 200});
        }

        Intent destinationIntent = new Intent(context, PostDetailActivity.class);
        destinationIntent.putExtra("EXTRA_POST_ID", post.postId);
        destinationIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.COMPETING_INTEREST.name());
        PendingIntent resultPendingIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(destinationIntent)
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
        builder.setDeleteIntent(NotificationReceiver.notificationCanceledForIdIntent(context, NotificationStore.competingInterestKey(post.postId, post.requestUserId), NotificationStore.NotificationType.COMPETING_INTEREST));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                notificationName,
                notificationId,
                builder.build());
    }

    /**
     * Rebuilds the COMPETING_INTEREST tag for the post and its hash, matching the posting side.
     */
    public static void cancelCompetingInterestNotification(final Context context, long postId) {
        String notificationName = App.NotificationEvent.COMPETING_INTEREST.name() + postId;
        cancelNotification(context, notificationName, notificationName.hashCode());
    }

    /**
     * With sync false the builder runs on a new thread; otherwise it runs on the caller's thread.
     */
    public static void showPlatformNotifications(final Context context, final boolean notifyByAlert, boolean sync) {
        if(sync) {
            buildPlatformNotifications(context, notifyByAlert);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    buildPlatformNotifications(context, notifyByAlert);
                }
            });
            thread.start();
        }
    }

    /**
     * Posts one notification per parsed unseen platform message, passing the message id, text and
     * action URL to the show method.
     */
    private static void buildPlatformNotifications(final Context context, boolean notifyByAlert) {
        Cursor cursor = new NotificationStore(context).queryUnseenByType(NotificationStore.NotificationType.PLATFORM_MESSAGE);
        if (cursor.moveToFirst()) {
            int contentIndex = cursor.getColumnIndexOrThrow("content");
            int creationIndex = cursor.getColumnIndexOrThrow("created_at");

            while(!cursor.isAfterLast()) {
                try {
                    long createdAt = cursor.getLong(creationIndex);
                    ApiModels.MessageNotice messageNotice = new ApiModels.MessageNotice(cursor.getString(contentIndex));
                    showPlatformNotification(context, messageNotice.messageId, messageNotice.message, messageNotice.actionUrl, createdAt, notifyByAlert);
                    notifyByAlert = false; // do not vibrate on subsequent messages
                } catch (JSONException e) {}
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Tag PLATFORM_MESSAGE plus the message id gives one notification per message. This kind has
     * no large icon and no ticker, and only vibration depends on notifyByAlert.
     */
    private static void showPlatformNotification(Context context, long messageId, String payload, String actionUrl, long createdAt, boolean notifyByAlert) {
        String notificationName = App.NotificationKind.PLATFORM_MESSAGE.name() + messageId;
        int notificationId = notificationName.hashCode();

        String title = context.getResources().getString(R.string.notification_title_platform_news);
        // Html.fromHtml parses the payload's markup and toString keeps only the plain text, so
        // tags never show in the notification.
        String text = Html.fromHtml(payload).toString();

        // The delete intent is built first so that a null result can be checked below before it is
        // attached.
        PendingIntent deleteIntent = NotificationReceiver.notificationCanceledForIdIntent(context, NotificationStore.platformMessageKey(messageId), NotificationStore.NotificationType.PLATFORM_MESSAGE);

        Logger.log("showPlatformNotification with id: " + NotificationStore.platformMessageKey(messageId));

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(createdAt)
                .setStyle(style)
                .setAutoCancel(true);

        if(notifyByAlert) {
            builder = builder.setVibrate(new long[]{0, 200, 200, 200});
        }

        // Unlike the other kinds, a tap does not open an activity stack. It goes through
        // NotificationReceiver's URL intent, built from the message id and action URL.
        builder.setContentIntent(NotificationReceiver.openUrlIntent(context, messageId, actionUrl));
        if(deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                notificationName,
                notificationId,
                builder.build());
    }

    /**
     * Rebuilds the PLATFORM_MESSAGE tag for the message and its hash, matching the posting side.
     */
    public static void cancelPlatformNotification(final Context context, long messageId) {
        String notificationName = App.NotificationKind.PLATFORM_MESSAGE.name() + messageId;
        cancelNotification(context, notificationName, notificationName.hashCode());
    }

    /**
     * With sync false the builder runs on a new thread; otherwise it runs on the caller's thread.
     */
    public static void showFriendJoinedNotifications(final Context context, final boolean notifyByAlert, boolean sync) {
        if(sync) {
            buildFriendJoinedNotifications(context, notifyByAlert);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    buildFriendJoinedNotifications(context, notifyByAlert);
                }
            });
            thread.start();
        }
    }

    /**
     * Posts one notification per parsed unseen friend-joined row. Only the first row that parses
     * vibrates.
     */
    private static void buildFriendJoinedNotifications(final Context context, boolean notifyByAlert) {
        Cursor cursor = new NotificationStore(context).queryUnseenByType(NotificationStore.NotificationType.FRIEND_JOINED);
        if (cursor.moveToFirst()) {
            int contentIndex = cursor.getColumnIndexOrThrow("content");
            int creationIndex = cursor.getColumnIndexOrThrow("created_at");

            while(!cursor.isAfterLast()) {
                try {
                    long createdAt = cursor.getLong(creationIndex);
                    showFriendJoinedNotification(context, new ApiModels.SocialUser(cursor.getString(contentIndex)), createdAt, notifyByAlert);
                    notifyByAlert = false; // do not vibrate on subsequent messages
                } catch (JSONException e) {}
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Tag FRIEND_JOINED plus the user id gives one notification per user. The text names the
     * social platform and the user. The follow action and the delete intent share
     * friendJoinedKey(user.userId), so both refer to the same stored row.
     */
    private static void showFriendJoinedNotification(Context context, ApiModels.SocialUser user, long createdAt, boolean notifyByAlert) {
        String notificationName = App.NotificationKind.FRIEND_JOINED.name() + user.userId;
        int notificationId = notificationName.hashCode();

        String title = context.getResources().getString(R.string.notification_title_new_friend_joined);
        String text = context.getResources().getString(R.string.notification_content_new_friend_joined, user.socialPlatformName, user.userName);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(loadAvatarBitmap(context, 1, user.userThumbnail))
                .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(createdAt)
                .setStyle(style)
                .addAction(R.drawable.ic_follow_user, context.getResources().getString(R.string.action_follow), NotificationReceiver.followUserWithIdIntent(context, user.userId, NotificationStore.friendJoinedKey(user.userId), NotificationStore.NotificationType.FRIEND_JOINED))
                .setAutoCancel(true);
        if(notifyByAlert) {
            builder = builder.setVibrate(new long[] {0, 200, 200, 200});
        }

        // The profile is opened without a parent stack. Up navigation to the main screen travels
        // in the EXTRA_UP_NAVIGATION extra.
        Intent destinationIntent = new Intent(context, ProfileActivity.class);
        destinationIntent.putExtra("EXTRA_USER_ID", user.userId);
        destinationIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.FRIEND_JOINED.name());
        destinationIntent.putExtra("EXTRA_UP_NAVIGATION", new Intent(context, MainActivity.class));
        PendingIntent resultPendingIntent = TaskStackBuilder.create(context)
                .addNextIntent(destinationIntent)
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
        builder.setDeleteIntent(NotificationReceiver.notificationCanceledForIdIntent(context, NotificationStore.friendJoinedKey(user.userId), NotificationStore.NotificationType.FRIEND_JOINED));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                notificationName,
                notificationId,
                builder.build());
    }

    /**
     * Rebuilds the FRIEND_JOINED tag for the user and its hash, matching the posting side.
     */
    public static void cancelFriendJoinedNotification(final Context context, long userId) {
        String notificationName = App.NotificationKind.FRIEND_JOINED.name() + userId;
        cancelNotification(context, notificationName, notificationName.hashCode());
    }

    /**
     * With sync false the builder runs on a new thread; otherwise it runs on the caller's thread.
     */
    public static void showSwapitAlertNotifications(final Context context, final boolean notifyByAlert, boolean sync) {
        if(sync) {
            buildSwapitAlertNotifications(context, notifyByAlert);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    buildSwapitAlertNotifications(context, notifyByAlert);
                }
            });
            thread.start();
        }
    }

    /**
     * Posts one notification per parsed unseen alert row. Only the first row that parses vibrates.
     */
    private static void buildSwapitAlertNotifications(final Context context, boolean notifyByAlert) {
        Cursor cursor = new NotificationStore(context).queryUnseenByType(NotificationStore.NotificationType.SWAPIT_ALERT);
        if (cursor.moveToFirst()) {
            int contentIndex = cursor.getColumnIndexOrThrow("content");
            int creationIndex = cursor.getColumnIndexOrThrow("created_at");

            while(!cursor.isAfterLast()) {
                try {
                    long createdAt = cursor.getLong(creationIndex);
                    showSwapitAlertNotification(context, new ApiModels.PostSummary(cursor.getString(contentIndex)), createdAt, notifyByAlert);
                    notifyByAlert = false; // do not vibrate on subsequent messages
                } catch (JSONException e) {}
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Tag SWAPIT_ALERT plus the post id gives one notification per post. It shows the formatted
     * price and title, has no ticker, and offers a follow-seller action keyed like its delete
     * intent.
     */
    private static void showSwapitAlertNotification(Context context, ApiModels.PostSummary post, long createdAt, boolean notifyByAlert) {
        String notificationName = App.NotificationKind.SWAPIT_ALERT.name() + post.postId;
        int notificationId = notificationName.hashCode();

        String currencySymbol = CurrencyLocale.getCurrencySymbol(post.currencyCode);
        // Formatted with the default locale, then joined after the currency symbol in the text
        // below.
        String price = NumberFormat.getInstance().format(post.price);

        String title = context.getResources().getString(R.string.notification_title_swapit_alert);
        String text = context.getResources().getString(R.string.notification_content_swapit_alert, currencySymbol + price, post.postTitle);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                .setLargeIcon(loadAvatarBitmap(context, 3, post.thumbnail))
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(createdAt)
                .setStyle(style)
                .setAutoCancel(true);

        Intent destinationIntent = new Intent(context, PostDetailActivity.class);
        destinationIntent.putExtra("EXTRA_POST_ID", post.postId);
        destinationIntent.putExtra("EXTRA_VIA_NOTIFICATION_TYPE", NotificationStore.NotificationType.SWAPIT_ALERT.name());

        if(notifyByAlert) {
            builder = builder.setVibrate(new long[] {0, 200, 200, 200});
        }

        builder.setContentIntent(TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(destinationIntent)
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.addAction(R.drawable.ic_follow_user, context.getResources().getString(R.string.action_follow_seller), NotificationReceiver.followUserWithIdIntent(context, post.postUserId, NotificationStore.swapitAlertKey(post.postId), NotificationStore.NotificationType.SWAPIT_ALERT));

        // The follow action above and this delete intent share swapitAlertKey(post.postId), so
        // either one refers to the same stored row.
        PendingIntent deleteIntent = NotificationReceiver.notificationCanceledForIdIntent(context, NotificationStore.swapitAlertKey(post.postId), NotificationStore.NotificationType.SWAPIT_ALERT);
        if(deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                notificationName,
                notificationId,
                builder.build());
    }

    /**
     * Rebuilds the SWAPIT_ALERT tag for the post and its hash, matching the posting side.
     */
    public static void cancelSwapitAlertNotification(final Context context, long postId) {
        String notificationName = App.NotificationKind.SWAPIT_ALERT.name() + postId;
        cancelNotification(context, notificationName, notificationName.hashCode());
    }

    /**
     * Goes through showNotification with showAlert false and notifyByAlert true, so it vibrates
     * but shows no ticker. It has no icon, extras or delete intent. A tap opens the post-creation
     * screen, and the id comes from the caller.
     */
    public static void showReminderNotification(Context context, int notificationId) {
        Resources r = context.getResources();
        String title = r.getString(R.string.notification_title_post_item_reminder);
        String summary = r.getString(R.string.notification_content_post_item_reminder);

        showNotification(
                context,
                title,
                summary,
                null,
                false,
                CreatePostActivity.class,
                null,
                notificationId,
                null,
                true);
    }

    /**
     * Posted without a tag under the hash of REFERRAL plus the user id, so each referred user gets
     * one notification. It always vibrates, opens tab 1 of the referral screen, and offers a
     * follow action for that user.
     */
    public static void showReferralNotification(Context context, long userId, String userName, String userImageUrl) {
        // The same hash is the notify id and the request code, so a second referral for the same
        // user replaces the first.
        int notificationId = (App.NotificationChannel.REFERRAL.name() + userId).hashCode();
        String notificationTitle = context.getResources().getString(R.string.notification_title_successful_referral);
        String notificationText = context.getResources().getString(R.string.notification_content_successful_referral, userName);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(notificationText);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(loadAvatarBitmap(context, 1, userImageUrl))
                .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setStyle(style)
                .setAutoCancel(true)
                .setVibrate(new long[] {0, 200, 200, 200});

        // Sending user up the parent stack
        Intent destinationIntent = new Intent(context, ReferralActivity.class);
        destinationIntent.putExtra("EXTRA_TAB_POSITION", 1);

        builder.setContentIntent(TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(destinationIntent)
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.addAction(R.drawable.ic_follow_user, context.getResources().getString(R.string.action_follow), NotificationReceiver.followUserIntent(context, userId));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                notificationId,
                builder.build());
    }

    /**
     * When days is 1 a separate string is used, so the wording can differ from the general string
     * that takes the number of days. With both alert flags true it shows a ticker and vibrates,
     * and a tap opens the splash screen.
     */
    public static void showPromoNotification(Context context, int notificationId, int days) {
        Resources r = context.getResources();
        String title = days == 1 ? r.getString(R.string.notification_title_promo_invite_1d) : r.getString(R.string.notification_title_promo_invite, days);
        String summary = r.getString(R.string.notification_content_promo_mobile_studio_2016);

        showNotification(
                context,
                title,
                summary,
                null,
                true,
                SplashScreenActivity.class,
                null,
                notificationId,
                null,
                true);
    }

    /**
     * Posts without a tag, so the notification is identified by notificationId alone, and a later
     * call with the same id replaces it. showAlert adds a ticker only when notifyByAlert is also
     * true, while notifyByAlert alone decides vibration.
     */
    private static void showNotification(Context context, String title, String summary, Bitmap largeIcon, boolean showAlert, Class<?> cls, Bundle clsParams, int notificationId, PendingIntent deleteIntent, boolean notifyByAlert) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(summary);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                .setContentTitle(title)
                .setContentText(summary)
                .setStyle(style)
                .setAutoCancel(true);

        if(largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        if(notifyByAlert) {
            // setTicker returns the same builder, so this assignment changes nothing when
            // showAlert is false.
            builder = showAlert ? builder.setTicker(title + " - " + summary) : builder;
            builder.setVibrate(new long[] {0, 200, 200, 200});
        }

        // Sending user up the parent stack
        Intent destinationIntent = new Intent(context, cls);
        // Extras are copied onto the intent only when given, so a null bundle simply opens the
        // screen without extras.
        if(clsParams != null) {
            destinationIntent.putExtras(clsParams);
        }

        PendingIntent pendingIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(destinationIntent)
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        if(deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                notificationId,
                builder.build());
    }

    /**
     * Shows or updates a progress bar notification posted without a tag under the hash of
     * "progress_" plus notificationName. Calling it again with the same name updates the same
     * notification. An ongoing notification cannot be swiped away and does not auto-cancel.
     */
    public static void showProgressNotification(Context context, String title, String summary, Bitmap largeIcon, float progress, boolean ongoing, Class<?> cls, Bundle clsParams, String notificationName) {
        // Progress is expected as a fraction and is scaled to whole percent by truncation.
        // Example: 0.456 gives 45, shown as "45%" with the bar at 45 of 100.
        int progressPercent = (int) (progress * 100);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.theme_primary))
                .setContentTitle(title)
                .setContentText(summary)
                .setOngoing(ongoing)
                .setContentInfo(progressPercent + "%")
                .setProgress(100, progressPercent, false)
                .setAutoCancel(!ongoing);

        if(largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        Intent destinationIntent = new Intent(context, cls);
        if(clsParams != null) {
            destinationIntent.putExtras(clsParams);
        }

        // The request code is the same hash as the notify id, so FLAG_UPDATE_CURRENT refreshes
        // this notification's tap intent on each update.
        PendingIntent pendingIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(destinationIntent)
                .getPendingIntent(("progress_" + notificationName).hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                ("progress_" + notificationName).hashCode(),
                builder.build());
    }

    /**
     * Removes a notification by tag and id. Both must match the values used when it was posted, so
     * notifications posted without a tag are not matched here.
     */
    public static void cancelNotification(Context context, String notificationName, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationName, notificationId);
    }

    /**
     * Uses the tag's own hashCode as the id, which matches every notification in this class posted
     * with name and name.hashCode().
     */
    public static void cancelNotification(Context context, String notificationName) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationName, notificationName.hashCode());
    }

    // frameShape: 1 clips the image to a circle, 3 to a rounded rectangle
    private static Bitmap loadAvatarBitmap(Context context, int frameShape, String imageUrl) {
        // Returns null when the URL is null or the load fails, and callers pass that null straight
        // to setLargeIcon. The load blocks the calling thread until Glide finishes.
        Bitmap userImage = null;
        // The image is requested at 64 dp converted to pixels, the same size frameBitmap draws
        // into, so the framed result keeps the center-cropped image at full size.
        int imageSize = AppUtils.dpToPx(64.0f, context.getResources());

        if(imageUrl != null) {
            try {
                com.bumptech.glide.request.FutureTarget<Bitmap> target = Glide.with(context)
                        .load(imageUrl)
                        .asBitmap()
                        .centerCrop()
                        .into(imageSize, imageSize);
                // get waits for Glide to finish decoding. An interrupted wait or a failed load is
                // caught below and leaves userImage null.
                userImage = target.get();

                if (userImage != null) {
                    // The copy is made before Glide.clear(target) is called. frameBitmap later recycles
                    // whatever it receives, so the recycle lands on this copy and not on the
                    // bitmap returned by target.get().
                    userImage = userImage.copy(userImage.getConfig(), false);
                }
                // Clearing the target hands the loaded resource back to Glide once the copy has
                // been taken.
                Glide.clear(target);

            } catch (InterruptedException | ExecutionException e) {}
        }

        return userImage != null ? frameBitmap(context, frameShape, null, userImage, null) : null;
    }

    /**
     * Draws originalBitmap centered on a new transparent 64 dp square. It is clipped to a circle
     * for shape 1 or a rounded rectangle for shape 3, with an optional background fill and tint.
     * The input bitmap is recycled, so callers must not use it afterwards.
     */
    private static Bitmap frameBitmap(Context context, int frameShape, Integer backgroundColor, Bitmap originalBitmap, Integer tintColor) {
        int imageSize = AppUtils.dpToPx(64.0f, context.getResources());
        Bitmap scaledBitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        // The canvas is cleared to transparent so that anything outside the clip shape shows
        // through as transparent corners.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Rect outerRect = new Rect(0, 0, imageSize, imageSize);
        RectF outerRectF = new RectF(outerRect);

        Path clipPath = new Path();
        // Shape 1 clips to the inscribed oval, a circle on this square. Shape 3 uses a rounded
        // rectangle. Any other value draws the square unclipped.
        switch(frameShape) {
            case 1:
                clipPath.addOval(outerRectF, Path.Direction.CW);
                canvas.clipPath(clipPath);
                break;
            case 3:
                // The corner radius is 9 dp converted to pixels, used on both axes.
                float roundPx = AppUtils.dpToPx(9.0f, context.getResources());
                clipPath.addRoundRect(outerRectF, roundPx, roundPx, Path.Direction.CW);
                canvas.clipPath(clipPath);
                break;
            default:
                break;
        }

        // The background is drawn inside the clip, so it fills only the circle or rounded shape.
        if(backgroundColor != null) {
            Paint backgroundPaint = new Paint();
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setColor(backgroundColor);
            canvas.drawRect(outerRectF, backgroundPaint);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        if(tintColor != null) {
            // SRC_IN keeps the bitmap's alpha but replaces its colors with tintColor, turning the
            // image into a one-color silhouette.
            paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        }

        // The destination rectangle has the bitmap's own size, centered on the canvas. Example: a
        // 128-pixel bitmap on a 192-pixel canvas gives top 32 and bottom 160. A larger bitmap gets
        // negative offsets and is cropped by the canvas edges.
        int top = (imageSize - originalBitmap.getHeight()) / 2;
        int left = (imageSize - originalBitmap.getWidth()) / 2;
        int bottom = imageSize - top;
        int right = imageSize - left;

        Rect innerRect = new Rect(left, top, right, bottom);

        /* Center scale bitmap */
        Rect srcRect = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
        canvas.drawBitmap(originalBitmap, srcRect, innerRect, paint);

        // Recycling frees the input's pixels right away. loadAvatarBitmap therefore hands over its
        // own copy, not the bitmap Glide returned.
        originalBitmap.recycle();

        return scaledBitmap;
    }
}
