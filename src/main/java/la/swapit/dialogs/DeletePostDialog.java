/*
 * Asks the user to confirm deleting a post and, on confirmation, sends the delete request through
 * SwapApi with the post id from the arguments. On success it removes the item from the App,
 * notifies the host activity's OnDeleteListener, posts a DELETED PostEvent on the EventBus and
 * logs the deletion with the category. A failure shows an error toast and reports false.
 */
package la.swapit.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import la.swapit.App;
import la.swapit.R;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.events.PostEvent;
import la.swapit.utils.Tracker;

public class DeletePostDialog extends DialogFragment {

    private OnDeleteListener callback;

    public interface OnDeleteListener {
        /**
         * which is the DialogInterface button constant. result is true only after a successful
         * delete, so a failed request and the cancel button both report false and differ only in
         * which.
         */
        void onDeleteResult(String tag, int which, long itemId, boolean result);
    }

    public static void showDeleteDialog(FragmentManager fm, String tag, long itemId, String category) {
        try {
            DeletePostDialog f = new DeletePostDialog();
            Bundle b = new Bundle();
            // The category is stored under EXTRA_LOCATION and read back from that same key for
            // tracking.
            b.putLong("EXTRA_POST_ID", itemId);
            b.putString("EXTRA_LOCATION", category);
            f.setArguments(b);

            f.show(fm, tag);
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof OnDeleteListener) {
            callback = (OnDeleteListener) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments are read without a null check, so the dialog must be created through
        // showDeleteDialog. The user id defaults to 0 when the preference is unset.
        final long itemId = getArguments().getLong("EXTRA_POST_ID");
        final long userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("key_user_id", 0L);
        final String category = getArguments().getString("EXTRA_LOCATION");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_msg_delete_post)
                .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The request runs asynchronously, so its callbacks fire after the button
                        // click has already closed the dialog.
                        SwapApi.deletePost(getActivity(), new ApiTask.ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                // Toasts use the application context, which stays valid after the
                                // dialog has gone.
                                Toast.makeText(App.getInstance().getApplicationContext(), R.string.toast_delete_post_successful,
                                        Toast.LENGTH_LONG).show();
                                App.getInstance().removeItem(itemId);
                                if (callback != null) {
                                    callback.onDeleteResult(getTag(), which, itemId, true);
                                    // The event's first argument is the listener when one is
                                    // attached, and otherwise the activity.
                                    EventBus.getDefault().post(new PostEvent(callback, PostEvent.PostEventStatus.DELETED, itemId, userId));
                                } else {
                                    EventBus.getDefault().post(new PostEvent(getActivity(), PostEvent.PostEventStatus.DELETED, itemId, userId));
                                }
                                Tracker.getInstance().logItemDeleted(category);
                            }

                            @Override
                            public void onError(int statusCode, String message, Exception e) {
                                Toast.makeText(App.getInstance().getApplicationContext(), R.string.toast_action_error,
                                        Toast.LENGTH_LONG).show();
                                if (callback != null) {
                                    callback.onDeleteResult(getTag(), which, itemId, false);
                                }
                            }
                        }, itemId);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    // id here is BUTTON_NEGATIVE. A back press or outside touch calls no listener,
                    // because no cancel listener is set.
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback != null) {
                            callback.onDeleteResult(getTag(), id, itemId, false);
                        }
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
