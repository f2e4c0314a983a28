/*
 * Adapts android.widget.Filter to a cursor supplied by its owner through CursorFilterCallbacks.
 * performFiltering runs the owner's query for the constraint and wraps the cursor and its row
 * count. publishResults hands a new cursor back through changeCursor. convertResultToString lets
 * the owner render a result row as text.
 */
package la.swapit.chat;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {
    CursorFilterCallbacks callbacks;

    CursorFilter(CursorFilterCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return callbacks.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = callbacks.queryCursor(constraint);

        FilterResults results = new FilterResults();
        // A null cursor from queryCursor becomes an empty result with count 0 and null values.
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = callbacks.getCursor();

        // A null result leaves the current cursor in place, and getting back the same cursor
        // instance does not trigger a swap.
        if (results.values != null && results.values != oldCursor) {
            callbacks.changeCursor((Cursor) results.values);
        }
    }

    interface CursorFilterCallbacks {
        Cursor getCursor();

        public Cursor queryCursor(CharSequence constraint);

        public CharSequence convertToString(Cursor cursor);

        public void changeCursor(Cursor cursor);
    }
}
