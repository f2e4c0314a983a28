package la.swapit;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.json.JsonFactory;

import debug.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import la.swapit.api.UserAccount;
import la.swapit.chat.DataChangeListener;
import la.swapit.chat.PostMessageDbAdapter;
import la.swapit.chat.SwapitServerDbAdapter;
import la.swapit.chat.UserAccountDBAdapter;
import la.swapit.chat.sync.NotificationStore;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.model.Post;
import la.swapit.services.BackgroundTaskService;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.PromotionReceiver;
import la.swapit.utils.StartupDialogManager;
import la.swapit.utils.TaskSchedulerReceiver;
import okhttp3.OkHttpClient;

/**
 * The application: a singleton that holds the app-wide enums and preference keys, a cache of the
 * posts last loaded, and the listeners told about local data changes.
 */
public class App extends Application {

    public enum AccountStatus { ACTIVE, LOCKED, MERGED }

    public enum Audience { EVERYONE_ELSE, FOLLOWING }

    public enum BuildFlavor { GENERAL }

    public enum DataChangeType { INSERT, UPDATE, DELETE }

    public enum EscrowAction {
        PAY, CANCEL_HOLD_BUYER, CANCEL_HOLD_SELLER, END_HOLD_EXPIRY, END_PROTECTION_EXPIRY,
        RELEASE_ITEM, RECEIVE_ITEM, CHARGE, DISPUTE, CANCEL_DISPUTE, CHARGE_DISPUTE, REFUND
    }

    public enum EscrowStatus { CHARGED, REFUNDED }

    public enum InviteType { GOOGLE_INVITE, FACEBOOK_INVITE }

    /**
     * The names are the values of R.array.categories_array_values; values().length is the number
     * of all categories.
     */
    public enum ItemCategory {
        FASHION, PHONES, BABY, BOOKS, FURNITURE, JEWELLERY, GADGET, BEAUTY, HOME, GAMES, OTHER
    }

    public enum ItemCondition { USED }

    public enum ListingStatus { ACTIVE, INACTIVE, SOLD }

    public enum LocationType { HOME, WORK, MEETUP, CURRENT }

    public enum MatchState { NO_STATE, POTENTIAL, UNLIKELY }

    public enum NotificationChannel { SETTINGS, LOCATION, ALERT, IN_APP_PURCHASE, REFERRAL, ACCOUNT_MERGED }

    public enum NotificationEvent { CONTENT_UPDATE, COMMENT, REQUEST, UNREQUEST, LIKE, COMPETING_INTEREST }

    public enum NotificationKind {
        NEW_POST, POST_UPDATE, USER_FOLLOW, FRIEND_JOINED, CHAT_INVITE, POST_USER_MESSAGE,
        USER_ACCOUNT, POST_ACTION, PLATFORM_MESSAGE, SWAPIT_ALERT, PAYMENT_UPDATE
    }

    /**
     * Which local data changed, as passed to the DataChangeListeners.
     */
    public enum NotificationType {
        POST_MESSAGE, NOTIFICATION_GENERAL, PROMOTION, USER_ACCOUNT_LOCATION, USER_ACCOUNT_ALERT
    }

    public enum OwnerType { USER, POST }

    public enum Priority { LOW, MEDIUM, HIGH }

    public enum PromotionType { HIGHLIGHT, FEATURED }

    public enum PurchaseState { PURCHASED }

    public enum SaleState { NOT_YET_SOLD }

    public enum ShareTarget { FB_GROUP, FB_TIMELINE }

    public enum SocialProvider { FACEBOOK }

    public enum SortOrder { DISTANCE, DATE }

    public enum SubscriptionType { MANAGED, SUBSCRIPTION }

    // Preference keys of the settings screen (xml/pref_general) and of the notification switches
    public static final String showNotificationsKey = "key_show_notifications";
    public static final String newPostProximityKey = "key_new_post_proximity";
    public static final String newsletterEnabledKey = "key_newsletter_enabled";
    public static final String platformMessageNotificationsKey = "key_platform_message_notifications";
    public static final String postChatNotificationsKey = "key_post_chat_notifications";
    public static final String postLikeNotificationsKey = "key_post_like_notifications";
    public static final String postRequestNotificationsKey = "key_post_request_notifications";
    public static final String postSoldReminderKey = "key_post_sold_reminder";
    public static final String postSubscriptionNotificationsKey = "key_post_subscription_notifications";
    public static final String userFollowNotificationsKey = "key_user_follow_notifications";
    public static final String startupDialogStatsKey = "key_startup_dialog_stats";

    public static final List<String> facebookPermissions = Arrays.asList("public_profile");

    public static final Date releaseDateJul2016 = new GregorianCalendar(2016, Calendar.JULY, 1).getTime();

    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    private static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    private static final String DYNAMIC_LINK_URL = "https://YOUR_APP_CODE.app.goo.gl/";

    private static App instance;
    private static OkHttpClient httpClient;
    private static final List<DataChangeListener> listeners = new ArrayList<>();
    // The chat thread on screen; 0 when none is open.
    private static volatile long visibleChatPostId;
    private static volatile long visibleChatUserId;

    private final Map<Long, Post> items = new HashMap<>();
    private List<Post> userItems = new ArrayList<>();
    private String searchQuery;
    private List<Post> searchResults = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        FacebookSdk.sdkInitialize(getApplicationContext());
        // A Facebook log-in (edit profile, startup dialog) hands its new token to the server link.
        new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken != null) {
                    BackgroundTaskService.updateLinkedFacebookAccount(App.this, currentAccessToken.getUserId(),
                            currentAccessToken.getToken(), oldAccessToken != null ? oldAccessToken.getToken() : null);
                }
            }
        };
        new FlurryAgent.Builder().build(this, FLURRY_API_KEY);
        CurrencyLocale.getInstance(this);

        // The receivers only reschedule these after boot; the first scheduling is done here.
        TaskSchedulerReceiver.scheduleReminder(this, PreferenceManager.getDefaultSharedPreferences(this));
        PromotionReceiver.schedulePromotions(this);
        PostMessageDbAdapter.initialize(this);
        UserAccountDBAdapter.initialize(this);
        SwapitServerDbAdapter.initialize(this);
        NotificationStore.init(this);
        // The session's startup dialogs: the current promotion is loaded before the first screen asks.
        getStartupDialogManager();
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static StartupDialogManager getStartupDialogManager() {
        return StartupDialogManager.getInstance(instance);
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    public static JsonFactory getJsonFactory() {
        return AndroidJsonFactory.getDefaultInstance();
    }

    public static String getGoogleApiKey() {
        return GOOGLE_API_KEY;
    }

    public static String getDynamicLinkUrl() {
        return DYNAMIC_LINK_URL;
    }

    public static boolean isFacebookLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    /**
     * Called by the chat screen with the ids of the thread it shows, and with 0, 0 when it leaves.
     */
    public static void setVisibleChat(long postId, long userId) {
        visibleChatPostId = postId;
        visibleChatUserId = userId;
    }

    /**
     * True when the chat thread of this post and user is the one on screen.
     */
    public static boolean isVisibleChat(long postId, long userId) {
        return postId == visibleChatPostId && userId == visibleChatUserId;
    }

    // Post cache

    public void putItem(Post post) {
        items.put(post.getId(), post);
    }

    public Post getItem(long postId) {
        return items.get(postId);
    }

    public void removeItem(long postId) {
        items.remove(postId);
    }

    /**
     * The posts last listed without a search query; empty, never null, before the first load.
     */
    public List<Post> getUserItems() {
        return userItems;
    }

    public void setUserItems(List<Post> posts) {
        userItems = posts != null ? new ArrayList<>(posts) : new ArrayList<Post>();
    }

    public void setSearchResults(String query, List<Post> posts) {
        searchQuery = query;
        searchResults = posts != null ? new ArrayList<>(posts) : new ArrayList<Post>();
    }

    // Listeners of local data changes

    public static void addListener(DataChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(DataChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Called on the main thread. A copy is walked, so a listener may remove itself.
     */
    public static void notifyListeners(NotificationType type, DataChangeType changeType) {
        List<DataChangeListener> current;
        synchronized (listeners) {
            current = new ArrayList<>(listeners);
        }
        for (DataChangeListener listener : current) {
            listener.onDataChanged(type, changeType);
        }
    }

    // Account settings

    /**
     * Stores the settings of the server's account in the preferences.
     */
    public static void applyUserSettings(UserAccount account) {
        saveLocationSettings(account.getNewPostNotificationEnabled(), account.getLocationProximity(),
                account.getNewsletterEnabled());
    }

    /**
     * A null value (not sent by the server) leaves that preference as it is.
     */
    public static void saveLocationSettings(Boolean newPostNotificationEnabled, Integer locationProximity,
                                            Boolean newsletterEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        if (newPostNotificationEnabled != null) editor.putBoolean(showNotificationsKey, newPostNotificationEnabled);
        // The list preference keeps its value as a string.
        if (locationProximity != null) editor.putString(newPostProximityKey, String.valueOf(locationProximity));
        if (newsletterEnabled != null) editor.putBoolean(newsletterEnabledKey, newsletterEnabled);
        editor.apply();
    }

    /**
     * Sends the proximity, newsletter and new-post notification settings to the account.
     */
    public static void syncSettingsToServer() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int locationProximity = Integer.parseInt(prefs.getString(newPostProximityKey, "2000"));
        boolean newsletterEnabled = prefs.getBoolean(newsletterEnabledKey, true);
        boolean newPostNotificationEnabled = prefs.getBoolean(showNotificationsKey, true);

        UserEndpoints.updateAccount(getContext(), new ApiTask.ResultCallback<UserAccount>() {
            @Override
            public void onSuccess(UserAccount result) {
                Logger.log("Settings synced");
            }

            @Override
            public void onError(int statusCode, String errorMessage, Exception exception) {
                Logger.log("Settings sync failed: " + statusCode + ", msg: " + errorMessage);
            }
        }, locationProximity, newsletterEnabled, newPostNotificationEnabled);
    }
}
