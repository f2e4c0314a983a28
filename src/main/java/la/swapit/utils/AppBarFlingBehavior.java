package la.swapit.utils;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * {@link AppBarLayout.Behavior} that aligns fling direction with the last scroll direction
 * and adjusts fling handling for {@link RecyclerView}.
 */
public final class AppBarFlingBehavior extends AppBarLayout.Behavior {

    /**
     * Direction of the last nested pre-scroll: true when dy was positive.
     */
    private boolean isScrollingDown;

    public AppBarFlingBehavior() {
        super();
    }

    public AppBarFlingBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The fling velocity can disagree in sign with the drag before it. Flipping it makes the app
     * bar follow the last drag.
     */
    @Override
    public boolean onNestedFling(final CoordinatorLayout coordinatorLayout, final AppBarLayout child, final View target,
                                 float velocityX, float velocityY, boolean consumed) {
        // Reverse the velocity when it disagrees with the last scroll direction
        if ((velocityY > 0 && !isScrollingDown) || (velocityY < 0 && isScrollingDown)) {
            velocityY = velocityY * -1;
        }
        // On a RecyclerView, report the fling as consumed once more than 3 elements
        // have been scrolled past
        if (target instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            final int firstVisibleItemPosition = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
            // Positions 0 to 3 report not consumed, and 4 onward report consumed. Downward flings
            // keep the caller's value.
            consumed = firstVisibleItemPosition > 3;
        }

        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(final CoordinatorLayout coordinatorLayout, final AppBarLayout child, final View target,
                                  final int dx, final int dy, final int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);

        // Set after super so the next fling sees the direction of this scroll.
        isScrollingDown = dy > 0;
    }
}
