/*
 * Builds a dialog from an argument Bundle: an optional title, an HTML message, either a cached
 * image file or an icon resource, a countdown text, and one or two buttons. onCreateDialog reads
 * every argument and fills the inflated view. It keeps contentView so that updateCounter can
 * rewrite the counter later. The countdown is an Rx interval that onStart subscribes and onStop
 * unsubscribes, and it starts only while the current time lies between the start and end
 * timestamps. A button click can dismiss the dialog, and it is then passed to the host activity
 * when that activity implements ButtonClickListener.
 */
package la.swapit.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import debug.log.Logger;

import java.io.File;
import java.util.concurrent.TimeUnit;

import la.swapit.R;
import la.swapit.utils.AppUtils;
import la.swapit.utils.ImageUtils;
import la.swapit.widgets.AspectRatioView;
import la.swapit.widgets.UrlImageView;

import rx.Observable;
import rx.Subscription;

/**
 * Custom dialog shown at startup.
 */
public class StartupDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Implemented by the host activity. It receives the EXTRA_TYPE string and the id of the
     * clicked view, which is R.id.main_btn or R.id.secondary_btn.
     */
    public interface ButtonClickListener {
        void onButtonClicked(final String type, final int btnResId);
    }

    // members, init through args
    private String type;
    /**
     * Set only in onAttach, and only when the activity implements ButtonClickListener. It stays
     * null otherwise, so a click can then at most dismiss the dialog.
     */
    private ButtonClickListener listener;
    private boolean dismissOnButtonClick;
    /**
     * Epoch milliseconds from the arguments. A missing key gives 0, and with endDate 0
     * isWithinPeriod is false, so the counter stays hidden and no countdown starts.
     */
    private long startDate;
    private long endDate;
    // content view
    private View contentView;
    // RxJava
    private Subscription subscription;


    /**
     * Shows the dialog with the given arguments.
     */
    public static void showStartupDialog(FragmentManager manager, final String tag, final Bundle args) {
        // The args Bundle must not be null, because onCreateDialog calls getArguments() without
        // checking it.
        StartupDialog startupDialog = new StartupDialog();
        startupDialog.setArguments(args);
        startupDialog.show(manager, tag);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this instance and its fields across configuration changes; the check in
        // onDestroyView depends on this flag.
        setRetainInstance(true);

        // read input args
        type = getArguments().getString("EXTRA_TYPE");
        String title = getArguments().getString("EXTRA_TITLE", null);
        String message = getArguments().getString("EXTRA_MESSAGE", null);
        int gravity = getArguments().getInt("EXTRA_MESSAGE_GRAVITY", Gravity.CENTER);
        String mainBtnLabel = getArguments().getString("EXTRA_BTN_LABEL", getResources().getString(R.string.btn_ok));
        String secondaryBtnLabel = getArguments().getString("EXTRA_BTN_LABEL_LEFT", null);
        startDate = getArguments().getLong("EXTRA_START_DATE_COUNTER");
        endDate = getArguments().getLong("EXTRA_END_DATE_COUNTER");
        dismissOnButtonClick = getArguments().getBoolean("EXTRA_BTN_DISMISSAL", true);
        boolean isCancelable = getArguments().getBoolean("EXTRA_CANCELABLE", true);
        String imagePath = getArguments().getString("EXTRA_IMG", null);
        // EXTRA_IMG holds either a file path or a numeric resource id. The value -1 means no icon,
        // and a negative parsed number also hides the image area, because the icon branch needs
        // iconResId >= 0.
        int iconResId = -1;
        if (AppUtils.hasText(imagePath)) {
            // is this Image or IconResId
            try {
                // A string that parses as an integer is taken as an icon resource and the path is
                // cleared, so the image-loading branch below is skipped. Any other text throws
                // here and stays a path.
                iconResId = Integer.valueOf(imagePath);
                imagePath = null;
            } catch (NumberFormatException ignore) {}
        }

        // init content view
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_startup, null);
        ScrollView containerContent = contentView.findViewById(R.id.container_content);

        // title
        final TextView titleView = contentView.findViewById(R.id.title);
        // Title and message default to null, and hasText decides whether their views are shown or
        // removed with GONE.
        if (AppUtils.hasText(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // message
        final TextView messageView = contentView.findViewById(R.id.message);
        if (AppUtils.hasText(message)) {
            // The message is parsed as HTML, so markup in EXTRA_MESSAGE is rendered rather than
            // shown as text.
            messageView.setText(Html.fromHtml(message));
            messageView.setGravity(gravity);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        // image container => hide container if needed
        final AspectRatioView imageContainer = contentView.findViewById(R.id.container_image);
        final UrlImageView imageView = contentView.findViewById(R.id.image);
        if (AppUtils.hasText(imagePath)) {
            // The file is prepared asynchronously. Glide then loads that local file with its own
            // disk cache turned off.
            new ImageUtils.ImageCacheTask(getContext(), imagePath, new ImageUtils.ImageCacheTask.ImageCallback() {
                @Override
                public void onImageReady(File file) {
                    // A dialog closed before the file is ready shows nothing.
                    if (file != null && isAdded()) {
                        Logger.debug("show image at path: " + file.getAbsolutePath());
                        Glide.with(StartupDialog.this)
                                .load(file)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(imageView);
                    }
                }
            }).execute();
            // The container is shown at once, before the image arrives, with a fixed ratio set on
            // the AspectRatioView.
            imageContainer.setVisibility(View.VISIBLE);

            imageContainer.setRatioValues(1, 0.58f);
        } else if (iconResId >= 0) {
            // show icon
            imageView.setImageResource(iconResId);
            // Icons get a square box whose side is the startup_dialog_icon_size dimension.
            imageContainer.getLayoutParams().width = (int) getResources().getDimension(R.dimen.startup_dialog_icon_size);
            imageContainer.getLayoutParams().height = imageContainer.getLayoutParams().width;
            imageContainer.setVisibility(View.VISIBLE);
        } else {
            imageContainer.setVisibility(View.GONE);
        }

        // start counter
        final TextView counterView = contentView.findViewById(R.id.counter);
        if (isWithinPeriod()) {
            // Filling the text now avoids an empty counter until the first interval tick one
            // second later.
            updateCounter();
            counterView.setVisibility(View.VISIBLE);
        } else {
            counterView.setVisibility(View.GONE);
        }

        // main + second button
        final TextView mainButton = contentView.findViewById(R.id.main_btn);
        mainButton.setText(mainBtnLabel);
        mainButton.setOnClickListener(this);
        // The secondary button and the divider appear only when a left label is given; otherwise
        // the main button stands alone.
        if (AppUtils.hasText(secondaryBtnLabel)) {
            final TextView secondaryButton = contentView.findViewById(R.id.secondary_btn);
            secondaryButton.setText(secondaryBtnLabel);
            secondaryButton.setOnClickListener(this);
            secondaryButton.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.divider_btns).setVisibility(View.VISIBLE);

            // ensure consistent height of both buttons
            keepButtonsSameHeight(mainButton, secondaryButton);
        }

        // init dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // EXTRA_CANCELABLE is applied to the builder, to outside touches and to the fragment, so
        // the back key and taps outside the dialog all follow the same flag.
        builder.setView(contentView)
               .setCancelable(isCancelable);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(isCancelable);
        setCancelable(isCancelable);
        return dialog;
    }

    @Override
    public void onAttach(final Activity activity) {
        if (activity instanceof ButtonClickListener) {
            listener = (ButtonClickListener) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();
        // keep the retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Dismissal happens before the callback, and the listener still receives the click
        // afterwards. dismissAllowingStateLoss avoids an exception when the click arrives after
        // the state was saved.
        if (dismissOnButtonClick) {
            dismissAllowingStateLoss();
        }
        if (listener != null) {
            listener.onButtonClicked(type, view.getId());
        }
    }

    private boolean isWithinPeriod() {
        long currentTime = System.currentTimeMillis();
        // Start is inclusive and end is exclusive: with start 1000, end 5000 and now 5000, the
        // result is false.
        return startDate <= currentTime && endDate > currentTime;
    }

    private void updateCounter() {
        // Example: 93,784,000 ms left gives 93784 s and daysLeft 1. Hours are 93784/3600 = 26, and
        // 26 % 24 = 2; minutes are 1563 % 60 = 3; seconds are 4. The text is the counter_day
        // string for 1, a space, then counter_time filled with 2, 3 and 4.
        long millisLeft = endDate - System.currentTimeMillis();
        long secondsLeft = millisLeft / 1000;
        long daysLeft = secondsLeft / 86400;
        // contentView is null before onCreateDialog has run, so a tick at that point changes
        // nothing.
        if (contentView != null) {
            // update counter
            TextView counterView = contentView.findViewById(R.id.counter);
            String daysString = (daysLeft > 0 ? getResources().getString(R.string.counter_day, daysLeft) + " " : "");
            String timeString = getResources().getString(R.string.counter_time, secondsLeft / 3600 % 24, secondsLeft / 60 % 60, secondsLeft % 60);
            counterView.setText(daysString + timeString);
        }
    }

    private void startCountdown() {
        // Starts only inside the period and only when no live subscription exists, so repeated
        // onStart calls never stack a second timer.
        if (isWithinPeriod() && (subscription == null  || subscription.isUnsubscribed())) {
            // update the counter every second
            subscription = Observable.interval(1L, TimeUnit.SECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.functions.Action1<Long>() {
                                  @Override
                                  public void call(Long timer) {
                                      updateCounter();
                                  }
                              }
                    );
        }
    }

    private void stopCountdown() {
        if (subscription != null) {
            subscription.unsubscribe();
            // Clearing the reference lets startCountdown create a fresh subscription on the next
            // onStart.
            subscription = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The counter ticks only between onStart and onStop.
        startCountdown();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopCountdown();
    }

    /**
     * Stretches both buttons to the height of their parent once it is laid out higher than they are.
     */
    private void keepButtonsSameHeight(final View firstButton, final View secondButton) {
        // The parent of the first button is the one watched; both buttons are taken to share it.
        final View parent = (View) firstButton.getParent();
        parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener is never removed, so this check runs on every layout of the parent.
                // Here view is that parent, so a button shorter than it gets the parent's height
                // as its layout height.
                if (view.getHeight() > firstButton.getHeight()) {
                    firstButton.getLayoutParams().height = parent.getHeight();
                }
                if (view.getHeight() > secondButton.getHeight()) {
                    secondButton.getLayoutParams().height = parent.getHeight();
                }
            }
        });
    }

}
