/*
 * Wraps RevealFrameLayout so that each constructor applies one layer-type rule after the parent is
 * built.
 */
package la.swapit.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import io.codetail.widget.RevealFrameLayout;

/**
 * An extension of {@link io.codetail.widget.RevealFrameLayout}
 * that uses a software layer on API levels below 18.
 */
public class CompatRevealFrameLayout extends RevealFrameLayout {

    public CompatRevealFrameLayout(Context context) {
        super(context);
        configureLayerType();
    }

    public CompatRevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureLayerType();
    }

    public CompatRevealFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureLayerType();
    }

    private void configureLayerType() {
        // On API levels below 18 the view is drawn in a software layer; from 18 on the default
        // layer type is kept.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
