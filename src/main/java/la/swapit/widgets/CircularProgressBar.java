/*
 * Hosts a CircularProgressDrawable and keeps it in step with the view. setup builds the drawable
 * from a border width and color, taken from XML when given, registers the view as its callback and
 * starts it if the view is visible. draw paints it over the view's own content, onSizeChanged
 * stretches it to the full view, and visibility changes start and stop it. verifyDrawable accepts
 * it so that invalidations and scheduled frames from the drawable reach this view.
 */
package la.swapit.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import la.swapit.R;

public class CircularProgressBar extends View {

    private CircularProgressDrawable progressDrawable;

    public CircularProgressBar(Context context) {
        // The default border is 6 dp, the same default the XML constructors pass to setup.
        this(context, 6);
    }

    public CircularProgressBar(Context context, int borderWidthDp) {
        super(context);
        setup(borderWidthDp, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Constuctor values will be overriden
        // if attributes are specified on XML.
        setup(6, attrs);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Constuctor values will be overriden
        // if attributes are specified on XML.
        setup(6, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircularProgressBar(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Constuctor values will be overriden
        // if attributes are specified on XML.
        setup(6, attrs);
    }

    public void setup(int defaultDpBorderWidth, AttributeSet attrs) {
        // The dp default is converted first so that an XML value, which getDimensionPixelSize
        // already returns in pixels, can replace it directly; the color defaults to the
        // theme_primary resource.
        int borderWidth = dipToPx(defaultDpBorderWidth);
        int borderColor = ContextCompat.getColor(getContext(), R.color.theme_primary);

        if (attrs != null) {
            TypedArray values = getContext().obtainStyledAttributes(attrs,
                    new int[] { R.attr.cpbBorderWidth, R.attr.cpbBorderColor });

            // Indexes 0 and 1 follow the order of the attribute array passed above.
            borderWidth = values.getDimensionPixelSize(0, borderWidth);
            borderColor = values.getColor(1, borderColor);

            values.recycle();
        }

        progressDrawable = new CircularProgressDrawable(borderColor, borderWidth);
        // Without the callback, invalidation and animation requests from the drawable would not
        // reach this view.
        progressDrawable.setCallback(this);

        if (getVisibility() == VISIBLE) {
            progressDrawable.start();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        progressDrawable.draw(canvas);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The null check covers visibility changes that arrive before setup has created the
        // drawable.
        if (progressDrawable != null) {
            if (visibility == VISIBLE) {
                progressDrawable.start();
            } else {
                progressDrawable.stop();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bounds are set only here, so a drawable built by a later setup call keeps empty bounds
        // until the size changes again.
        progressDrawable.setBounds(0, 0, w, h);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == progressDrawable || super.verifyDrawable(who);
    }

    /**
     * Converts a dp defination into a px
     * @param dp the value to convert
     * @return the px value that the dp value is equivalent to
     */
    public int dipToPx(float dp) {
        // For example, on a screen with density 2.0 a value of 6 dp gives 12 px; any fraction is
        // dropped by the int cast.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }
}
