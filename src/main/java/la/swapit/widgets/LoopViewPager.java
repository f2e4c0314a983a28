/*
 * Makes a ViewPager appear to loop by wrapping the given adapter in a LoopAdapterWrapper and
 * translating between the wrapper's virtual positions and the real adapter's positions. Callers
 * always work in real positions: setCurrentItem and getCurrentItem convert. Outside page listeners
 * are kept in a private list and fed by one internal listener. That listener converts positions
 * and, once scrolling settles on the first or last virtual page, jumps without animation to the
 * matching real position. A DurationScroller is injected into ViewPager through reflection so that
 * a single smooth scroll can be slowed or sped up.
 */
package la.swapit.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import la.swapit.utils.LoopAdapterWrapper;

public class LoopViewPager extends ViewPager {

	/**
	 * This scroller class allows providing a scroll duration factor
	 * in order to change the duration of the swipe
	 */
	public class DurationScroller extends Scroller {

	    /**
	     * Multiplies every scroll duration. The internal listener resets it to 1 on the next
	     * scroll callback, so a changed factor lasts for about one scroll.
	     */
	    private double scrollFactor = 1;

	    public DurationScroller(Context context, Interpolator interpolator) {
	        super(context, interpolator);
	    }
	    
	    public void setScrollFactor(double scaleFactor){
	    	scrollFactor = scaleFactor;
	    }

	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
	        // For example a duration of 250 ms with factor 2 becomes 500 ms.
	        super.startScroll(startX, startY, dx, dy, (int)(duration*scrollFactor));
	    }
	}
	
	/**
	 * Listeners added through addOnPageChangeListener land here instead of in ViewPager, and they
	 * receive only real positions.
	 */
	List<OnPageChangeListener> pageChangeListeners = new ArrayList<OnPageChangeListener>(); 
	private LoopAdapterWrapper adapterWrapper;
	private DurationScroller scroller;
    private boolean boundaryCaching = false;

    private OnPageChangeListener internalPageListener = new OnPageChangeListener() {

        // Float fields compared against int positions; -1 means nothing has been seen yet.
        private float lastSelectedPage = -1;
        private float lastOffset = -1;

        @Override
        public void onPageSelected(int position) {
            position = adapterWrapper.toRealPosition(position);
            // Repeated selection of the same real page, as when the pager jumps from a boundary
            // page to its real counterpart, is reported only once.
            if(lastSelectedPage != position){
                lastSelectedPage = position;
                for (OnPageChangeListener listener : pageChangeListeners)
                    listener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            scroller.setScrollFactor(1); // Restores the scroll factor if it has changed
            if (LoopViewPager.this.adapterWrapper != null) {
                // Both this offset and the previous one must be 0 for the jump below, so the pager
                // has come to rest on the boundary page rather than just passing through it.
                int realPosition = adapterWrapper.toRealPosition(position);

                // Once settled on a boundary page, jump to its real position
                if (positionOffset == 0 && lastOffset == 0 &&
                        (position == 0 || position == adapterWrapper.getCount() - 1))
                    setCurrentItem(realPosition, false);
                position = realPosition;
            }
            lastOffset = positionOffset;
            for (OnPageChangeListener listener : pageChangeListeners){

                // Past the middle of the last page, report the first page
                if(position == adapterWrapper.getRealCount() - 1){
                    // Before the middle, the last page is reported with no offset, so listeners
                    // never see a fractional position between the last and first pages.
                    if(positionOffset > .5f){
                        listener.onPageScrolled(0, 0, 0);
                    }else{
                        listener.onPageScrolled(position, 0, 0);
                    }
                    continue;
                }
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (adapterWrapper != null) {
                // The raw virtual position comes from super, since this class's getCurrentItem
                // returns the real one.
                int position = LoopViewPager.super.getCurrentItem();
                int realPosition = adapterWrapper.toRealPosition(position);
                // Performs the boundary jump once the pager goes idle, independent of the offsets
                // onPageScrolled has seen.
                if (state == ViewPager.SCROLL_STATE_IDLE &&
                        (position == 0 || position == adapterWrapper.getCount() - 1))
                    setCurrentItem(realPosition, false);
            }

            for (OnPageChangeListener listener : pageChangeListeners)
                listener.onPageScrollStateChanged(state);
        }
    };
	
	public LoopViewPager(Context context) {
		super(context);
		initScroller();
	}
	
	public LoopViewPager(Context context, AttributeSet attrs){
		super(context, attrs);
		initScroller();
	}

    /**
     * Passes the boundary caching flag to the adapter wrapper,
     * now and for adapters that are set later.
     */
    public void setBoundaryCaching(boolean boundaryCaching) {
        this.boundaryCaching = boundaryCaching;

        if(adapterWrapper != null){
            adapterWrapper.setBoundaryCaching(boundaryCaching);
        }
    }

	@Override
	public void setAdapter(PagerAdapter adapter) {
		adapterWrapper = new LoopAdapterWrapper(adapter);
        adapterWrapper.setBoundaryCaching(boundaryCaching);
		super.setAdapter(adapterWrapper);
		// Each new adapter starts on real position 0, converted to its virtual position.
		setCurrentItem(0, false);
	}

	@Override
	public PagerAdapter getAdapter() {
		// Callers get the real adapter back, or null when no adapter has been set.
		return adapterWrapper != null ? adapterWrapper.getRealAdapter() : adapterWrapper;
	}
	
	public LoopAdapterWrapper getAdapterWrapper() {
		return adapterWrapper;
	}

	@Override
	public int getCurrentItem() {
		// Returns 0 when no adapter is set.
		return adapterWrapper != null ? adapterWrapper.toRealPosition(super.getCurrentItem()) : 0;
	}
	
	public void setCurrentItemWithDuration(int item, boolean smoothScroll, int scrollDuration) {
    	// The duration argument is used as the multiplier for the scroller's own duration, not as
    	// milliseconds, and the factor reverts to 1 at the next onPageScrolled.
    	scroller.setScrollFactor(scrollDuration);
        super.setCurrentItem(adapterWrapper.toVirtualPosition(item), smoothScroll);
    }
	
	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		// The item is a real position, and an adapter must be set first because the wrapper does
		// the conversion.
		super.setCurrentItem(adapterWrapper.toVirtualPosition(item), smoothScroll);
	}
	
	@Override
	public void setCurrentItem(int item) {
		// Both sides are real positions, so selecting the current page does nothing, and any other
		// page is reached with a smooth scroll.
		if(getCurrentItem() != item){
			setCurrentItem(item, true);
		}
	}
	
	
	@Override
	public void addOnPageChangeListener(OnPageChangeListener listener) {
		pageChangeListeners.add(listener);
	}

	@Override
	public void removeOnPageChangeListener(OnPageChangeListener listener) {
		pageChangeListeners.remove(listener);
	}
	
	private void initScroller(){
		try {
		    // ViewPager's private mScroller and sInterpolator fields are accessed through
		    // reflection. If either lookup or the set fails, a separate scroller is kept so later
		    // calls on it still work, without affecting the pager's own scrolling.
		    Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
		    scrollerField.setAccessible(true);
		    Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
		    interpolatorField.setAccessible(true);

		    scroller = new DurationScroller(getContext(),(Interpolator)interpolatorField.get(null));
		    scrollerField.set(this, scroller);
		} catch (Exception e) {
		    if (scroller == null) scroller = new DurationScroller(getContext(), null);
		}
		// Registered through super because this class's addOnPageChangeListener only fills the
		// private list; field initializers have already run, so the listener is not null here.
		super.addOnPageChangeListener(internalPageListener);
	}
}
