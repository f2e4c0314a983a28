/*
 * Shows a review prompt at most once per default preferences store. showIfNotShown checks a
 * boolean flag, shows the dialog with the source enum name as its argument, clears the flag and
 * logs that it was shown. The positive button opens the store listing through
 * AppUtils.openPlayStore with that source name, and both buttons log their click.
 */
package la.swapit.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import la.swapit.R;
import la.swapit.utils.AppUtils;
import la.swapit.utils.Tracker;

public class WriteReviewDialog extends DialogFragment {

    /**
     * Constants travel as name() strings, so renaming one changes the value passed to the store
     * link and to tracking.
     */
    public enum ReviewSource {
        NAVIGATION_DRAWER, AFTER_SOLD, BUYER_LEFT_CHAT
    }

    public static void showIfNotShown(final Context context, final FragmentManager manager, final String tag, final ReviewSource source) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the first call on a fresh install shows the dialog.
        if (sharedPreferences.getBoolean("key_first_write_a_review", true)) {
            // show dialog and store preference
            DialogFragment dialog = new WriteReviewDialog();
            Bundle args = new Bundle();
            args.putString("EXTRA_SOURCE", source.name());
            dialog.setArguments(args);
            dialog.show(manager, tag);
            // The flag is cleared as soon as the dialog is shown, not when the user answers, so a
            // prompt closed without a choice never comes back. apply writes the change in the
            // background.
            sharedPreferences.edit().putBoolean("key_first_write_a_review", false).apply();

            // log
            Tracker.getInstance().logDialog("Shown", "Write A Review Dialog", source.name());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // get source extra
        final String source = getArguments().getString("EXTRA_SOURCE");

        // init dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_write_review)
                .setMessage(R.string.dialog_msg_write_review)
                .setCancelable(true)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                AppUtils.openPlayStore(getContext(), source);
                                Tracker.getInstance().logDialog("BTN: Positive", "Write A Review Dialog", null);
                            }
                        })
                .setNegativeButton(R.string.btn_not_now,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                Tracker.getInstance().logDialog("BTN: Negative", "Write A Review Dialog", null);
                            }
                        });

        return builder.create();
    }

}
