/*
 * Relays each scroll position change of a ScrollView to registered listeners, passing the new x
 * and y after the base class has handled the change.
 */
package la.swapit.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;

public class ObservableScrollView extends ScrollView {

	private ArrayList<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();
	
	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		for(OnScrollListener listener : scrollListeners){
			listener.onScroll(x, y);
		}
	}
	
	public void addScrollListener(OnScrollListener listener){
		// A listener already in the list is not added again, so it is called once per change.
		if(!scrollListeners.contains(listener)){
			scrollListeners.add(listener);
		}
	}
	
	public interface OnScrollListener{
        void onScroll(int scrollX, int scrollY);
    }
}
