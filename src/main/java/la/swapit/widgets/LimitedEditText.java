/*
 * Draws a gray typed/maximum character counter near the top right of an EditText while it has
 * focus and a maximum length is set. init prepares the paint and counter offsets, pushes the top
 * padding down to make room, reads android:maxLength from XML and installs a watcher that tracks
 * the length and triggers a redraw. setMaxTextLength both stores the limit for the counter and
 * installs the matching length filter.
 */
package la.swapit.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

import la.swapit.utils.AppUtils;

public class LimitedEditText extends AppCompatEditText {

	/**
	 * Static, so each new instance overwrites these offsets for every other instance; each
	 * instance computes them from the same dp values.
	 */
	public static int counterTextY;
	public static int counterMarginX;
	private int currentLength = 0;
	private int maxLength = -1;
	private Paint paint;
	
	public LimitedEditText(Context context) {
		super(context);
        init(null);
	}

	public LimitedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(attrs);
	}

	public LimitedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
        init(attrs);
	}

    private void init(AttributeSet attrs){
        int textSize = AppUtils.dpToPx(12, getResources());
        paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setTextSize(textSize);
        counterTextY = AppUtils.dpToPx(10, getResources());
        counterMarginX = AppUtils.dpToPx(4, getResources());
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        // Half the 12 dp counter text size is added above the text so the counter does not overlap
        // it.
        setPadding(left, top + (textSize/2), right, bottom);

        if(attrs != null){
            // Read from the android namespace so the standard maxLength attribute drives the
            // counter; when the attribute is absent, the -1 default clears the filters.
            setMaxTextLength(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                    "maxLength", maxLength));
        }

        currentLength = length();
        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                currentLength = editable.length();
                invalidate();
            }
        });
    }

    public void setMaxTextLength(int maxTextLength){
        maxLength = maxTextLength;
        // A limit of zero or below installs an empty filter array, which replaces any existing
        // filters rather than adding to them.
        if(maxTextLength > 0){
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxTextLength)});
        }else{
            setFilters(new InputFilter[]{});
        }
    }
    
    protected float counterX(String text){
    	float[] widths = new float[text.length()];
    	paint.getTextWidths(text, widths);
    	float textWidth = 0;
    	for(float w : widths){
    		textWidth += w;
    	}
    	// Right-aligns the counter, adding the scroll offset because the canvas is translated by
    	// it; for example width 400, no scroll, text width 30 and margin 4 give x = 366.
    	return getWidth() + getScrollX() - textWidth - counterMarginX;
    }
    
    protected float counterY(String text){
    	return getScrollY() + counterTextY;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	// A negative limit hides the counter, as does losing focus.
    	if(maxLength >= 0 && isFocused()){
    		String text = currentLength + "/" + maxLength;
    		canvas.drawText(text, counterX(text), counterY(text), paint);
    	}
    }
}
