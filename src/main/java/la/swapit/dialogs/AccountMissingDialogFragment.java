/*
 * Shows a blocking alert telling the user that the named account is no longer available, and
 * offers two ways out: open the app's system settings page or the system add-account screen. The
 * account name travels through the fragment arguments and is read back when the dialog is built.
 * Both buttons get their click handlers only once the dialog is shown, and each handler finishes
 * the host activity after launching the settings screen, so the user cannot return to it without
 * resolving the situation.
 */
package la.swapit.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import la.swapit.App;
import la.swapit.R;
import la.swapit.utils.Tracker;

public class AccountMissingDialogFragment extends DialogFragment {

    /**
     * Starts empty so the message still formats if the fragment is created without arguments;
     * onCreateDialog replaces it with the argument value.
     */
    private String accountName = "";

    /**
     * Creates the fragment, stores the account name under EXTRA_ACCOUNT_NAME, shows it under the
     * given tag and logs the display. The key must match the one read in onCreateDialog.
     */
    public static void showAccountMissing(String accountName, FragmentManager fragmentManager,
                                          String tag) {
        DialogFragment dialog = new AccountMissingDialogFragment();

        Bundle args = new Bundle();
        args.putString("EXTRA_ACCOUNT_NAME", accountName);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
        Tracker.getInstance().logDialog("Shown", "Account Missing Dialog", null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments survive fragment recreation, so reading them here rather than keeping the
        // constructor state keeps the name after a configuration change.
        if (getArguments() != null) {
            accountName = getArguments().getString("EXTRA_ACCOUNT_NAME");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Buttons are added with null listeners only to make them appear. Their real handlers are
        // attached in the show listener below.
        builder.setTitle(R.string.dialog_title_account_missing)
                .setMessage(getResources()
                        .getString(R.string.dialog_msg_account_missing, accountName))
                .setCancelable(false)
                .setPositiveButton(R.string.btn_clear_app_data, null)
                .setNeutralButton(R.string.btn_add_account, null);

        final AlertDialog alertDialog = builder.create();
        // Together with setCancelable(false) this leaves the two buttons as the only way to leave
        // the dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        // Buttons exist only once the dialog is shown. Replacing their View click listeners also
        // skips AlertDialog's automatic dismissal, so the dialog stays up until the activity
        // finishes.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Some devices may not handle the app-details action. In that case
                                // the catch falls back to the general list of installed apps.
                                try {
                                    //Open the specific App Info page:
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse(
                                            "package:" + App.getInstance()
                                                    .getApplicationContext()
                                                    .getPackageName()));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    //Open the generic Apps page:
                                    Intent intent = new Intent(
                                            Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    startActivity(intent);
                                }
                                Tracker.getInstance()
                                        .logDialog("BTN: Positive", "Account Missing Dialog",
                                                "Clear app data");
                                // Closes the host activity regardless of which settings screen
                                // opened.
                                getActivity().finish();
                            }
                        });

                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // If no activity handles the add-account action, nothing opens,
                                // but the tracking and finish below still run.
                                try {
                                    //Open the add account page:
                                    Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // Do nothing.
                                }
                                Tracker.getInstance()
                                        .logDialog("BTN: Neutral", "Account Missing Dialog",
                                                "Add account back");
                                getActivity().finish();
                            }
                        });
            }
        });
        // DialogFragment applies its own cancelable flag to the dialog, so this call is what
        // actually blocks back-press dismissal.
        setCancelable(false);
        return alertDialog;
    }
}
