/*
 * Keeps a registry of weakly referenced observers and tells them about data changes on the main
 * thread. Each subclass supplies its own list through getLoaders. registerLoader adds an observer
 * to that list. notifyChange takes a snapshot of the live observers under the list's lock and
 * drops cleared references. It then posts one task that calls onContentChanged on each observer
 * and afterwards notifies App's listeners.
 */
package la.swapit.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import debug.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import la.swapit.App;

public abstract class ContentChangeLoader extends ChangeObserver {

    public ContentChangeLoader(Context context) {
        super(context);
    }

    /**
     * Every access here synchronizes on the returned list itself, so any other code touching it
     * must lock the same object.
     */
    protected abstract List<WeakReference<ChangeObserver>> getLoaders();

    protected void registerLoader(ChangeObserver loader) {
        List<WeakReference<ChangeObserver>> loaders = getLoaders();
        synchronized (loaders) {
            loaders.add(new WeakReference<>(loader));
        }
    }

    /**
     * Only the snapshot is taken on the calling thread. Callbacks run later on the main thread,
     * outside the lock, and an observer registered after the snapshot misses this change.
     */
    protected void notifyChange(final App.NotificationType notificationType, final App.DataChangeType changeType) {
        List<WeakReference<ChangeObserver>> loaders = getLoaders();
        final List<ChangeObserver> result = new ArrayList<>();
        synchronized (loaders) {
            // Collect live loaders and drop the ones already garbage collected
            for (Iterator<WeakReference<ChangeObserver>> it = loaders.iterator(); it
                    .hasNext(); ) {
                WeakReference<ChangeObserver> loaderRef = it.next();
                ChangeObserver loader = loaderRef.get();
                if (loader != null) result.add(loader);
                else it.remove();
            }
        }
        // Because the handler is bound to the main looper, notifyChange can be called from any
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ChangeObserver l : result) {
                    Logger.log(notificationType.toString() + " " + changeType.toString() + ": loader.onContentChanged(), l: " + l.toString());
                    l.onContentChanged();
                }
                // App listeners hear of the change only after every collected observer has been
                // called.
                App.notifyListeners(notificationType, changeType);
            }
        });
    }
}
