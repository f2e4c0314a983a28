/*
 * An image view that swaps in a tinted copy of its image and turns off clickability while
 * disabled. Each of the three image setters stores the new drawable as the enabled image and
 * builds the disabled copy from it. It then calls setEnabled with the current state, so the right
 * one of the pair appears.
 */
package la.swapit.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import la.swapit.R;

public class StateImageView extends AppCompatImageView {

    private Drawable enabledDrawable;
    private Drawable disabledDrawable;

    public StateImageView(Context context) {
        super(context);
        syncClickable();
    }

    public StateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        syncClickable();
    }

    public StateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        syncClickable();
    }

    /**
     * Clickability starts out equal to the enabled state.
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
     * The disabled copy is rebuilt from the image just set, before setEnabled replaces what is
     * displayed.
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
        // Goes to the superclass setter, bypassing the override, so the displayed swap does not
        // overwrite enabledDrawable and disabledDrawable.
        super.setImageDrawable((enabled) ? enabledDrawable : disabledDrawable);
    }

    public Drawable createDisabledDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // mutate gives the new drawable its own state, so tinting it leaves the enabled image
        // untouched. SRC_IN fills the shape with the disabled colour.
        Drawable disabledDrawable = drawable.getConstantState().newDrawable().mutate();
        disabledDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.btn_icon_color_disabled), PorterDuff.Mode.SRC_IN);
        return disabledDrawable;
    }

}
