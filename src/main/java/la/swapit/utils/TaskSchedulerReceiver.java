/*
 * Runs a reminder nudging a signed-in user who has not posted an item, with up to five alarms
 * spaced further apart each time. The scheduled time and reminder count live in default shared
 * preferences, so a boot broadcast can re-arm the pending alarm. When an alarm fires,
 * dismissReminder shows the notification, clears the time and schedules the next reminder. A
 * separate broadcast action clears app data.
 */
package la.swapit.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import debug.log.Logger;

import java.util.Calendar;

public class TaskSchedulerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent == null) || (intent.getAction() == null)) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Alarms do not survive a reboot, so both boot actions re-arm from the stored time.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {
            scheduleReminder(context, preferences);
        } else if (intent.getAction().contains("la.swapit.SHOW_NOTIFICATION_POST_ITEM_REMINDER")) {
            dismissReminder(context, preferences);
        } else if (intent.getAction().contains("la.swapit.RESET_APP_DATA")) {
            AppUtils.clearAppData();
        }
    }

    public static void scheduleReminder(Context context, SharedPreferences preferences) {
        // Requires a positive user id and no posted item; otherwise nothing is scheduled.
        if (preferences.getLong("key_user_id", 0) <= 0) return;
        if (preferences.getBoolean("key_has_item_posted", false)) return;

        long scheduledTime = preferences.getLong("TaskScheduler.PREFS_KEY_NOTIFICATION_POST_ITEM_REMINDER_TIME", 0);
        int reminderCount = preferences.getInt("TaskScheduler.PREFS_KEY_NOTIFICATION_POST_ITEM_REMINDER_COUNT", 0);

        // A time of 0 means no pending reminder: reminder n is set n×6 days ahead, so 6, 12, 18,
        // 24 and then 30 days, after which scheduling stops.
        if (scheduledTime <= 0) {
            if (reminderCount < 5) {
                reminderCount += 1;
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, reminderCount * 6);
                scheduledTime = calendar.getTimeInMillis();
            } else {
                return;
            }
        }
        // A stored time already past, e.g. due while the device was off, shows the reminder at
        // once.
        if (scheduledTime <= System.currentTimeMillis()) {
            dismissReminder(context, preferences);
        } else {
            Intent intent = new Intent(context, TaskSchedulerReceiver.class);
            intent.setAction("la.swapit.SHOW_NOTIFICATION_POST_ITEM_REMINDER");
            // The fixed request code with FLAG_UPDATE_CURRENT makes each schedule replace the
            // earlier alarm instead of adding one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            preferences.edit()
                    .putLong("TaskScheduler.PREFS_KEY_NOTIFICATION_POST_ITEM_REMINDER_TIME", scheduledTime)
                    .putInt("TaskScheduler.PREFS_KEY_NOTIFICATION_POST_ITEM_REMINDER_COUNT", reminderCount)
                    .apply();

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device, so a due alarm fires at the next wake.
            alarmManager.set(AlarmManager.RTC, scheduledTime, pendingIntent);
            Logger.debug("Post Item Reminder scheduled!");
        }
    }

    private static void dismissReminder(Context context, SharedPreferences preferences) {
        if (preferences.getBoolean("key_has_item_posted", false)) return;
        // The id comes from the action's hashCode, so each reminder replaces the previous
        // notification.
        NotificationHelper.showReminderNotification(context, "la.swapit.SHOW_NOTIFICATION_POST_ITEM_REMINDER".hashCode());
        preferences.edit()
                .putLong("TaskScheduler.PREFS_KEY_NOTIFICATION_POST_ITEM_REMINDER_TIME", 0)
                .apply();
        // With the time now cleared, this computes the next slot; the recursion stops at the fifth
        // reminder or once a future time is stored.
        scheduleReminder(context, preferences);
    }

    public static PendingIntent createResetAppDataIntent(Context context) {
        Intent intent = new Intent(context, TaskSchedulerReceiver.class);
        // Its own action keeps this PendingIntent distinct from the reminder one despite the
        // shared request code.
        intent.setAction("la.swapit.RESET_APP_DATA");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
