/*
 * Lifts a floating button so it stays above a comment button inside nested-scrolling content. The
 * first vertical nested scroll captures three views: the floating child, the scroll target and the
 * btn_comment view inside that target. Each later scroll event, plus one delayed check after
 * scrolling stops, calls updateButtonPosition. That method compares the comment button's window
 * position with the bottom of the scroll view and sets the floating button's translationY from the
 * gap.
 */
package la.swapit.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import debug.log.Logger;
import la.swapit.R;

/**
 * Custom {@link CoordinatorLayout.Behavior} that lifts the floating button while the comment
 * button inside the scrolled content is visible above the bottom of the scroll view.
 */
public class PostDetailFloatingButtonBehavior extends CoordinatorLayout.Behavior<View> {
    private Context context;
    private View floatingButton;
    private View scrollView;
    private View commentButton;
    private int lastCommentY = 0;
    private int offsetPx = 0;

    /**
     * Posted with a 100 ms delay from onStopNestedScroll, so the position is checked once more
     * after the last scroll callback.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateButtonPosition();
        }
    };

    public PostDetailFloatingButtonBehavior(Context context, AttributeSet attrs) {
        this.context = context;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child,
                                       View directTargetChild, View target, int nestedScrollAxis) {
        boolean result;
        if (nestedScrollAxis == ViewCompat.SCROLL_AXIS_VERTICAL) {
            // Views are captured only once, so updateButtonPosition depends on a vertical nested
            // scroll having started first and on the target containing a btn_comment view.
            if (commentButton == null) {
                this.floatingButton = child;
                this.scrollView = target;
                this.commentButton = target.findViewById(R.id.btn_comment);
                offsetPx = AppUtils.dpToPx(12.0F, context.getResources());
            }
            result = true;
        } else {
            result = super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxis);
        }
        return result;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        Logger.log("onNestedScroll");
        updateButtonPosition();
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target) {
        Logger.log("onStopNestedScroll");
        coordinatorLayout.postDelayed(updateRunnable, 100);
        super.onStopNestedScroll(coordinatorLayout, child, target);
    }

    private void updateButtonPosition() {
        Rect rect = new Rect();
        Point point = new Point();
        int[] commentLocation = new int[] {0,0};
        int[] scrollLocation = new int[] {0,0};
        commentButton.getLocationInWindow(commentLocation);
        // Events where the comment button's window y is unchanged skip all measuring; lastCommentY
        // starts at 0.
        if (lastCommentY != commentLocation[1]) {
            lastCommentY = commentLocation[1];

            scrollView.getLocationInWindow(scrollLocation);
            Logger.log("scrollview height: " + scrollView.getHeight() + ", comm in window: " + commentLocation[1] + ", scrollview in window: " + scrollLocation[1]);
            // Gap is scroll view height minus the comment button's offset from the scroll view
            // top, less offsetPx. For example, height 1000, scroll view at y 200, comment at y 900
            // and offsetPx 36 give 1000 - 700 - 36 = 264, so the button moves up 264 px. Once the
            // comment button is within offsetPx of the bottom or below it, translation returns to
            // 0.
            if ((scrollView.getHeight() - (commentLocation[1] - scrollLocation[1])) - offsetPx > 0) {
                Logger.log("translation y: " + -(scrollView.getHeight() - (commentLocation[1] - scrollLocation[1]) - offsetPx));
                floatingButton.setTranslationY(-(scrollView.getHeight() - (commentLocation[1] - scrollLocation[1]) - offsetPx));
            } else {
                floatingButton.setTranslationY(0);
            }
        }
    }
}
