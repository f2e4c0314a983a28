/*
 * Runs account, picture, post and wallet tasks away from the caller: each static helper builds an
 * explicit intent with an action and extras and starts the service, and onHandleIntent dispatches
 * on that action to one private task method. Every task method builds an anonymous ApiCall whose
 * fetchData makes the endpoint request and whose onSuccess and onError handlers apply the outcome
 * by writing default SharedPreferences, posting EventBus events, logging to Tracker or showing
 * toasts. Tasks chain into one another: both picture uploads end in refreshUserImages, and a
 * linked Facebook account either queues a Facebook picture upload through this service again or
 * leads to mergeFacebookAccount. The signed-in user comes from the key_user_id preference, read
 * with 0 as its default.
 */
package la.swapit.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.internal.ImageRequest;

import debug.log.Logger;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import la.swapit.App;
import la.swapit.R;
import la.swapit.api.Follow;
import la.swapit.api.UserAccount;
import la.swapit.api.User;
import la.swapit.api.Value;
import la.swapit.billing.BillingManager;
import la.swapit.events.BalanceUpdatedEvent;
import la.swapit.events.LinkedAccountEvent;
import la.swapit.events.PostEvent;
import la.swapit.events.UserUpdatedEvent;
import la.swapit.chat.UserAccountDBAdapter;
import la.swapit.endpoint.ApiCall;
import la.swapit.endpoint.ImageUploadTask;
import la.swapit.endpoint.ItemMapper;
import la.swapit.endpoint.NoContentException;
import la.swapit.endpoint.SwapApi;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.model.Post;
import la.swapit.model.Wallet;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.HashUtils;
import la.swapit.utils.ImagePath;

import rx.Observable;
import rx.Subscriber;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BackgroundTaskService extends IntentService {

    /**
     * Action strings select the task in onHandleIntent; each one is set by exactly one static
     * helper below.
     */
    private static final String ACTION_UPLOAD_PROFILE_PICTURE =
            "la.swapit.utils.action.ACTION_UPLOAD_PROFILE_PICTURE";
    private static final String ACTION_UPLOAD_FACEBOOK_PROFILE_PICTURE =
            "la.swapit.utils.action.UPLOAD_FACEBOOK_PROFILE_PICTURE";
    private static final String ACTION_UPDATE_LINKED_FACEBOOK_ACCOUNT =
            "la.swapit.utils.action.UPDATE_LINKED_FACEBOOK_ACCOUNT";
    private static final String ACTION_SYNC_USER_ACCOUNT = "la.swapit.utils.action.SYNC_USER_ACCOUNT";
    private static final String ACTION_POST_MARK_SOLD = "la.swapit.utils.action.POST_MARK_SOLD";
    private static final String ACTION_FOLLOW_USERS = "la.swapit.utils.action.FOLLOW_USERS";
    private static final String ACTION_UPDATE_PAYMENT_WALLET_BALANCE =
            "la.swapit.utils.action.UPDATE_PAYMENT_WALLET_BALANCE";

    /**
     * Extra keys carry task arguments from the static helpers to onHandleIntent, so a helper and
     * the handler must use the same key for each value.
     */
    private static final String EXTRA_PICTURE_URL = "la.swapit.utils.extra.PICTURE_URL";
    private static final String EXTRA_PROFILE_ID = "la.swapit.utils.extra.PROFILE_ID";
    private static final String EXTRA_TOKEN = "la.swapit.utils.extra.TOKEN";
    private static final String EXTRA_TOKEN_OLD = "la.swapit.utils.extra.TOKEN_OLD";
    private static final String EXTRA_POST_ID = "la.swapit.utils.extra.POST_ID";
    private static final String EXTRA_USER_IDS = "la.swapit.utils.extra.USER_IDS";

    public BackgroundTaskService() {
        // IntentService uses this name for its worker thread, so the class's simple name
        // identifies that thread.
        super(BackgroundTaskService.class.getSimpleName());
    }

    /**
     * Like every helper here, this only queues the work: startService returns at once and the task
     * runs later in onHandleIntent on the service's worker thread.
     */
    public static void uploadProfilePicture(Context context) {
        Intent intent = new Intent(context, BackgroundTaskService.class);
        intent.setAction(ACTION_UPLOAD_PROFILE_PICTURE);
        context.startService(intent);
    }

    /**
     * A null or empty pictureUrl is accepted here, but it makes uploadFacebookPicture return
     * before any request.
     */
    public static void uploadFacebookProfilePicture(Context context, String pictureUrl) {
        Intent intent = new Intent(context, BackgroundTaskService.class);
        intent.putExtra(EXTRA_PICTURE_URL, pictureUrl);
        intent.setAction(ACTION_UPLOAD_FACEBOOK_PROFILE_PICTURE);
        context.startService(intent);
    }

    /**
     * The three strings travel as extras; updateLinkedAccount does nothing unless profileId and
     * token both have text, while oldToken is handed to the endpoint as given.
     */
    public static void updateLinkedFacebookAccount(Context context, String profileId,
                                                   String token, String oldToken) {
        Intent intent = new Intent(context, BackgroundTaskService.class);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);
        intent.putExtra(EXTRA_TOKEN, token);
        intent.putExtra(EXTRA_TOKEN_OLD, oldToken);
        intent.setAction(ACTION_UPDATE_LINKED_FACEBOOK_ACCOUNT);
        context.startService(intent);
    }

    public static void syncUserAccount(Context context) {
        Intent intent = new Intent(context, BackgroundTaskService.class);
        intent.setAction(ACTION_SYNC_USER_ACCOUNT);
        context.startService(intent);
    }

    /**
     * The id travels as a long extra; onHandleIntent reads it back with 0 as the default when the
     * extra is absent.
     */
    public static void markPostSold(Context context, long postId) {
        Intent intent = new Intent(context, BackgroundTaskService.class);
        intent.setAction(ACTION_POST_MARK_SOLD);
        intent.putExtra(EXTRA_POST_ID, postId);
        context.startService(intent);
    }

    /**
     * Takes an ArrayList because putStringArrayListExtra requires one; each entry must parse as a
     * long in followUsers, or that entry is skipped.
     */
    public static void followUsers(Context context, ArrayList<String> userIds) {
        Intent intent = new Intent(context, BackgroundTaskService.class);
        intent.setAction(ACTION_FOLLOW_USERS);
        intent.putStringArrayListExtra(EXTRA_USER_IDS, userIds);
        context.startService(intent);
    }

    public static void updatePaymentWalletBalance(Context context) {
        Intent intent = new Intent(context, BackgroundTaskService.class);
        intent.setAction(ACTION_UPDATE_PAYMENT_WALLET_BALANCE);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls onHandleIntent for one intent at a time, in the order the helpers
        // started them; a null intent or an unrecognized action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPLOAD_PROFILE_PICTURE.equals(action)) {
                uploadProfilePicture();
            } else if (ACTION_UPLOAD_FACEBOOK_PROFILE_PICTURE.equals(action)) {
                uploadFacebookPicture(intent.getStringExtra(EXTRA_PICTURE_URL));
            } else if (ACTION_UPDATE_LINKED_FACEBOOK_ACCOUNT.equals(action)) {
                updateLinkedAccount(intent.getStringExtra(EXTRA_PROFILE_ID),
                        intent.getStringExtra(EXTRA_TOKEN),
                        intent.getStringExtra(EXTRA_TOKEN_OLD));
            } else if (ACTION_SYNC_USER_ACCOUNT.equals(action)) {
                syncUserAccount();
            } else if (ACTION_POST_MARK_SOLD.equals(action)) {
                // A missing post id arrives as 0 and is passed on unchanged to the SOLD update.
                markPostSold(intent.getLongExtra(EXTRA_POST_ID, 0));
            } else if (ACTION_FOLLOW_USERS.equals(action)) {
                followUsers(intent.getStringArrayListExtra(EXTRA_USER_IDS));
            } else if (ACTION_UPDATE_PAYMENT_WALLET_BALANCE.equals(action)) {
                updatePaymentWalletBalance();
            }
        }
    }

    /**
     * Handles action ACTION_UPLOAD_PROFILE_PICTURE in the background thread.
     */
    private void uploadProfilePicture() {
        // All three values are read up front so the anonymous ApiCall and its listener can capture
        // them as finals; userId falls back to 0, the email to an empty string and the photo URI
        // to null.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final long userId = prefs.getLong("key_user_id", 0);
        final String userEmail = prefs.getString("key_user_email", "");
        final String inputPhotoUri = prefs.getString("key_beta_subscribed_input_photo_uri", null);
        // Two steps: fetchData asks the user endpoint for a fresh upload URL, and onSuccess
        // forwards its string to uploadPicture, which starts the image upload.
        new ApiCall<String>() {

            @Override
            public void onSuccess(String s) {
                uploadPicture(s);
            }

            @Override
            protected String fetchData() throws IOException {
                return fetchUploadUrl();
            }

            // A null response from createUpload becomes a NoContentException, so fetchData never
            // returns a null upload URL.
            protected String fetchUploadUrl() throws IOException {
                Value value = UserEndpoints.getClient(BackgroundTaskService.this)
                        .createUpload().execute();
                if (value == null) {
                    throw new NoContentException();
                }
                return value.getValue();
            }

            // Builds the list of image candidates and starts one ImageUploadTask to the given URL;
            // success and failure are reported only through the listener.
            public void uploadPicture(final String uploadUrl) {
                // try the chosen photo first, then the gravatar pic if available
                String imgHash = HashUtils.md5(userEmail);
                // When an upload finishes, the server-side image URLs are fetched again and
                // cached. Both outcomes are reported to Tracker under the label Init, with a null
                // code on success.
                ImageUploadTask.UploadListener uploadListener = new ImageUploadTask.UploadListener() {
                    @Override
                    public void onSuccess() {
                        refreshUserImages(prefs, userId);
                        Tracker.getInstance().logProfilePictureUpload("Init", null);
                    }

                    @Override
                    public void onError(int code) {
                        Tracker.getInstance().logProfilePictureUpload("Init", code);
                    }

                    @Override
                    public void onProgress(long percent, long bytesWritten) {
                        // no callback for progress update needed
                    }
                };
                // The chosen photo is added only when its stored URI has text, so without one the
                // list holds just the Gravatar entry.
                ArrayList<ImagePath> images = new ArrayList<>(1);
                if (AppUtils.hasText(inputPhotoUri)) {
                    ImagePath userPhotoPath = new ImagePath(null, Uri.parse(inputPhotoUri));
                    images.add(userPhotoPath);
                }
                // s=512 asks Gravatar for a 512-pixel image, and d=404 makes it answer 404 instead
                // of a default picture when the email has no avatar.
                ImagePath gravatarPath = new ImagePath("http://www.gravatar.com/avatar/" + imgHash + "?s=512&d=404",
                        null, false);
                images.add(gravatarPath);
                // The upload is tagged PROFILE and carries userId, which is 0 when no user id is
                // stored.
                new ImageUploadTask(uploadUrl, images, getContentResolver(),
                        ImageUploadTask.UploadType.PROFILE, userId, uploadListener).startUpload();
            }

            // Nothing is done when the upload URL cannot be fetched, so no picture upload starts.
            @Override
            public void onError(int statusCode, String message, Exception exception) {
            }
        }.execute();
    }

    private void uploadFacebookPicture(final String pictureUrl) {
        Logger.log("Uploading Facebook pic as background task: " + pictureUrl);
        // An empty or null URL ends the task before any request; the log line above still records
        // the attempt.
        if (!AppUtils.hasText(pictureUrl)) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        final long userId = prefs.getLong("key_user_id", 0);
        // Same two-step flow as uploadProfilePicture: fetch an upload URL, then upload a single
        // remote image, the Facebook picture, with no Gravatar fallback.
        new ApiCall<String>() {

            @Override
            public void onSuccess(String s) {
                uploadPicture(s);
            }

            @Override
            protected String fetchData() throws IOException {
                return fetchUploadUrl();
            }

            protected String fetchUploadUrl() throws IOException {
                Value value = UserEndpoints.getClient(BackgroundTaskService.this)
                        .createUpload().execute();
                if (value == null) {
                    throw new NoContentException();
                }
                return value.getValue();
            }

            public void uploadPicture(final String uploadUrl) {
                Logger.log("Uploading Facebook pic with user uploade url: " + uploadUrl);
                ImageUploadTask.UploadListener uploadListener = new ImageUploadTask.UploadListener() {
                    @Override
                    public void onSuccess() {
                        // The listener reads the user id from preferences again when the upload
                        // finishes and uses it to refresh the cached image URLs.
                        final SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        final long userId = prefs.getLong("key_user_id", 0);
                        refreshUserImages(prefs, userId);
                        // The label Facebook Profile Picture keeps these uploads apart from the
                        // Init uploads in Tracker.
                        Tracker.getInstance().logProfilePictureUpload("Facebook Profile Picture",
                                null);
                        Logger.log("Uploading Facebook pic successfully uploaded");
                    }

                    @Override
                    public void onError(int code) {
                        Tracker.getInstance().logProfilePictureUpload("Facebook Profile Picture",
                                code);
                        Logger.log("Uploading Facebook pic with error: " + code);
                    }

                    @Override
                    public void onProgress(long percent, long bytesWritten) {
                        // no callback for progress update needed
                    }
                };
                // The list holds only the Facebook URL, given as a remote URL rather than as a
                // local Uri.
                ArrayList<ImagePath> images = new ArrayList<>(1);
                ImagePath imagePath = new ImagePath(pictureUrl, null, false);
                images.add(imagePath);
                new ImageUploadTask(uploadUrl, images, App.getInstance().getContentResolver(),
                        ImageUploadTask.UploadType.PROFILE, userId, uploadListener).startUpload();
            }

            @Override
            public void onError(int statusCode, String message, Exception exception) {
            }
        }.execute();
    }

    private void updateLinkedAccount(final String profileId, final String token,
                                     final String oldToken ) {
        Logger.log("Updating linked Facebook account: " + profileId);
        // Both the profile id and the new token must have text; oldToken is not checked.
        if (!AppUtils.hasText(profileId) || !AppUtils.hasText(token)) {
            return;
        }
        // The server links the Facebook account and answers with the user that now owns it, and
        // handleLinkedAccount compares that owner with the signed-in user.
        new ApiCall<User>() {

            @Override
            public void onSuccess(User o) {
                handleLinkedAccount(o);
            }

            @Override
            protected User fetchData() throws IOException {
                return fetchLinkedAccount();
            }

            protected User fetchLinkedAccount() throws IOException {
                // setOldToken adds the previous access token to the request before it is executed.
                return UserEndpoints.getClient(BackgroundTaskService.this)
                        .addFacebookAccount(token, profileId)
                        .setOldToken(oldToken)
                        .execute();
            }

            // Picks between two outcomes: confirm the link for the signed-in user, or merge when
            // the Facebook account belongs to someone else.
            public void handleLinkedAccount(User user) {
                // check if account already linked with another user id
                final SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                final long userId = prefs.getLong("key_user_id", 0);
                // Equal ids mean the link now belongs to the signed-in user; any other id sends
                // the case to mergeFacebookAccount.
                if (userId == user.getId()) {
                    Logger.log("Updating linked Facebook account successful!");
                    // post event with refreshed user account
                    EventBus.getDefault().post(new LinkedAccountEvent(BackgroundTaskService.this,
                            user, token));
                    // A user without a photo takes the linked Facebook account's picture.
                    if (!AppUtils.hasText(user.getOriginalImageUrl())) {
                        // Goes through the static helper, so the picture upload is queued as a new
                        // intent and handled after the current one; the 512 by 512 size matches
                        // the Gravatar request in uploadProfilePicture.
                        uploadFacebookProfilePicture(BackgroundTaskService.this,
                                ImageRequest.getProfilePictureUri(profileId, 512, 512).toString());
                    }
                } else {
                    // Only the new token is passed; oldToken plays no part in the merge.
                    mergeFacebookAccount(profileId, token);
                }
            }

            @Override
            public void onError(int statusCode, String message, Exception exception) {
            }
        }.execute();
    }

    private void mergeFacebookAccount(final String facebookId, final String accessToken) {
        Logger.log("Merge Facebook account: " + facebookId);
        // Returns without a request unless both the Facebook id and the access token have text.
        if (!AppUtils.hasText(facebookId) || !AppUtils.hasText(accessToken)) {
            return;
        }
        new ApiCall<User>() {

            @Override
            public void onSuccess(User o) {
                onMerged(o);
            }

            @Override
            protected User fetchData() throws IOException {
                return fetchMerged();
            }

            protected User fetchMerged() throws IOException {
                // The provider is sent as the enum constant name, so the server receives the
                // string FACEBOOK.
                final User user = UserEndpoints.getClient(BackgroundTaskService.this)
                        .mergeAccount(facebookId, accessToken,
                                App.SocialProvider.FACEBOOK.name())
                        .execute();
                return user;
            }

            // A successful merge is only logged; no preference is written and no event is posted.
            public void onMerged(final User user) {
                Logger.log("Merging Facebook account successful!");
            }

            @Override
            public void onError(int statusCode, String message, Exception exception) {
                Logger.log("Merging Facebook account failed: " + statusCode + ", msg: " + message);
            }
        }.execute();
    }

    /**
     * Runs after a profile picture upload finishes; prefs and userId come from the caller, so it
     * refreshes whichever user id the caller read.
     */
    private void refreshUserImages(final SharedPreferences prefs, final long userId) {
        new ApiCall<User>() {

            @Override
            public void onSuccess(User o) {
                handleUserImages(o);
            }

            @Override
            protected User fetchData() throws IOException {
                return fetchUser();
            }

            // The full user record is fetched by id because the upload listener's onSuccess
            // receives no data about the new images.
            protected User fetchUser() throws IOException {
                return UserEndpoints.getClient(BackgroundTaskService.this)
                        .getById().setId(userId).execute();
            }

            public void handleUserImages(User user) {
                // Both URLs go into one editor and are applied together. apply updates the
                // in-memory preferences at once, so subscribers that read them on UserUpdatedEvent
                // see the new URLs.
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("key_user_img_original", user.getOriginalImageUrl());
                editor.putString("key_user_img_thumb", user.getThumbImageUrl());
                editor.apply();
                EventBus.getDefault().post(new UserUpdatedEvent(BackgroundTaskService.this, user));
            }

            @Override
            public void onError(int statusCode, String message, Exception exception) {
            }
        }.execute();
    }

    private void syncUserAccount() {
        // Downloads the whole account and spreads it over app settings, the local database and
        // in-app purchases.
        new ApiCall<UserAccount>() {

            @Override
            public void onSuccess(UserAccount o) {
                handleUserAccount(o);
            }

            @Override
            protected UserAccount fetchData() throws IOException {
                return fetchUserAccount();
            }

            protected UserAccount fetchUserAccount() throws IOException {
                return UserEndpoints.getClient(BackgroundTaskService.this)
                        .getAccount()
                        .execute();
            }

            public void handleUserAccount(UserAccount userAccount) {
                final SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                // App-wide settings are applied first, before the database replacements below.
                App.applyUserSettings(userAccount);

                // getLocations can return null, which is logged as 0 locations.
                Logger.log("User locations: " + (userAccount.getLocations() != null ?
                        userAccount.getLocations().size() : 0));

                final UserAccountDBAdapter dbAdapter = new UserAccountDBAdapter(getApplicationContext());
                // Locations are converted with ItemMapper before storage, while alerts are stored
                // as received.
                Observable<Void> lsave = dbAdapter.replaceLocations(
                        ItemMapper.toItems(userAccount.getLocations()));
                Observable<Void> asave = dbAdapter.replaceAlerts(userAccount.getAlerts());
                // concat subscribes to the alert replacement only after the location replacement
                // completes, and an error in the location step ends the chain before alerts are
                // replaced.
                Observable.concat(lsave, asave)
                    .subscribe(new Subscriber<Void>() {

                        @Override
                        public void onCompleted() {

                        }

                        // A success line is logged for each emitted item, so a step that completes
                        // without emitting logs nothing here.
                        @Override
                        public void onNext(Void aVoid) {
                            onSyncComplete(aVoid);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Logger.log(throwable, "User account location and alert sync failed!");
                        }

                        public void onSyncComplete(Void aVoid) {
                            Logger.log("User account successfully synced!");
                        }
                    });

                // Purchases are applied as soon as subscribe returns, whether or not the database
                // sync succeeded.
                BillingManager.applyPurchases(prefs, userAccount.getInAppProducts());

            }

            @Override
            public void onError(int statusCode, String message, Exception exception) {
                Logger.log("Error syncing user account!");
            }
        }.execute();
    }

    private void markPostSold(final long postId) {
        // Asks the server to set the listing state to SOLD for postId, then confirms with a toast,
        // an EventBus PostEvent and a Tracker entry.
        new ApiCall<Post>() {

            @Override
            public void onSuccess(Post o) {
                handleMarkedSold(o);
            }

            @Override
            protected Post fetchData() throws IOException {
                return fetchPost();
            }

            protected Post fetchPost() throws IOException {
                // The state is sent as the enum constant name, here SOLD.
                return SwapApi.getService(BackgroundTaskService.this)
                        .updateState(App.ListingStatus.SOLD.name(), postId)
                        .execute();
            }

            public void handleMarkedSold(final Post post) {
                //Toast must be run under main thread otherwise there nothing happens.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                R.string.toast_marked_sold, Toast.LENGTH_LONG).show();
                    }
                });
                // The event carries status UPDATED, the post id and the id of the post's owner
                // taken from the returned post.
                EventBus.getDefault().post(new PostEvent(this,
                        PostEvent.PostEventStatus.UPDATED, post.getId(), post.getUser().getId()));
                // The Tracker label records the notification drawer as the source of the state
                // change.
                Tracker.getInstance().logItemChanged(post.getState(), "Notification Drawer");
            }

            @Override
            public void onError(int statusCode, String message, Exception exception) {
                // Errors use the same main-thread toast pattern as success, with the generic
                // action-error text.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                R.string.toast_action_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }.execute();
    }

    private void followUsers(final List<String> userIds) {
        new ApiCall<List<Follow>>() {

            @Override
            public void onSuccess(List<Follow> o) {
                showFollowed(o);
            }

            @Override
            protected List<Follow> fetchData() throws IOException {
                return fetchFollows();
            }

            protected List<Follow> fetchFollows() throws IOException {
                // Users are followed one request at a time. A failure for one id, including an id
                // that does not parse as a long, is logged and the loop moves on; for example, ids
                // 12, abc and 7, with abc failing to parse, leave two Follow results and the call
                // still succeeds.
                final List<Follow> follows = new ArrayList<Follow>(userIds.size());
                for (String userId : userIds) {
                    try {
                        follows.add(UserEndpoints.getClient(BackgroundTaskService.this)
                                .follow(Long.valueOf(userId)).execute());
                    } catch (Exception e) {
                        // in case one user can't be followed
                        Logger.log(e, "Error following user (" + userId + "): " + e.getMessage());
                    }
                }
                // Zero follows, whether every id failed or the list was empty, is turned into an
                // IOException instead of an empty result.
                if (follows.size() == 0) {
                    throw new IOException("Error following user(s)!");
                }
                return follows;
            }

            // One toast is shown however many users were followed, so a partial success looks the
            // same as a full one.
            public void showFollowed(final List<Follow> follows) {
                //Toast must be run under main thread otherwise there nothing happens.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                R.string.toast_user_followed, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(int statusCode, String message, Exception exception) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                R.string.toast_action_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }.execute();
    }

    private void updatePaymentWalletBalance() {
        // Fetches the payment wallet, caches its balance and currency, and announces the new
        // values.
        new ApiCall<Wallet>() {

            @Override
            public void onSuccess(Wallet o) {
                handleWallet(o);
            }

            @Override
            protected Wallet fetchData() throws IOException {
                return fetchWallet();
            }

            protected Wallet fetchWallet() throws IOException {
                return SwapApi.getService(BackgroundTaskService.this).getPaymentBalance().execute();
            }

            public void handleWallet(Wallet wallet) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BackgroundTaskService.this);
                // The balance is stored as a String built by String.valueOf, so readers must parse
                // it back; both keys are applied in one edit, so balance and currency change
                // together.
                prefs.edit()
                        .putString("key_user_payment_wallet_balance", String.valueOf(wallet.getBalance()))
                        .putString("key_user_payment_wallet_currency", wallet.getCurrencyCode())
                        .apply();
                // BalanceUpdatedEvent carries the Wallet itself, so subscribers can use it without
                // reading the preferences again.
                EventBus.getDefault().post(new BalanceUpdatedEvent(this, wallet));
            }

            @Override
            public void onError(int statusCode, String message, Exception exception) {
                Logger.log("Error updating payment wallet balance!");
            }
        }.execute();
    }
}
