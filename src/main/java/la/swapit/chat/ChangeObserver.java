package la.swapit.chat;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader base of the database adapters. Each subclass loads its cursor in loadInBackground()
 * through one of the hooks below; ContentChangeLoader calls onContentChanged() when its table
 * changes, which reloads a started loader. A delivered cursor is closed once a newer one replaces
 * it, or when the loader is canceled or reset.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class ChangeObserver extends AsyncTaskLoader {

    private Cursor cursor;

    public ChangeObserver(Context context) {
        super(context);
    }

    /**
     * Cursor hook of the adapters whose loadInBackground() returns loadCursor().
     */
    public Cursor loadCursor() {
        return null;
    }

    /**
     * Cursor hook of the user account adapter and its alert loader.
     */
    public Cursor loadLocationCursor() {
        return loadCursor();
    }

    /**
     * Cursor hook of the notification store.
     */
    public Cursor loadAll() {
        return loadCursor();
    }

    @Override
    public void deliverResult(Object data) {
        Cursor newCursor = (Cursor) data;
        if (isReset()) {
            if (newCursor != null) newCursor.close();
            return;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;

        if (isStarted()) {
            super.deliverResult(newCursor);
        }

        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        Cursor canceled = (Cursor) data;
        if (canceled != null && !canceled.isClosed()) {
            canceled.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
