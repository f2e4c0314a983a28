/*
 * Extends SwipeRefreshLayout with a gate that holds back a request to start refreshing until a
 * layout pass reports a change. It also accepts an optional callback that decides whether the
 * child can scroll up.
 */
package la.swapit.widgets;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class FixedSwipeRefreshLayout extends SwipeRefreshLayout {

	/**
	 * Stays true until onLayout applies a pending request; while it is true, every
	 * setRefreshing(true) is stored instead of shown.
	 */
	private boolean refreshGate = true;
	private boolean refreshRequested = false;

	public FixedSwipeRefreshLayout(Context context) {
		super(context);
	}

	public FixedSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Until the first changed layout, the refreshing state is held back as a pending
	 * request, which onLayout then applies. A call with false while a request is
	 * pending cancels it.
	 */
	@Override
	public void setRefreshing(boolean refreshing) {
		if (refreshGate) {
			if (!refreshing) {
				refreshRequested = false;
			} else {
				refreshRequested = true;
				refreshing = false;
			}
		}
		super.setRefreshing(refreshing);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		try{
			super.onLayout(changed, left, top, right, bottom);
		}catch(ArrayIndexOutOfBoundsException e){
		}
		// If no request is pending, the gate stays closed and later requests keep waiting for a
		// changed layout. Clearing the gate before calling setRefreshing lets the true value pass
		// straight to the base class.
		if (changed && refreshGate && refreshRequested) {
			refreshGate = false;
			refreshRequested = false;
			setRefreshing(true);
		}
	}

	public void setCanChildScrollUpCallback(CanChildScrollUpCallback canChildScrollUpCallback) {
		this.canChildScrollUpCallback = canChildScrollUpCallback;
	}
	
	private CanChildScrollUpCallback canChildScrollUpCallback;

	public interface CanChildScrollUpCallback {
		public boolean canScrollUp();
	}
	@Override
	public boolean canChildScrollUp() {
		// A set callback replaces the base check entirely.
		if (canChildScrollUpCallback != null) {
			return canChildScrollUpCallback.canScrollUp();
		}
		return super.canChildScrollUp();
	}
}
