/*
 * Slides a floating child of a CoordinatorLayout out of view when the content scrolls forward and
 * back in when it scrolls back, after first passing each scroll to SnackbarAwareBehavior. Vertical
 * nested scrolls are accepted, and onNestedScroll turns the sign of the consumed vertical distance
 * into a show or hide request for setViewVisible. setViewVisible then animates translationY
 * between 0 and the view's height plus bottom padding and margin. The visible flag records the
 * requested state, so repeated events in one direction start no new animation. A running animation
 * is cancelled before another starts.
 */
package la.swapit.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Custom {@link CoordinatorLayout.Behavior} for a child view of a {@link CoordinatorLayout}.
 * Extends {@link SnackbarAwareBehavior} and adds scroll aware behavior.
 */
public class ScrollAwareFloatingButtonBehavior extends SnackbarAwareBehavior {
    /**
     * Animation in progress, or null; kept so a reversal can cancel it.
     */
    private ObjectAnimator visibilityAnimator;
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    // keeps track of last known visible/hidden state of floating view.
    private boolean visible = true;

    public ScrollAwareFloatingButtonBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child,
                                       View directTargetChild, View target, int nestedScrollAxis) {
        // Accepting every vertical nested scroll is what makes onNestedScroll reach this child.
        return (nestedScrollAxis == ViewCompat.SCROLL_AXIS_VERTICAL) ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxis);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Hide this view
        if (dyConsumed > 0 && visible) {
            setViewVisible(false, true, false, child);
        }
        // Show this view
        else if (dyConsumed < 0 && !visible) {
            setViewVisible(true, true, false, child);
        }
    }

    /**
     * force skips both the state check and the zero-height wait; only the pre-draw retry sets it.
     */
    private void setViewVisible(boolean visible, boolean animated, boolean force, final View view) {
        if (this.visible != visible || force) {

            // Updated before any deferral, so further calls for the same state while waiting for
            // layout are ignored and add no second listener.
            this.visible = visible;
            final int viewHeight = view.getHeight();
            if (viewHeight == 0 && !force) {
                // We aren't measured yet, so let's add a onPreDrawListener which will do this
                // when we can.
                final ViewTreeObserver observer = view.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            final ViewTreeObserver currentObserver = view.getViewTreeObserver();
                            if (currentObserver.isAlive()) {
                                currentObserver.removeOnPreDrawListener(this);
                            }
                            // Retries with force, since this.visible already holds the requested
                            // value and the state check would skip the call.
                            setViewVisible(visible, animated, true, view);
                            return true;
                        }
                    });
                    return;
                }
            }

            // Cancelling also fires onAnimationCancel, which clears the field; the new animation
            // starts from the current translation, so a reversal midway continues from where the
            // view is.
            if (this.visibilityAnimator != null) {
                this.visibilityAnimator.cancel();
                this.visibilityAnimator = null;
            }

            // Requires margin layout params, which CoordinatorLayout children have.
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                    view.getLayoutParams();

            float currentTranslationY = view.getTranslationY();
            final float targetTranslationY;

            if (visible) {
                targetTranslationY = 0;
            } else {
                // Make targetTranslationY value positive so as to move this view away from bottom
                // edge of the screen.
                int bottomSpace = viewHeight + view.getPaddingBottom();
                // For example, height 56, bottom padding 0 and bottom margin 16 give a translation
                // of 72.
                targetTranslationY = bottomSpace + lp.bottomMargin;
            }

            if (animated) {
                this.visibilityAnimator = new ObjectAnimator();
                visibilityAnimator.setPropertyName("translationY");
                visibilityAnimator.setFloatValues(currentTranslationY, targetTranslationY);
                visibilityAnimator.setDuration(200);
                visibilityAnimator.setInterpolator(interpolator);
                visibilityAnimator.setTarget(view);
                visibilityAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clearing the field on end or cancel leaves nothing for the next call to
                        // cancel.
                        ScrollAwareFloatingButtonBehavior.this.visibilityAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        ScrollAwareFloatingButtonBehavior.this.visibilityAnimator = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                visibilityAnimator.start();
            } else {
                view.setTranslationY(targetTranslationY);
            }
        }
    }
}
