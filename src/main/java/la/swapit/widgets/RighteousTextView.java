/*
 * A text view that uses the Righteous-Regular.ttf font from the app assets, applied by every
 * constructor after the base setup.
 */
package la.swapit.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class RighteousTextView extends AppCompatTextView {

    /**
     * Loaded from assets on first use and then shared by every instance, so the font file is read
     * only once per process.
     */
    private static Typeface typeface;

    public RighteousTextView(Context context) {
        super(context);
        applyTypeface();
    }

    public RighteousTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public RighteousTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    private void applyTypeface(){
        if(typeface == null){
            typeface = Typeface.createFromAsset(getContext().getAssets(), "Righteous-Regular.ttf");
        }
        setTypeface(typeface);
    }
}
