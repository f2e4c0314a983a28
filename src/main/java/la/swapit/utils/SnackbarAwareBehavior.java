/*
 * Lifts the child view so it stays clear of a Snackbar in the same CoordinatorLayout, following
 * the Snackbar as it moves.
 */
package la.swapit.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

public class SnackbarAwareBehavior extends CoordinatorLayout.Behavior<View> {

    public SnackbarAwareBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // E.g. a 48 px Snackbar at translation 0 gives -48; while it slides in at 48 the result is
        // 0; min caps it at 0, so the child is never pushed down.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

}
