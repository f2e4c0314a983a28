/*
 * Lets the user share a referral message, built from a short user id and a referral link read from
 * preferences, by clipboard, by two specific messaging apps, by an app-invite flow or by the
 * system share sheet, and logs each channel. When no shortened link is stored, fetchReferralUrl
 * builds a dynamic link, uses it at once, and swaps in and stores a shortened URL if shortening
 * succeeds. buildReferralMessage reads referralUrl at each click, so a message shared before
 * shortening finishes carries the long link. Invitation ids returned by the invite flow arrive in
 * onActivityResult and are sent to the server.
 */
package la.swapit;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteInvitation;

import java.util.Arrays;

import debug.log.Logger;
import la.swapit.endpoint.UrlShortenerTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;

public class InviteFragment extends Fragment {

    private SharedPreferences prefs;
    private String userTinyId, referralUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        userTinyId = prefs.getString("key_user_tiny_id", "");
        // null means no shortened link has been stored yet, which triggers a fetch.
        referralUrl = prefs.getString("key_shortened_referral_url", null);
        if (referralUrl == null) {
            fetchReferralUrl();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_invite, container, false);

        ((TextView) view.findViewById(R.id.referral_code)).setText(userTinyId);

        final String shortMessage = getResources().getString(R.string.text_message_referral_short);
        view.findViewById(R.id.referral_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText(
                                getResources().getString(R.string.text_message_referral_title),
                                buildReferralMessage()));
                Toast.makeText(getActivity(), R.string.toast_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                // The second argument is true when the share target could not be used; the
                // clipboard path always passes false.
                Tracker.getInstance().logReferral("Clipboard", false);
            }
        });

        view.findViewById(R.id.btn_share_whatsapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean success = AppUtils.shareToAppPackage(getActivity(), "com.whatsapp", buildReferralMessage());
                // shareToAppPackage reports whether the app could be used, and the negated result
                // is logged.
                Tracker.getInstance().logReferral("WhatsApp", !success);
            }
        });

        view.findViewById(R.id.btn_share_facebook_messenger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean success = AppUtils.shareToAppPackage(getActivity(), "com.facebook.orca", buildReferralMessage());
                Tracker.getInstance().logReferral("Facebook Messenger", !success);
            }
        });

        view.findViewById(R.id.btn_share_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new AppInviteInvitation.IntentBuilder(getResources().getString(R.string.text_message_referral_title))
                        .setMessage(shortMessage)
                        .setDeepLink(Uri.parse("http://app.exchange.example/invite/" + userTinyId))
                        .setOtherPlatformsTargetApplication(1, getString(R.string.swapit_ios_app_id))
                        .setCallToActionText(getResources().getString(R.string.share_cta_app_invite))
                        .build();
                // This request code must match the check in onActivityResult.
                startActivityForResult(intent, 988);
                Tracker.getInstance().logReferral("Google Invites", false);
            }
        });

        view.findViewById(R.id.btn_share_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.shareText(getActivity(), buildReferralMessage());
                Tracker.getInstance().logReferral("Default", false);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("onActivityResult with req: " + requestCode + ", res: " + resultCode);
        // Only a completed invite flow with RESULT_OK is handled; other results pass straight to
        // super.
        if (requestCode == 988 && resultCode == Activity.RESULT_OK) {
            String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
            if (ids != null && ids.length > 0) {
                // The callback is null, so the result of the upload is not handled here.
                UserEndpoints.sendInvites(getActivity(), null, Arrays.asList(ids), App.InviteType.GOOGLE_INVITE.name());

                // One "Sent" event is logged per invitation id, so three ids log three events.
                for (String id : ids) {
                    Tracker.getInstance().logInviteFriends("Sent", App.InviteType.GOOGLE_INVITE);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String buildReferralMessage() {
        // userTinyId and referralUrl fill the string resource's two format arguments in that
        // order.
        return getResources().getString(R.string.text_message_referral, userTinyId, referralUrl);
    }

    private void fetchReferralUrl() {
        // The long link is assigned before shortening starts, so messages contain a link even
        // while the request is pending or if it fails.
        referralUrl = AppUtils.createDynamicLink("http://app.exchange.example/invite/" + userTinyId);
        new UrlShortenerTask(getContext(), referralUrl, new UrlShortenerTask.ShortUrlCallback() {
            @Override
            public void onSuccess(String longUrl, String shortUrl) {
                referralUrl = shortUrl;
                prefs.edit().putString("key_shortened_referral_url", shortUrl).apply();
            }

            @Override
            public void onFailure() {}
        }).execute();
    }
}
