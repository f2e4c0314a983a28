/*
 * Shows an overlay that dims the screen and fans four action buttons out on an arc above a tapped
 * anchor view, with the user's thumbnail and name. show() stores the user and anchor, picks one
 * button of each toggle pair from the PostSale's chat and marked state, may scroll the
 * ObservableScrollView so the arc fits, places the buttons by rotating a point around the anchor,
 * and starts an AnimatorSet. Any click, on a button or on the overlay itself, goes to the
 * ActionListener with the stored anchor and user, and then hide() pulls the buttons back to the
 * anchor and hides the overlay. Child views are looked up in onAttachedToWindow, so show and hide
 * rely on attachment having happened; the button arrays and buttonOffset carry state from show to
 * hide.
 */
package la.swapit.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import la.swapit.App;
import la.swapit.R;
import la.swapit.model.PostSale;
import la.swapit.utils.AppUtils;

public class UserInteractionOverlay extends FrameLayout implements View.OnClickListener {
    private View profileButton, inviteButton, chatButton, markPotentialButton, markNoPotentialButton, unmarkPotentialButton, unmarkNoPotentialButton, userContainer;
    private View profileText, inviteText, chatText;
    private TextView markPotentialText, markNoPotentialText, unmarkPotentialText, unmarkNoPotentialText;
    private RoundedUrlImageView thumbnail;
    private TextView nameText;
    private int clearColor, overlayColor;
    private AnimatorSet overlayAnimator;
    /**
     * This overlay's position in the window, refreshed in show and subtracted from the anchor's
     * window position to get overlay-local coordinates.
     */
    private int[] windowLocation = new int[]{0, 0};
    private int offset = 0, interestedProfilePadding;
    private ObservableScrollView scrollView;
    private View.OnLayoutChangeListener layoutChangeListener;

    private PostSale user;
    private ActionListener listener;
    /**
     * Index-matched pairs of button and label chosen by the last show; they start empty, so a hide
     * before any show animates only the background.
     */
    private View[] actionButtons = new View[0];
    private View[] actionTexts = new View[0];
    /**
     * Anchor's top-left corner relative to the overlay as x, y; it is the center of the arc and
     * the point that hide animates the buttons back to.
     */
    private int[] buttonOffset = new int[]{0, 0};
    private View anchorView;

    public UserInteractionOverlay(Context context) {
        super(context);
    }

    public UserInteractionOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserInteractionOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UserInteractionOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        userContainer = findViewById(R.id.overlay_user);
        nameText = findViewById(R.id.overlay_user_name);
        thumbnail = findViewById(R.id.overlay_user_thumbnail);
        profileButton = findViewById(R.id.overlay_btn_profile);
        profileText = findViewById(R.id.text_profile);
        inviteButton = findViewById(R.id.overlay_btn_invite);
        inviteText = findViewById(R.id.text_invite);
        chatButton = findViewById(R.id.overlay_btn_chat);
        chatText = findViewById(R.id.text_chat);
        markPotentialButton = findViewById(R.id.overlay_btn_mark_potential);
        markPotentialText = findViewById(R.id.text_mark_potential);
        unmarkPotentialButton = findViewById(R.id.overlay_btn_unmark_potential);
        unmarkPotentialText = findViewById(R.id.text_unmark_potential);
        markNoPotentialButton = findViewById(R.id.overlay_btn_mark_no_potential);
        markNoPotentialText = findViewById(R.id.text_mark_no_potential);
        unmarkNoPotentialButton = findViewById(R.id.overlay_btn_unmark_no_potential);
        unmarkNoPotentialText = findViewById(R.id.text_unmark_no_potential);

        // Listening on the overlay itself means a tap on the dimmed background reaches onClick,
        // which dismisses it.
        setOnClickListener(this);
        profileButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        markPotentialButton.setOnClickListener(this);
        markNoPotentialButton.setOnClickListener(this);
        unmarkPotentialButton.setOnClickListener(this);
        unmarkNoPotentialButton.setOnClickListener(this);

        overlayColor = ContextCompat.getColor(getContext(), R.color.black_overlay);
        // Zero is a fully transparent ARGB color, the start and end of the background fade.
        clearColor = 0;

        interestedProfilePadding = getResources().getDimensionPixelSize(R.dimen.post_detail_interested_profile_padding);

        getLocationInWindow(windowLocation);
    }

    public void setListener(ActionListener listener, ObservableScrollView scrollView) {
        this.listener = listener;
        this.scrollView = scrollView;
    }

    /**
     * Buttons are told apart by identity; the mark and unmark variants of a pair reach the same
     * callback. The overlay hides after every click, even with no listener or when the background
     * was tapped.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v == profileButton) {
                listener.onProfileClick(anchorView, user);
            } else if (v == inviteButton) {
                listener.onInviteClick(anchorView, user);
            } else if (v == chatButton) {
                listener.onChatClick(anchorView, user);
            } else if (v == markPotentialButton || v == unmarkPotentialButton) {
                listener.onPotentialClick(anchorView, user);
            } else if (v == markNoPotentialButton || v == unmarkNoPotentialButton) {
                listener.onNoPotentialClick(anchorView, user);
            }
        }
        hide();
    }

    public void hide() {
        // A running show or hide is cancelled first so two sets never drive the same properties at
        // once.
        if (overlayAnimator != null && overlayAnimator.isRunning()) {
            overlayAnimator.cancel();
        }
        overlayAnimator = new AnimatorSet();
        List<Animator> animators = new ArrayList<>(actionButtons.length);

        for (int i = 0; i < actionButtons.length; i++) {
            AnimatorSet buttonAnimator = new AnimatorSet();
            buttonAnimator.playTogether(
                    createAnimator("translationX", buttonOffset[0], false),
                    createAnimator("translationY", buttonOffset[1], false)
            );
            buttonAnimator.setTarget(actionButtons[i]);
            animators.add(buttonAnimator);

            Animator textAnimator = createAlphaAnimator(0, 0f);
            textAnimator.setTarget(actionTexts[i]);
            animators.add(textAnimator);
        }

        // The background clears after a 100 ms delay, so the buttons are already moving when the
        // dimming fades.
        ObjectAnimator backgroundAnimator = createBackgroundAnimator(100, overlayColor, clearColor);
        backgroundAnimator.setTarget(this);
        animators.add(backgroundAnimator);

        overlayAnimator.playTogether(animators);
        overlayAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Once done, the overlay, its thumbnail image and the buttons are hidden so they
                // don't show stale state.
                setVisibility(View.INVISIBLE);
                thumbnail.setImageUrl(null);
                for (int i = 0; i < actionButtons.length; i++) {
                    actionButtons[i].setVisibility(INVISIBLE);
                }
            }
        });
        overlayAnimator.start();
    }

    public void show(PostSale user, View anchor, int actionBarSize) {
        if (overlayAnimator != null && overlayAnimator.isRunning()) {
            overlayAnimator.cancel();
        }
        // Assumes user.getUser() is set; its name and thumbnail URL are shown above the anchor.
        nameText.setText(user.getUser().getName());
        thumbnail.setImageUrl(user.getUser().getThumbImageUrl());
        anchorView = anchor;
        this.user = user;
        int[] coordinates = new int[]{0, 0};
        anchor.getLocationInWindow(coordinates);
        getLocationInWindow(windowLocation);
        // The array always holds four buttons: profile, then chat if a chat is open or else
        // invite, then unmark or mark potential depending on whether the marked state equals
        // POTENTIAL, then likewise for UNLIKELY.
        actionButtons = new View[]{
                profileButton,
                user.getChatOpen() ? chatButton : inviteButton,
                App.MatchState.POTENTIAL.name().equals(user.getMarkedState()) ? unmarkPotentialButton : markPotentialButton,
                App.MatchState.UNLIKELY.name().equals(user.getMarkedState()) ? unmarkNoPotentialButton : markNoPotentialButton
        };
        actionTexts = new View[]{
                profileText,
                user.getChatOpen() ? chatText : inviteText,
                App.MatchState.POTENTIAL.name().equals(user.getMarkedState()) ? unmarkPotentialText : markPotentialText,
                App.MatchState.UNLIKELY.name().equals(user.getMarkedState()) ? unmarkNoPotentialText : markNoPotentialText
        };

        // Buttons sit 44 degrees apart; this start angle centers the fan over the anchor, so for
        // four buttons the angles are -66, -22, 22 and 66.
        int angleOffset = -(actionButtons.length - 1) * 22;
        // The arc radius is 90 dp converted to pixels.
        int radius = AppUtils.dpToPx(90.0F, getResources());

        int width = anchor.getWidth();
        buttonOffset[0] = (coordinates[0] - windowLocation[0]);
        buttonOffset[1] = (coordinates[1] - windowLocation[1]);

        if (scrollView != null) {
            // If the anchor sits closer to the top than the action bar plus twice the radius, the
            // list scrolls up by the shortfall and the offset moves by the distance actually
            // scrolled. Example: bar 168, radius 270, offset 300 asks for a 408 scroll; with
            // scrollY only 100, the offset becomes 400.
            if (buttonOffset[1] < actionBarSize + radius * 2) {
                int scrollYBefore = scrollView.getScrollY();
                scrollView.scrollBy(0, -(radius * 2 + actionBarSize - buttonOffset[1]));
                buttonOffset[1] += scrollYBefore - scrollView.getScrollY();
            } else if (buttonOffset[1] + radius * 2 > getHeight()) {
                int scrollable = Math.min(scrollView.getChildAt(0).getHeight() - (scrollView.getScrollY() + getHeight()), (buttonOffset[1] + radius * 2 - getHeight()));
                buttonOffset[1] -= scrollable;
                scrollView.scrollBy(0, scrollable);
            }
        }

        // Each button's spot is the point one radius straight above the anchor, rotated clockwise
        // on screen by its angle.
        int[][] buttonCoordinates = new int[actionButtons.length][2];
        for (int i = 0; i < actionButtons.length; i++) {
            buttonCoordinates[i] = rotatePoint(buttonOffset[0], buttonOffset[1], buttonOffset[0], buttonOffset[1] - radius, i * 44 + angleOffset);
        }
        // If the leftmost button would cross the left edge, the fan swings right: angles 0 to 132
        // if a button directly above the anchor fits, otherwise 22 to 154.
        if (buttonCoordinates[0][0] + width / 2 - actionButtons[0].getWidth() / 2 < 0) {
            if (buttonOffset[0] + width / 2 - actionButtons[0].getWidth() / 2 > 0) {
                angleOffset = 0;
            } else {
                angleOffset = 22;
            }
        } else if (buttonCoordinates[actionButtons.length - 1][0] + width / 2 + actionButtons[actionButtons.length - 1].getWidth() / 2 > getWidth()) {
            if (buttonOffset[0] + width / 2 + actionButtons[actionButtons.length - 1].getWidth() / 2 < getWidth()) {
                angleOffset = -(actionButtons.length - 1) * 44;
            } else {
                angleOffset = -(actionButtons.length - 1) * 44 - 22;
            }
        }
        // Positions are recomputed only when one of the edge cases changed the start angle.
        if (angleOffset != (-(actionButtons.length - 1) * 22)) {
            for (int i = 0; i < actionButtons.length; i++) {
                buttonCoordinates[i] = rotatePoint(buttonOffset[0], buttonOffset[1], buttonOffset[0], buttonOffset[1] - radius, i * 44 + angleOffset);
            }
        }

        // The user container is centered horizontally on the anchor with its top at the anchor's
        // top.
        userContainer.setTranslationX(buttonOffset[0] + width / 2 - userContainer.getWidth() / 2);
        userContainer.setTranslationY(buttonOffset[1]);

        // The previous listener is removed so listeners don't pile up across repeated shows.
        if (layoutChangeListener != null) {
            nameText.removeOnLayoutChangeListener(layoutChangeListener);
        }
        layoutChangeListener = new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The name is placed on every layout, since its width is known only then: centered
                // under the anchor and clamped inside the padding. Example: width 1080, padding
                // 32, name 300, centered left 900 gives min(748, max(32, 900)) = 748.
                int childWidth = right - left;
                v.setTranslationX(Math.min(getWidth() - childWidth - interestedProfilePadding, Math.max(interestedProfilePadding, buttonOffset[0] + width / 2 - childWidth / 2)));
                v.setTranslationY(buttonOffset[1] + userContainer.getHeight());
            }
        };
        nameText.addOnLayoutChangeListener(layoutChangeListener);

        overlayAnimator = new AnimatorSet();
        List<Animator> animators = new ArrayList<>(actionButtons.length);

        for (int i = 0; i < actionButtons.length; i++) {
            // A button hidden by the last hide must be visible again before it moves.
            actionButtons[i].setVisibility(VISIBLE);

            AnimatorSet buttonAnimator = new AnimatorSet();
            buttonAnimator.playTogether(
                    createAnimator("translationX", buttonOffset[0], buttonCoordinates[i][0] + width / 2 - actionButtons[i].getWidth() / 2, true),
                    createAnimator("translationY", buttonOffset[1], buttonCoordinates[i][1], true)
            );
            buttonAnimator.setTarget(actionButtons[i]);
            animators.add(buttonAnimator);
            Animator textAnimator = createAlphaAnimator(400, 1);
            textAnimator.setTarget(actionTexts[i]);
            animators.add(textAnimator);
        }

        // The dimming starts at once and takes 150 ms.
        ObjectAnimator backgroundAnimator = createBackgroundAnimator(0, clearColor, overlayColor);
        backgroundAnimator.setTarget(this);
        animators.add(backgroundAnimator);

        setVisibility(View.VISIBLE);
        overlayAnimator.playTogether(animators);
        overlayAnimator.start();
    }

    /**
     * Turns the point into y-up coordinates around the center, rotates it by minus the angle,
     * which is clockwise on screen, and converts back, truncating to int. Example: angle 90 moves
     * (cx, cy - r) to (cx + r, cy).
     */
    private int[] rotatePoint(int cx, int cy, int x, int y, double angle) {
        double rad = Math.PI / 180 * angle;
        x -= cx;
        y = cy - y;
        return new int[]{(int) (x * Math.cos(-rad) - y * Math.sin(-rad)) + cx, cy - (int) (x * Math.sin(-rad) + y * Math.cos(-rad))};
    }

    /**
     * With one value, ObjectAnimator starts from the target's current property value, so a button
     * returns from wherever it is, even mid-animation. Bounce means 400 ms with an overshoot
     * tension of 3; otherwise 250 ms, accelerating then decelerating.
     */
    private ObjectAnimator createAnimator(String property, float from, boolean bounce) {
        ObjectAnimator translationAnimator = new ObjectAnimator();
        translationAnimator.setPropertyName(property);
        translationAnimator.setFloatValues(from);
        translationAnimator.setDuration(bounce ? 400 : 250);
        translationAnimator.setInterpolator(bounce ? new OvershootInterpolator(3) : new AccelerateDecelerateInterpolator());
        return translationAnimator;
    }

    /**
     * Same as the one-value form, but with an explicit start value instead of the current one.
     */
    private ObjectAnimator createAnimator(String property, float from, float to, boolean bounce) {
        ObjectAnimator translationAnimator = new ObjectAnimator();
        translationAnimator.setPropertyName(property);
        translationAnimator.setFloatValues(from, to);
        translationAnimator.setDuration(bounce ? 400 : 250);
        translationAnimator.setInterpolator(bounce ? new OvershootInterpolator(3) : new AccelerateDecelerateInterpolator());
        return translationAnimator;
    }

    /**
     * Fades alpha from its current value to toAlpha over 250 ms after the given delay.
     */
    private ObjectAnimator createAlphaAnimator(long delay, float toAlpha) {
        ObjectAnimator textAnimator = new ObjectAnimator();
        textAnimator.setPropertyName("alpha");
        textAnimator.setFloatValues(toAlpha);
        textAnimator.setDuration(250);
        textAnimator.setStartDelay(delay);
        return textAnimator;
    }

    /**
     * ArgbEvaluator blends each color channel on its own; plain int interpolation of packed colors
     * would pass through unrelated hues. The property name makes the animator call
     * setBackgroundColor on the target.
     */
    private ObjectAnimator createBackgroundAnimator(long delay, int from, int to) {
        ObjectAnimator backgroundAnimator = new ObjectAnimator();
        backgroundAnimator.setPropertyName("backgroundColor");
        backgroundAnimator.setIntValues(from, to);
        backgroundAnimator.setDuration(150);
        backgroundAnimator.setStartDelay(delay);
        backgroundAnimator.setEvaluator(new ArgbEvaluator());
        return backgroundAnimator;
    }

    /**
     * Receives the anchor view and the user of the last show; both the mark and unmark buttons of
     * a pair lead to the same method.
     */
    public interface ActionListener {
        void onProfileClick(View v, PostSale user);
        void onInviteClick(View v, PostSale user);
        void onChatClick(View v, PostSale user);
        void onPotentialClick(View v, PostSale user);
        void onNoPotentialClick(View v, PostSale user);
    }
}
