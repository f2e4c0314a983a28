/*
 * Reads a column width from XML. On every measure pass it raises the GridLayout column count to
 * the number of whole columns that fit the offered width, then runs the normal measurement.
 * Without a positive column width it behaves like a plain GridLayout.
 */
package la.swapit.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.GridLayout;

import la.swapit.R;

/**
 * A Grid Layout that increases the number of columns
 * whenever its width fits more columns of a given column width.
 */
public class DynamicGridLayout extends GridLayout {

    /**
     * In pixels; 0 disables the dynamic column count, and the Context-only constructor leaves it
     * at 0.
     */
    private int columnWidth = 0;

    public DynamicGridLayout(Context context) {
        super(context);
    }

    public DynamicGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public DynamicGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DynamicGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs){
        if(attrs != null){
            final int[] columnWidthStyle = { R.attr.columnWidth };
            TypedArray attributes = getContext()
                    .obtainStyledAttributes(attrs, columnWidthStyle);
            columnWidth = attributes.getDimensionPixelSize(0, columnWidth);
            attributes.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMeasured = MeasureSpec.getSize(widthMeasureSpec);
        // The size is used whatever the measure mode, and a width narrower than one column is
        // skipped so the count never drops to 0.
        if(columnWidth > 0 && widthMeasured > 0 && widthMeasured >= columnWidth){
            // For example a width of 1000 px and a column width of 300 px give floor(3.33) = 3
            // columns.
            int newColumnCount = (int) Math.floor((float) widthMeasured / (float) columnWidth);

            if(newColumnCount > getColumnCount()){
                // Setting the count before super.onMeasure makes the same pass lay the children
                // out on the new count.
                setColumnCount(newColumnCount);
            }else if(newColumnCount < getColumnCount()){
                // the column count is never reduced
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
