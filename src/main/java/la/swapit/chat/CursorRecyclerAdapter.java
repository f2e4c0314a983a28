package la.swapit.chat;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a Cursor. Subclasses bind a holder to the row the cursor
 * is moved to, in onBindViewHolder(holder, cursor) or bindViewHolder(holder, cursor), and may pick
 * the view type of a row in getItemViewType(position, cursor). Stable ids come from the _id column
 * when the cursor has one.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;
    private boolean dataValid;
    private int rowIdColumn;
    private DataSetObserver dataSetObserver = new NotifyingDataSetObserver();

    public CursorRecyclerAdapter(Cursor cursor) {
        init(cursor);
    }

    private void init(Cursor c) {
        cursor = c;
        dataValid = c != null;
        rowIdColumn = dataValid ? c.getColumnIndex("_id") : -1;
        if (dataValid) {
            c.registerDataSetObserver(dataSetObserver);
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        if (dataValid && cursor != null && rowIdColumn >= 0 && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public int getItemViewType(int position) {
        if (!dataValid || cursor == null || !cursor.moveToPosition(position)) {
            return 0;
        }
        return getItemViewType(position, cursor);
    }

    /**
     * The cursor is already moved to position.
     */
    public int getItemViewType(int position, Cursor cursor) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolder(holder, cursor);
    }

    /**
     * The cursor is already moved to the row of the holder.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindViewHolder(holder, cursor);
    }

    /**
     * Binding hook for subclasses that do not override onBindViewHolder(holder, cursor).
     */
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
    }

    /**
     * Replaces the cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Replaces the cursor and returns the old one without closing it, or null when the same
     * cursor is passed again.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null) {
            oldCursor.unregisterDataSetObserver(dataSetObserver);
        }
        init(newCursor);
        notifyDataSetChanged();
        return oldCursor;
    }

    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
