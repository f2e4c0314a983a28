/*
 * Draws a divider drawable under every child currently laid out in a RecyclerView, spanning the
 * parent's width inside its horizontal padding and shifted by pixel insets. Subclasses supply the
 * drawable and the insets through two factory methods that the constructor calls once; the results
 * are kept in fields and reused on every draw pass.
 */
package la.swapit.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import la.swapit.utils.AppUtils;

public abstract class DividerItemDecoration extends RecyclerView.ItemDecoration {
    protected Drawable divider;
    protected Insets insets;

    /**
     * The factories run from this constructor, before any subclass field initializer or
     * constructor body, so an override must not rely on fields that the subclass sets there.
     */
    public DividerItemDecoration() {
        divider = createDivider();
        insets = createInsets();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts at the child's bottom edge plus its bottom margin and is one
            // intrinsic height tall; for example, bottom 100, margin 8 and height 2 give 108 to
            // 110 before insets.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();
            // Left and right insets pull the edges inward; the top and bottom insets are both
            // added, so each moves its own edge down.
            divider.setBounds(left + insets.left, top + insets.top, right - insets.right, bottom + insets.bottom);
            divider.draw(c);
        }
    }

    public abstract Drawable createDivider();
    public abstract Insets createInsets();

    public static class Insets {
        public int top, bottom, left, right;

        /**
         * Values are given in dp, in top, bottom, left, right order, and are kept in pixels after
         * AppUtils.dpToPx with the context's resources.
         */
        public Insets(int top, int bottom, int left, int right, Context context) {
            this.top = AppUtils.dpToPx(top, context.getResources());
            this.bottom = AppUtils.dpToPx(bottom, context.getResources());
            this.left = AppUtils.dpToPx(left, context.getResources());
            this.right = AppUtils.dpToPx(right, context.getResources());
        }
    }
}
