/*
 * An image button that shows a tinted copy of its image and stops being clickable while disabled.
 * Each image setter records the new drawable as the enabled image and derives a disabled copy. It
 * then reapplies the current enabled state, which decides which of the two is shown.
 */
package la.swapit.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import la.swapit.R;

public class StateImageButton extends AppCompatImageButton {

    private Drawable enabledDrawable;
    private Drawable disabledDrawable;

    public StateImageButton(Context context) {
        super(context);
        syncClickable();
    }

    public StateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        syncClickable();
    }

    public StateImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        syncClickable();
    }

    /**
     * Makes clickability follow the enabled state from construction on.
     */
    private void syncClickable() {
        setClickable(isEnabled());
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateDrawables();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateDrawables();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateDrawables();
    }

    /**
     * getDrawable still returns the image just set here, because setEnabled has not yet swapped
     * it.
     */
    private void updateDrawables() {
        enabledDrawable = getDrawable();
        disabledDrawable = createDisabledDrawable(getDrawable());
        setEnabled(isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setClickable(enabled);
        // Calls super.setImageDrawable so the overridden setter does not record the tinted copy as
        // a new enabled image.
        super.setImageDrawable((enabled) ? enabledDrawable : disabledDrawable);
    }

    public Drawable createDisabledDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // The copy is mutated so its colour filter does not reach other drawables that share the
        // constant state. SRC_IN paints every visible pixel in the disabled colour, keeping only
        // the shape.
        Drawable disabledDrawable = drawable.getConstantState().newDrawable().mutate();
        disabledDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.btn_icon_color_disabled), PorterDuff.Mode.SRC_IN);
        return disabledDrawable;
    }

}
