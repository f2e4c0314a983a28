/*
 * Draws a row of dot images, one per ViewPager page, and marks the dot of the current page as
 * active. setViewPager registers this view as a page-change listener and builds the dots. After
 * that, onPageSelected repaints them, and tapping a dot moves the pager to the page index stored
 * in its tag. Scroll and state callbacks are passed on to pageChangeListener when it is set.
 */
package la.swapit.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import la.swapit.R;

public class SimpleViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * Kept so that dots can be created after construction, in rebuildIndicators.
     */
    private Context context;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private List<ImageView> indicatorViews;

    public SimpleViewPagerIndicator(Context context) {
        super(context);
        this.context = context;
        initIndicatorList();
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initIndicatorList();
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initIndicatorList();
    }

    private void initIndicatorList() {
        indicatorViews = new ArrayList<>();
    }

    /**
     * Does nothing until a pager with an adapter is set, so call it again after the adapter's item
     * count changes. It clears both the child views and indicatorViews, then adds one dot per item
     * and marks the pager's current item as active. For example, with 3 pages showing item 1, the
     * dots read inactive, active, inactive.
     */
    public void rebuildIndicators() {
        if (viewPager != null && viewPager.getAdapter() != null) {
            removeAllViews();
            indicatorViews.removeAll(indicatorViews);
            for (int i=0; i < viewPager.getAdapter().getCount(); i++) {
                ImageView view = new ImageView(context);
                if (i == viewPager.getCurrentItem())
                    view.setImageResource(R.drawable.ic_indicator_active);
                else
                    view.setImageResource(R.drawable.ic_indicator_inactive);
                view.setTag(i);
                view.setOnClickListener(itemClickListener);
                indicatorViews.add(view);
                addView(view);
            }
        }
    }

    /**
     * The tag holds the page index set in rebuildIndicators and is unboxed back to int here.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int tag = (int) view.getTag();
            viewPager.setCurrentItem(tag);
        }
    };

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * The pager must be non-null. The listener is added on every call, and the dots are built
     * immediately from the pager's adapter and current item.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(this);
        rebuildIndicators();
    }

    public ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return pageChangeListener;
    }

    /**
     * Repaints the dots so that only the one at position is active. The loop runs to the adapter's
     * count, which matches the number of dots rebuildIndicators created.
     */
    private void setCurrentItem(int position) {
        if(viewPager != null && viewPager.getAdapter() != null && !indicatorViews.isEmpty()){
            int count = viewPager.getAdapter().getCount();
            for (int i = 0; i < count; i++) {
                ImageView view = indicatorViews.get(i);
                if(view != null){
                    if(i == position)
                        view.setImageResource(R.drawable.ic_indicator_active);
                    else
                        view.setImageResource(R.drawable.ic_indicator_inactive);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

}
