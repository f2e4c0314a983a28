/*
 * Tells the user they are not signed in and offers to sign in or cancel; cancelling, and the
 * settings fallback, both finish the host activity. create chooses the sign-in route. A
 * UserRecoverableAuthException supplies the recovery intent and request code, while any other
 * exception leaves the dialog without arguments, so the settings fallback is used.
 */
package la.swapit.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.auth.UserRecoverableAuthException;

import la.swapit.R;
import la.swapit.utils.AppUtils;

public class SignInDialog extends DialogFragment {

    private Intent signInIntent;
    private int requestCode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            signInIntent = getArguments().getParcelable("EXTRA_INTENT");
            requestCode = getArguments().getInt("EXTRA_REQUEST_CODE");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Back press and outside touch cannot close it; the fragment-level setCancelable(false)
        // below is the flag DialogFragment applies to the shown dialog.
        builder.setTitle(R.string.dialog_title_not_signed_in)
                .setMessage(R.string.dialog_msg_not_signed_in)
                .setCancelable(false)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                        // User cancelled the dialog
                    }
                })
                .setPositiveButton(R.string.btn_sign_in, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (signInIntent != null) {
                            // Started from the activity, so the result arrives in the activity's
                            // onActivityResult with requestCode.
                            getActivity().startActivityForResult(signInIntent, requestCode);
                        } else {
                            AppUtils.openAddAccountSettings(getActivity());
                            getActivity().finish();
                        }
                    }
                });
        setCancelable(false);

        return builder.create();
    }

    public void showDialog(FragmentManager fm) {
        show(fm, "notSignedIn");
    }

    public static SignInDialog create(int requestCode, Exception e) {
        SignInDialog f = new SignInDialog();
        // Any other exception, or null, leaves the arguments unset, so onCreateDialog keeps
        // signInIntent null.
        if (e instanceof UserRecoverableAuthException) {
            Bundle b = new Bundle();
            b.putParcelable("EXTRA_INTENT", ((UserRecoverableAuthException) e).getIntent());
            b.putInt("EXTRA_REQUEST_CODE", requestCode);
            f.setArguments(b);
        }
        return f;
    }
}
