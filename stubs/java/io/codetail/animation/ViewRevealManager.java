// Stand-in for io.codetail.animation.ViewRevealManager (CircularReveal, not served here).
// Makes the animator of a circular reveal and, while it runs, has the RevealViewGroup clip the
// revealed child to the growing or shrinking circle.
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Path;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ViewRevealManager {
    private final Map<View, RevealValues> targets = new HashMap<>();
    private final Path path = new Path();

    /**
     * Whether this manager's animator is used where the platform has a native circular reveal.
     */
    protected boolean overrideNativeAnimator() {
        return false;
    }

    /**
     * An animator that takes the reveal radius from the start to the end radius, clipping the
     * target from its start to its end.
     */
    protected Animator dispatchCreateAnimator(final RevealValues values) {
        ValueAnimator animator = ValueAnimator.ofFloat(values.startRadius, values.endRadius);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                values.radius = (Float) animation.getAnimatedValue();
                values.target.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                targets.put(values.target, values);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                targets.remove(values.target);
                values.target.invalidate();
            }
        });
        return animator;
    }

    /**
     * Clips the canvas (in the parent's coordinates) to the reveal circle of a child being
     * revealed. Returns whether it clipped.
     */
    public boolean transform(Canvas canvas, View child) {
        RevealValues values = targets.get(child);
        if (values == null) {
            return false;
        }
        path.reset();
        path.addCircle(child.getX() + values.centerX, child.getY() + values.centerY, values.radius, Path.Direction.CW);
        canvas.clipPath(path);
        return true;
    }

    public static final class RevealValues {
        final View target;
        final int centerX;
        final int centerY;
        final float startRadius;
        final float endRadius;
        float radius;

        /**
         * The centre is in the target's own coordinates.
         */
        public RevealValues(View target, int centerX, int centerY, float startRadius, float endRadius) {
            this.target = target;
            this.centerX = centerX;
            this.centerY = centerY;
            this.startRadius = startRadius;
            this.endRadius = endRadius;
            this.radius = startRadius;
        }
    }

    /**
     * Gives the target the layer type for the length of the animation, then puts its own back.
     */
    static class ChangeViewLayerTypeAdapter extends AnimatorListenerAdapter {
        private final RevealValues values;
        private final int layerType;
        private int originalLayerType;

        ChangeViewLayerTypeAdapter(RevealValues values, int layerType) {
            this.values = values;
            this.layerType = layerType;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            originalLayerType = values.target.getLayerType();
            values.target.setLayerType(layerType, null);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            values.target.setLayerType(originalLayerType, null);
        }
    }
}
