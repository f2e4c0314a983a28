/*
 * Handles broadcasts fired from notification actions built by the static factories below. Each
 * factory puts an action prefix plus an id or count and the needed extras into an explicit intent,
 * and onReceive matches the prefix with startsWith to pick a branch. The branches mark
 * notifications seen in NotificationStore, cancel or re-show them through NotificationHelper,
 * start BackgroundTaskService work or open share and URL activities, and log the action to
 * Tracker.
 */
package la.swapit.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import la.swapit.chat.sync.NotificationStore;
import la.swapit.chat.sync.NotificationStore.NotificationType;
import la.swapit.services.BackgroundTaskService;

/**
 * Receives dismiss, mark-sold, share, follow and open-URL actions from notifications.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            // Dismissal marks every unique id carried by the intent as seen for the given type.
            if (intent.getAction().startsWith("la.swapit.post_action_notification_canceled") && intent.hasExtra("EXTRA_NOTIFICATION_TYPE")) {
                // The default code is never used because the branch requires the type extra.
                NotificationType type = NotificationType.fromCode(intent.getIntExtra("EXTRA_NOTIFICATION_TYPE", 1));
                List<String> uniqueIds = intent.getStringArrayListExtra("EXTRA_UNIQUE_IDS");
                if (uniqueIds.size() > 0) {
                    NotificationStore store = new NotificationStore(context);
                    for (String id : uniqueIds) {
                        store.setSeen(id, type, true);
                    }
                }
                // Logged even when the id list is empty.
                Tracker.getInstance().logNotification(type.toString() + " - Dismissed");

            } else if (intent.getAction().startsWith("la.swapit.post_action_mark_sold")) {
                // close notification and system dialogs
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                // 0 when the extra is missing.
                long postId = intent.getLongExtra("EXTRA_POST_ID", 0);

                // sync with server
                BackgroundTaskService.markPostSold(context, postId);

                // Marks the not-yet-sold notification seen and removes it, as the share branch
                // also does.
                new NotificationStore(context).setSeen(NotificationStore.notYetSoldKey(postId),
                        NotificationType.POST_NOT_YET_SOLD, true);
                NotificationHelper.cancelNotYetSoldNotification(context, postId);
                Tracker.getInstance().logNotification("Mark Sold - Action Clicked");

            } else if (intent.getAction().startsWith("la.swapit.post_action_share_post")) {
                // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK, which
                // is why the share and URL calls pass it.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                // open chooser for share post details
                AppUtils.shareTextWithFlags(context,
                        intent.getStringExtra("EXTRA_POST_TITLE") + '\n'
                                + intent.getStringExtra("EXTRA_POST_WEB_URL"),
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                Tracker.getInstance().logItemShared("Notification Drawer", "Default", false);
                Tracker.getInstance().logNotification("Share Post - Action Clicked");

                // The share title and web URL are sent as one text, separated by a newline.
                long postId = intent.getLongExtra("EXTRA_POST_ID", 0);
                new NotificationStore(context).setSeen(NotificationStore.notYetSoldKey(postId),
                        NotificationType.POST_NOT_YET_SOLD, true);
                NotificationHelper.cancelNotYetSoldNotification(context, postId);

                // sharePostIntent passes 0 here, so only sharePostWithUserIntent also cancels a
                // like notification.
                long userId = intent.getLongExtra("EXTRA_USER_ID", 0);
                if (userId > 0) {
                    NotificationHelper.cancelLikeNotification(context, userId);
                }
            } else if (intent.getAction().startsWith("la.swapit.post_action_follow_user")) {
                // close notification and system dialogs
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                // send follow request
                ArrayList<String> ids = intent.getStringArrayListExtra("EXTRA_USER_IDS");
                // The follow request is sent before any notification bookkeeping.
                BackgroundTaskService.followUsers(context, ids);

                // Stays null for intents from followUserIntent, which carry no type or unique ids,
                // so the tracker then records Default.
                NotificationType type = null;
                if (intent.hasExtra("EXTRA_NOTIFICATION_TYPE") && intent.hasExtra("EXTRA_UNIQUE_IDS")) {
                    type = NotificationType.fromCode(intent.getIntExtra("EXTRA_NOTIFICATION_TYPE", 10));
                    ArrayList<String> uniqueIds = intent.getStringArrayListExtra("EXTRA_UNIQUE_IDS");
                    NotificationStore store = new NotificationStore(context);
                    for (String id : uniqueIds) {
                        store.setSeen(id, type, true);
                    }
                    // After marking ids seen, runs the type-specific cancel or refresh.
                    runNotificationTypeAction(context, uniqueIds, type);
                }
                // The label depends on how many user ids were followed.
                Tracker.getInstance().logNotification(ids.size() > 1
                        ? "Follow All Users - Action Clicked" : "Follow User - Action Clicked");
                Tracker.getInstance().logFollowAction("Follow", "Notification " + (type != null ? type.name() : "Default"));
            } else if (intent.getAction().startsWith("la.swapit.post_action_open_url") && intent.hasExtra("EXTRA_URL")) {
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                if (intent.hasExtra("EXTRA_MESSAGE_ID")) {
                    // Mark the platform notification as seen and clear it
                    final long messageId = intent.getLongExtra("EXTRA_MESSAGE_ID", 0);

                    // The seen entry is keyed through platformMessageKey on the message id.
                    new NotificationStore(context).setSeen(NotificationStore.platformMessageKey(messageId),
                            NotificationType.PLATFORM_MESSAGE, true);
                    // Only intents with a message id touch the stored state; the URL opens either
                    // way.
                    NotificationHelper.cancelPlatformNotification(context, messageId);
                }

                AppUtils.openUrlWithFlags(context, intent.getStringExtra("EXTRA_URL"),
                        Intent.FLAG_ACTIVITY_NEW_TASK);

                Tracker.getInstance().logNotification(NotificationType.PLATFORM_MESSAGE.toString() + " - Clicked");
            }
        }
    }

    /**
     * For SWAPIT_ALERT, FRIEND_JOINED and POST_SOLD each id is parsed as a long and that
     * notification cancelled; USER_FOLLOW and NEW_POST re-show their grouped notifications; any
     * other type does nothing.
     */
    private void runNotificationTypeAction(Context context, List<String> uniqueId, NotificationType type) {
        switch (type) {
            case SWAPIT_ALERT:
                for (String idStr : uniqueId) {
                    // skip non-numeric ids
                    try {
                        NotificationHelper.cancelSwapitAlertNotification(context, Long.valueOf(idStr));
                    } catch (NumberFormatException nfe) {
                        // Ignore
                    }
                }
                break;
            case USER_FOLLOW:
                NotificationHelper.showFollowNotifications(context, false, false);
                break;
            case NEW_POST:
                NotificationHelper.showNewPostNotifications(context, false, false);
                break;
            case FRIEND_JOINED:
                for (String idStr : uniqueId) {
                    // skip non-numeric ids
                    try {
                        NotificationHelper.cancelFriendJoinedNotification(context, Long.valueOf(idStr));
                    } catch (NumberFormatException nfe) {
                        // Ignore
                    }
                }
                break;
            case POST_SOLD:
                for (String idStr : uniqueId) {
                    // skip non-numeric ids
                    try {
                        NotificationHelper.cancelPostSoldNotification(context, Long.valueOf(idStr));
                    } catch (NumberFormatException nfe) {
                        // Ignore
                    }
                }
                break;
        }
    }

    /**
     * The post id is appended to the action because PendingIntent matching ignores extras; with
     * request code 0 and FLAG_UPDATE_CURRENT, two posts sharing one action would share one
     * PendingIntent and overwrite each other's extras.
     */
    public static PendingIntent markSoldIntent(Context context, long postId) {
        Intent intent = new Intent(context, NotificationReceiver.class);

        intent.setAction("la.swapit.post_action_mark_sold" + postId);
        intent.putExtra("EXTRA_POST_ID", postId);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent sharePostIntent(Context context, long postId, String title, String postUrl) {
        return sharePostWithUserIntent(context, postId, title, postUrl, 0);
    }

    /**
     * Every factory appends an id to its action for the same reason as markSoldIntent.
     */
    public static PendingIntent sharePostWithUserIntent(Context context, long postId, String title, String postUrl, long userId) {
        Intent intent = new Intent(context, NotificationReceiver.class);

        intent.setAction("la.swapit.post_action_share_post" + postId);
        intent.putExtra("EXTRA_POST_ID", postId);
        intent.putExtra("EXTRA_POST_TITLE", title);
        intent.putExtra("EXTRA_POST_WEB_URL", postUrl);
        intent.putExtra("EXTRA_USER_ID", userId);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Carries no type or unique ids, so the follow branch skips seen marking and the type-specific
     * action.
     */
    public static PendingIntent followUserIntent(Context context, long userId) {
        ArrayList<String> ids = new ArrayList<>(1);
        ids.add(String.valueOf(userId));

        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("la.swapit.post_action_follow_user" + userId);
        intent.putStringArrayListExtra("EXTRA_USER_IDS", ids);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent followUserWithIdIntent(Context context, long userId, String uniqueId,
                                                       NotificationType type) {
        ArrayList<String> ids = new ArrayList<>(1);
        ids.add(uniqueId);

        // Wraps a single unique id in a list.
        return followUsersByIdIntent(context, userId, ids, type);
    }

    /**
     * Follows one user while marking the given unique ids seen.
     */
    public static PendingIntent followUsersByIdIntent(Context context, long userId, ArrayList<String> uniqueId,
                                                      NotificationType type) {
        ArrayList<String> ids = new ArrayList<>(1);
        ids.add(String.valueOf(userId));

        return followUsersNotificationIntent(context, ids, uniqueId, type);
    }

    public static PendingIntent followUsersNotificationIntent(Context context, ArrayList<String> userIds,
                                                              ArrayList<String> uniqueId, NotificationType type) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        // For type code 10 and one user "42" the action ends in "10-42"; for three users it ends
        // in "10-s3", so group actions of one type and size share a PendingIntent.
        intent.setAction("la.swapit.post_action_follow_user" + type.getCode() + '-'
                + (userIds.size() == 1 ? userIds.get(0) : "s" + userIds.size()));
        intent.putStringArrayListExtra("EXTRA_USER_IDS", userIds);
        intent.putStringArrayListExtra("EXTRA_UNIQUE_IDS", uniqueId);
        intent.putExtra("EXTRA_NOTIFICATION_TYPE", type.getCode());

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent notificationCanceledForIdIntent(Context context, String id, NotificationType type) {
        ArrayList<String> ids = new ArrayList<>(1);
        ids.add(id);

        return notificationCanceledIntent(context, ids, type);
    }

    public static PendingIntent notificationCanceledIntent(Context context, ArrayList<String> ids,
                                                           NotificationType type) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        // The id is appended only for a single id; multi-id cancels of one type share one action
        // and the latest list replaces the earlier one.
        intent.setAction("la.swapit.post_action_notification_canceled" + type.toString()
                + (ids.size() == 1 ? ids.get(0) : ""));
        intent.putExtra("EXTRA_NOTIFICATION_TYPE", type.getCode());
        intent.putStringArrayListExtra("EXTRA_UNIQUE_IDS", ids);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Pairs the URL with the platform message id so the click can mark that message seen and
     * cancel its notification.
     */
    public static PendingIntent openUrlIntent(Context context, long messageId, String uri) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("la.swapit.post_action_open_url" + messageId);
        intent.putExtra("EXTRA_URL", uri);
        intent.putExtra("EXTRA_MESSAGE_ID", messageId);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
