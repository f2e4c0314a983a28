/*
 * Shows the premium-upgrade success layout with a continue button that closes it, optionally
 * replacing the layout's message.
 */
package la.swapit.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import la.swapit.R;
import la.swapit.utils.Tracker;

public class PremiumSuccessDialog extends DialogFragment {

    public static void showPremiumSuccess(FragmentManager fm, String tag) {
        // Passes no message, so the layout's own message shows.
        show(fm, tag, null);
    }

    /**
     * Only a non-null message is stored, and every call logs the shown event to the purchase
     * workflow. An empty string is still stored and then shows as an empty message.
     */
    public static void show(FragmentManager fm, String tag, String message) {
        PremiumSuccessDialog f = new PremiumSuccessDialog();
        Bundle b = new Bundle();
        if (message != null) b.putString("EXTRA_MESSAGE", message);
        f.setArguments(b);

        f.show(fm, tag);
        Tracker.getInstance().logPurchaseWorkflow("Premium successfully upgraded shown", null, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater i = LayoutInflater.from(getActivity());
        View v = i.inflate(R.layout.dialog_premium_subscription_success, null);

        v.findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The key's presence decides, so the layout's text is replaced only when show was given a
        // non-null message.
        if (getArguments() != null && getArguments().containsKey("EXTRA_MESSAGE")) {
            TextView messageText = v.findViewById(R.id.message);
            messageText.setText(getArguments().getString("EXTRA_MESSAGE", ""));
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancelable, so a back press closes it as well as the continue button.
        builder.setView(v)
                .setCancelable(true);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
