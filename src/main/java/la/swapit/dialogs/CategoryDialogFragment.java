/*
 * Builds a list of categories inside an alert, pairing each name with an icon from a parallel
 * resource array by index. Tapping a row reports that index to the parent fragment and closes the
 * dialog; the single button only closes it.
 */
package la.swapit.dialogs;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import la.swapit.R;

public class CategoryDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String[] categories = getResources().getStringArray(R.array.categories_array_names);
        // Both arrays are read by the same index i, so their entries must stay in the same order.
        TypedArray icons = getResources().obtainTypedArray(R.array.categories_array_icons);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View rootView = inflater.inflate(R.layout.dialog_list_container, null);
        ViewGroup listContainer = rootView.findViewById(R.id.list);

        for (int i = 0; i < categories.length; i++) {
            View listItem = inflater.inflate(R.layout.list_item_legend, listContainer, false);
            ((ImageView) listItem.findViewById(R.id.icon)).setImageResource(icons.getResourceId(i, 0));
            listItem.findViewById(R.id.icon).setActivated(true);
            ((TextView) listItem.findViewById(R.id.name)).setText(categories[i]);

            // Copied to a final local so each click listener keeps its own index instead of the
            // loop variable.
            final int categoryIndex = i;
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delivery needs a parent fragment implementing the listener. Without one, the
                    // tap does nothing and the dialog stays open.
                    if (getParentFragment() instanceof OnCategorySelectedListener) {
                        ((OnCategorySelectedListener) getParentFragment()).onCategorySelected(categoryIndex);
                        dismiss();
                    }
                }
            });
            listContainer.addView(listItem);
        }
        // Recycled after the loop because the icon ids are read only while building the rows.
        icons.recycle();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_select_category)
                .setView(rootView)
                .setPositiveButton(R.string.btn_cancel, null).create();
    }


    /**
     * Implemented by the parent fragment; the index refers to positions in the categories name
     * array.
     */
    public interface OnCategorySelectedListener {

        void onCategorySelected(int categoryIndex);

    }
}
