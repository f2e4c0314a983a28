/*
 * Turns each incoming push message into local effects for the current user: stored notifications,
 * system notifications, chat database writes, settings, background syncs and EventBus events.
 * onMessageReceived URL-decodes the "data" field, parses it as JSON and branches on its "type",
 * while "content" holds the payload. Post updates, account updates and post actions then branch
 * again on a second type field. Most branches skip events the current user caused, insert a
 * NotificationStore row keyed per item, and show it at once only when the matching preference is
 * on, which is the default. Any exception ends handling of that message in the outer catch, and
 * notifyStatus and logStatus report progress to Tracker.
 */
package la.swapit.services;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import debug.log.Logger;

import de.greenrobot.event.EventBus;

import java.net.URLDecoder;
import java.util.Map;

import la.swapit.App;
import la.swapit.App.NotificationChannel;
import la.swapit.App.NotificationEvent;
import la.swapit.App.NotificationKind;
import la.swapit.App.Priority;
import la.swapit.App.SaleState;
import la.swapit.chat.PostMessageDbAdapter;
import la.swapit.chat.PostMessageDbAdapter.MessageKind;
import la.swapit.chat.PostMessageDbAdapter.MessageState;
import la.swapit.chat.PostMessageDbAdapter.MessageType;
import la.swapit.chat.sync.NotificationStore;
import la.swapit.chat.sync.NotificationStore.NotificationType;
import la.swapit.events.PaymentUpdateEvent;
import la.swapit.events.PostCommentEvent;
import la.swapit.events.PostEvent;
import la.swapit.events.PostRequestEvent;
import la.swapit.utils.Tracker;
import la.swapit.utils.ApiModels.ChatMessage;
import la.swapit.utils.ApiModels.FollowedUser;
import la.swapit.utils.ApiModels.MessageNotice;
import la.swapit.utils.ApiModels.PaymentEvent;
import la.swapit.utils.ApiModels.PostComment;
import la.swapit.utils.ApiModels.PostDetails;
import la.swapit.utils.ApiModels.PostInvite;
import la.swapit.utils.ApiModels.PostLike;
import la.swapit.utils.ApiModels.PostLink;
import la.swapit.utils.ApiModels.PostRequest;
import la.swapit.utils.ApiModels.PostRequestInfo;
import la.swapit.utils.ApiModels.PostSold;
import la.swapit.utils.ApiModels.PostSummary;
import la.swapit.utils.ApiModels.SocialUser;
import la.swapit.utils.AppUtils;
import la.swapit.utils.NotificationHelper;
import la.swapit.utils.PaymentActionUtils;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

/**
 * Handles incoming Firebase Cloud Messaging messages.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Stores, shows and dispatches the received push notification by its type.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Firebase sender, used only in the trace log at the end.
        String senderId = message.getFrom();
        Map<String, String> notice = message.getData();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        try {

            // A missing "data" field or invalid JSON throws here, and the outer catch only logs
            // it.
            JSONObject rawData = new JSONObject(URLDecoder.decode(notice.get("data"), "UTF-8"));
            // optJSONObject gives null when "content" is absent, and the next line then throws
            // into the catch.
            JSONObject data = rawData.optJSONObject("content");

            // A missing priority defaults to LOW. An unknown priority name makes valueOf throw,
            // which drops the whole message.
            Priority priority = Priority.valueOf(data.optString("priority_type", Priority.LOW.name()));
            String type = rawData.getString("type");
            // The user id is 0 when no user is stored, and all the sender and owner checks below
            // compare against that value.
            long userId = prefs.getLong("key_user_id", 0L);

            Logger.info("GCM with mUser: " + userId);

            if (NotificationKind.NEW_POST.name().equals(type)) {

                PostDetails post = new PostDetails(data);
                Logger.info("GCM with post user: " + post.postUserId);

                // New posts created by the current user are ignored.
                if (userId != post.postUserId) {

                    // In each insert below, the last argument is the negated preference, so an
                    // entry is flagged whenever it is not shown right away.
                    boolean doNotify = prefs.getBoolean(App.showNotificationsKey, true);

                    // insert into store
                    (new NotificationStore(this)).insert(NotificationStore.postKey(post.postId),
                            NotificationType.NEW_POST, data.toString(), priority, System.currentTimeMillis(), !doNotify);

                    // notify immediately or at next return to App
                    notifyStatus(NotificationType.NEW_POST, "Received");
                    if (doNotify) {
                        NotificationHelper.showNewPostNotifications(this, true, true);
                        notifyStatus(NotificationType.NEW_POST, "Shown");
                    } else {
                        // Turning new-post notifications off also stops location uploads;
                        // UpdateHandler makes the same check and stops them as well.
                        LocationService.stopLocationUpdates(this);
                    }
                }
            }
            else if (NotificationKind.POST_UPDATE.name().equals(type)) {

                String updateType = data.getString("update_type");
                Logger.info("GCM with post update type: " + updateType);

                // A content update is stored only when stateChanged is SOLD and the item was not
                // sold to the current user. The PostEvent below is still posted for every content
                // update on another user's post.
                if (NotificationEvent.CONTENT_UPDATE.name().equals(updateType)) {

                    PostSold post = new PostSold(data);
                    // Updates to the current user's own posts are skipped entirely, including the
                    // EventBus event.
                    if (userId != post.postUserId) {
                        if (AppUtils.hasText(post.stateChanged) && App.ListingStatus.SOLD.name().equals(post.stateChanged)) {
                            // ignore sold notification if it is for the current user
                            if (post.soldUserId == null || !post.soldUserId.equals(userId)) {
                                // Sold notices use the subscription preference, not the new-post
                                // preference.
                                boolean doNotify = prefs.getBoolean(App.postSubscriptionNotificationsKey, true);

                                // insert into store
                                (new NotificationStore(this)).insert(NotificationStore.postSoldKey(post.postId),
                                        NotificationType.POST_SOLD, data.toString(), priority, System.currentTimeMillis(), !doNotify);

                                // notify immediately or at next return to App
                                notifyStatus(NotificationType.POST_SOLD, "Received");
                                if (doNotify) {
                                    // Inside this branch stateChanged is already SOLD, so the
                                    // second argument is always true here.
                                    NotificationHelper.showSoldPostNotifications(this, App.ListingStatus.SOLD.name().equals(post.stateChanged), true);
                                    notifyStatus(NotificationType.POST_SOLD, "Shown");
                                }
                            }
                        }

                        // notify the Event Bus
                        EventBus.getDefault().post(new PostEvent(this, PostEvent.PostEventStatus.UPDATED, post.postId, post.postUserId));
                    }
                } else if (NotificationEvent.COMMENT.name().equals(updateType)) {

                    PostComment comment = new PostComment(data);
                    Logger.info("GCM with post user: " + comment.postUserId);

                    // The filter is on the commenter, so the current user's own comments are never
                    // stored or shown, whoever owns the post.
                    if (userId != comment.commentUserId) {
                        boolean doNotify = prefs.getBoolean(App.postSubscriptionNotificationsKey, true);

                        // insert into store
                        (new NotificationStore(this)).insert(NotificationStore.commentKey(comment.postId, comment.commentId),
                                NotificationType.POST_COMMENT, data.toString(), priority, System.currentTimeMillis(), !doNotify);

                        // notify immediately or at next return to App
                        notifyStatus(NotificationType.POST_COMMENT, "Received");
                        if (doNotify) {
                            NotificationHelper.showStoredNotifications(this, true, true);
                            notifyStatus(NotificationType.POST_COMMENT, "Shown");
                        }

                        // notify the Event Bus
                        EventBus.getDefault().post(new PostCommentEvent(this, comment.postId, comment.commentId));
                    }
                } else if (NotificationEvent.REQUEST.name().equals(updateType)) {

                    PostRequest request = new PostRequest(data);
                    // Stored under requestKey(postId, requestUserId) with the request's own date
                    // as its timestamp. An UNREQUEST with the same two ids deletes exactly this
                    // entry; for example, user 7 requesting post 42 and later withdrawing.
                    if (userId != request.requestUserId) {
                        boolean doNotify = prefs.getBoolean(App.postRequestNotificationsKey, true);

                        // insert into store
                        (new NotificationStore(this)).insert(NotificationStore.requestKey(request.postId, request.requestUserId),
                                NotificationType.POST_REQUEST, data.toString(), priority, request.requestDate, !doNotify);

                        // notify immediately or at next return to App
                        notifyStatus(NotificationType.POST_REQUEST, "Received");
                        if (doNotify) {
                            NotificationHelper.showRequestNotifications(this, true, true);
                            notifyStatus(NotificationType.POST_REQUEST, "Shown");
                        }

                        // notify the Event Bus
                        EventBus.getDefault().post(new PostRequestEvent(this, request.postId, request.requestUserId, true));
                    }
                } else if (NotificationEvent.UNREQUEST.toString().equals(updateType)) {

                    // Fields are read one by one, and getLong or getString throw when a required
                    // field is missing, dropping the message.
                    long postId = data.getLong("post_id");
                    String postTitle = data.getString("post_title");

                    // set the request user details
                    long requestUserId = data.getLong("request_user_id");
                    String requestUserName = data.getString("request_user_name");
                    String requestUserThumbnail = data.optString("request_user_thumbnail");

                    // A withdrawn request deletes the stored entry instead of adding one. The
                    // request notifications are then refreshed only when that preference is on.
                    if (userId != requestUserId) {
                        // delete from store
                        (new NotificationStore(this)).delete(NotificationStore.requestKey(postId, requestUserId),
                                NotificationType.POST_REQUEST);

                        // notify at next return to App
                        logStatus("UNREQUEST", "Received");
                        boolean doNotify = prefs.getBoolean(App.postRequestNotificationsKey, true);
                        if (doNotify) {
                            NotificationHelper.showRequestNotifications(this, false, true);
                        }

                        // Posted with false, where a new request posts the same event with true.
                        EventBus.getDefault().post(new PostRequestEvent(this, postId, requestUserId, false));
                    }
                } else if (NotificationEvent.LIKE.name().equals(updateType)) {

                    PostLike like = new PostLike(data);
                    // Only the post owner is told about likes, and never about their own likes.
                    if (userId == like.postUserId && userId != like.likeUserId) {
                        boolean doNotify = prefs.getBoolean(App.postLikeNotificationsKey, true);

                        // insert into store
                        (new NotificationStore(this)).insert(NotificationStore.likeKey(like.postId, like.likeUserId),
                                NotificationType.POST_LIKE, data.toString(), priority, System.currentTimeMillis(), !doNotify);

                        // notify immediately or at next return to App
                        notifyStatus(NotificationType.POST_LIKE, "Received");
                        if (doNotify) {
                            NotificationHelper.showLikeNotifications(getApplicationContext(), true, true);
                            notifyStatus(NotificationType.POST_LIKE, "Shown");
                        }
                    }
                } else if (NotificationEvent.COMPETING_INTEREST.name().equals(updateType)) {

                    PostRequestInfo request = new PostRequestInfo(data);
                    // Only third parties are notified: users who are neither the owner nor the
                    // requester.
                    if (userId != request.postUserId && userId != request.requestUserId) {
                        boolean doNotify = prefs.getBoolean(App.postSubscriptionNotificationsKey, true);

                        // insert into store
                        (new NotificationStore(this)).insert(NotificationStore.competingInterestKey(request.postId, request.requestUserId),
                                NotificationType.COMPETING_INTEREST, data.toString(), priority, System.currentTimeMillis(), !doNotify);

                        // notify immediately or at next return to App
                        notifyStatus(NotificationType.COMPETING_INTEREST, "Received");
                        if (doNotify) {
                            NotificationHelper.showCompetingInterestNotifications(getApplicationContext(), true, true);
                            notifyStatus(NotificationType.COMPETING_INTEREST, "Shown");
                        }
                    }
                }
            } else if (NotificationKind.USER_FOLLOW.name().equals(type)) {

                FollowedUser follow = new FollowedUser(data);
                // Only the user who was followed is notified.
                if (userId == follow.followedUserId) {
                    boolean doNotify = prefs.getBoolean(App.userFollowNotificationsKey, true);

                    // insert into store
                    (new NotificationStore(this)).insert(NotificationStore.followKey(follow.userId, follow.followedUserId),
                            NotificationType.USER_FOLLOW, data.toString(), priority, System.currentTimeMillis(), !doNotify);

                    // notify immediately or at next return to App
                    notifyStatus(NotificationType.USER_FOLLOW, "Received");
                    if (doNotify) {
                        NotificationHelper.showFollowNotifications(getApplicationContext(), true, true);
                        notifyStatus(NotificationType.USER_FOLLOW, "Shown");
                    }
                }
            } else if (NotificationKind.FRIEND_JOINED.name().equals(type)) {

                // Friend-joined notices have no user filter and no preference. They are stored
                // with the flag false and always shown.
                SocialUser user = new SocialUser(data);

                // insert into store
                (new NotificationStore(this)).insert(NotificationStore.friendJoinedKey(user.userId),
                        NotificationType.FRIEND_JOINED, data.toString(), priority, System.currentTimeMillis(), false);

                // notify immediately
                notifyStatus(NotificationType.FRIEND_JOINED, "Received");
                NotificationHelper.showFriendJoinedNotifications(getApplicationContext(), true, true);
                notifyStatus(NotificationType.FRIEND_JOINED, "Shown");

            } else if (NotificationKind.CHAT_INVITE.name().equals(type)) {

                PostInvite post = new PostInvite(data);

                PostMessageDbAdapter adapter = new PostMessageDbAdapter(this);
                // Creates the chat thread for the invited post under the current user. The empty
                // subscriber ignores the returned id.
                adapter.createPost(userId, post.postId, post.postTitle, post.postThumbnail, post.postOwnerId, post.postOwnerName, post.postOwnerThumbnail,
                        post.postUserId, post.postUserName, post.postUserThumbnail, post.created, null)
                        .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        // result is not used
                    }
                });
            } else if (NotificationKind.POST_USER_MESSAGE.name().equals(type)) {

                ChatMessage chat = new ChatMessage(data);
                // A message sent by this user is SENT. A message in the visible chat is SEEN.
                // Anything else is RECEIVED.
                MessageState messageState = (userId == chat.senderId) ? MessageState.SENT :
                        (App.isVisibleChat(chat.postId, chat.postUserId) ? MessageState.SEEN : MessageState.RECEIVED);
                PostMessageDbAdapter adapter = new PostMessageDbAdapter(this);
                // Thread sender details are refreshed only for a positive sender id. The message
                // itself is stored in every case.
                if (chat.senderId > 0L) {
                    adapter.updateThreadFields(chat.postId, chat.postOwnerId, chat.postUserId, chat.senderId,
                            chat.senderName, chat.senderThumbnail);
                }

                adapter.receiveMessage(userId, chat.postId, chat.postUserId, chat.postOwnerId, chat.messageId, MessageKind.fromName(chat.sender),
                        chat.senderId, messageState, MessageType.fromName(chat.type), chat.message, chat.messageData, null, chat.created);

                // A previous message id is recorded only when it is positive.
                if (chat.prevMessageId > 0L) {
                    adapter.insertIfAbsent(chat.postId, chat.postUserId, chat.prevMessageId);
                }

                logStatus("Chat Message", "Received");
                // Unlike most branches, a chat message is written to the chat database, not to
                // NotificationStore.
                boolean doNotify = prefs.getBoolean(App.postChatNotificationsKey, true);
                // show only if enabled, not sent by this user and not in the visible chat
                if (doNotify && userId != chat.senderId && !App.isVisibleChat(chat.postId, chat.postUserId)) {
                    NotificationHelper.showMessageNotifications(this, true, true);
                    logStatus("Chat Message", "Shown");
                }

                // Any message on a post the current user owns records that they have posted an
                // item.
                if (chat.postOwnerId == userId) {
                    prefs.edit().putBoolean("key_has_item_posted", true).apply();
                }
            } else if (NotificationKind.USER_ACCOUNT.name().equals(type)) {

                long updatedThreadUserId = data.getLong("user_id");
                // Account updates addressed to another user id are ignored.
                if (userId == updatedThreadUserId) {
                    // decide what event occurred
                    String updateType = data.getString("update_type");

                    if (NotificationChannel.SETTINGS.name().equals(updateType)) {
                        Integer locationProximity = null;
                        Boolean newPostNotificationEnabled = null;
                        Boolean newsletterEnabled = null;
                        // Each field sits in its own try, so a missing field leaves only that one
                        // value null.
                        try {
                            locationProximity = data.getInt("location_proximity");
                        } catch (JSONException e) {}
                        try {
                            newPostNotificationEnabled = data.getBoolean("new_post_notification_enabled");
                        } catch (JSONException e) {}
                        try {
                            newsletterEnabled = data.getBoolean("newsletter_enabled");
                        } catch (JSONException e) {}

                        // Settings are saved only when all three fields arrived. For example, a
                        // payload without newsletter_enabled changes nothing.
                        if (newPostNotificationEnabled != null && locationProximity != null && newsletterEnabled != null) {
                            App.saveLocationSettings(newPostNotificationEnabled, locationProximity, newsletterEnabled);
                        }
                    } else if (NotificationChannel.LOCATION.name().equals(updateType)) {
                        // The LOCATION, ALERT and IN_APP_PURCHASE updates each just resync the
                        // user account.
                        BackgroundTaskService.syncUserAccount(this);
                    } else if (NotificationChannel.ALERT.name().equals(updateType)) {
                        BackgroundTaskService.syncUserAccount(this);
                    } else if (NotificationChannel.IN_APP_PURCHASE.name().equals(updateType)) {
                        BackgroundTaskService.syncUserAccount(this);
                    } else if (NotificationChannel.REFERRAL.name().equals(updateType)) {
                        // The referred user's id and name are required, and getLong or getString
                        // throw without them. The thumbnail is optional.
                        NotificationHelper.showReferralNotification(this,
                                data.getLong("referred_user_id"), data.getString("referred_user_name"),
                                data.optString("referred_user_thumbnail"));
                    } else if (NotificationChannel.ACCOUNT_MERGED.name().equals(updateType)) {
                        // sync the user account
                        BackgroundTaskService.syncUserAccount(this);

                        // fetch the messages again
                        PostNotificationsSyncService.startInitFetchAllMessages(this);
                    }
                }
            } else if (NotificationKind.POST_ACTION.name().equals(type)) {

                String updateType = data.getString("action_type");
                // Only NOT_YET_SOLD actions are handled, and other action types are ignored. There
                // is no user filter, and the entry is keyed by post id.
                if (SaleState.NOT_YET_SOLD.name().equals(updateType)) {
                    PostLink post = new PostLink(data);

                    // The sold-reminder preference governs these reminders.
                    boolean doNotify = prefs.getBoolean(App.postSoldReminderKey, true);
                    // insert into store
                    (new NotificationStore(this)).insert(NotificationStore.notYetSoldKey(post.postId),
                            NotificationType.POST_NOT_YET_SOLD, data.toString(), priority, System.currentTimeMillis(), !doNotify);

                    // notify immediately or at next return to App
                    notifyStatus(NotificationType.POST_NOT_YET_SOLD, "Received");
                    if (doNotify) {
                        NotificationHelper.showNotYetSoldNotifications(this, true, true);
                        notifyStatus(NotificationType.POST_NOT_YET_SOLD, "Shown");
                        Logger.info(SaleState.NOT_YET_SOLD.name() + ": NotificationHandler called");
                    }
                }
            } else if (NotificationKind.PLATFORM_MESSAGE.name().equals(type)) {

                // Platform messages have no user check and are keyed by message id.
                MessageNotice platformMessage = new MessageNotice(data);
                boolean doNotify = prefs.getBoolean(App.platformMessageNotificationsKey, true);

                // insert into store
                (new NotificationStore(this)).insert(NotificationStore.platformMessageKey(platformMessage.messageId),
                        NotificationType.PLATFORM_MESSAGE, data.toString(), priority, System.currentTimeMillis(), !doNotify);

                // notify immediately or at next return to App
                notifyStatus(NotificationType.PLATFORM_MESSAGE, "Received");
                if (doNotify) {
                    NotificationHelper.showPlatformNotifications(this, true, true);
                    notifyStatus(NotificationType.PLATFORM_MESSAGE, "Shown");
                    Logger.info(NotificationKind.PLATFORM_MESSAGE.name() + ": NotificationHandler called");
                }
            } else if (NotificationKind.SWAPIT_ALERT.name().equals(type)) {

                PostSummary post = new PostSummary(data);
                Logger.info("GCM with post user: " + post.postUserId);
                // Alerts about the current user's own posts are skipped. Other alerts are stored
                // with the flag false and shown regardless of any preference.
                if (userId != post.postUserId) {

                    // insert into store
                    (new NotificationStore(this)).insert(NotificationStore.swapitAlertKey(post.postId),
                            NotificationType.SWAPIT_ALERT, data.toString(), priority, System.currentTimeMillis(), false);

                    // notify immediately
                    notifyStatus(NotificationType.SWAPIT_ALERT, "Received");
                    NotificationHelper.showSwapitAlertNotifications(this, true, true);
                    notifyStatus(NotificationType.SWAPIT_ALERT, "Shown");
                }
            } else if (NotificationKind.PAYMENT_UPDATE.name().equals(type)) {

                PaymentEvent event = new PaymentEvent(data);

                // Only the two parties to the payment react, and nothing is written to
                // NotificationStore.
                if (userId==event.postUserId || userId==event.postOwnerId) {
                    // notify the Event Bus
                    EventBus.getDefault().post(new PaymentUpdateEvent(this, event));
                    // Once the payment state is no longer open, the wallet balance is refreshed in
                    // the background.
                    if (!PaymentActionUtils.isOpenState(event.state)) {
                        BackgroundTaskService.updatePaymentWalletBalance(this);
                    }

                    logStatus("Payment Update", "Received");
                }
            }
        } catch (Exception e) {
            // Handling stops at the first failure, and earlier steps such as a store insert are
            // not undone.
            Logger.error(e, "GCM parse error");
        }

        // Runs after the try, so every message is traced whether or not it was handled.
        Logger.trace("GCM received from " + senderId + ": " + message.getData().toString());
    }

    /**
     * Reports "<type> - <prefix>" using the type's toString. For example, POST_LIKE with "Shown".
     */
    private void notifyStatus(NotificationType type, final String prefix) {
        logStatus(type.toString(), prefix);
    }

    /**
     * Also used directly for events that have no NotificationType, giving labels such as "Chat
     * Message - Received".
     */
    private void logStatus(String type, String prefix) {
        Tracker.getInstance().logNotification(type + " - " + prefix);
    }
}
