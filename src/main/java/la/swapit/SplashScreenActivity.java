package la.swapit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.List;

import la.swapit.api.User;
import la.swapit.dialogs.AccountMissingDialogFragment;
import la.swapit.dialogs.SignInDialog;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.services.BackgroundTaskService;
import la.swapit.services.LocationService;
import la.swapit.services.MyFirebaseInstanceIDService;
import la.swapit.services.PostNotificationsSyncService;
import la.swapit.utils.AppUpdateChecker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.StartupDialogManager;

/**
 * The launcher: signs the device's Google account in on the server, then opens the home screen.
 * The account is the one saved under "key_google_account_name"; on the first start that is the
 * first Google account of the device. It also takes the invite links of InviteFragment and
 * AppInviteDialogFragment.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private static final int REQUEST_SIGN_IN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A start of the app: counted for the startup dialogs, which are offered again in this
        // session, and the update check (at most every 3 days).
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putInt("key_app_starts", prefs.getInt("key_app_starts", 0) + 1).apply();
        StartupDialogManager.enableDialogs();
        AppUpdateChecker.checkForUpdates(this);
        signIn();
    }

    private void signIn() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String accountName = prefs.getString("key_google_account_name", null);
        List<String> accounts = AppUtils.getGoogleAccountNames(this);

        // No Google account on the device, or the saved one was removed from it.
        if (accounts.isEmpty() || (accountName != null && !accounts.contains(accountName))) {
            AccountMissingDialogFragment.showAccountMissing(accountName != null ? accountName : "",
                    getSupportFragmentManager(), "account_missing");
            return;
        }
        if (accountName == null) {
            prefs.edit().putString("key_google_account_name", accounts.get(0)).apply();
        }

        UserEndpoints.signIn(this, new ApiTask.ResultCallback<User>() {
            @Override
            public void onSuccess(User result) {
                // With a user now: the first fetch of the message threads (until one succeeds), and
                // a push registration that waited for a user.
                if (prefs.getBoolean("key_init_fetch_messages", true)) {
                    PostNotificationsSyncService.startInitFetchAllMessages(SplashScreenActivity.this);
                }
                MyFirebaseInstanceIDService.registerIfPending(SplashScreenActivity.this);
                // A user without a photo gets a first one (the beta sign-up's photo, or the Gravatar
                // one); new-post notifications (on by default) need the location updates.
                if (!AppUtils.hasText(result.getOriginalImageUrl())) {
                    BackgroundTaskService.uploadProfilePicture(SplashScreenActivity.this);
                }
                if (prefs.getBoolean(App.showNotificationsKey, true)) {
                    LocationService.startLocationUpdates(SplashScreenActivity.this);
                }
                // Opened from an invite link (.../invite/<inviter's tiny id>): the invitation is confirmed.
                Uri inviteLink = getIntent().getData();
                if (inviteLink != null) {
                    UserEndpoints.confirmInvite(SplashScreenActivity.this, null, inviteLink.getLastPathSegment(),
                            "app.invite.example".equals(inviteLink.getHost()) ? App.InviteType.FACEBOOK_INVITE : App.InviteType.GOOGLE_INVITE);
                }
                openMain();
            }

            @Override
            public void onError(int statusCode, String errorMessage, Exception exception) {
                // The credential wraps the auth exception in an IOException.
                if (exception != null && exception.getCause() instanceof UserRecoverableAuthException) {
                    SignInDialog.create(REQUEST_SIGN_IN, (Exception) exception.getCause())
                            .showDialog(getSupportFragmentManager());
                } else {
                    openMain();
                }
            }
        }, AppUtils.getUniqueId(this), CurrencyLocale.getLanguageOrDefault("en"));
    }

    private void openMain() {
        // Until the beta subscription is confirmed, the beta sign-up comes first; it leads on to MainActivity.
        boolean betaConfirmed = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_beta_subscription_confirmed", false);
        startActivity(new Intent(this, betaConfirmed ? MainActivity.class : SubscribeActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                signIn();
            } else {
                finish();
            }
        }
    }
}
