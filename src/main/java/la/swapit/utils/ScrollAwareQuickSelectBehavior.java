/*
 * Moves a header view in a CoordinatorLayout with vertical nested scrolling. While the scrolled
 * content sits less than the header's height from the top, the header follows the scroll offset
 * directly; past that, scroll direction starts a 200 ms slide to fully hidden or fully shown. When
 * a scroll stops, a runnable posted 50 ms later re-aligns the header with the final offset. The
 * visible flag, the running animator and the pending runnable are shared by these paths, and
 * direct tracking always cancels a running slide first.
 */
package la.swapit.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ScrollingView;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import debug.log.Logger;

public class ScrollAwareQuickSelectBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * The running slide, nulled when it ends or is cancelled, so non-null means a slide is in
     * progress.
     */
    private ObjectAnimator animator;
    private final Interpolator interpolator;
    /**
     * Assumed header state; direct tracking forces it to true, so the next downward scroll past
     * the header hides it.
     */
    private boolean visible;
    /**
     * Kept so a later stop can remove an earlier pending check before posting its own.
     */
    private Runnable scrollCheckRunnable;

    public ScrollAwareQuickSelectBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        interpolator = new AccelerateDecelerateInterpolator();
        visible = true;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild , View target, int axes) {
        Logger.debug("onStartNestedScroll directTargetChild: " + directTargetChild);
        // Only the exact vertical-axis value is accepted here; any other axes value is left to the
        // superclass.
        return (axes == ViewCompat.SCROLL_AXIS_VERTICAL) || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        Logger.debug("onNestedScroll dxConsumed: " + dxConsumed + ", dyConsumed: " + dyConsumed);
        ScrollingView scrollingView = findScrollingChild(target);
        if (scrollingView != null) {
            // Offset in pixels from the top, e.g. with a 120 px header an offset of 80 tracks
            // directly and returns, skipping the show/hide below.
            int scrollY = scrollingView.computeVerticalScrollOffset();
            if (scrollY < child.getHeight()) {
                // Math.max clamps a negative offset, such as during overscroll, to 0.
                translateHeader(child, Math.max(0, scrollY), dyConsumed);
                return;
            }
        }

        // Positive dyConsumed means the content moved down and hides the header; negative shows
        // it; the visible check stops a slide from restarting each event.
        if (dyConsumed > 0 && visible) {
            setVisibleAnimated(false, true, false, child);
        } else if (dyConsumed < 0 && !visible) {
            setVisibleAnimated(true, true, false, child);
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, final View child, final View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
        if (scrollCheckRunnable != null) {
            child.removeCallbacks(scrollCheckRunnable);
        }
        // Re-align the header with the final scroll offset a moment later
        scrollCheckRunnable = new Runnable() {
            @Override
            public void run() {
                scrollCheckRunnable = null;
                ScrollingView scrollingView = findScrollingChild(target);
                if (scrollingView != null) {
                    int scrollY = scrollingView.computeVerticalScrollOffset();
                    if (scrollY < child.getHeight()) {
                        // Passing 0 takes the downward-only branch of translateHeader, so the
                        // header can only be pulled back into view here.
                        translateHeader(child, Math.max(0, scrollY), 0);
                    }
                }
            }
        };
        child.postDelayed(scrollCheckRunnable, 50);
    }

    //<editor-fold desc="Scroll logic"
    private ScrollingView findScrollingChild(View v) {
        // The refresh layout wraps the list, so its first child is tested; any other
        // non-ScrollingView gives null and disables direct tracking.
        if (v instanceof SwipeRefreshLayout) {
            v = ((SwipeRefreshLayout) v).getChildAt(0);
        }
        return (v instanceof ScrollingView) ? (ScrollingView) v : null;
    }

    private void translateHeader(View child, int scrollY, int dyConsumed) {
        visible = true;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (dyConsumed > 0) {
            // Scrolling down can only raise the header: current -30 and scrollY 50 give -50, while
            // a hidden header at -100 stays at -100.
            child.setTranslationY(Math.min(-scrollY, child.getTranslationY()));
        } else {
            // Scrolling up can only lower it: current -100 and scrollY 50 give -50, and a header
            // at 0 stays at 0.
            child.setTranslationY(Math.max(-scrollY, child.getTranslationY()));
        }
    }
    //</editor-fold>

    //<editor-fold desc="Visibility logic"

    private void setVisibleAnimated(final boolean visible, final boolean animate, boolean force, final View target) {
        // force skips the state check and the zero-height wait; the flag is updated before any
        // deferral.
        if (this.visible != visible || force) {
            this.visible = visible;
            int height = target.getHeight();
            // Height 0 means the view is not laid out yet, so the slide waits for the next
            // pre-draw pass.
            if (height == 0 && !force) {
                ViewTreeObserver vto = target.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewTreeObserver currentVto = target.getViewTreeObserver();
                            if (currentVto.isAlive()) {
                                currentVto.removeOnPreDrawListener(this);
                            }
                            // Retries with force set, so a height still at 0 cannot defer again in
                            // a loop.
                            setVisibleAnimated(visible, animate, true, target);
                            return true;
                        }
                    });
                    return;
                }
            }
            if (animator != null) {
                animator.cancel();
                animator = null;
            }

            float currentTranslation = target.getTranslationY();
            // Hidden means moved up by its full height, e.g. 120 px gives -120.
            float targetTranslation = visible ? 0f : -height;
            if (animate) {
                animator = new ObjectAnimator();
                animator.setPropertyName("translationY");
                animator.setFloatValues(currentTranslation, targetTranslation);
                animator.setDuration(200);
                animator.setInterpolator(interpolator);
                animator.setTarget(target);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clearing the field lets later calls know no slide is running.
                        animator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animator = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animator.start();
            } else {
                target.setTranslationY(targetTranslation);
            }
        }
    }
    //</editor-fold>

}
