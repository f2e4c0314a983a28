/*
 * Base activity that handles shared lifecycle work: it logs clicks that arrived from
 * notifications, and it runs the Flurry and Countly sessions and the EventBus registration between
 * onStart and onStop. The startup dialog is shown after each resume, and again when the signed-in
 * user's account is reported as merged or locked. When the dialog input is FACEBOOK_CONNECT, a
 * Facebook login callback is registered and activity results are routed to it until login
 * succeeds, is cancelled or fails. At that point the callback manager is cleared.
 */
package la.swapit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;

import java.util.Set;

import de.greenrobot.event.EventBus;
import la.swapit.dialogs.StartupDialog;
import la.swapit.events.CurrentUserChangedEvent;
import la.swapit.utils.Tracker;

public class ToolbarActivity extends com.trello.rxlifecycle.components.support.RxAppCompatActivity
        implements StartupDialog.ButtonClickListener {
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> facebookCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.hasExtra("EXTRA_VIA_NOTIFICATION_TYPE")) {
            Tracker.getInstance().logNotification(
                    getIntent().getStringExtra("EXTRA_VIA_NOTIFICATION_TYPE") + " - Clicked");
        }
    }

    /**
     * Delivered on the main thread by EventBus, but only while the activity is between onStart and
     * onStop, because that is when it is registered.
     */
    public void onEventMainThread(CurrentUserChangedEvent event) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // only react to changes of the signed-in user's account
        if (prefs.getLong("key_user_id", 0) == event.user.getId()) {
            if (App.AccountStatus.MERGED.name().equals(event.user.getState())
                    || App.AccountStatus.LOCKED.name().equals(event.user.getState())) {
                App.getStartupDialogManager().showStartupDialog(getSupportFragmentManager());
            }
        }
    }

    @Override
    public void onButtonClicked(String input, int callbackId) {
        // The Facebook callback manager is set up before the dialog manager handles the same
        // input.
        onInputConfirmed(input);
        App.getStartupDialogManager().handleDialogClick(this, input, callbackId);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after every resume, so the startup dialog manager gets a chance to show its dialog
        // each time the activity returns to the foreground.
        App.getStartupDialogManager().showStartupDialog(getSupportFragmentManager());
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        ly.count.android.sdk.Countly.sharedInstance().onStart(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Teardown runs before super.onStop, in reverse of the setup order in onStart.
        EventBus.getDefault().unregister(this);
        FlurryAgent.onEndSession(this);
        ly.count.android.sdk.Countly.sharedInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results only reach Facebook while a connect attempt is pending; once its callback
        // finishes, the manager is null and results are ignored here.
        if (callbackManager!=null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onInputConfirmed(final String input) {
        if ("FACEBOOK_CONNECT".equals(input)) {
            facebookCallback = new FacebookCallback<LoginResult>(){
                @Override
                public void onSuccess(LoginResult result) {
                    Set<String> permissions = result.getRecentlyGrantedPermissions();
                    if ("FACEBOOK_CONNECT".equals(input)
                            && permissions.contains("public_profile")) {
                        Toast.makeText(ToolbarActivity.this, R.string.toast_connect_facebook_successfully,
                                Toast.LENGTH_LONG).show();
                    }
                    // Each outcome clears the callback manager, which ends the routing of activity
                    // results for this attempt.
                    callbackManager = null;
                }

                @Override
                public void onCancel() {
                    callbackManager = null;
                }

                @Override
                public void onError(FacebookException error) {
                    callbackManager = null;
                }
            };
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        }
    }
}
