package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.firebase.messaging.RemoteMessage;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import la.swapit.api.User;
import la.swapit.billing.BillingManager;
import la.swapit.chat.UserAccountDBAdapter;
import la.swapit.services.BackgroundTaskService;
import la.swapit.services.MyFirebaseMessagingService;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.StartupDialogManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sign-in, edit profile, Facebook link, settings, account sync, locked or merged
 * accounts, about, rate the app; against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void newProcess() {
        // A new start of the app's process: the session's startup dialogs begin again.
        StartupDialogManager old = ReflectionHelpers.getStaticField(StartupDialogManager.class, "instance");
        if (old != null) {
            App.removeListener(old);
            if (EventBus.getDefault().isRegistered(old)) EventBus.getDefault().unregister(old);
        }
        ReflectionHelpers.setStaticField(StartupDialogManager.class, "instance", null);
        StartupDialogManager.enableDialogs();
    }

    /**
     * The launcher signs a new device account in; the user and its account settings are
     * stored, and the photo chosen at the beta sign-up becomes the user's.
     */
    @Test
    public void signInStoresUserAndPreferences() throws Exception {
        AppTestHarness.setUpDevice("newcomer@example.com");
        prefs().edit().putString("key_beta_subscribed_input_photo_uri", Uri.fromFile(photo()).toString()).commit();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AppTestHarness.nextActivity(splash, MainActivity.class);
        runBackgroundTasks();

        JSONObject user = asUser("newcomer@example.com", "GET", "get");
        assertFalse(user.getString("originalImageUrl").isEmpty());
        JSONObject account = user.getJSONObject("userAccount");
        SharedPreferences prefs = prefs();
        assertEquals(user.getLong("id"), prefs.getLong("key_user_id", 0));
        assertEquals("newcomer@example.com", prefs.getString("key_user_email", null));
        assertEquals(user.getString("name"), prefs.getString("key_user_name", null));
        assertEquals(account.getString("tinyId"), prefs.getString("key_user_tiny_id", null));
        assertEquals(user.getString("state"), prefs.getString("key_user_state", null));
        assertTrue(prefs.getStringSet("key_user_languages", null).contains("en"));
        assertFalse(prefs.getBoolean("key_is_admin", true));
        assertEquals(String.valueOf(account.getInt("locationProximity")), prefs.getString(App.newPostProximityKey, null));
        assertEquals(account.getBoolean("newsletterEnabled"), prefs.getBoolean(App.newsletterEnabledKey, !account.getBoolean("newsletterEnabled")));
    }

    /** Without the device account the start offers to add it or clear the data; a needed consent asks to sign in. */
    @Test
    @Config(shadows = ConsentNeeded.class)
    public void signInNeedsTheAccountAndItsConsent() throws Exception {
        AppTestHarness.setUpDevice();
        shadowOf(AccountManager.get(app())).removeAllAccounts();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Dialog missing = ShadowDialog.getLatestDialog();
        assertTrue(AppTestHarness.visibleTexts(missing.getWindow().getDecorView()).contains(app().getString(R.string.dialog_title_account_missing)));
        ((AlertDialog) missing).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(android.provider.Settings.ACTION_ADD_ACCOUNT, shadowOf(splash).getNextStartedActivity().getAction());
        assertTrue(splash.isFinishing());
        shadowOf(splash).clearNextStartedActivities();

        shadowOf(AccountManager.get(app())).addAccount(new Account(AppTestHarness.ACCOUNT, "com.google"));
        final SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AppTestHarness.waitFor("the sign-in dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.getSupportFragmentManager().findFragmentByTag("notSignedIn") != null;
            }
        });
        Dialog signIn = ShadowDialog.getLatestDialog();
        assertTrue(AppTestHarness.visibleTexts(signIn.getWindow().getDecorView()).contains(app().getString(R.string.dialog_title_not_signed_in)));
        ((AlertDialog) signIn).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentNeeded.CONSENT, shadowOf(again).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Name, an added language, a removed one and a new photo are saved; after the next start
     * the profile shows them; close account e-mails support.
     */
    @Test
    public void editProfileNameLanguagesAndPhoto() throws Exception {
        signInAs("editor@example.com");
        final EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, new Intent(app(), EditProfileActivity.class)).setup().get();
        // The photo: from the library, where the user picks a picture.
        edit.findViewById(R.id.photo_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog source = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        source.getListView().performItemClick(null, 1, 1);
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        AppTestHarness.waitFor("the photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.findViewById(R.id.btn_update).isEnabled();
            }
        });
        ((EditText) edit.findViewById(R.id.input_name)).setText("Eddie Editor");
        Spinner languages = (Spinner) edit.findViewById(R.id.spinner_language_code);
        languages.setSelection(CurrencyLocale.getLanguageCodes().indexOf("de"));
        edit.findViewById(R.id.btn_add_lang).performClick();
        // The cross of the device's language, "en", the first tag.
        ((ViewGroup) ((ViewGroup) edit.findViewById(R.id.language_tag_container)).getChildAt(0)).getChildAt(1).performClick();
        edit.findViewById(R.id.btn_update).performClick();
        AppTestHarness.waitFor("the saved profile with its photo", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return asUser("editor@example.com", "GET", "get").has("originalImageUrl");
            }
        });
        JSONObject user = asUser("editor@example.com", "GET", "get");
        assertEquals("Eddie Editor", user.getString("name"));
        assertEquals("[\"de\"]", user.getJSONArray("languages").toString());

        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app(), ProfileActivity.class).putExtra("EXTRA_IS_ROOT", true)).setup().get();
        AppTestHarness.waitFor("the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestHarness.visibleTexts(profile.findViewById(R.id.app_bar)).contains("Eddie Editor");
            }
        });
        assertEquals(Arrays.asList(CurrencyLocale.getLanguageName("de")),
                AppTestHarness.visibleTexts(profile.findViewById(R.id.language_tag_container)));
        assertEquals(user.getString("originalImageUrl"), prefs().getString("key_user_img_original", null));

        edit.findViewById(R.id.btn_close_account).performClick();
        Intent email = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getData().toString(), email.getData().toString().startsWith("mailto:" + Uri.encode(edit.getString(R.string.support_email))
                + "?subject=" + Uri.encode(edit.getString(R.string.close_account_email_subject, "editor")) + "&body="));
    }

    /** Saving needs a name and a change; spaces around the name and a language twice are no change. */
    @Test
    public void editProfileSaveNeedsNameAndChange() throws Exception {
        signInAs("unchanged@example.com");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, new Intent(app(), EditProfileActivity.class)).setup().get();
        View update = edit.findViewById(R.id.btn_update);
        EditText name = (EditText) edit.findViewById(R.id.input_name);
        Spinner languages = (Spinner) edit.findViewById(R.id.spinner_language_code);
        assertFalse(update.isEnabled());
        name.setText("  unchanged ");
        languages.setSelection(CurrencyLocale.getLanguageCodes().indexOf("en"));
        edit.findViewById(R.id.btn_add_lang).performClick();
        assertFalse(update.isEnabled());
        name.setText("Someone");
        assertTrue(update.isEnabled());
        name.setText(" ");
        assertFalse(update.isEnabled());
        name.setText("unchanged");
        languages.setSelection(CurrencyLocale.getLanguageCodes().indexOf("fr"));
        edit.findViewById(R.id.btn_add_lang).performClick();
        assertTrue(update.isEnabled());
    }

    /**
     * The Facebook switch logs in (the test answers as Facebook, the token before the
     * profile as the SDK sets them), the link reaches the stand-in and the picture the stand-in
     * keeps for that Facebook user becomes the user's photo; off logs out.
     */
    @Test
    public void linkAndUnlinkFacebook() throws Exception {
        signInAs("linker@example.com");
        AppTestHarness.server().facebookPicture("fb-2501", Files.readAllBytes(photo().toPath()));
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, new Intent(app(), EditProfileActivity.class)).setup().get();
        Switch facebook = (Switch) edit.findViewById(R.id.switch_facebook);
        assertFalse(facebook.isChecked());
        facebook.performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(edit).getNextStartedActivityForResult().intent.getComponent().getClassName());
        AccessToken.setCurrentAccessToken(facebookToken("fb-2501"));
        shadowOf(Looper.getMainLooper()).idle();
        runBackgroundTasks(); // the link is answered before the SDK has loaded the profile
        Profile.setCurrentProfile(new Profile("fb-2501", "Lena", null, "Linker", "Lena Linker", null));
        AppTestHarness.waitFor("the linked Facebook account and its picture", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runBackgroundTasks();
                JSONObject user = asUser("linker@example.com", "GET", "get");
                return "fb-2501".equals(user.optString("facebookId")) && user.has("originalImageUrl");
            }
        });
        String photoUrl = asUser("linker@example.com", "GET", "get").getString("originalImageUrl");
        Bitmap photo = BitmapFactory.decodeStream(new URL(new URL(AppTestHarness.server().getRootUrl()), photoUrl).openStream());
        assertEquals(64, photo.getWidth());
        assertEquals(48, photo.getHeight());
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(0x3366cc >> shift & 0xff, photo.getPixel(40, 30) >> shift & 0xff, 8);
        }

        facebook.performClick();
        AppTestHarness.waitFor("the Facebook log-out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccessToken.getCurrentAccessToken() == null;
            }
        });
        assertFalse(App.isFacebookLoggedIn());
    }

    /** A Facebook user the stand-in has no picture of (and no profile from the SDK) leaves the user without a photo. */
    @Test
    public void facebookLinkWithoutPictureLeavesNoPhoto() throws Exception {
        signInAs("pictureless@example.com");
        AccessToken.setCurrentAccessToken(facebookToken("fb-2503"));
        final List<String> ran = new ArrayList<>();
        AppTestHarness.waitFor("the try at the Facebook picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ran.addAll(runBackgroundTasks());
                return ran.toString().contains("UPLOAD_FACEBOOK_PROFILE_PICTURE");
            }
        });
        JSONObject user = asUser("pictureless@example.com", "GET", "get");
        assertTrue(user.getBoolean("verified"));
        assertFalse(user.has("originalImageUrl"));
        AccessToken.setCurrentAccessToken(null); // the SDK keeps its token for the process
    }

    /** A Facebook account another user holds is merged in: the link is this user's, that user is MERGED. */
    @Test
    public void facebookAccountOfAnotherUserIsMerged() throws Exception {
        asUser("facebook.holder@example.com", "POST", "create");
        AppTestHarness.server().facebookUser("facebook.holder@example.com", "fb-2502", null);
        signInAs("merger@example.com");
        AccessToken.setCurrentAccessToken(facebookToken("fb-2502"));
        AppTestHarness.waitFor("the merge", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runBackgroundTasks();
                return "MERGED".equals(asUser("facebook.holder@example.com", "GET", "get").getString("state"));
            }
        });
        JSONObject merger = asUser("merger@example.com", "GET", "get");
        assertEquals("fb-2502", merger.getString("facebookId"));
        assertEquals("ACTIVE", merger.getString("state"));
        AccessToken.setCurrentAccessToken(null); // the SDK keeps its token for the process
    }

    /** The radius and the toggles are saved, the account's settings synced; location updates follow the new-post toggle. */
    @Test
    public void settingsSavedAndSynced() throws Exception {
        signInAs("settler@example.com");
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, new Intent(app(), SettingsActivity.class)).setup();
        SettingsFragment settings = (SettingsFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.container);
        shadowOf(app()).clearStartedServices();
        clickPreference(settings, App.newPostProximityKey);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        for (String toggle : new String[]{App.postChatNotificationsKey, App.postRequestNotificationsKey, App.postLikeNotificationsKey,
                App.postSubscriptionNotificationsKey, App.userFollowNotificationsKey, App.postSoldReminderKey, App.startupDialogStatsKey,
                App.newsletterEnabledKey, App.showNotificationsKey}) {
            clickPreference(settings, toggle);
            assertFalse(toggle, prefs().getBoolean(toggle, true));
        }
        screen.pause().stop();
        assertEquals("la.swapit.utils.action.STOP_LOCATION_UPDATES", shadowOf(app()).getNextStartedService().getAction());
        assertEquals("5000", prefs().getString(App.newPostProximityKey, null));
        AppTestHarness.waitFor("the synced settings", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject account = asUser("settler@example.com", "GET", "account");
                return account.getInt("locationProximity") == 5000 && !account.getBoolean("newsletterEnabled")
                        && !account.getBoolean("newPostNotificationEnabled");
            }
        });

        screen.start().resume();
        clickPreference(settings, App.showNotificationsKey);
        screen.pause();
        assertEquals("la.swapit.utils.action.START_LOCATION_UPDATES", shadowOf(app()).getNextStartedService().getAction());
    }

    /** Platform messages are a premium feature: a free user gets the premium dialog, a premium user the setting. */
    @Test
    public void platformMessagesSettingNeedsPremium() throws Exception {
        AppTestHarness.server().addProduct("premium_month", "SUBSCRIPTION", Collections.singletonList("HIGHLIGHT"), "P1M");
        signInAs("platform.reader@example.com");
        SettingsFragment settings = (SettingsFragment) Robolectric.buildActivity(SettingsActivity.class, new Intent(app(), SettingsActivity.class))
                .setup().get().getSupportFragmentManager().findFragmentById(R.id.container);
        clickPreference(settings, App.platformMessageNotificationsKey);
        assertNotNull(settings.getFragmentManager().findFragmentByTag("DIALOG_TAG_PREMIUM"));
        assertTrue(prefs().getBoolean(App.platformMessageNotificationsKey, false));

        // Bought on another device: the stand-in holds the purchase, which the next sign-in brings.
        asUser("platform.reader@example.com", "POST", "inapppurchase/add?sku=premium_month&order_id=order-2601&token=token-2601");
        signInAs("platform.reader@example.com");
        settings = (SettingsFragment) Robolectric.buildActivity(SettingsActivity.class, new Intent(app(), SettingsActivity.class))
                .setup().get().getSupportFragmentManager().findFragmentById(R.id.container);
        clickPreference(settings, App.platformMessageNotificationsKey);
        assertFalse(prefs().getBoolean(App.platformMessageNotificationsKey, true));
        assertEquals(null, settings.getFragmentManager().findFragmentByTag("DIALOG_TAG_PREMIUM"));
    }

    /** After a USER_ACCOUNT push the device takes the account's settings, places, alerts and purchases from the stand-in. */
    @Test
    public void accountSyncedFromPush() throws Exception {
        AppTestHarness.server().addProduct("premium_month", "SUBSCRIPTION", Collections.singletonList("HIGHLIGHT"), "P1M");
        User user = signInAs("syncer@example.com");
        assertFalse(BillingManager.isPremium());
        // The user changes the account on another device.
        String account = "syncer@example.com";
        asUser(account, "PUT", "account/update?location_proximity=10000&newsletter_enabled=false&new_post_notification_enabled=false");
        asUser(account, "POST", "location/add?lat=1.3&lon=103.8&type=USER&context=HOME&name_or_device_id=Home");
        asUser(account, "POST", "alert/add?search_term=bicycle");
        asUser(account, "POST", "inapppurchase/add?sku=premium_month&order_id=order-2701&token=token-2701");

        push("USER_ACCOUNT", new JSONObject().put("user_id", user.getId()).put("update_type", "IN_APP_PURCHASE"));
        final SwapitAlertsActivity alerts = Robolectric.buildActivity(SwapitAlertsActivity.class, new Intent(app(), SwapitAlertsActivity.class)).setup().get();
        // The sync stores the settings, then the places, then the alerts, then the purchases.
        AppTestHarness.waitFor("the synced account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                runBackgroundTasks();
                return AppTestHarness.visibleTexts(alerts.findViewById(R.id.recycler_view)).contains("bicycle") && BillingManager.isPremium();
            }
        });
        assertEquals("10000", prefs().getString(App.newPostProximityKey, null));
        assertFalse(prefs().getBoolean(App.newsletterEnabledKey, true));
        assertFalse(prefs().getBoolean(App.showNotificationsKey, true));
        assertEquals("Home", new UserAccountDBAdapter(app()).getLocations().toBlocking().first().get(0).getName());
    }

    /** A SETTINGS push is applied only for this user and only with all three settings. */
    @Test
    public void settingsPushNeedsThisUserAndAllSettings() throws Exception {
        User user = signInAs("pushed.settings@example.com");
        JSONObject settings = new JSONObject().put("update_type", "SETTINGS").put("location_proximity", 500)
                .put("new_post_notification_enabled", false);
        push("USER_ACCOUNT", settings.put("user_id", user.getId()));
        assertEquals("2000", prefs().getString(App.newPostProximityKey, null));
        push("USER_ACCOUNT", settings.put("newsletter_enabled", false).put("user_id", user.getId() + 1));
        assertEquals("2000", prefs().getString(App.newPostProximityKey, null));
        push("USER_ACCOUNT", settings.put("user_id", user.getId()));
        assertEquals("500", prefs().getString(App.newPostProximityKey, null));
        assertFalse(prefs().getBoolean(App.showNotificationsKey, true));
        assertFalse(prefs().getBoolean(App.newsletterEnabledKey, true));
    }

    /** Merged into another user's account (from another device), the next start shows the merged dialog; "close app" clears the data. */
    @Test
    public void mergedAccountDialogClosesApp() throws Exception {
        AppTestHarness.server().facebookUser("merged.away@example.com", "fb-2801", null);
        signInAs("merged.away@example.com");
        // On another device, another user links the same Facebook account and merges this one in.
        asUser("merging.user@example.com", "POST", "create");
        asUser("merging.user@example.com", "POST", "account/facebook/add?token=token-2801&profile_id=fb-2801");
        asUser("merging.user@example.com", "POST", "account/merge?provider_id=fb-2801&token=token-2801&provider=FACEBOOK");

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        MainActivity main = AppTestHarness.nextActivity(splash, MainActivity.class);
        Dialog merged = startupDialog(main);
        assertTrue(AppTestHarness.visibleTexts(merged.getWindow().getDecorView()).contains(main.getString(R.string.dialog_title_account_merged)));
        merged.findViewById(R.id.main_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }

    /** Locked by an admin, the user's own profile shows the locked dialog, which stays and mails support. */
    @Test
    public void lockedAccountDialogStaysAndMailsSupport() throws Exception {
        BackendServer.setAdmin(AppTestHarness.server(), "account.admin@example.com", true);
        asUser("account.admin@example.com", "POST", "create");
        User user = signInAs("locked.user@example.com");
        // A returning user, who has seen the offer to connect Facebook (a startup dialog of its own).
        prefs().edit().putBoolean("key_shown_facebook_connect", true).commit();
        asUser("account.admin@example.com", "PUT", "admin/update/state?id=" + user.getId() + "&state=LOCKED");

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app(), ProfileActivity.class).putExtra("EXTRA_IS_ROOT", true)).setup().get();
        Dialog locked = startupDialog(profile);
        assertTrue(AppTestHarness.visibleTexts(locked.getWindow().getDecorView()).contains(profile.getString(R.string.dialog_title_account_locked)));
        locked.findViewById(R.id.main_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent email = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + Uri.encode(profile.getString(R.string.support_email)) + "?subject="
                + Uri.encode(profile.getString(R.string.support_email_subject_account_locked, user.getId())), email.getData().toString());
        assertTrue(locked.isShowing());
    }

    /** About shows the version and this year's licence; each link opens its page, the contact links with the app's sound. */
    @Test
    public void aboutShowsVersionLinksAndSound() throws Exception {
        AppTestHarness.setUpDevice();
        // The app's sound, as the media player finds it (one second long).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + R.raw.swap_it_lah),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                sounds.add(player);
            }
        });
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app(), AboutActivity.class)).setup().get();
        List<String> texts = AppTestHarness.visibleTexts(about.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(AppUtils.getVersionName(), String.valueOf(AppUtils.getVersionCode()),
                about.getString(R.string.text_license, Calendar.getInstance().get(Calendar.YEAR)))));

        int[] links = {R.id.contactWeb, R.id.contactBlog, R.id.contactFacebook, R.id.contactTwitter, R.id.contactInstagram,
                R.id.btnTerms, R.id.btnPrivacy, R.id.btnEula};
        List<String> opened = new ArrayList<>();
        for (int link : links) {
            about.findViewById(link).performClick();
            opened.add(shadowOf(about).getNextStartedActivity().getDataString());
            if (link == R.id.contactWeb) assertTrue(sounds.get(0).isPlaying());
        }
        assertEquals(Arrays.asList("http://www.barterhub.example/", "http://blog.barterhub.example", "https://www.facebook.com/100000000000000",
                "twitter://user?screen_name=exampleapp", "http://instagram.com/_u/exampleapp", "http://terms.barterhub.example/toc.html",
                "http://terms.barterhub.example/privacy.html", "http://terms.barterhub.example/eula.html"), opened);
        assertEquals(5, sounds.size());
    }

    /** The first post marked sold brings the review dialog, whose button opens the store; the next sale brings none. */
    @Test
    public void reviewDialogOnceAfterSale() throws Exception {
        signInAs("reviewer@example.com");
        AppTestHarness.createPost("Lamp", 15, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
        AppTestHarness.createPost("Chair", 25, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app(), ProfileActivity.class).putExtra("EXTRA_IS_ROOT", true)).setup().get();
        AppTestHarness.waitFor("the posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestHarness.visibleTexts(profile.findViewById(R.id.view_pager)).contains("Lamp");
            }
        });
        markSold(profile, "Lamp");
        AlertDialog review = (AlertDialog) ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("write_a_review_dialog")).getDialog();
        assertTrue(AppTestHarness.visibleTexts(review.getWindow().getDecorView()).contains(profile.getString(R.string.dialog_title_write_review)));
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app().getPackageName(), shadowOf(profile).getNextStartedActivity().getDataString());

        markSold(profile, "Chair");
        assertEquals(null, profile.getSupportFragmentManager().findFragmentByTag("write_a_review_dialog"));
    }

    /** Play services' token call for an account whose user has not yet agreed to the app's access. */
    @Implements(GoogleAuthUtil.class)
    public static class ConsentNeeded {
        static final String CONSENT = "com.google.android.gms.auth.CONSENT";

        @Implementation
        protected static String getToken(Context context, String accountName, String scope) throws UserRecoverableAuthException {
            throw new UserRecoverableAuthException("NeedPermission", new Intent(CONSENT));
        }
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The harness's device, signed in with a Google account of this test's own. */
    private static User signInAs(String account) throws IOException {
        AppTestHarness.setUpDevice();
        return AppTestHarness.signIn(account);
    }

    /** A photo in the device's pictures. */
    private static File photo() throws IOException {
        File file = new File(app().getExternalFilesDir(null), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** The startup dialog this screen shows, once it shows one. */
    private static Dialog startupDialog(final FragmentActivity screen) {
        AppTestHarness.waitFor("a startup dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getSupportFragmentManager().findFragmentByTag("StartupDialogManager") != null;
            }
        });
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("StartupDialogManager")).getDialog();
    }

    /** The list item of the post of this title on the profile's pages. */
    private static View postView(Activity profile, String title) {
        ArrayList<View> found = new ArrayList<>();
        profile.findViewById(R.id.view_pager).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** Marks the post of this title sold from the profile (tap and hold, "Mark sold"); waits for the stand-in's answer. */
    private static void markSold(final ProfileActivity profile, String title) {
        final View post = postView(profile, title);
        post.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> action = new ArrayList<>();
        profile.getWindow().getDecorView().findViewsWithText(action, profile.getString(R.string.action_sold), View.FIND_VIEWS_WITH_TEXT);
        action.get(0).performClick();
        AppTestHarness.waitFor("the sold post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return post.findViewById(R.id.action_loading).getVisibility() != View.VISIBLE;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The token Facebook gives for this Facebook user after logging in to the app. */
    private static AccessToken facebookToken(String facebookUserId) {
        return new AccessToken("token-" + facebookUserId, FacebookSdk.getApplicationId(), facebookUserId,
                App.facebookPermissions, null, AccessTokenSource.WEB_VIEW, null, null);
    }

    /** A push from the app's server, delivered to the app's messaging service as the host does. */
    private static void push(String type, JSONObject content) throws Exception {
        Bundle message = new Bundle();
        message.putString("from", "swapit-server");
        message.putString("data", URLEncoder.encode(new JSONObject().put("type", type).put("content", content).toString(), "UTF-8"));
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
    }

    /** Runs the BackgroundTaskService work the app has asked for, as the host runs a started service; returns the intents run. */
    private static List<String> runBackgroundTasks() {
        // Each App made in this process (one per test) tracks Facebook's token: the same task comes once from each.
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (new ComponentName(app(), BackgroundTaskService.class).equals(intent.getComponent()) && !started.contains(intent.toUri(0))) {
                started.add(intent.toUri(0));
                Robolectric.buildIntentService(BackgroundTaskService.class, intent).create().startCommand(0, 1);
            }
        }
        return started;
    }

    /** Taps the preference of this key in the settings list (scrolled to it). */
    private static void clickPreference(PreferenceFragmentCompat fragment, String key) {
        RecyclerView list = fragment.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.getLayoutManager().findViewByPosition(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A user/v1 request to the backend stand-in as the user of this e-mail address (another device
     * of theirs, or an admin); its JSON answer, or null.
     */
    private static JSONObject asUser(String email, String method, String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppTestHarness.server().getRootUrl() + "user/v1/" + pathAndQuery).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + email);
        if (!"GET".equals(method)) {
            connection.setDoOutput(true);
            connection.getOutputStream().close();
        }
        int code = connection.getResponseCode();
        InputStream in = code < 300 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(method + " " + pathAndQuery + ": " + code + " " + text, code < 300);
        return text.isEmpty() ? null : new JSONObject(text);
    }
}
