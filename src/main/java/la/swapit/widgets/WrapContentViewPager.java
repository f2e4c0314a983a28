/*
 * Sizes a pager to the height of its current page and, with more than one page, animates to a new
 * height over 200 ms by stepping the layout height. A first measure comes before the current
 * page's view is looked up through the adapter type. That view is then measured with unbounded
 * height, and its height is either applied as an exact spec or reached by the animation, which
 * requests a layout on each frame.
 */
package la.swapit.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import la.swapit.utils.CachedPagerAdapter;

/**
 * ViewPager that wraps its content (vertically), animating height changes between pages.
 */
public class WrapContentViewPager extends FixedViewPager {
    /**
     * While true, onMeasure keeps the incoming height spec, because the animation frames are
     * driving the layout height.
     */
    private boolean animating = false;

    public WrapContentViewPager(Context context) {
        super(context);
    }

    public WrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!animating && getAdapter() != null) {
            View child;
            if (getAdapter() instanceof CachedPagerAdapter) {
                child = ((CachedPagerAdapter) getAdapter()).getCachedView(getCurrentItem());
            } else if (getAdapter() instanceof FragmentPagerAdapter) {
                child = ((FragmentPagerAdapter) getAdapter()).getItem(getCurrentItem()).getView();
            } else {
                // Otherwise the child at the current item's index is taken to be the current page.
                child = getChildAt(getCurrentItem());
            }
            int height = 0;
            if (child != null) {
                // An unspecified height lets the page report the full height of its content.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = child.getMeasuredHeight();
                // From API 16 on, the minimum height is applied by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && height < getMinimumHeight()) {
                    height = getMinimumHeight();
                }
            }
            final int newHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            // It animates only with more than one page, a layout height other than 0 and a new
            // spec that differs. Example: from 400 to 600, delta is 200, so at time 0.5 the height
            // is 500.
            if (getAdapter().getCount() > 1 && getLayoutParams().height != 0 && heightMeasureSpec != newHeight) {
                final int startHeight = getLayoutParams().height;
                final int delta = height - startHeight;
                final int targetHeight = height;
                Animation anim = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (interpolatedTime >= 1) {
                            // The last frame sets the exact target so the cast's truncation can't
                            // leave it a pixel short.
                            getLayoutParams().height = targetHeight;
                        } else {
                            getLayoutParams().height = startHeight + (int) (delta * interpolatedTime);
                        }
                        // Every frame leads to a new measure pass, which the animating flag keeps
                        // from starting another animation.
                        requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                anim.setDuration(200);
                startAnimation(anim);
                // The flag is set at once, not only in onAnimationStart, so the layout pass that
                // follows right away doesn't start a second animation.
                animating = true;
            } else {
                // With no animation, the page's height becomes the exact spec for the final
                // measure.
                heightMeasureSpec = newHeight;
            }
        }
        // Second measure using the chosen spec, so the pager takes its final height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
