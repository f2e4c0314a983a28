/*
 * Promotes a premium feature with a custom layout offering two routes: the upgrade button opens
 * PremiumSubscriptionActivity and the free button opens ReferralActivity. The static show method
 * stores an optional title, message and feature name. onCreateDialog uses them to override the
 * layout's texts and to label every Tracker event, so the showing and each button's click are
 * logged with the same feature name.
 */
package la.swapit.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import la.swapit.PremiumSubscriptionActivity;
import la.swapit.R;
import la.swapit.ReferralActivity;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;

public class PremiumFeatureDialog extends DialogFragment {

    private String title, message, featureName;
    private AlertDialogFragment.OnDialogButtonListener listener;

    public static void show(FragmentManager fm, String tag, String title, String message, String featureName) {
        PremiumFeatureDialog f = new PremiumFeatureDialog();
        Bundle b = new Bundle();

        // Blank values are not stored, so the layout's own texts stay in place for them.
        if (AppUtils.hasText(title)) {
            b.putString("EXTRA_TITLE", title);
        }
        if (AppUtils.hasText(message)) {
            b.putString("EXTRA_MESSAGE", message);
        }
        if (AppUtils.hasText(featureName)) {
            b.putString("EXTRA_FEATURE_NAME", featureName);
        }

        f.setArguments(b);

        f.show(fm, tag);
        // featureName is concatenated as it is, so a null name is logged as Premium Feature
        // "null".
        Tracker.getInstance().logDialog("Shown", "Premium Feature \"" + featureName + "\"", null);
    }

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof AlertDialogFragment.OnDialogButtonListener) {
            listener = (AlertDialogFragment.OnDialogButtonListener) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            title = getArguments().getString("EXTRA_TITLE");
            message = getArguments().getString("EXTRA_MESSAGE");
            featureName = getArguments().getString("EXTRA_FEATURE_NAME");
        }

        LayoutInflater i = LayoutInflater.from(getActivity());
        View v = i.inflate(R.layout.dialog_premium_subscription, null);

        // Each button starts its activity, dismisses this dialog and then logs; the upgrade path
        // also logs a premium-shown click.
        v.findViewById(R.id.upgrade_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.startActivityMaybeAnimated(getActivity(),
                        new Intent(getActivity(), PremiumSubscriptionActivity.class), false);
                dismiss();
                Tracker.getInstance().logDialog("BTN: Positive",
                        "Premium Feature \"" + featureName + "\"", null);
                Tracker.getInstance().logShowPremiumClicked("Premium Dialog with \"" + featureName + "\"");
            }
        });

        // Only a non-blank title or message replaces the layout's text; otherwise the layout's own
        // text is shown.
        if (AppUtils.hasText(title)) {
            TextView titleTxt = v.findViewById(R.id.title);
            titleTxt.setText(title);
        }
        if (AppUtils.hasText(message)) {
            TextView messageTxt = v.findViewById(R.id.subtitle);
            messageTxt.setText(message);
        }

        // Underlines the whole free-button label, from index 0 to its length, before setting it on
        // the view.
        SpannableString content = new SpannableString(getResources().getString(R.string.dialog_btn_premium_feature_free));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        ((TextView)v.findViewById(R.id.free_btn)).setText(content);

        v.findViewById(R.id.free_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.startActivityMaybeAnimated(getActivity(),
                        new Intent(getActivity(), ReferralActivity.class), false);
                dismiss();
                // The free route is also logged as a positive press, told apart only by the
                // trailing "for free" in the label.
                Tracker.getInstance().logDialog("BTN: Positive",
                        "Premium Feature \"" + featureName + "\" for free", null);
            }
        });

        // The builder gets only the custom view, with no title or buttons of its own; the layout's
        // buttons handle every action.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
