/*
 * Shows a single text field with a title and a confirm button, both given as string resources, and
 * hands the typed text to the host activity if it implements OnInputListener.
 */
package la.swapit.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import la.swapit.R;

public class InputDialog extends DialogFragment {

    public interface OnInputListener {
        /**
         * Receives the text exactly as typed, which may be empty; nothing is called when the
         * dialog is cancelled.
         */
        void onInputConfirmed(String input);
    }

    private int titleRes;
    private int positiveBtnRes;

    /**
     * Both ids must be valid string resources, because onCreateDialog passes them straight to the
     * builder.
     */
    public static void show(FragmentManager fm, String tag, int titleRes, int positiveBtnRes) {
        InputDialog f = new InputDialog();
        Bundle b = new Bundle();
        b.putInt("EXTRA_TITLE_RES", titleRes);
        b.putInt("EXTRA_POSITIVE_BTN_RES", positiveBtnRes);
        f.setArguments(b);
        f.show(fm, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        titleRes = getArguments().getInt("EXTRA_TITLE_RES");
        positiveBtnRes = getArguments().getInt("EXTRA_POSITIVE_BTN_RES");

        LayoutInflater i = LayoutInflater.from(getActivity());
        View v = i.inflate(R.layout.dialog_input_generic, null);
        final EditText input = v.findViewById(R.id.input);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(titleRes)
                .setView(v)
                .setPositiveButton(positiveBtnRes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The activity is checked at click time, so a host without OnInputListener
                        // simply loses the input.
                        if (getActivity() instanceof OnInputListener) {
                            ((OnInputListener) getActivity()).onInputConfirmed(input.getText().toString());
                        }
                    }
                });

        // Create the AlertDialog object and return it
        final Dialog dialog = builder.create();

        // Focus goes to the field, and the dialog window is resized rather than covered when the
        // soft keyboard opens.
        input.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }
}
