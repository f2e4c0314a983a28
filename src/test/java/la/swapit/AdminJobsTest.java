/*
 * Robolectric tests that drive the app's statistics, navigation drawer, admin screens and user
 * suspension against an in-process BackendServer. Each test starts with startMain, which sets the
 * account's admin flag on the server, signs in, runs the splash screen and builds MainActivity
 * from the intent the splash screen starts. Later screens are reached with open, which clicks a
 * view and takes the next started activity. Asynchronous replies are awaited by polling conditions
 * through AppTestHarness.waitFor, and work posted to the main looper is run by idle. setUp and
 * tearDown reset purchases, the admin flag and RxJava hooks, and newProcess resets the startup
 * dialog and purchase statics, so tests share the server without sharing state.
 */
package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;

import backend.BackendServer;
import la.swapit.admin.AdminActivity;
import la.swapit.admin.AdminUserMapFragment;
import la.swapit.admin.CouponCodesActivity;
import la.swapit.admin.ManagePromotionsActivity;
import la.swapit.admin.PostImportActivity;
import la.swapit.admin.PushPlatformMessageActivity;
import la.swapit.admin.UserMapActivity;
import la.swapit.api.Purchase;
import la.swapit.billing.PurchaseManager;
import la.swapit.chat.DataChangeListener;
import la.swapit.dialogs.DatePickerDialogFragment;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.services.LocationService;
import la.swapit.utils.StartupDialogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * Statistics, the navigation drawer and the admin screens, against the backend
 * stand-in. The device user is made an admin only through the stand-in's own option.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminJobsTest {

    /**
     * Backend shared with the harness; tests seed posts, products and admin flags into it, and
     * flags persist across tests until tearDown clears them.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Purchases are cleared before the first start so the device user begins without premium,
        // which drawerEntriesOpenTheirScreens relies on when it expects the upgrade entry to be
        // visible.
        server = AppTestHarness.server();
        BackendServer.clearPurchases(server, AppTestHarness.ACCOUNT);
        // Runs after the purchases are cleared so the startup dialog and purchase statics start
        // over for every test.
        newProcess();
    }

    @After
    public void tearDown() {
        // Undoes the immediate computation scheduler that startSynced installs; without this,
        // later tests would run computation work synchronously on the test thread.
        RxJavaHooks.reset();
        // startMain(true) stores the admin flag on the server, so it is turned back off here or
        // the next test's user would still be an admin.
        BackendServer.setAdmin(server, AppTestHarness.ACCOUNT, false);
        BackendServer.clearPurchases(server, AppTestHarness.ACCOUNT);
    }

    /** The drawer shows today's totals; the statistics screen shows a chosen day's. */
    @Test
    public void statisticsForAChosenDay() throws Exception {
        // Two posts are seeded so today's count is at least 2; posts seeded by other tests on the
        // same server can push it higher, which is why the check uses >= rather than equality.
        server.seedPosts("stats.seller@example.com", 2, -54.80, -68.30);
        final MainActivity main = startMain(false);
        // The drawer's statistics load asynchronously, so the test waits for the container to show
        // before reading totals from it.
        waitVisible(main, R.id.statistic_container);
        String drawerPosts = text(main, R.id.total_posts);

        final StatisticActivity statistics = open(main, R.id.statistic_container, StatisticActivity.class);
        waitVisible(statistics, R.id.statistic_container);
        // The statistics screen must show the same overall total the drawer showed.
        assertEquals(drawerPosts, text(statistics, R.id.total_posts));
        assertTrue(Integer.parseInt(text(statistics, R.id.today_posts)) >= 2);

        statistics.findViewById(R.id.btn_date).performClick();
        // Lets the dialog fragment transaction commit so that findFragmentByTag can find it.
        idle();
        // Looked up through the framework fragment manager (getFragmentManager), not the support
        // one, because that is where this picker fragment is found.
        DatePickerDialog picker = (DatePickerDialog) ((DatePickerDialogFragment) statistics.getFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // Calendar months are zero-based, so Calendar.MARCH is passed instead of 3.
        picker.updateDate(2015, Calendar.MARCH, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A past day with no posts or users returns zero for both totals; polling until both read
        // "0" waits for the server reply that the date choice triggers.
        AppTestHarness.waitFor("the statistics of 2 March 2015", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "0".equals(text(statistics, R.id.total_posts)) && "0".equals(text(statistics, R.id.total_users));
            }
        });
        // The date button's label changes to the chosen day, and its ending shows the chosen month
        // and year.
        assertTrue(text(statistics, R.id.btn_date).endsWith(" March 2015"));
    }

    /** Each drawer entry opens its screen; no admin entry for a user; no upgrade entry for premium. */
    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        MainActivity main = startMain(false);
        // A non-admin without purchases sees no admin entry but does see the upgrade entry.
        assertEquals(View.GONE, main.findViewById(R.id.admin_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.premium_upgrade_container).getVisibility());
        int[] entries = {R.id.btn_profile, R.id.btn_notifications, R.id.btn_alerts, R.id.btn_user_ranking,
                R.id.btn_referral, R.id.btn_settings, R.id.premium_upgrade_container, R.id.statistic_container,
                R.id.drawer_profile_wallet_btn, R.id.drawer_profile_edit_btn, R.id.drawer_link_about};
        Class<?>[] screens = {ProfileActivity.class, NotificationsActivity.class, SwapitAlertsActivity.class,
                UserRankingActivity.class, ReferralActivity.class, SettingsActivity.class, PremiumSubscriptionActivity.class,
                StatisticActivity.class, PaymentWalletActivity.class, EditProfileActivity.class, AboutActivity.class};
        // entries and screens are parallel arrays, so entry i must open screens[i].
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started by the latest click.
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The website link starts a view intent identified by its data URL, not by a component
        // class, so it is checked separately.
        main.findViewById(R.id.drawer_link_website).performClick();
        assertEquals("http://www.marketplace.example/", shadowOf(main).getNextStartedActivity().getDataString());

        // A purchase the backend records makes the user premium: the upgrade entry goes
        server.addProduct("premium_month", "SUBSCRIPTION", Collections.singletonList("HIGHLIGHT"), "P1M");
        // One-element holder that the anonymous callback can write to. It gets the Purchase on
        // success or the exception on error, so notNull ends the wait in either case and the
        // instanceof check then tells which one happened.
        final Object[] purchase = new Object[1];
        UserEndpoints.signUp(main, new ApiTask.ResultCallback<Purchase>() {
            @Override
            public void onSuccess(Purchase result) {
                purchase[0] = result;
            }

            @Override
            public void onError(int statusCode, String errorMessage, Exception exception) {
                purchase[0] = exception;
            }
        }, "premium_month", "token-1", "order-1", null);
        AppTestHarness.waitFor("the purchase", notNull(purchase));
        assertTrue(purchase[0] instanceof Purchase);
        // A new start loads the premium state from the server, which is now premium for this
        // account.
        main = startMain(false);
        assertEquals(View.GONE, main.findViewById(R.id.premium_upgrade_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer_profile_premium_icon).getVisibility());
    }

    /** The drawer's admin entry opens the admin hub, whose buttons open the admin screens. */
    @Test
    public void adminHubOpensTheAdminScreens() throws Exception {
        AdminActivity hub = adminHub();
        // An admin's hub stays open; for a non-admin it finishes at once (see
        // adminScreensTurnAwayOtherUsers).
        assertFalse(hub.isFinishing());
        int[] buttons = {R.id.btn_user_map, R.id.btn_push_platform_message, R.id.btn_post_import,
                R.id.btn_manage_promotions, R.id.btn_manage_coupon_codes};
        Class<?>[] screens = {UserMapActivity.class, PushPlatformMessageActivity.class, PostImportActivity.class,
                ManagePromotionsActivity.class, CouponCodesActivity.class};
        // Parallel arrays again: button i must open screens[i].
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Users' current locations are points on the admin map; a tap opens that user's profile. */
    @Test
    public void userMapOpensTheProfileOfAPoint() throws Exception {
        AdminActivity hub = adminHub();
        // The device's location upload (Play services hands LocationService a new fix)
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(AppTestHarness.LATITUDE);
        fix.setLongitude(AppTestHarness.LONGITUDE);
        Intent update = new Intent("la.swapit.utils.action.UPLOAD_CURRENT_LOCATION")
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(fix)));
        // handleIntent runs the intent service synchronously on the test thread, so only the
        // server upload still has to be awaited.
        Robolectric.buildIntentService(LocationService.UpdateHandler.class, update).handleIntent();
        // The upload is taken as finished once the current location is stored in the default
        // preferences.
        AppTestHarness.waitFor("the location upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs().contains("key_current_location");
            }
        });

        UserMapActivity userMap = open(hub, R.id.btn_user_map, UserMapActivity.class);
        // The map fragment is found by the tag under which the activity adds it.
        AdminUserMapFragment fragment = (AdminUserMapFragment) userMap.getSupportFragmentManager().findFragmentByTag("user_map_fragment");
        // getMapAsync delivers the map through a callback, so map[0] stays null until it is ready,
        // and the poll below treats null as a map with no markers.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) fragment.getView()).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        final Marker[] point = new Marker[1];
        AppTestHarness.waitFor("the device user's point", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Coordinates are compared with a tolerance of 1e-6 degrees because they are
                // doubles that pass through the server and the marker.
                for (Marker marker : map[0] == null ? Collections.<Marker>emptyList() : map[0].getMarkers()) {
                    if (Math.abs(marker.getPosition().latitude - AppTestHarness.LATITUDE) < 1e-6
                            && Math.abs(marker.getPosition().longitude - AppTestHarness.LONGITUDE) < 1e-6) {
                        point[0] = marker;
                    }
                }
                return point[0] != null;
            }
        });
        // Tapping the marker opens its info window, which must exist before the info window click
        // can open the profile.
        map[0].performMarkerClick(point[0]);
        assertNotNull(map[0].getInfoWindowView());
        map[0].performInfoWindowClick();
        ProfileActivity profile = AppTestHarness.nextActivity(userMap, ProfileActivity.class);
        // The profile must be the device user's own, whose id is stored under key_user_id.
        assertEquals(prefs().getLong("key_user_id", 0), profile.getIntent().getLongExtra("EXTRA_USER_ID", 0));
    }

    /** A platform message to oneself now, then to all at a date; the preview; the history. */
    @Test
    public void pushPlatformMessages() throws Exception {
        AdminActivity hub = adminHub();
        PushPlatformMessageActivity push = open(hub, R.id.btn_push_platform_message, PushPlatformMessageActivity.class);
        // nanoTime makes the message unique, so the history count of 2 counts only this test's two
        // pushes.
        String message = "Sale <b>weekend</b> " + System.nanoTime();
        type(push, R.id.message, message);
        type(push, R.id.sub_message, "Everything half price");
        // The push button stays disabled until the action URL has been filled in.
        assertFalse(push.findViewById(R.id.btn_push).isEnabled());
        type(push, R.id.action_url, "http://www.marketplace.example/sale");
        // The preview title drops the bold tags, so "Sale <b>weekend</b> 42" is shown as "Sale
        // weekend 42".
        assertEquals(message.replace("<b>", "").replace("</b>", ""), text(push, R.id.title));
        assertEquals("Everything half price", text(push, R.id.subtitle));

        push.findViewById(R.id.btn_push).performClick();
        waitToast(push.getString(R.string.toast_push_platform_message_successful));
        // After a push to oneself the form stays, for the push to all
        assertEquals(message, ((EditText) push.findViewById(R.id.message)).getText().toString());

        ((RadioGroup) push.findViewById(R.id.recipient_group)).getChildAt(1).performClick();
        // Schedules the push for one day after today.
        pickDay(push, R.id.date_picker, "DatePickerDialog", 1);
        push.findViewById(R.id.btn_push).performClick();
        waitToast(push.getString(R.string.toast_push_platform_message_successful));
        // Unlike a push to oneself, a push to all clears the form afterwards.
        assertEquals("", ((EditText) push.findViewById(R.id.message)).getText().toString());

        // The history the server keeps
        final PushPlatformMessageActivity again = open(hub, R.id.btn_push_platform_message, PushPlatformMessageActivity.class);
        final String shown = message.replace("<b>", "").replace("</b>", "");
        AppTestHarness.waitFor("the history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly two entries are expected: one for the push to oneself and one for the
                // push to all.
                return Collections.frequency(AppTestHarness.visibleTexts(again.findViewById(R.id.history_container)), shown) == 2;
            }
        });
    }

    /** The imported posts, 50 a page and more on scrolling; a tap opens the post. */
    @Test
    public void importedPostsPageAndOpen() throws Exception {
        // 55 posts fill one page of 50 and leave 5 for the second page.
        server.seedPosts("import.seller@example.com", 55, -54.80, -68.30);
        AdminActivity hub = adminHub();
        final PostImportActivity imports = open(hub, R.id.btn_post_import, PostImportActivity.class);
        final RecyclerView list = (RecyclerView) imports.findViewById(R.id.recycler_view);
        AppTestHarness.waitFor("the first page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 50;
            }
        });
        // The list is newest first, so the last seeded post, "Seed item 55", is at the top.
        assertEquals("Seed item 55", ((TextView) list.getChildAt(0).findViewById(R.id.post_title)).getText().toString());
        // Scrolling to the last item of the first page triggers the load of the next page.
        list.scrollToPosition(49);
        AppTestHarness.waitFor("the next page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 50;
            }
        });
        // Scrolls back so that child 0 is the first post again, and idle lays the list out before
        // it is clicked.
        list.scrollToPosition(0);
        idle();
        list.getChildAt(0).performClick();
        final PostDetailActivity detail = AppTestHarness.nextActivity(imports, PostDetailActivity.class);
        assertEquals("Seed item 55", text(detail, R.id.post_title));
    }

    /** A promotion is created and listed, and then reaches the users as the startup dialog. */
    @Test
    public void promotionReachesUsers() throws Exception {
        AdminActivity hub = adminHub();
        ManagePromotionsActivity promotions = open(hub, R.id.btn_manage_promotions, ManagePromotionsActivity.class);
        // The unique id makes the listing check and the later update find only this test's
        // promotion.
        final String id = "spring-" + System.nanoTime();
        type(promotions, R.id.input_id, id);
        type(promotions, R.id.input_cta_uri, "http://www.marketplace.example/spring");
        type(promotions, R.id.input_title, "Spring sale");
        type(promotions, R.id.input_content, "Free highlights all week");
        type(promotions, R.id.input_img_url, "http://www.marketplace.example/spring.jpg");
        // Send stays disabled until the call-to-action label is filled in.
        assertFalse(promotions.findViewById(R.id.btn_send).isEnabled());
        type(promotions, R.id.input_cta_label, "Show me");
        // An end date one week ahead keeps the promotion running for the user start below.
        pickDay(promotions, R.id.end_date_picker, "DIALOG_TAG_DATE_TIME_PICKER", 7);
        promotions.findViewById(R.id.btn_send).performClick();
        waitToast(promotions.getString(R.string.toast_promotion_added_successfully));
        // The form is empty again, as on opening
        assertEquals("", text(promotions, R.id.input_id));
        assertEquals("", text(promotions, R.id.input_title));
        // The finally block ends the promotion even when an assertion fails, so it cannot appear
        // in the startup dialog of later tests.
        try {
            waitListed(open(hub, R.id.btn_manage_promotions, ManagePromotionsActivity.class), id);
            // A user starts the app
            assertEquals("Spring sale", startupDialogTitle(startSynced()));
        } finally {
            // The promotion ended yesterday: an update of the listed one
            ManagePromotionsActivity edit = open(adminHub(), R.id.btn_manage_promotions, ManagePromotionsActivity.class);
            // Clicking the listed row loads that promotion into the form, which turns the send
            // button into Update.
            waitListed(edit, id).performClick();
            assertEquals(edit.getString(R.string.btn_update), text(edit, R.id.btn_send));
            // A changed id makes it a new promotion; the listed one keeps its own
            type(edit, R.id.input_id, id + "-copy");
            assertEquals(edit.getString(R.string.btn_add), text(edit, R.id.btn_send));
            type(edit, R.id.input_id, id);
            // An end date of yesterday makes the promotion over.
            pickDay(edit, R.id.end_date_picker, "DIALOG_TAG_DATE_TIME_PICKER", -1);
            edit.findViewById(R.id.btn_send).performClick();
            waitToast(edit.getString(R.string.toast_promotion_updated_successfully));
        }
        // Stored by the next start; the start after it shows it no more
        startSynced();
        newProcess();
        assertFalse("Spring sale".equals(startupDialogTitle(startMain(false))));
    }

    /** A coupon code is added and listed; the premium screen's coupon check then accepts it. */
    @Test
    public void couponAcceptedByPremiumScreen() throws Exception {
        // Registers the product both on the server and in the billing service before the premium
        // screen loads its products.
        addPremiumProductWithTrial();
        // The user must be an admin to reach the hub through the drawer's admin entry.
        MainActivity main = startMain(true);
        AdminActivity hub = open(main, R.id.btn_admin, AdminActivity.class);
        final CouponCodesActivity coupons = open(hub, R.id.btn_manage_coupon_codes, CouponCodesActivity.class);
        final String code = "SPRING" + System.nanoTime();
        type(coupons, R.id.input_coupon_code, code);
        coupons.findViewById(R.id.btn_add).performClick();
        waitToast("Coupon code successfully added!");
        // Reopening the screen reloads the code list from the server.
        final CouponCodesActivity listed = open(hub, R.id.btn_manage_coupon_codes, CouponCodesActivity.class);
        AppTestHarness.waitFor("the listed coupon", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestHarness.visibleTexts(listed.findViewById(R.id.recycler_view)).contains(code);
            }
        });

        final PremiumSubscriptionActivity premium = open(main, R.id.premium_upgrade_container, PremiumSubscriptionActivity.class);
        // Waits for the products and opens the selection dialog that has the coupon field.
        Dialog selection = premiumSelection(premium);
        // The coupon input is hidden until this toggle is clicked.
        selection.findViewById(R.id.toggle_coupon_container).performClick();
        ((EditText) selection.findViewById(R.id.input_coupon_code)).setText(code);
        selection.findViewById(R.id.btn_apply_coupon_code).performClick();
        waitToast(premium.getString(R.string.toast_coupon_code_valid));
        // An accepted code shows the free label in place of the price.
        assertEquals(premium.getString(R.string.label_quick_select_free), ((TextView) selection.findViewById(R.id.price)).getText().toString());
    }

    /** An admin suspends and activates a user from the profile menu; suspended, the user meets the locked dialog. */
    @Test
    public void suspendAndActivateUser() throws Exception {
        // A unique account per run means a suspension left behind by an earlier run cannot affect
        // this one.
        String account = "suspended." + System.nanoTime() + "@example.com";
        AppTestHarness.setUpDevice();
        // Signing the new account in on the device creates the user on the server and yields its
        // id; the admin then signs in over it.
        long userId = AppTestHarness.signIn(account).getId();
        // Opens the user's profile directly by id, the way the admin user map does.
        ProfileActivity profile = userProfile(startMain(AppTestHarness.ACCOUNT, true), userId);
        pressMenu(profile, R.id.action_suspend, "DIALOG_TAG_SUSPEND_USER");
        waitToast(profile.getString(R.string.toast_user_state_update_successful));
        // After a suspension the menu shows activate in place of suspend.
        assertTrue(menuItemVisible(profile, R.id.action_activate));
        assertFalse(menuItemVisible(profile, R.id.action_suspend));

        // The suspended user starts the app
        newProcess();
        MainActivity locked = startMain(account, false);
        assertEquals(locked.getString(R.string.dialog_title_account_locked), startupDialogTitle(locked));

        // startMain signs the admin account back in with its flag on, since the previous start
        // signed the suspended user in without it.
        profile = userProfile(startMain(AppTestHarness.ACCOUNT, true), userId);
        pressMenu(profile, R.id.action_activate, "DIALOG_TAG_ACTIVATE_USER");
        waitToast(profile.getString(R.string.toast_user_state_update_successful));
        assertTrue(menuItemVisible(profile, R.id.action_suspend));
        newProcess();
        MainActivity active = startMain(account, false);
        // Once the user is active again, their start shows no locked dialog.
        assertFalse(active.getString(R.string.dialog_title_account_locked).equals(startupDialogTitle(active)));
    }

    // ---- Rules the jobs rest on ----

    /** Every admin screen turns a user away who is not an admin, and the profile has no admin menu for them. */
    @Test
    public void adminScreensTurnAwayOtherUsers() throws Exception {
        MainActivity main = startMain(false);
        Class<?>[] screens = {AdminActivity.class, UserMapActivity.class, PushPlatformMessageActivity.class,
                PostImportActivity.class, ManagePromotionsActivity.class, CouponCodesActivity.class};
        // Each admin screen, built directly for the non-admin user, must be finishing right after
        // setup.
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen, new Intent(main, screen)).setup().get();
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
        final ProfileActivity profile = open(main, R.id.btn_profile, ProfileActivity.class);
        // Waits for the owner's edit item first, so the missing admin items mean they are hidden
        // and not that the menu has not loaded yet.
        AppTestHarness.waitFor("the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menuItemVisible(profile, R.id.action_edit);
            }
        });
        assertFalse(menuItemVisible(profile, R.id.action_suspend));
        assertFalse(menuItemVisible(profile, R.id.action_activate));
    }

    /** A code added twice is listed once; the premium screen's check refuses an unknown code. */
    @Test
    public void couponCodesListedOnceAndUnknownOnesRefused() throws Exception {
        addPremiumProductWithTrial();
        MainActivity main = startMain(true);
        final CouponCodesActivity coupons = open(open(main, R.id.btn_admin, AdminActivity.class),
                R.id.btn_manage_coupon_codes, CouponCodesActivity.class);
        String code = "TWICE" + System.nanoTime();
        // Adds the same code twice; both adds report success.
        for (int i = 0; i < 2; i++) {
            type(coupons, R.id.input_coupon_code, code);
            coupons.findViewById(R.id.btn_add).performClick();
            waitToast("Coupon code successfully added!");
        }
        // The duplicate still appears only once in the list.
        assertEquals(1, Collections.frequency(AppTestHarness.visibleTexts(coupons.findViewById(R.id.recycler_view)), code));

        PremiumSubscriptionActivity premium = open(main, R.id.premium_upgrade_container, PremiumSubscriptionActivity.class);
        Dialog selection = premiumSelection(premium);
        selection.findViewById(R.id.toggle_coupon_container).performClick();
        ((EditText) selection.findViewById(R.id.input_coupon_code)).setText("UNKNOWN" + System.nanoTime());
        selection.findViewById(R.id.btn_apply_coupon_code).performClick();
        waitToast(premium.getString(R.string.toast_coupon_code_invalid));
        // A refused code leaves the price unchanged instead of showing it as free.
        assertFalse(premium.getString(R.string.label_quick_select_free).equals(((TextView) selection.findViewById(R.id.price)).getText().toString()));
    }

    // ---- Helpers ----

    /** A subscription with a free trial: the premium screen takes coupons for it. */
    private void addPremiumProductWithTrial() {
        // The server product has a billing period of "P1M" and a trial period of "P7D", written as
        // ISO-8601 durations.
        server.addProduct("premium_month", "SUBSCRIPTION", Collections.singletonList("HIGHLIGHT"), "P1M", "P7D");
        // Registered under the same id "premium_month" so the premium screen can match the billing
        // product to the server product.
        InAppBillingService.addProduct("premium_month", "subs", "Premium (1 month)", "All Premium features for a month", 1990000, "USD");
    }

    /**
     * A new start of the app's process: the statics of the startup dialogs and of the products on
     * sale start over, as in a new process, and App.onCreate begins the session.
     */
    private static void newProcess() throws Exception {
        // Order matters: the statics are reset first, dialogs are enabled again, and only then is
        // the manager fetched, so the fetch does not see the previous test's state.
        AppTestHarness.resetStatics(StartupDialogManager.class, PurchaseManager.class);
        StartupDialogManager.enableDialogs();
        App.getStartupDialogManager();
    }

    /** The user starts the app once the new session has stored the server's promotions (loaded at once). */
    private MainActivity startSynced() throws Exception {
        // Makes computation work run immediately on subscription, so the promotion load happens
        // during newProcess; tearDown resets this hook.
        RxJavaHooks.setOnComputationScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return Schedulers.immediate();
            }
        });
        // Set by the listener when a PROMOTION change is reported; |= keeps it true once seen even
        // if other notifications follow.
        final boolean[] synced = new boolean[1];
        DataChangeListener listener = new DataChangeListener() {
            @Override
            public void onDataChanged(App.NotificationType type, App.DataChangeType operation) {
                synced[0] |= type == App.NotificationType.PROMOTION;
            }
        };
        // Registered before newProcess so the notification sent during the new session's start is
        // not missed, and removed in finally even if the wait fails.
        App.addListener(listener);
        try {
            newProcess();
            AppTestHarness.waitFor("the stored promotions", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return synced[0];
                }
            });
        } finally {
            App.removeListener(listener);
        }
        // The user starts as a non-admin, after the promotions are stored.
        return startMain(false);
    }

    /** The row of the promotion with this id, once listed. */
    private static View waitListed(final ManagePromotionsActivity promotions, final String id) {
        // Promotion rows are children of history_container; each row's promotion_name holds its
        // id.
        final ViewGroup history = (ViewGroup) promotions.findViewById(R.id.history_container);
        final View[] row = new View[1];
        AppTestHarness.waitFor("the listed promotion", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans every row on each poll; if several rows match, the last one is kept.
                for (int i = 0; i < history.getChildCount(); i++) {
                    if (id.equals(((TextView) history.getChildAt(i).findViewById(R.id.promotion_name)).getText().toString())) {
                        row[0] = history.getChildAt(i);
                    }
                }
                return row[0] != null;
            }
        });
        return row[0];
    }

    /** Picks the day this many days from today in the date picker that the view opens. */
    private static void pickDay(Activity activity, int viewId, String tag, int days) {
        // The click opens the picker, idle commits its fragment, and the picker is then found by
        // tag in the framework fragment manager.
        activity.findViewById(viewId).performClick();
        idle();
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog picker =
                (com.wdullaer.materialdatetimepicker.date.DatePickerDialog) activity.getFragmentManager().findFragmentByTag(tag);
        Calendar day = Calendar.getInstance();
        // days may be negative (-1 is yesterday); Calendar.add rolls over month and year
        // boundaries as needed.
        day.add(Calendar.DAY_OF_MONTH, days);
        // Selects the day without touching the picker's views, then confirms it with the dialog's
        // OK button.
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
    }

    private MainActivity startMain(boolean admin) throws Exception {
        return startMain(AppTestHarness.ACCOUNT, admin);
    }

    /** The device's user of this account starts the app, as an admin or not, and gets the home screen. */
    private MainActivity startMain(String account, boolean admin) throws Exception {
        // The admin flag is set on the server before sign-in so that the new session sees it.
        BackendServer.setAdmin(server, account, admin);
        AppTestHarness.setUpDevice();
        AppTestHarness.signIn(account);
        // commit writes synchronously, so the value is stored before the splash screen starts.
        prefs().edit().putBoolean("navigation_drawer_learned", true).commit();
        // The splash screen decides where to go and starts the next activity, whose intent is
        // awaited and used to build MainActivity with the same extras.
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        final Intent[] started = new Intent[1];
        AppTestHarness.waitFor("the home screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The assignment keeps the intent, because getNextStartedActivity removes it from
                // the queue once returned.
                return (started[0] = shadowOf(splash).getNextStartedActivity()) != null;
            }
        });
        return Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
    }

    /** That user's profile, opened as the admin user map opens it. */
    private static ProfileActivity userProfile(Activity from, long userId) {
        // The user id is passed under EXTRA_USER_ID, the same key userMapOpensTheProfileOfAPoint
        // checks.
        Intent intent = new Intent(from, ProfileActivity.class).putExtra("EXTRA_USER_ID", userId);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private AdminActivity adminHub() throws Exception {
        // Starts as an admin, then clicks the drawer's admin entry.
        return open(startMain(true), R.id.btn_admin, AdminActivity.class);
    }

    private static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        // Works for any clickable view; nextActivity then builds the activity the click started,
        // cast to the expected class.
        from.findViewById(viewId).performClick();
        return AppTestHarness.nextActivity(from, screen);
    }

    private static android.content.SharedPreferences prefs() {
        // The app's default shared preferences, where the location and user id keys are read.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void idle() {
        // Runs every task posted to the main looper so fragment commits, layout and menu updates
        // take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitVisible(final Activity activity, final int id) {
        // Uses the view's resource entry name so a timeout message says which view never appeared.
        AppTestHarness.waitFor("view " + activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static void waitToast(final String text) {
        AppTestHarness.waitFor("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares only the latest toast, so an earlier toast with the same text does not
                // count once reset below.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Clears toasts so a later wait for the same text, as in the coupon loop, cannot match a
        // stale one.
        ShadowToast.reset();
    }

    /**
     * Ends a wait as soon as the holder gets any value, success or error alike.
     */
    private static Callable<Boolean> notNull(final Object[] holder) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return holder[0] != null;
            }
        };
    }

    /** The title of the startup dialog on this screen, or null. */
    private static String startupDialogTitle(android.support.v7.app.AppCompatActivity activity) {
        // Idles first so the dialog fragment's commit has run; the result is null when no startup
        // dialog fragment exists or it has no dialog.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("StartupDialogManager");
        return dialog == null || dialog.getDialog() == null ? null
                : ((TextView) dialog.getDialog().findViewById(R.id.title)).getText().toString();
    }

    private static boolean menuItemVisible(Activity activity, int id) {
        // Idles so menu changes apply first; an item missing from the menu counts as not visible.
        idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(id) != null && menu.findItem(id).isVisible();
    }

    /** Presses the menu item once it shows, and confirms the dialog it opens. */
    private static void pressMenu(final ProfileActivity profile, final int id, String dialogTag) {
        AppTestHarness.waitFor("the menu item", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menuItemVisible(profile, id);
            }
        });
        ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
        Dialog dialog = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag(dialogTag)).getDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Go Premium on the premium screen, once its products are in: the selection dialog. */
    private static Dialog premiumSelection(final PremiumSubscriptionActivity premium) {
        AppTestHarness.waitFor("the products", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // btn_premium turns visible only once the products have loaded, which makes it a
                // usable readiness signal.
                return premium.findViewById(R.id.btn_premium).getVisibility() == View.VISIBLE;
            }
        });
        premium.findViewById(R.id.btn_premium).performClick();
        idle();
        return ((DialogFragment) premium.getSupportFragmentManager().findFragmentByTag("dialog_premium_selection")).getDialog();
    }
}
