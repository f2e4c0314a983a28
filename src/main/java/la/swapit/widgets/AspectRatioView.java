/*
 * Sizes a frame layout to a fixed proportion. onMeasure takes the width from the parent and
 * derives the height from heightRatio; failing that, it derives the width from the height through
 * widthRatio. It then measures the children with both sizes exact. The ratios come from XML
 * attributes at construction or from either setter later, and each setter requests a new layout
 * only when a ratio actually changes. With both ratios at zero or below, the view measures like a
 * plain FrameLayout.
 */
package la.swapit.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import la.swapit.R;

public class AspectRatioView extends FrameLayout {

	private float widthRatio = 0;
	private float heightRatio = 0;
	
	public AspectRatioView(Context context) {
		super(context);
	}
	
	public AspectRatioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public AspectRatioView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AspectRatioView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(attrs);
	}
	
	private void readAttributes(AttributeSet attrs){
		if(attrs != null){
			TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.AspectRatioView);
			// A missing attribute keeps the current ratio of 0.
			widthRatio = attributes.getFloat(R.styleable.AspectRatioView_widthRatio, widthRatio);
			heightRatio = attributes.getFloat(R.styleable.AspectRatioView_heightRatio, heightRatio);
			attributes.recycle();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Zero or negative in both ratios, as after the Context-only constructor, leaves
		// measurement to FrameLayout unchanged.
		if(heightRatio <= 0 && widthRatio <= 0){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// The height ratio wins when both are positive; for example a width of 1080 with
		// heightRatio 0.5625 gives a height of 607 after truncation.
		if(heightRatio > 0){
			height = (int)((float) width * heightRatio);
		}else if(widthRatio > 0){
			width = (int)((float) height * widthRatio);
		}

		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
	/**
	 * Sets the aspect ratio of the view.
	 */
	public void setAspectRatio(int flor, int median, boolean isHeightRatio){
		
		double oldHeight = heightRatio;
		double oldWidth = widthRatio;
		// Only one ratio stays non-zero: with isHeightRatio, (16, 9) gives heightRatio 0.5625 and
		// widthRatio 0; without it, (9, 16) gives widthRatio 0.5625 and heightRatio 0.
		heightRatio = isHeightRatio ? (float) median / (float) flor : 0;
		widthRatio = !isHeightRatio ? (float) flor / (float) median : 0;
		
		if(oldHeight != heightRatio || oldWidth != widthRatio){
			requestLayout();
		}
	}

	/**
	 * Sets ratio without any constraints. The height always follows the width by height/width.
	 * If you want to add a view to a certain aspect ratio such as 16:9, then use these
	 * values (16,9) instead of setting the ratio value.
	 */
	public void setRatioValues(float width, float height){
		float greaterValue = Math.max(width, height);
		// Both ratios end up set; for example (16, 9) gives widthRatio 1 and heightRatio 0.5625.
		// Since onMeasure prefers a positive height ratio, the width ratio has no effect on the
		// size here.
		float newWidthRatio = width/greaterValue;
		float newHeightRatio = height/width;
		
		if(widthRatio != newWidthRatio || heightRatio != newHeightRatio){
			widthRatio = newWidthRatio;
			heightRatio = newHeightRatio;
			requestLayout();
		}
	}
}
