/*
 * Fills a segmented radio group with one button per string in an array resource and reports the
 * selection as a child index. Every button is inflated from the same layout and added in array
 * order, so a button's index equals its string's position in the array.
 */
package la.swapit.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;

import la.swapit.R;

public class SegmentedButtonGroup extends info.hoang8f.android.segmented.SegmentedGroup {

    public SegmentedButtonGroup(Context context) {
        super(context);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An index of -1 matches no loop position, so the group is filled with nothing checked.
     */
    public void setValues(int stringArrayResId) {
        populateButtons(stringArrayResId, -1);
    }

    public void populateButtons(int stringArrayResId, int selectedIndex) {
        removeAllViews();
        String[] values = getResources().getStringArray(stringArrayResId);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RadioButton selectedButton = null;
        for (int i=0; i<values.length; i++) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.group_button_segmented, this, false);
            button.setText(values[i]);
            if (i == selectedIndex) {
                selectedButton = button;
            }
            addView(button);
        }
        // The chosen button is checked only after every button has been added and updateBackground() has run.
        updateBackground();
        if (selectedButton != null) {
            selectedButton.setChecked(true);
        }
    }

    public void setSelectedButton(int index) {
        // Out-of-range indexes, including -1, are ignored and leave the current check as it is.
        if (index >= 0 && index < getChildCount()) {
            RadioButton radioButton = (RadioButton) getChildAt(index);
            radioButton.setChecked(true);
        }
    }

    /**
     * Maps the checked button's id back to its position. With nothing checked the id is -1,
     * findViewById finds no view, and indexOfChild returns -1.
     */
    public int getSelectedIndex() {
        return indexOfButtonId(getCheckedRadioButtonId());
    }

    public int indexOfButtonId(int buttonId) {
        return indexOfChild(findViewById(buttonId));
    }

}
