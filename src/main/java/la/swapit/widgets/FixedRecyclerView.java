/*
 * Adjusts RecyclerView so upward scrolling also counts as possible while the first child sits
 * partly above the top edge. It also makes stopScroll discard a NullPointerException raised inside
 * RecyclerView.
 */
package la.swapit.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class FixedRecyclerView extends RecyclerView {

	public FixedRecyclerView(Context context) {
		super(context);
	}

	public FixedRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean canScrollVertically(int direction) {
		// Direction 0 and below take this branch; the result is true when the base answer is true
		// or the first child's top is negative.
		if (direction < 1) {
			boolean original = super.canScrollVertically(direction);
			return !original && getChildAt(0) != null
					&& getChildAt(0).getTop() < 0 || original;
		}
		return super.canScrollVertically(direction);
	}
	
	@Override
	public void stopScroll() {
		try{
			super.stopScroll();
		}catch(NullPointerException e){
		}
	}

}
