/*
 * Wraps ViewPager touch interception so that an IllegalArgumentException from the base class is
 * logged and the event is left to the children instead of being thrown.
 */
package la.swapit.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import debug.log.Logger;

public class FixedViewPager extends ViewPager {

	public FixedViewPager(Context context) {
		super(context);
	}
	
	public FixedViewPager(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try{
			return super.onInterceptTouchEvent(event);
		}catch(IllegalArgumentException e){
			Logger.logError(e, "Error intercepting touch event");
		}
		// Returning false means the pager does not take over this gesture.
		return false;
	}
}
