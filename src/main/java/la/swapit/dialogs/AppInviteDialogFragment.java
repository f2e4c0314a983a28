/*
 * Presents an invite-friends dialog with two channels: Google app invites, started as an activity
 * for result, and a Facebook app-invite dialog whose outcome comes through a CallbackManager. Both
 * channels disable the buttons while an invite is in flight. Every outcome then converges on
 * onInviteSucceeded, which dismisses the dialog, or onInviteFailed, which re-enables the buttons;
 * each forwards the result to the host activity if it implements AppInviteListener.
 * onActivityResult feeds every result to the Facebook CallbackManager first, then handles the
 * Google request code itself. The facebookInvitePending flag bridges the gap when Facebook returns
 * without reporting anything.
 */
package la.swapit.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;

import java.util.Arrays;

import debug.log.Logger;
import la.swapit.App;
import la.swapit.R;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;

/**
 * A dialog that lets the user invite friends via Google contacts or Facebook.
 */
public class AppInviteDialogFragment extends DialogFragment {

    /**
     * Created in onCreateDialog and fed every activity result so the Facebook dialog's callback
     * fires.
     */
    private CallbackManager callbackManager;
    private AppInviteDialog facebookShareDialog;
    private View rootView;
    private String title;
    private String message;
    private int titleRes;
    private int messageRes;
    /**
     * Set after the Facebook dialog is shown and cleared by either outcome method. If it is still
     * set when the fragment resumes, the invite is counted as failed.
     */
    private boolean facebookInvitePending;
    private View googleInviteButton;
    private View facebookInviteButton;

    public static void showAppInvite(FragmentManager fragmentManager, String tag) {
        // Passing null texts leaves the layout's default title and hides the optional subtitle.
        showAppInviteWithText(fragmentManager, tag, null, null);
    }

    public static void showAppInviteWithText(FragmentManager fragmentManager, String tag,
                                             String title, String message) {
        // Resource ids of 0 mean the resource branches in onCreateDialog are skipped and only the
        // given strings are applied.
        showAppInviteInternal(fragmentManager, tag, title, message, 0, 0);
    }

    /**
     * Packs the texts and resource ids into arguments, shows the dialog and logs the opening with
     * no invite type.
     */
    private static void showAppInviteInternal(FragmentManager fragmentManager, String tag,
                                              String title, String message, int titleRes,
                                              int messageRes) {
        DialogFragment dialog = new AppInviteDialogFragment();

        Bundle args = new Bundle();
        args.putString("EXTRA_TITLE", title);
        args.putString("EXTRA_MESSAGE", message);
        args.putInt("EXTRA_TITLE_RES", titleRes);
        args.putInt("EXTRA_MESSAGE_RES", messageRes);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);

        Tracker.getInstance().logInviteFriends("Dialog opened", (App.InviteType) null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            title = getArguments().getString("EXTRA_TITLE");
            message = getArguments().getString("EXTRA_MESSAGE");
            titleRes = getArguments().getInt("EXTRA_TITLE_RES");
            messageRes = getArguments().getInt("EXTRA_MESSAGE_RES");
        }

        // Read from default shared preferences. The value falls back to "0" when unset, and it is
        // appended to the Facebook app-link URL.
        final String userTinyId = PreferenceManager.getDefaultSharedPreferences(
                getContext()
        ).getString("key_user_tiny_id", "0");

        callbackManager = CallbackManager.Factory.create();
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_app_invite, null);
        // Text arguments are applied first and resource ids afterwards, so a positive resource id
        // overrides a string passed for the same view. For example, title "Hi" with titleRes 0
        // shows "Hi".
        if (AppUtils.hasText(title)) {
            ((TextView) rootView.findViewById(R.id.title)).setText(title);
        }
        if (AppUtils.hasText(message)) {
            ((TextView) rootView.findViewById(R.id.subtitle)).setText(message);
            // The subtitle is only made visible when there is something to put in it.
            rootView.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
        }
        if (titleRes > 0) {
            ((TextView) rootView.findViewById(R.id.title)).setText(titleRes);
        }
        if (messageRes > 0) {
            ((TextView) rootView.findViewById(R.id.subtitle)).setText(messageRes);
            rootView.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
        }
        googleInviteButton = rootView.findViewById(R.id.btn_invite_google_contacts);
        googleInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons stay disabled until onActivityResult reports success or failure for
                // request code 988.
                setButtonsEnabled(false);
                AppInviteInvitation.IntentBuilder builder =
                        new AppInviteInvitation.IntentBuilder(getResources().getString(R.string.share_title_app_invite))
                                .setMessage(getResources().getString(R.string.share_msg_app_invite))
                                .setOtherPlatformsTargetApplication(1, getString(R.string.swapit_ios_app_id))
                                .setCallToActionText(getResources().getString(R.string.share_cta_app_invite));
                // 988 is the request code that onActivityResult matches to recognise the Google
                // invite result.
                startActivityForResult(builder.build(), 988);
            }
        });
        facebookInviteButton = rootView.findViewById(R.id.btn_invite_fb_friends);
        // When the Facebook invite dialog cannot be shown, its button is hidden instead of wired
        // up.
        if (AppInviteDialog.canShow()) {
            facebookShareDialog = new AppInviteDialog(this);
            facebookShareDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    Tracker.getInstance()
                            .logInviteFriends("Sent", App.InviteType.FACEBOOK_INVITE);
                    onInviteSucceeded(App.InviteType.FACEBOOK_INVITE, null);
                }

                @Override
                public void onCancel() {
                    onInviteFailed(App.InviteType.FACEBOOK_INVITE);
                }

                @Override
                public void onError(FacebookException error) {
                    onInviteFailed(App.InviteType.FACEBOOK_INVITE);
                }
            });
            facebookInviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setButtonsEnabled(false);
                    AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(
                            "http://app.invite.example/invite/" + userTinyId
                    ).build();

                    facebookShareDialog.show(content);
                    // Marked after show(), so the next onResume can detect a Facebook flow that
                    // ended without any callback.
                    facebookInvitePending = true;
                }
            });
        } else {
            facebookInviteButton.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView).setCancelable(true);

        return builder.create();
    }

    /**
     * Toggles both buttons together so only one invite flow can be started at a time.
     */
    private void setButtonsEnabled(boolean enabled) {
        googleInviteButton.setEnabled(enabled);
        facebookInviteButton.setEnabled(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Activity results arrive before onResume, so an invite whose callback already ran has
        // cleared this flag by now.
        if (facebookInvitePending) {
            // A Facebook invite still pending when we resume is treated as failed.
            onInviteFailed(App.InviteType.FACEBOOK_INVITE);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Logger.log("onCancel");
        // A cancel is not tied to a channel, so the listener receives a null invite type.
        onInviteFailed(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("onActivityResult with req: " + requestCode + ", res: " + resultCode);

        // Forwarded unconditionally. The CallbackManager decides whether the request code belongs
        // to the Facebook dialog.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 988) {
                // An OK result with no invitation ids counts as a failure.
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                if (ids != null && ids.length > 0) {
                    // Reports the ids to the server as Google invites before notifying the
                    // activity.
                    UserEndpoints
                            .sendInvites(getActivity(), null, Arrays.asList(ids),
                                    App.InviteType.GOOGLE_INVITE.name());

                    // Logs one "Sent" event per invitation id, so three ids produce three events.
                    for (String id : ids) {
                        Tracker.getInstance()
                                .logInviteFriends("Sent", App.InviteType.GOOGLE_INVITE);
                    }
                    onInviteSucceeded(App.InviteType.GOOGLE_INVITE, ids);
                } else {
                    onInviteFailed(App.InviteType.GOOGLE_INVITE);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 988) {
                onInviteFailed(App.InviteType.GOOGLE_INVITE);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the pending flag so a later onResume does not report a failure, then dismisses before
     * notifying the activity.
     */
    private void onInviteSucceeded(App.InviteType inviteType, String[] invites) {
        facebookInvitePending = false;
        dismiss();
        if (getActivity() instanceof AppInviteListener) {
            ((AppInviteListener) getActivity()).onInviteSucceeded(inviteType, invites);
        }
        Logger.log("onInviteSuccess");
    }

    /**
     * Keeps the dialog open and re-enables the buttons so the user can retry or pick the other
     * channel.
     */
    private void onInviteFailed(App.InviteType inviteType) {
        facebookInvitePending = false;
        setButtonsEnabled(true);
        if (getActivity() instanceof AppInviteListener) {
            ((AppInviteListener) getActivity()).onInviteFailed(inviteType);
        }
        Logger.log("onInviteFailed");
    }

    /**
     * An interface for activities that wish to receive callbacks after an invite succeeded or
     * failed.
     */
    public interface AppInviteListener {

        void onInviteFailed(App.InviteType inviteType);

        void onInviteSucceeded(App.InviteType inviteType, String[] invites);
    }
}
