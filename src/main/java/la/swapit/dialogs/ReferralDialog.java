/*
 * Tells the user they were referred, naming the referrer saved in preferences. It reuses the
 * premium success layout with a referral icon, and opening the dialog clears that preference.
 */
package la.swapit.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import la.swapit.App;
import la.swapit.R;
import la.swapit.utils.Tracker;

public class ReferralDialog extends DialogFragment {

    public static void showReferral(FragmentManager fm, String tag) {
        // An unset preference gives an empty name, and the dialog is shown anyway.
        final String referralName = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .getString("key_show_user_referral", "");

        ReferralDialog f = new ReferralDialog();
        Bundle b = new Bundle();
        b.putString("EXTRA_REFERRAL", referralName);
        f.setArguments(b);

        f.show(fm, tag);
        Tracker.getInstance().logDialog("Shown", "Referred By Dialog", null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removing the key here means a later showReferral reads "" unless the preference is set
        // again; this dialog still has the name in its arguments.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .edit()
                .remove("key_show_user_referral")
                .apply();

        // The name is HTML-escaped before it goes into the format string, because the result
        // passes through Html.fromHtml; a name such as a<b then shows literally instead of being
        // read as markup.
        final String referralName = TextUtils.htmlEncode(getArguments().getString("EXTRA_REFERRAL"));
        final String message = String.format(getResources().getString(R.string.dialog_msg_premium_referral_successful),
                referralName);

        LayoutInflater i = LayoutInflater.from(getActivity());
        View v = i.inflate(R.layout.dialog_premium_subscription_success, null);

        ((ImageView)v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_referral_star);

        ((TextView)v.findViewById(R.id.message)).setText(Html.fromHtml(message));

        v.findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancelable, so a back press closes it too.
        builder.setView(v)
                .setCancelable(true);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
