// Stand-in for io.codetail.widget.RevealFrameLayout (CircularReveal, not served here): a
// FrameLayout whose children io.codetail.animation.ViewAnimationUtils can reveal in a circle.
package io.codetail.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import io.codetail.animation.RevealViewGroup;
import io.codetail.animation.ViewRevealManager;

/**
 * Draws each child in its own saved canvas state, so a reveal clip from the manager never reaches
 * the next child.
 */
public class RevealFrameLayout extends FrameLayout implements RevealViewGroup {
    private final ViewRevealManager manager = new ViewRevealManager();

    public RevealFrameLayout(Context context) {
        super(context);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ViewRevealManager getViewRevealManager() {
        return manager;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int saveCount = canvas.save();
        manager.transform(canvas, child);
        boolean invalidated = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(saveCount);
        return invalidated;
    }
}
