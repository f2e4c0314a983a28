/*
 * Schedules promotion reminder alarms and turns each alarm into a notification. AlarmManager drops
 * alarms on reboot, so boot broadcasts call schedulePromotions again. Unless a purchase flag is
 * stored in preferences, it sets reminders three days and one day before a release time held by
 * App. Each alarm delivers an intent back to this receiver, and its action and extra carry the day
 * count to NotificationHelper.
 */
package la.swapit.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Calendar;

import la.swapit.App;

public class PromotionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                    || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {
                schedulePromotions(context);
            } else if (intent.getAction().contains("la.swapit.SHOW_PROMO_NOTIFICATION")) {
                NotificationHelper.showPromoNotification(context, intent.getAction().hashCode(), intent.getIntExtra("EXTRA_DAYS_LEFT", 1));
            }
        }
    }

    public static void schedulePromotions(Context context) {
        boolean isSuccessPromotionMobileStudio2016GoogleTokenPurchased = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("key_success_promotion_mobile_studio_2016_google", false);

        if (!isSuccessPromotionMobileStudio2016GoogleTokenPurchased) {
            scheduleAlarm(context, App.releaseDateJul2016.getTime(), 3);
            scheduleAlarm(context, App.releaseDateJul2016.getTime(), 1);
        }
    }

    private static void scheduleAlarm(Context context, long time_milli, int daysLeft) {
        final Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time_milli);
        date.add(Calendar.DAY_OF_MONTH, -daysLeft);

        // Reminder times already past are not set; for daysLeft 3 the alarm is due three days
        // before time_milli. RTC does not wake the device, so delivery can wait until it next
        // wakes.
        if (date.getTimeInMillis() > System.currentTimeMillis()) {
            AlarmManager alarm_mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarm_mgr.set(
                    AlarmManager.RTC,
                    date.getTimeInMillis(),
                    buildPendingIntent(context, daysLeft));
        }
    }

    private static PendingIntent buildPendingIntent(Context context, int daysLeft) {
        Intent intent = new Intent(context, PromotionReceiver.class);
        intent.setAction("la.swapit.SHOW_PROMO_NOTIFICATION" + daysLeft);//distinct action for multiple pending intents
        intent.putExtra("EXTRA_DAYS_LEFT", daysLeft);
        // Request code 0 is shared, but the differing actions keep the two intents apart.
        // FLAG_UPDATE_CURRENT reuses a matching intent, so scheduling again replaces the alarm
        // rather than adding one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
