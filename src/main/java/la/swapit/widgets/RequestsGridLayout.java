/*
 * A DynamicGridLayout that, while collapsed, shows only the first row of children, one per column,
 * and hides the rest with GONE; toggle switches between that and showing every child. Visibility
 * is reapplied on each toggle and each size change, since the column count can grow during
 * measurement.
 */
package la.swapit.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RequestsGridLayout extends DynamicGridLayout {

    private boolean expanded = false;

    public RequestsGridLayout(Context context) {
        super(context);
    }

    public RequestsGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RequestsGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RequestsGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // Only this single-argument addView applies the collapsed rule; for example, with 3
        // columns the fourth child and any later ones are hidden.
        if(!expanded && getChildCount() > getColumnCount()){
            child.setVisibility(GONE);
        }
    }

    public void toggle(){
        expanded = !expanded;
        updateChildVisibility();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // With no positive column count, visibility is left as it is.
        if(getColumnCount() > 0){
            updateChildVisibility();
        }
    }

    private void updateChildVisibility() {
        // Children before index columnCount are always shown.
        for(int i = 0;i < getChildCount();i++){
            getChildAt(i).setVisibility(expanded || i < getColumnCount() ? VISIBLE : GONE);
        }
    }

    public boolean isExpanded(){
        return expanded;
    }
}
