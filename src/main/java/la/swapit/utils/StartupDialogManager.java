/*
 * Decides which one dialog to show when the app starts, and what its buttons do. Candidate dialogs
 * are built as Bundles from SharedPreferences flags, the app-start counter, the update checker,
 * the stored account state and a promotion loaded from the local database. They are then sorted by
 * a fixed priority table, and only the top one is shown. Showing a dialog clears or sets the
 * preference that queued it, and clicks record "clicked" flags that stop recurring prompts. The
 * first EventBus statistics event with today's data compares server totals against stored totals
 * and queues stats dialogs when growth passes fixed thresholds.
 */
package la.swapit.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import debug.log.Logger;
import la.swapit.App;
import la.swapit.CreatePostActivity;
import la.swapit.EditProfileActivity;
import la.swapit.FollowFriendsActivity;
import la.swapit.PremiumSubscriptionActivity;
import la.swapit.R;
import la.swapit.ReferralActivity;
import la.swapit.UserRankingActivity;
import la.swapit.api.Banner;
import la.swapit.api.BannerPage;
import la.swapit.statistic.model.Statistic;
import la.swapit.billing.BillingManager;
import la.swapit.chat.DataChangeListener;
import la.swapit.chat.SwapitServerDbAdapter;
import la.swapit.dialogs.StartupDialog;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.Endpoints;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.events.StatisticsEvent;
import rx.Subscriber;

/**
 * Manages dialogs shown to user at startup
 *
 * Priority ranges (higher is shown first):
 * [~0000]   Custom
 * [~1000]   Review
 * [~6000]   Statistics
 * [~6100-6101] Social link
 * [~6300]   Facebook connect
 * [~6400]   Complete Profile
 * [~6500]   Whats new
 * [~7000]   Promotion
 * [~7500]   Welcome
 * [~8000]   Soft Update
 * [~8250]   Premium subscription has ended
 * [~8500]   Referral successful
 * [~9000]   Suspended account
 * [~9250]   Merged account
 * [~9500]   Hard Update
 */
public class StartupDialogManager implements DataChangeListener {
   /**
    * Also used as the fragment tag, so findFragmentByTag can tell whether a startup dialog is
    * already on screen.
    */
   private static final String TAG = StartupDialogManager.class.getSimpleName();
   /**
    * Each bundle carries its type string under this key; the sort comparator and showStartupDialog
    * read it back to pick priority and bookkeeping.
    */
   private static final String ARG_DIALOG_TYPE = "EXTRA_TYPE";
   private static StartupDialogManager instance;
   /**
    * Static and shared by every caller. While false, collectDialogs only queues the update,
    * account, referral and subscription-ended dialogs. showStartupDialog clears it after its first
    * pass, so the optional prompts appear at most once until enableDialogs is called.
    */
   private static boolean dialogsEnabled = true;
   /**
    * Static guard so the statistics comparison runs only for the first event that contains today's
    * entry, even if the instance is recreated.
    */
   private static boolean eventHandled = false;

   /**
    * The Context passed by whichever caller first created the singleton; it is kept for resources,
    * database access and intents for the instance's whole life.
    */
   private Context context;
   private SharedPreferences preferences;
   /**
    * Replaced asynchronously by loadCurrentPromotion. While it is null, no promotion dialog is
    * queued and a promotion click does nothing.
    */
   private Banner promotionRecord;
   /**
    * Maps each type string to its priority; a higher number sorts earlier, so it is the one shown.
    */
   private Map<String, Integer> dialogPriorities;
   /**
    * Read by showStartupDialog to know which pending stats key to clear; this works because
    * collectDialogs queues at most one stats dialog per pass.
    */
   private int statsType; // variant of the last built stats dialog

   /**
    * Later calls ignore their context argument and return the instance built by the first call.
    */
   public static StartupDialogManager getInstance(Context context) {
      if (StartupDialogManager.instance == null) {
         StartupDialogManager.instance = new StartupDialogManager(context);
      }
      return StartupDialogManager.instance;
   }

   /**
    * Listeners are registered before syncPromotions starts, so the database write it triggers
    * reaches onDataChanged. loadCurrentPromotion first picks up whatever promotion is already
    * stored.
    */
   private StartupDialogManager(Context context) {
      this.context = context;
      preferences = PreferenceManager.getDefaultSharedPreferences(context);
      dialogPriorities = createDialogPriorities();

      App.addListener(this);
      EventBus.getDefault().register(this);

      loadCurrentPromotion();
      syncPromotions();
   }

   /**
    * EventBus calls this by method name on the main thread, which is why it looks unused.
    */
   @SuppressWarnings("unused")
   public void onEventMainThread(StatisticsEvent event) {
      // Events without an entry for the current day are ignored and leave the subscription active,
      // so a later event can still be handled.
      Statistic current = Endpoints.findToday(event.statistics);
      if (current != null && !eventHandled) {
         eventHandled = true;
         // Unregistering here means no further statistics events reach this instance.
         EventBus.getDefault().unregister(this);
         // On the first run the stored totals default to 0. The "> 0" checks treat that as no
         // baseline: nothing is queued and only the new totals are saved.
         long prevUsers = preferences.getLong("key_prev_stats_new_users", 0);
         long prevPosts = preferences.getLong("key_prev_stats_new_posts", 0);
         long prevPostsSoldValue = preferences.getLong("key_prev_stats_new_posts_sold_value", 0);
         long totalUsers = current.getTotalUsers();
         long totalPosts = current.getTotalPosts();
         long totalPostsSoldValue = current.getTotalPostsSoldValue();

         SharedPreferences.Editor editor = preferences.edit();
         // Example: stored 10000 users and now 12500 gives a difference of 2500, which is at least
         // 2000, so 2500 is stored as pending. Now 11000 gives only 1000, so nothing new is stored
         // and any earlier pending value stays.
         if (prevUsers > 0 && (totalUsers - prevUsers) >= 2000L) {
            editor.putLong("key_show_stats_new_users", (totalUsers - prevUsers));
         }
         if (prevPosts > 0 && (totalPosts - prevPosts) >= 5000L) {
            editor.putLong("key_show_stats_new_posts", (totalPosts - prevPosts));
         }
         if (prevPostsSoldValue > 0 && (totalPostsSoldValue - prevPostsSoldValue) >= 500000L) {
            editor.putLong("key_show_stats_new_posts_sold_value", (totalPostsSoldValue - prevPostsSoldValue));
         }
         // Totals are saved whether or not a dialog was queued, so the next comparison measures
         // growth since this event.
         editor.putLong("key_prev_stats_new_users", totalUsers)
                   .putLong("key_prev_stats_new_posts", totalPosts)
                   .putLong("key_prev_stats_new_posts_sold_value", totalPostsSoldValue);

         editor.apply();
      }
   }


   /**
    * Only promotion notifications matter here; they reload promotionRecord from the database.
    */
   @Override
   public void onDataChanged(App.NotificationType type, App.DataChangeType operation) {
      if (type == App.NotificationType.PROMOTION) {
         loadCurrentPromotion();
      }
   }

   /**
    * Stores the server's promotions, once per session. The stored change reaches onDataChanged,
    * which loads the current promotion again.
    */
   private void syncPromotions() {
      UserEndpoints.loadPromotions(context, new ApiTask.ResultCallback<BannerPage>() {
         @Override
         public void onSuccess(BannerPage result) {
            // With no items, nothing is written and the current promotion stays as loaded.
            if (result.getItems() != null) {
               // Subscribing starts the database write. Emissions and completion are ignored, and
               // errors are only logged.
               new SwapitServerDbAdapter(context).addPromotions(result.getItems()).subscribe(new Subscriber<Void>() {
                  @Override
                  public void onNext(Void ignored) {
                  }

                  @Override
                  public void onCompleted() {
                  }

                  @Override
                  public void onError(Throwable e) {
                     Logger.info("syncPromotions error: " + e.getMessage(), e);
                  }
               });
            }
         }

         @Override
         public void onError(int statusCode, String errorMessage, Exception exception) {
            Logger.info("syncPromotions error: " + statusCode + ", msg: " + errorMessage);
         }
      }, null);
   }

   private void loadCurrentPromotion() {
         // Every emitted Banner overwrites promotionRecord, including a null one if emitted. On
         // error the previous value is kept.
         new SwapitServerDbAdapter(context)
                   .getCurrentPromotion()
                   .subscribe(new Subscriber<Banner>() {
                      @Override
                      public void onNext(Banner currentPromotion) {
                         onPromotionLoaded(currentPromotion);
                      }

                      @Override
                      public void onCompleted() {
                      }

                      @Override
                      public void onError(Throwable e) {
                         Logger.info("loadCurrentPromotion error: " + e.getMessage(), e);
                      }

                      // A plain helper on the anonymous subscriber; it is called only from onNext.
                      public void onPromotionLoaded(Banner currentPromotion) {
                         Logger.info("db promotionRecord: " + currentPromotion);
                         promotionRecord = currentPromotion;
                      }
                   });
   }

   /**
    * Lets the optional prompts be collected again on the next showStartupDialog call.
    */
   public static void enableDialogs() {
      dialogsEnabled = true;
   }

   /**
    * Shows only the first bundle after sorting, which has the highest priority. If a dialog with
    * this tag is already attached, nothing happens and dialogsEnabled is left unchanged.
    * Lower-priority bundles are discarded for this pass; those whose pending flags persist come
    * back on later calls.
    */
   public void showStartupDialog(FragmentManager fragmentManager) {
      StartupDialog startupDialog = (StartupDialog) fragmentManager.findFragmentByTag(TAG);
      if (startupDialog == null) {
         List<Bundle> dialogBundles = collectDialogs();
         if (dialogBundles.size() > 0) {
            StartupDialog.showStartupDialog(fragmentManager, TAG, dialogBundles.get(0));

            // Bookkeeping runs only for the dialog actually shown. Most types remove their pending
            // "show" flag so they don't repeat. Facebook connect has no pending flag and instead
            // records that it was shown.
            String dialogType = dialogBundles.get(0).getString(ARG_DIALOG_TYPE);
            switch (dialogType) {
               case Types.WHATS_NEW:
                  preferences.edit().remove("key_show_whats_new").apply();
                  Tracker.getInstance().logStartupDialog(dialogType);
                  break;

               case Types.WRITE_REVIEW:
                  preferences.edit().remove("key_show_write_a_review").apply();
                  Tracker.getInstance().logStartupDialog(dialogType);
                  break;

               case Types.COMPLETE_PROFILE:
                  preferences.edit().remove("key_show_complete_profile").apply();
                  Tracker.getInstance().logStartupDialog(dialogType);
                  break;

               case Types.FOLLOW_FB_FRIENDS:
                  preferences.edit().remove("key_show_follow_facebook_friends").apply();
                  Tracker.getInstance().logStartupDialog(dialogType);
                  break;

               case Types.FACEBOOK_CONNECT:
                  preferences.edit().putBoolean("key_shown_facebook_connect", true).apply();
                  Tracker.getInstance().logStartupDialog(dialogType);
                  break;

               case Types.FOLLOW_USER_RANKING:
                  preferences.edit().remove("key_show_follow_user_ranking").apply();
                  Tracker.getInstance().logStartupDialog(dialogType);
                  break;

               case Types.FOLLOW_INSTAGRAM:
                  preferences.edit().remove("key_show_follow_instagram").apply();
                  Tracker.getInstance().logStartupDialog(dialogType);
                  break;

               case Types.LIKE_FACEBOOK:
                  preferences.edit().remove("key_show_like_facebook").apply();
                  Tracker.getInstance().logStartupDialog(dialogType);
                  break;

               // No preference changes here, so the required-update dialog is queued on every call
               // for as long as the checker reports the update as required.
               case Types.UPDATE_REQUIRED:
                  Tracker.getInstance().logStartupDialog(dialogType);
                  Tracker.getInstance().logUpdateDialog("Shown", "Required", AppUpdateChecker.getRequiredMinVersion());
                  break;

               case Types.UPDATE_RECOMMENDED:
                  // Turning this flag off stops the recommended update from being queued again by
                  // collectDialogs.
                  preferences.edit().putBoolean("PREFS_KEY_APP_UPDATE_CAN_SHOW_RECOMMENDED", false).apply();
                  Tracker.getInstance().logStartupDialog(dialogType);
                  Tracker.getInstance().logUpdateDialog("Shown", "Recommended", AppUpdateChecker.getRecommendedMinVersion());
                  break;

               case Types.STATS:
                  // Clears only the key for the variant just shown. Other pending variants then
                  // appear on later passes, one per pass, in the order users, posts, sold value.
                  switch (statsType) {
                     case Stats.USERS:
                        preferences.edit().remove("key_show_stats_new_users").apply();
                        Tracker.getInstance().logStartupDialogShown(dialogType, "USERS");
                        break;

                     case Stats.POSTS:
                        preferences.edit().remove("key_show_stats_new_posts").apply();
                        Tracker.getInstance().logStartupDialogShown(dialogType, "POSTS");
                        break;

                     case Stats.POSTS_SOLD_VALUE:
                        preferences.edit().remove("key_show_stats_new_posts_sold_value").apply();
                        Tracker.getInstance().logStartupDialogShown(dialogType, "POSTS SOLD");
                        break;
                  }
                  break;

               default:
                  Tracker.getInstance().logStartupDialog(dialogType);
                  break;
            }
         }
         // Cleared even when nothing was collected, so optional prompts are skipped until
         // enableDialogs runs.
         dialogsEnabled = false;
      }
   }

   private List<Bundle> collectDialogs() {
      // Mandatory dialogs are added first and optional ones only while dialogsEnabled. The final
      // sort, not the order of adding, decides which one is shown.
      List<Bundle> bundles = new ArrayList<>();

      // A required update excludes the recommended one, so at most one update dialog is queued.
      if (AppUpdateChecker.isRequiredUpdate(context)) {
         bundles.add(buildUpdateRequiredDialog());
      } else if (AppUpdateChecker.isRecommendedUpdate(context)) {
         if (preferences.getBoolean("PREFS_KEY_APP_UPDATE_CAN_SHOW_RECOMMENDED", true)) {
            bundles.add(buildUpdateRecommendedDialog());
         }
      }
      // The stored state is compared case-insensitively with the enum names. LOCKED is checked
      // before MERGED, and the empty default matches neither.
      if (preferences.getString("key_user_state", "").equalsIgnoreCase(App.AccountStatus.LOCKED.name())) {
         bundles.add(buildAccountSuspendedDialog());
      } else if (preferences.getString("key_user_state", "").equalsIgnoreCase(App.AccountStatus.MERGED.name())) {
         bundles.add(buildAccountMergedDialog());
      }
      // The stored string is escaped and inserted into the message by buildReferralDialog. It is
      // removed right after building, so the referral dialog is queued once whether or not it ends
      // up shown.
      if (preferences.contains("key_show_user_referral")) {
         bundles.add(buildReferralDialog());
         preferences.edit().remove("key_show_user_referral").apply();
      }
      // Queued only if the user is not premium. The flag is removed only when queued, so a user
      // who is premium again keeps it pending.
      if (preferences.getBoolean("key_show_premium_subscription_ended", false)) {
         if (!BillingManager.isPremium()) {
            bundles.add(buildSubscriptionEndedDialog());
            preferences.edit().remove("key_show_premium_subscription_ended").apply();
         }
      }
      if (dialogsEnabled) {
         // The welcome dialog appears only when the start counter is exactly 1.
         if (preferences.getInt("key_app_starts", 0) == 1) {
            bundles.add(buildWelcomeDialog());
         }
         if (preferences.getBoolean("key_show_whats_new", false)) {
            bundles.add(buildWhatsNewDialog());
         }

         if (!App.isFacebookLoggedIn() && !preferences.getBoolean("key_shown_facebook_connect", false)) {
            bundles.add(buildFacebookConnectDialog());
         }
         // Recurring prompts use the start count modulo 20. Complete profile fires at 3, follow
         // friends at 5, Instagram at 8, like Facebook at 12, review at 15 and ranking at 19; for
         // example, start 23 gives 23 % 20 = 3. Hitting a slot sets a persistent "show" flag, so
         // the prompt stays queued on later passes until showStartupDialog clears it after
         // display.
         if ((preferences.getInt("key_app_starts", 0) % 20 == 3)
                   || preferences.getBoolean("key_show_complete_profile", false)) {
            String userImg = preferences.getString("key_user_img_thumb", null);
            // Queued only while the stored thumbnail is blank; once the user has one, the flag may
            // remain true but nothing is added.
            if (AppUtils.isBlank(userImg)) {
               preferences.edit().putBoolean("key_show_complete_profile", true).apply();
               bundles.add(buildCompleteProfileDialog());
            }
         }
         // Once the matching "clicked" flag is true, this prompt is never queued again, even if
         // its pending flag is still set.
         if (!preferences.getBoolean("key_follow_facebook_friends_clicked", false)) {
            if ((preferences.getInt("key_app_starts", 0) % 20 == 5)
                      || preferences.getBoolean("key_show_follow_facebook_friends", false)) {
               preferences.edit().putBoolean("key_show_follow_facebook_friends", true).apply();
               bundles.add(buildFollowFacebookFriendsDialog());
            }
         }
         if (!preferences.getBoolean("key_follow_instagram_clicked", false)) {
            if (((preferences.getInt("key_app_starts", 0) % 20 == 8)
                      || preferences.getBoolean("key_show_follow_instagram", false))) {
               preferences.edit().putBoolean("key_show_follow_instagram", true).apply();
               bundles.add(buildFollowInstagramDialog());
            }
         }
         if (!preferences.getBoolean("key_like_facebook_clicked", false)) {
            if (((preferences.getInt("key_app_starts", 0) % 20 == 12)
                      || preferences.getBoolean("key_show_like_facebook", false))) {
               preferences.edit().putBoolean("key_show_like_facebook", true).apply();
               bundles.add(buildLikeFacebookDialog());
            }
         }
         if (!preferences.getBoolean("key_write_a_review_clicked", false)) {
            if ((preferences.getInt("key_app_starts", 0) % 20 == 15)
                      || preferences.getBoolean("key_show_write_a_review", false)) {
               preferences.edit().putBoolean("key_show_write_a_review", true).apply();
               bundles.add(buildWriteReviewDialog());
            }
         }
         if (!preferences.getBoolean("key_follow_user_ranking_clicked", false)) {
            if ((preferences.getInt("key_app_starts", 0) % 20 == 19)
                      || preferences.getBoolean("key_show_follow_user_ranking", false)) {
               preferences.edit().putBoolean("key_show_follow_user_ranking", true).apply();
               bundles.add(buildFollowUserRankingDialog());
            }
         }
         // A preference stored under App.startupDialogStatsKey can switch stats dialogs off; it
         // defaults to on. The else-if chain queues at most one variant.
         if (preferences.getBoolean(App.startupDialogStatsKey, true)) {
            if (preferences.contains("key_show_stats_new_users")) {
               bundles.add(buildStatsDialog(Stats.USERS));
            } else if (preferences.contains("key_show_stats_new_posts")) {
               bundles.add(buildStatsDialog(Stats.POSTS));
            } else if (preferences.contains("key_show_stats_new_posts_sold_value")) {
               bundles.add(buildStatsDialog(Stats.POSTS_SOLD_VALUE));
            }
         }
         long currentTimeMillis = System.currentTimeMillis();
         Logger.info("currentPromotion: " + promotionRecord);
         // A promotion is active from its start up to, but not including, its end. Example: start
         // 1000, end 2000 and now 2000 means it is not queued. The times are compared against
         // System.currentTimeMillis.
         if (promotionRecord != null && promotionRecord.getStartDate().getValue() <= currentTimeMillis && promotionRecord.getEndDate().getValue() > currentTimeMillis) {
            bundles.add(buildPromotionDialog());
         }
      }

      // Sorts in descending priority. Example: WELCOME (7500) against PROMOTION (7000) gives 7000
      // - 7500 = -500, so WELCOME comes first. Every queued type must have an entry in
      // dialogPriorities.
      Collections.sort(bundles, new Comparator<Bundle>() {
         @Override
         public int compare(Bundle lhs, Bundle rhs) {
            return dialogPriorities.get(rhs.getString(ARG_DIALOG_TYPE)) - dialogPriorities.get(lhs.getString(ARG_DIALOG_TYPE));
         }
      });
      return bundles;
   }

   /**
    * Every builder uses the same extras that StartupDialog reads: type, title, image, message and
    * button label. Local dialogs pass a drawable resource id as a string; the promotion passes an
    * image value picked from the promotion record.
    */
   private Bundle buildWelcomeDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.WELCOME);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_welcome));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_swapit_logo));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_welcome));
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_lets_go));
      return args;
   }

   /**
    * Not cancelable, and its button does not dismiss it, so the dialog stays up while the user is
    * sent to update.
    */
   private Bundle buildUpdateRequiredDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.UPDATE_REQUIRED);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_app_update_required));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_download));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_app_update_required));
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_update));
      args.putBoolean("EXTRA_CANCELABLE", false);
      args.putBoolean("EXTRA_BTN_DISMISSAL", false);
      return args;
   }

   private Bundle buildUpdateRecommendedDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.UPDATE_RECOMMENDED);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_app_update_recommended));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_download));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_app_update_recommended));
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_update));
      args.putBoolean("EXTRA_CANCELABLE", true);
      return args;
   }

   /**
    * Like the required update, this dialog cannot be cancelled or dismissed by its button.
    */
   private Bundle buildAccountSuspendedDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.ACCOUNT_SUSPENDED);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_account_locked));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_hand));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_account_locked));
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_contact_support));
      args.putBoolean("EXTRA_CANCELABLE", false);
      args.putBoolean("EXTRA_BTN_DISMISSAL", false);
      return args;
   }

   private Bundle buildAccountMergedDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.ACCOUNT_MERGED);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_account_merged));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_merge));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_account_merged));
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_close_app));
      return args;
   }

   private Bundle buildReferralDialog() {
      // Reads the same default preferences held in the preferences field.
      SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      // The stored string is HTML-escaped before being formatted into the success message.
      String email = TextUtils.htmlEncode(defaultSharedPreferences.getString("key_show_user_referral", ""));
      String message = String.format(context.getResources().getString(R.string.dialog_msg_premium_referral_successful), email);
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.REFERRAL);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_premium_successful));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_referral_star));
      args.putString("EXTRA_MESSAGE", message);
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_continue));
      return args;
   }

   private Bundle buildSubscriptionEndedDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.SUBSCRIPTION_ENDED);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_premium_subscription_ended));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_hourglass));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_premium_subscription_ended));
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_subscribe_again));
      return args;
   }

   private Bundle buildWriteReviewDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.WRITE_REVIEW);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_write_review));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_write_review));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_write_review));
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.drawer_write_review));
      // The left button leads to support email instead of the store; see handleDialogClick.
      args.putString("EXTRA_BTN_LABEL_LEFT", context.getResources().getString(R.string.btn_contact_support));
      return args;
   }

   private Bundle buildWhatsNewDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.WHATS_NEW);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_whats_new));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_bulb));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_whats_new));
      // The "what's new" message is left-aligned instead of using the dialog's default gravity.
      args.putInt("EXTRA_MESSAGE_GRAVITY", Gravity.LEFT);
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_lets_go));
      return args;
   }

   /**
    * Records the variant in statsType before building, so the bookkeeping in showStartupDialog
    * matches what is shown.
    */
   private Bundle buildStatsDialog(int type) {
      statsType = type;
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.STATS);
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_bar_chart_arrow));
      switch (type) {
         case Stats.USERS:
            long newUsers = preferences.getLong("key_show_stats_new_users", 0);
            args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_stats_user));
            // The message shows the pending growth stored by onEventMainThread, not the total.
            args.putString("EXTRA_MESSAGE", String.format(context.getResources().getString(R.string.dialog_msg_stats_user), AppUtils.formatNumber(newUsers, 0)));
            args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_post));
            // Only the users variant has a left button; handleDialogClick sends it to
            // ReferralActivity.
            args.putString("EXTRA_BTN_LABEL_LEFT", context.getResources().getString(R.string.btn_invite_friends));
            break;

         case Stats.POSTS:
            long newPosts = preferences.getLong("key_show_stats_new_posts", 0);
            args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_stats_posts));
            args.putString("EXTRA_MESSAGE", String.format(context.getResources().getString(R.string.dialog_msg_stats_posts), AppUtils.formatNumber(newPosts, 0)));
            args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_post_sale));
            break;

         case Stats.POSTS_SOLD_VALUE:
            long newPostsSoldValue = preferences.getLong("key_show_stats_new_posts_sold_value", 0);
            args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_stats_posts_sold_value));
            args.putString("EXTRA_MESSAGE", String.format(context.getResources().getString(R.string.dialog_msg_stats_posts_sold_value), AppUtils.formatNumber(newPostsSoldValue, 0)));
            args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_post_sale));
            break;
      }
      return args;
   }

   private Bundle buildPromotionDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.PROMOTION);
      // Text fields go through AppUtils.pickLocalizedValue. The start and end times are passed for
      // the dialog's counter.
      args.putString("EXTRA_TITLE", AppUtils.pickLocalizedValue(promotionRecord.getTitle()));
      args.putString("EXTRA_IMG", AppUtils.pickLocalizedValue(promotionRecord.getImgUrl()));
      args.putString("EXTRA_MESSAGE", AppUtils.pickLocalizedValue(promotionRecord.getContent()));
      args.putLong("EXTRA_START_DATE_COUNTER", promotionRecord.getStartDate().getValue());
      args.putLong("EXTRA_END_DATE_COUNTER", promotionRecord.getEndDate().getValue());
      args.putString("EXTRA_BTN_LABEL", AppUtils.pickLocalizedValue(promotionRecord.getCtaLabel()));
      return args;
   }

   private Bundle buildFacebookConnectDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.FACEBOOK_CONNECT);
      // Reuses the complete-profile title; only the image, message and button differ.
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_complete_profile));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_facebook_connect));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_facebook_connect));
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_connect_facebok));
      return args;
   }

   private Bundle buildCompleteProfileDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.COMPLETE_PROFILE);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_complete_profile));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_complete_profile));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_complete_profile));
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_update_profile));
      return args;
   }

   private Bundle buildFollowInstagramDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.FOLLOW_INSTAGRAM);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_follow_instagram));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_follow_instagram));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_follow_instagram));
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_follow_instagram));
      return args;
   }

   private Bundle buildLikeFacebookDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.LIKE_FACEBOOK);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_like_facebook));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_like_facebook));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_like_facebook));
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_like_facebook));
      return args;
   }

   private Bundle buildFollowFacebookFriendsDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.FOLLOW_FB_FRIENDS);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_follow_facebook_friends));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_follow_facebook_friends));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_follow_facebook_friends));
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.title_follow_friends));
      return args;
   }

   private Bundle buildFollowUserRankingDialog() {
      Bundle args = new Bundle();
      args.putString(ARG_DIALOG_TYPE, Types.FOLLOW_USER_RANKING);
      args.putString("EXTRA_TITLE", context.getResources().getString(R.string.dialog_title_follow_user_ranking));
      args.putString("EXTRA_IMG", String.valueOf(R.drawable.ic_dialog_user_ranking));
      args.putString("EXTRA_MESSAGE", context.getResources().getString(R.string.dialog_msg_follow_user_ranking));
      args.putString("EXTRA_BTN_LABEL", context.getResources().getString(R.string.btn_browse_user_ranking));
      return args;
   }

   /**
    * Equal values have no defined order between them. Any type added to Types must be registered
    * here, because the comparator looks up every queued type.
    */
   private Map<String, Integer> createDialogPriorities() {
      Map<String, Integer> map = new HashMap<>();
      map.put(Types.CUSTOM, 1);
      map.put(Types.WRITE_REVIEW, 1000);
      map.put(Types.STATS, 6000);
      // When both are queued, FOLLOW_INSTAGRAM (6101) sorts ahead of LIKE_FACEBOOK (6100).
      map.put(Types.LIKE_FACEBOOK, 6100);
      map.put(Types.FOLLOW_INSTAGRAM, 6101);
      map.put(Types.FOLLOW_USER_RANKING, 6200);
      map.put(Types.FACEBOOK_CONNECT, 6300);
      map.put(Types.FOLLOW_FB_FRIENDS, 6350);
      map.put(Types.COMPLETE_PROFILE, 6400);
      map.put(Types.WHATS_NEW, 6500);
      map.put(Types.PROMOTION, 7000);
      map.put(Types.WELCOME, 7500);
      map.put(Types.UPDATE_RECOMMENDED, 8000);
      map.put(Types.SUBSCRIPTION_ENDED, 8250);
      map.put(Types.REFERRAL, 8500);
      map.put(Types.ACCOUNT_SUSPENDED, 9000);
      map.put(Types.ACCOUNT_MERGED, 9250);
      map.put(Types.UPDATE_REQUIRED, 9500);

      return map;
   }

   /**
    * `type` is the id of the clicked button view. R.id.main_btn is logged as "main" and any other
    * id as "left". The click is logged before dispatch. A missing target activity or a cancelled
    * PendingIntent is logged and swallowed.
    */
   public void handleDialogClick(Activity activity, String dialogType, int type) {
      Tracker.getInstance().logStartupDialogClicked(dialogType, null, type == R.id.main_btn ? "main" : "left");
      try {
         switch (dialogType) {
            case Types.UPDATE_REQUIRED:
               Intent updateIntent = new Intent(Intent.ACTION_VIEW);
               updateIntent.setData(Uri.parse(AppUpdateChecker.getRequiredUrl()));
               AppUtils.startActivityMaybeAnimated(activity, updateIntent, false);
               break;

            case Types.UPDATE_RECOMMENDED:
               Intent updateIntent2 = new Intent(Intent.ACTION_VIEW);
               updateIntent2.setData(Uri.parse(AppUpdateChecker.getRecommendedUrl()));
               AppUtils.startActivityMaybeAnimated(activity, updateIntent2, false);
               break;

            case Types.ACCOUNT_SUSPENDED:
               long userId = preferences.getLong("key_user_id", 0);
               Intent intent = new Intent(Intent.ACTION_SENDTO);
               // Builds a mailto URI with the encoded support address and a subject that includes
               // the stored user id, which is 0 when none is stored.
               intent.setData(Uri.parse("mailto:" + Uri.encode(context.getString(R.string.support_email)) + "?subject=" + Uri.encode(context.getString(R.string.support_email_subject_account_locked, userId))));
               AppUtils.startActivityMaybeAnimated(activity, Intent.createChooser(intent, context.getResources().getString(R.string.dialog_title_email_via)), false);
               break;

            case Types.ACCOUNT_MERGED:
               // Sends a PendingIntent from TaskSchedulerReceiver that resets app data; sending it
               // can throw CanceledException, which is caught below.
               PendingIntent resetIntent = TaskSchedulerReceiver.createResetAppDataIntent(context);
               resetIntent.send();
               break;

            case Types.SUBSCRIPTION_ENDED:
               AppUtils.startActivityMaybeAnimated(activity, new Intent(context, PremiumSubscriptionActivity.class), false);
               break;

            case Types.WRITE_REVIEW:
               // Only the main button marks the review as clicked. The left button opens support
               // email and leaves the recurring prompt active.
               if (type == R.id.main_btn) {
                  preferences.edit().putBoolean("key_write_a_review_clicked", true).apply();
                  Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                  AppUtils.startActivityMaybeAnimated(activity, intent2, false);
               } else {
                  Intent intent2 = new Intent(Intent.ACTION_SENDTO);
                  intent2.setData(Uri.parse("mailto:" + Uri.encode(context.getString(R.string.support_email))));
                  AppUtils.startActivityMaybeAnimated(activity, Intent.createChooser(intent2, context.getResources().getString(R.string.dialog_title_email_via)), false);
               }
               break;

            case Types.STATS:
               if (type == R.id.main_btn) {
                  AppUtils.startActivityMaybeAnimated(activity, new Intent(context, CreatePostActivity.class), false);
               } else {
                  AppUtils.startActivityMaybeAnimated(activity, new Intent(context, ReferralActivity.class), false);
               }
               break;

            case Types.PROMOTION:
               // Opens the promotion's CTA URI when it has text, otherwise the create-post screen.
               // Nothing happens if no promotion is loaded.
               if (promotionRecord != null) {
                  if (AppUtils.hasText(promotionRecord.getCtaUri())) {
                     AppUtils.openUrl(activity, promotionRecord.getCtaUri());
                  } else {
                     AppUtils.startActivityMaybeAnimated(activity, new Intent(context, CreatePostActivity.class), false);
                  }
               }
               break;

            case Types.FACEBOOK_CONNECT:
               LoginManager.getInstance().logInWithReadPermissions(activity, App.facebookPermissions);
               break;

            case Types.COMPLETE_PROFILE:
               AppUtils.startActivityMaybeAnimated(activity, new Intent(context, EditProfileActivity.class), false);
               break;

            case Types.FOLLOW_FB_FRIENDS:
               AppUtils.startActivityMaybeAnimated(activity, new Intent(context, FollowFriendsActivity.class), false);
               break;

            case Types.FOLLOW_USER_RANKING:
               AppUtils.startActivityMaybeAnimated(activity, new Intent(context, UserRankingActivity.class), false);
               break;

            case Types.FOLLOW_INSTAGRAM:
               // The clicked flag is saved before the page opens, so it stays set even if opening
               // throws.
               preferences.edit().putBoolean("key_follow_instagram_clicked", true).apply();
               AppUtils.openInstagramPage(activity);
               break;

            case Types.LIKE_FACEBOOK:
               preferences.edit().putBoolean("key_like_facebook_clicked", true).apply();
               AppUtils.openFacebookPage(activity);
               break;
         }
      } catch (PendingIntent.CanceledException | ActivityNotFoundException e) {
         Logger.error(e, "Error handling startup dialog click");
      }
   }

   /**
    * These values are stored in the bundles, passed to the tracker and used as priority-map keys.
    * FOLLOW_FB_FRIENDS stores a value that differs from its constant name.
    */
   private static class Types {
      private static final String CUSTOM = "CUSTOM";
      private static final String WELCOME = "WELCOME";
      private static final String UPDATE_REQUIRED = "UPDATE_REQUIRED";
      private static final String UPDATE_RECOMMENDED = "UPDATE_RECOMMENDED";
      private static final String ACCOUNT_SUSPENDED = "ACCOUNT_SUSPENDED";
      private static final String ACCOUNT_MERGED = "ACCOUNT_MERGED";
      private static final String SUBSCRIPTION_ENDED = "SUBSCRIPTION_ENDED";
      private static final String REFERRAL = "REFERRAL";
      private static final String WRITE_REVIEW = "WRITE_REVIEW";
      private static final String WHATS_NEW = "WHATS_NEW";
      private static final String STATS = "STATS";
      private static final String PROMOTION = "PROMOTION";
      private static final String FACEBOOK_CONNECT = "FACEBOOK_CONNECT";
      private static final String COMPLETE_PROFILE = "COMPLETE_PROFILE";
      private static final String FOLLOW_FB_FRIENDS = "FOLLOW_FACEBOOK_FRIENDS";
      private static final String FOLLOW_USER_RANKING = "FOLLOW_USER_RANKING";
      private static final String FOLLOW_INSTAGRAM = "FOLLOW_INSTAGRAM";
      private static final String LIKE_FACEBOOK = "LIKE_FACEBOOK";
   }

   /**
    * Variant codes for buildStatsDialog and statsType; they map to the users, posts and sold-value
    * pending keys.
    */
   private static class Stats {
      private static final int USERS = 1;
      private static final int POSTS = 2;
      private static final int POSTS_SOLD_VALUE = 3;
   }
}
