/*
 * Shows a generic alert dialog whose icon, title, message, button labels and cancelability come
 * from the static show methods. The show methods pack only the values they are given into the
 * fragment's argument bundle, and onCreateDialog unpacks them and builds the dialog from whatever
 * is present. Button presses and cancellation go through notifyButton to the host activity and to
 * the parent fragment, whichever of them implements OnDialogButtonListener. The fragment tag is
 * passed along, so one listener can tell several dialogs apart.
 */
package la.swapit.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import la.swapit.utils.AppUtils;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Receives the dialog's tag and the DialogInterface button constant that was pressed; a cancel
     * arrives as BUTTON_NEGATIVE.
     */
    public interface OnDialogButtonListener {
        void onDialogButton(String tag, int which);
    }

    private OnDialogButtonListener parentListener;
    private OnDialogButtonListener activityListener;
    private int iconRes;
    private String title;
    private String message;
    private int positiveBtnRes;
    private int negativeBtnRes;
    /**
     * Stays true only when the fragment has no arguments; otherwise onCreateDialog overwrites it
     * with the passed value.
     */
    private boolean cancelable = true;

    public static void show(FragmentManager fm, String tag, String title, String message,
                            Integer positiveBtnRes, Integer negativeBtnRes, boolean cancelable) {

        show(fm, tag, null, title, message, positiveBtnRes, negativeBtnRes, cancelable);
    }

    public static void show(FragmentManager fm, String tag, Integer iconRes, String title, String message,
                            Integer positiveBtnRes, Integer negativeBtnRes, boolean cancelable) {
        // Committing the fragment after the fragment manager has saved its state throws
        // IllegalStateException; it is swallowed here, so in that case the dialog is simply not
        // shown.
        try {
            AlertDialogFragment f = new AlertDialogFragment();
            Bundle b = new Bundle();
            // Null values are left out of the bundle, so onCreateDialog reads 0 for the missing
            // ints and skips that icon or button.
            if (iconRes != null) {
                b.putInt("EXTRA_ICON_RES", iconRes);
            }
            if (AppUtils.hasText(title)) {
                b.putString("EXTRA_TITLE", title);
            }
            if (AppUtils.hasText(message)) {
                b.putString("EXTRA_MESSAGE", message);
            }
            if (positiveBtnRes != null) {
                b.putInt("EXTRA_POSITIVE_BTN_RES", positiveBtnRes);
            }
            if (negativeBtnRes != null) {
                b.putInt("EXTRA_NEGATIVE_BTN_RES", negativeBtnRes);
            }
            // Stored on every call, so onCreateDialog never falls back to getBoolean's default of
            // false.
            b.putBoolean("EXTRA_CANCELABLE", cancelable);
            f.setArguments(b);

            f.show(fm, tag);
        } catch (IllegalStateException e) {
            //ignore
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent fragment is captured here, while the activity listener is captured in
        // onAttach; both may be set, and both are then called.
        if (getParentFragment() instanceof OnDialogButtonListener) {
            parentListener = (OnDialogButtonListener) getParentFragment();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof OnDialogButtonListener) {
            activityListener = (OnDialogButtonListener) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing int keys read as 0. For example, show(fm, "t", "Hi", null, R.string.ok, null,
        // true) adds only the positive button and no icon, because the icon and negative values
        // are 0 and fail the > 0 checks below.
        if (getArguments() != null) {
            iconRes = getArguments().getInt("EXTRA_ICON_RES");
            title = getArguments().getString("EXTRA_TITLE");
            message = getArguments().getString("EXTRA_MESSAGE");
            positiveBtnRes = getArguments().getInt("EXTRA_POSITIVE_BTN_RES");
            negativeBtnRes = getArguments().getInt("EXTRA_NEGATIVE_BTN_RES");
            cancelable = getArguments().getBoolean("EXTRA_CANCELABLE");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(cancelable);
        // Set on both the builder and the fragment, since DialogFragment applies its own
        // cancelable flag to the dialog it shows.
        setCancelable(cancelable);

        if (iconRes > 0) {
            builder.setIcon(ContextCompat.getDrawable(getContext(), iconRes));
        }

        if (positiveBtnRes > 0) {
            builder.setPositiveButton(positiveBtnRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyButton(getTag(), which);
                }
            });
        }

        if (negativeBtnRes > 0) {
            builder.setNegativeButton(negativeBtnRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyButton(getTag(), which);
                }
            });
        }

        if (AppUtils.hasText(title)) {
            builder.setTitle(title);
        }

        if (AppUtils.hasText(message)) {
            builder.setMessage(message);
        }

        final Dialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(cancelable);

        // A back press or outside touch is reported as BUTTON_NEGATIVE, so listeners handle it
        // like the negative button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyButton(getTag(), DialogInterface.BUTTON_NEGATIVE);
            }
        });

        // Create the AlertDialog object and return it
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyButton(getTag(), DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Calls the activity listener first, then the parent fragment listener; if neither is set, the
     * press is dropped.
     */
    private void notifyButton(String tag, int which) {
        if (activityListener != null) {
            activityListener.onDialogButton(tag, which);
        }
        if (parentListener != null) {
            parentListener.onDialogButton(tag, which);
        }
    }
}
