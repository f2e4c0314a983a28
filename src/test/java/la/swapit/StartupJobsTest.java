/*
 * Exercises the jobs the app runs on launch: the startup dialogs (welcome, promotion, required or
 * recommended update, community stats, subscription ended), the premium product list with its
 * coupon check, and the beta sign-up gate. Each test prepares data on BackendServer and in the
 * default shared preferences. It then calls newSession, which resets the process-wide statics and
 * rebuilds App's StartupDialogManager. Next it launches through start, which builds the splash
 * screen, waits for its update check and returns the screen that opens. startupDialog, title and
 * press read and drive the manager's dialog, idling the main looper so queued work lands first.
 * The After hook undoes the scheduler override that newSession installs.
 */
package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.api.client.util.DateTime;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import backend.BackendServer;
import de.greenrobot.event.EventBus;
import la.swapit.api.Purchase;
import la.swapit.billing.BillingManager;
import la.swapit.billing.PurchaseManager;
import la.swapit.chat.DataChangeListener;
import la.swapit.dialogs.StartupDialog;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.model.Post;
import la.swapit.services.BackgroundTaskService;
import la.swapit.utils.AppUpdateChecker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.ImageUtils;
import la.swapit.utils.StartupDialogManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    /**
     * Update link returned by the server; pressing the required-update button must start an
     * activity whose data is exactly this URI.
     */
    private static final String UPDATE_URL = "market://details?id=la.swapit";
    /**
     * Three days in milliseconds (3 × 24 × 3,600,000); an update check younger than this counts as
     * fresh.
     */
    private static final long THREE_DAYS = 259200000L;

    @After
    public void startOver() {
        // newSession replaces the computation scheduler with an immediate one; resetting here
        // keeps that override out of other tests run in the same JVM.
        RxJavaHooks.reset();
    }

    /**
     * The first start welcomes the user; a later start offers the promotion the stand-in
     * holds now, whose button opens its link.
     */
    @Test
    public void welcomeThenCurrentPromotion() throws Exception {
        BackendServer server = AppTestHarness.server();
        AppTestHarness.signIn();
        // The nanoTime suffix keeps the promotion id unique, since the backend server keeps its
        // data for the whole JVM.
        String id = "startupjobs-" + System.nanoTime(), link = "http://www.marketplace.example/startup-week";
        long now = System.currentTimeMillis();
        // The window runs from one minute ago to one hour ahead, so the promotion is current
        // during the test.
        server.addPromotion(id, "Startup week", "Half price highlights", "Show me", link, now - 60000, now + 3600000);
        try {
            // Waiting for the PROMOTION change means the promotion is stored locally before the
            // first start reads it.
            newSession(true);
            MainActivity first = start(MainActivity.class);
            StartupDialog welcome = startupDialog(first);
            assertEquals(first.getString(R.string.dialog_title_welcome), title(welcome));
            // The welcome button closes the dialog and starts no activity; the promotion waits for
            // the next start.
            press(welcome, R.id.main_btn);
            assertNull(startupDialog(first));
            assertNull(shadowOf(first).getNextStartedActivity());

            MainActivity second = start(MainActivity.class);
            StartupDialog promotion = startupDialog(second);
            assertEquals("Startup week", title(promotion));
            assertEquals(View.VISIBLE, promotion.getDialog().findViewById(R.id.counter).getVisibility());
            press(promotion, R.id.main_btn);
            // The main button opens the promotion's link, which arrives as the data of the next
            // started activity.
            assertEquals(Uri.parse(link), shadowOf(second).getNextStartedActivity().getData());

            // A dialog closed before its picture is fetched leaves the picture unshown.
            server.facebookPicture("startupjobs", new byte[]{1, 2, 3});
            Bundle args = new Bundle();
            // The picture URL comes from the server root with the API path swapped for the picture
            // path, so it points at the three bytes registered just above.
            args.putString("EXTRA_IMG", server.getRootUrl().replace("/_ah/api/", "/facebook/picture?facebook_id=startupjobs"));
            StartupDialog.showStartupDialog(second.getSupportFragmentManager(), "late", args);
            // Runs the pending show transaction, so the dialog exists and begins its image fetch
            // before it is dismissed.
            second.getSupportFragmentManager().executePendingTransactions();
            ((StartupDialog) second.getSupportFragmentManager().findFragmentByTag("late")).dismiss();
            second.getSupportFragmentManager().executePendingTransactions();
            AppTestHarness.waitFor("the picture", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // ImageCacheTask keeps callbacks for in-flight fetches in a static map.
                    // Waiting for the map to empty lets the fetch complete after the dismissal,
                    // and the test fails if that completion throws.
                    return ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(ImageUtils.ImageCacheTask.class, "pendingCallbacks").isEmpty();
                }
            });
        } finally {
            // The promotion ended; the next session stores that
            server.addPromotion(id, "Startup week", "Half price highlights", "Show me", link, now - 60000, now - 1000);
            // Re-storing the promotion with an end one second in the past, then opening a session,
            // records it as ended, so later starts in this JVM don't offer it.
            newSession(true);
        }
    }

    /**
     * The premium screen (from the drawer's upgrade entry) lists the stand-in's products as
     * Play prices them; the coupon check refuses an unknown code and takes one the stand-in holds.
     */
    @Test
    public void productsListedAndCouponChecked() throws Exception {
        BackendServer server = AppTestHarness.server();
        AppTestHarness.signIn();
        server.addProduct("startupjobs_year", "SUBSCRIPTION", Collections.singletonList("HIGHLIGHT"), "P1Y", "P7D");
        // The price is given in micro-units: 14990000 / 1,000,000 = 14.99, which the row must show
        // as €14.99.
        InAppBillingService.addProduct("startupjobs_year", "subs", "Premium (1 year)", "All Premium features for a year", 14990000, "EUR");
        String code = "STARTUPJOBS" + System.nanoTime();
        server.addCoupon(code);
        // No promotion wait here, because this test opens no startup dialog.
        newSession(false);

        Application app = RuntimeEnvironment.getApplication();
        // MainActivity is built directly rather than through start, so neither the launcher nor
        // the update check is involved.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        main.findViewById(R.id.premium_upgrade_container).performClick();
        PremiumSubscriptionActivity premium = AppTestHarness.nextActivity(main, PremiumSubscriptionActivity.class);
        Dialog selection = AppTestHarness.premiumSelection(premium);
        View row = null;
        ViewGroup options = (ViewGroup) selection.findViewById(R.id.options);
        for (int i = 0; i < options.getChildCount(); i++) {
            // The row is found by its product title; if no row matches, row stays null and the
            // next assertion fails.
            if (AppTestHarness.visibleTexts(options.getChildAt(i)).contains("Premium (1 year)")) row = options.getChildAt(i);
        }
        // The row's visible texts, in order: title, description, formatted price.
        assertEquals(Arrays.asList("Premium (1 year)", "All Premium features for a year", "€14.99"), AppTestHarness.visibleTexts(row));

        selection.findViewById(R.id.toggle_coupon_container).performClick();
        // The unknown code (the valid one with a prefix) is tried first, so the valid code is the
        // one applied last.
        for (String entered : new String[]{"UNKNOWN" + code, code}) {
            ((EditText) selection.findViewById(R.id.input_coupon_code)).setText(entered);
            selection.findViewById(R.id.btn_apply_coupon_code).performClick();
            // Each attempt waits for its own toast: the valid text for the code the server holds,
            // the invalid text otherwise.
            waitToast(premium.getString(entered.equals(code) ? R.string.toast_coupon_code_valid : R.string.toast_coupon_code_invalid));
        }
        // Once the valid coupon is applied, the row shows the free label instead of €14.99.
        assertEquals(premium.getString(R.string.label_quick_select_free), ((TextView) row.findViewById(R.id.price)).getText().toString());
    }

    /**
     * Until the beta subscription is confirmed the start opens the beta sign-up, filled with
     * the device account; the subscription reaches the mailing list, pending, with the country of
     * the look-up; once the mail is confirmed, the next start checks that and goes on home.
     */
    @Test
    public void betaSignUpBeforeHome() throws Exception {
        BackendServer server = AppTestHarness.setUpDevice();
        // The country look-up answers SG, which the subscriber record must carry.
        server.setGeoipCountry("SG");
        SharedPreferences prefs = prefs();
        // Without the confirmed flag, the launcher routes to SubscribeActivity instead of
        // MainActivity.
        prefs.edit().remove("key_beta_subscription_confirmed").commit();
        newSession(false);

        final SubscribeActivity subscribe = start(SubscribeActivity.class);
        final TextView email = (TextView) subscribe.findViewById(R.id.email);
        AppTestHarness.waitFor("the form filled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The form fills the email field from the device account asynchronously.
                return AppTestHarness.ACCOUNT.equals(email.getText().toString());
            }
        });
        // A fresh address on each run, since the server keeps its subscribers for the whole JVM.
        String address = "startupjobstest.beta" + System.nanoTime() + "@example.com";
        ((TextView) subscribe.findViewById(R.id.first_name)).setText("Beta");
        ((TextView) subscribe.findViewById(R.id.last_name)).setText("Tester");
        email.setText(address);
        subscribe.findViewById(R.id.subscribe_button).performClick();
        AppTestHarness.waitFor("the subscription", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return subscribe.findViewById(R.id.success_container).getVisibility() == View.VISIBLE;
            }
        });
        // The stored subscriber record: status, first name, last name, country.
        assertEquals(Arrays.asList("pending", "Beta", "Tester", "SG"), server.subscriber(address));
        assertTrue(prefs.getBoolean("PREFS_KEY_SUBSCRIBED", false));

        // Once the server marks the address confirmed, the next start's check forwards to
        // MainActivity and sets the local confirmed flag.
        server.confirmSubscriber(address);
        AppTestHarness.nextActivity(start(SubscribeActivity.class), MainActivity.class);
        assertTrue(prefs.getBoolean("key_beta_subscription_confirmed", false));
    }

    // ---- Rules the jobs rest on ----

    /**
     * The update rule: a required update (a version above this one) outranks the other dialogs,
     * can't be dismissed and its button opens the update link; the check runs at most every 3
     * days; a recommended update is offered once after a check.
     */
    @Test
    public void updateRequiredBlocksRecommendedOfferedOnce() throws Exception {
        BackendServer server = AppTestHarness.setUpDevice();
        Application app = RuntimeEnvironment.getApplication();
        String required = app.getString(R.string.dialog_title_app_update_required);
        String recommended = app.getString(R.string.dialog_title_app_update_recommended);
        newSession(false);
        try {
            // The required version is one above the installed version and the recommended version
            // is 0, so only the required update applies.
            server.setUpdate(AppUtils.getVersionCode() + 1, 0, UPDATE_URL);
            MainActivity first = start(MainActivity.class);
            StartupDialog dialog = startupDialog(first);
            assertEquals(required, title(dialog));
            assertFalse(dialog.isCancelable());
            press(dialog, R.id.main_btn);
            assertEquals(Uri.parse(UPDATE_URL), shadowOf(first).getNextStartedActivity().getData());
            // The required dialog stays open after its button is pressed, as it can't be
            // dismissed.
            assertTrue(dialog.getDialog().isShowing());

            // Within 3 days the app doesn't ask again
            server.setUpdate(0, AppUtils.getVersionCode() + 1, UPDATE_URL);
            newSession(false);
            assertEquals(required, title(startupDialog(start(MainActivity.class))));

            // Setting the last check to one millisecond past three days makes it stale, so the
            // next start checks again and receives the recommended update.
            prefs().edit().putLong("PREFS_KEY_APP_UPDATE_LAST_CHECK", System.currentTimeMillis() - THREE_DAYS - 1).commit();
            newSession(false);
            dialog = startupDialog(start(MainActivity.class));
            assertEquals(recommended, title(dialog));
            assertTrue(dialog.isCancelable());
            // A second start shows no recommended dialog, because that update was already offered
            // after the check.
            assertNotEquals(recommended, title(startupDialog(start(MainActivity.class))));
        } finally {
            // Zeroing both versions and the link keeps later starts in this JVM free of update
            // dialogs.
            server.setUpdate(0, 0, "");
            newSession(false);
        }
    }

    /**
     * The stats dialog: the statistics the drawer loads show the community's sold value grown by
     * 500,000 or more since the last recorded total, and the next start tells it; its button opens
     * a new post.
     */
    @Test
    public void statsDialogAfterGrowthSinceLastRecord() throws Exception {
        AppTestHarness.signIn();
        final SharedPreferences prefs = prefs();
        // A returning user (no start-count prompt due, Facebook connect offered before) with a
        // recorded total sold value
        prefs.edit().putInt("key_app_starts", 19).putBoolean("key_shown_facebook_connect", true)
                .putLong("key_prev_stats_new_posts_sold_value", 1).commit();
        // With 1 as the recorded total and a sale worth 600,000, the grown value is at least
        // 600,000 − 1 = 599,999, above the 500,000 threshold.
        Post post = AppTestHarness.createPost("Startup stats yacht", 600000, -33.8688, 151.2093);
        // One-slot holder filled from the callback: the post on success, or an AssertionError that
        // the local waitFor rethrows.
        final Object[] sold = new Object[1];
        SwapApi.updatePostState(RuntimeEnvironment.getApplication(), new ApiTask.ResultCallback<Post>() {
            @Override
            public void onSuccess(Post result) {
                sold[0] = result;
            }

            @Override
            public void onError(int statusCode, String errorMessage, Exception exception) {
                sold[0] = new AssertionError("Sale failed: " + statusCode + " " + errorMessage, exception);
            }
        }, post.getId(), App.ListingStatus.SOLD.name());
        waitFor("the sale", sold);

        newSession(false);
        start(MainActivity.class);
        // The statistics load stores the grown value under this key, so its presence means the
        // comparison has run.
        AppTestHarness.waitFor("the statistics", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.contains("key_show_stats_new_posts_sold_value");
            }
        });
        long grown = prefs.getLong("key_show_stats_new_posts_sold_value", 0);
        assertTrue(String.valueOf(grown), grown >= 599999);

        // The stats dialog appears on the start after the one that loaded the statistics.
        MainActivity second = start(MainActivity.class);
        StartupDialog stats = startupDialog(second);
        assertEquals(second.getString(R.string.dialog_title_stats_posts_sold_value), title(stats));
        // The message must contain the grown value formatted with zero decimals.
        assertTrue(AppTestHarness.visibleTexts(stats.getDialog().getWindow().getDecorView()).toString(),
                AppTestHarness.visibleTexts(stats.getDialog().getWindow().getDecorView()).contains(
                        String.format(second.getString(R.string.dialog_msg_stats_posts_sold_value), AppUtils.formatNumber(grown, 0))));
        press(stats, R.id.main_btn);
        // The main button opens CreatePostActivity and clears the stored grown value.
        assertEquals(CreatePostActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains("key_show_stats_new_posts_sold_value"));
    }

    /**
     * Premium expiry: the account sync (the purchase push) finds the stored premium purchase
     * expired, and the next start says the subscription ended, once; its button opens the premium
     * screen.
     */
    @Test
    public void subscriptionEndedDialogAfterPremiumExpired() throws Exception {
        AppTestHarness.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // The purchase the backend sent with the user before, expired since
        BillingManager.storeInAppProducts(prefs(), Collections.singletonList(new Purchase().set("valid", true)
                .set("expiry", new DateTime(System.currentTimeMillis() - 1000))));
        // syncUserAccount only queues a service intent. The loop drains started services until it
        // finds the sync action, and that intent is then handled directly on the IntentService.
        BackgroundTaskService.syncUserAccount(app);
        Intent sync;
        do {
            sync = shadowOf(app).getNextStartedService();
        } while (!"la.swapit.utils.action.SYNC_USER_ACCOUNT".equals(sync.getAction()));
        // Handling the intent runs the sync, which finds the stored purchase expired and flags the
        // ended dialog.
        Robolectric.buildIntentService(BackgroundTaskService.class, sync).handleIntent();
        newSession(false);

        MainActivity main = start(MainActivity.class);
        StartupDialog ended = startupDialog(main);
        assertEquals(main.getString(R.string.dialog_title_premium_subscription_ended), title(ended));
        press(ended, R.id.main_btn);
        AppTestHarness.nextActivity(main, PremiumSubscriptionActivity.class);
        // The ended dialog is shown once; a later start shows another dialog or none.
        assertNotEquals(main.getString(R.string.dialog_title_premium_subscription_ended), title(startupDialog(start(MainActivity.class))));
    }

    /** The gate: skip opens the home screen, and the next start asks again. */
    @Test
    public void betaSkipAsksAgainNextStart() throws Exception {
        AppTestHarness.setUpDevice();
        prefs().edit().remove("key_beta_subscription_confirmed").commit();
        newSession(false);
        SubscribeActivity subscribe = start(SubscribeActivity.class);
        subscribe.findViewById(R.id.skip_button).performClick();
        AppTestHarness.nextActivity(subscribe, MainActivity.class);
        assertFalse(prefs().contains("PREFS_KEY_SUBSCRIBED"));
        // The next launch must again reach SubscribeActivity.
        start(SubscribeActivity.class);
    }

    // ---- Helpers ----

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * A new process of the app: the statics of the session (startup dialogs, update check, products
     * on sale) start over and App's startup dialog manager is made again, which loads the stored promotion
     * and stores the server's; with awaitPromotions, once they are stored (the stand-in holds some).
     */
    private static void newSession(boolean awaitPromotions) throws IllegalAccessException {
        // The previous manager is first detached from App's listeners and EventBus, so the old
        // instance receives no events after the statics are reset.
        StartupDialogManager old = ReflectionHelpers.getStaticField(StartupDialogManager.class, "instance");
        if (old != null) {
            App.removeListener(old);
            if (EventBus.getDefault().isRegistered(old)) EventBus.getDefault().unregister(old);
        }
        // Clears the static state of these classes: the dialog manager, the update checker and the
        // purchase manager.
        AppTestHarness.resetStatics(StartupDialogManager.class, AppUpdateChecker.class, PurchaseManager.class);
        // The database work runs where it is subscribed, in step with the main looper
        RxJavaHooks.setOnComputationScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                // The immediate scheduler runs computation work on the subscribing thread, so that
                // work keeps step with the main looper the tests idle.
                return Schedulers.immediate();
            }
        });
        final boolean[] stored = new boolean[1];
        DataChangeListener listener = new DataChangeListener() {
            @Override
            public void onDataChanged(App.NotificationType type, App.DataChangeType operation) {
                // Any PROMOTION change sets the flag; other notification types leave it unchanged.
                stored[0] |= type == App.NotificationType.PROMOTION;
            }
        };
        App.addListener(listener);
        // Creates the new manager, which loads the stored promotion and fetches the server's
        // promotions.
        App.getStartupDialogManager();
        if (awaitPromotions) {
            AppTestHarness.waitFor("the stored promotions", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return stored[0];
                }
            });
        }
        // Removed whether or not the method waited, so the listener lives only for this setup.
        App.removeListener(listener);
    }

    /** A start from the launcher, once the update check it begins is done: the screen it opens. */
    private static <T extends Activity> T start(Class<T> screen) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AppTestHarness.waitFor("the update check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check counts as done once its stored time is under three days old; a
                // timestamp made stale earlier forces a wait for a fresh check.
                return System.currentTimeMillis() - prefs().getLong("PREFS_KEY_APP_UPDATE_LAST_CHECK", 0) < THREE_DAYS;
            }
        });
        T opened = AppTestHarness.nextActivity(splash, screen);
        // Idling the main looper lets the opened screen's queued startup work run before the
        // caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    private static StartupDialog startupDialog(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // The manager shows its dialog under the tag "StartupDialogManager"; null means no startup
        // dialog is showing.
        return (StartupDialog) activity.getSupportFragmentManager().findFragmentByTag("StartupDialogManager");
    }

    private static String title(StartupDialog dialog) {
        // Returns null when there is no dialog, so assertNull and assertNotEquals can compare a
        // start that shows nothing.
        return dialog == null ? null : ((TextView) dialog.getDialog().findViewById(R.id.title)).getText().toString();
    }

    private static void press(StartupDialog dialog, int button) {
        dialog.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, final Object[] result) {
        AppTestHarness.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        // A callback failure is stored as an AssertionError and rethrown here, so the test fails
        // with the server's status and message.
        if (result[0] instanceof AssertionError) throw (AssertionError) result[0];
    }

    private static void waitToast(final String text) {
        AppTestHarness.waitFor("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so an earlier toast with the same text can't
                // satisfy a later wait.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
