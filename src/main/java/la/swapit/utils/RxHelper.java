/*
 * Wraps a blocking Callable in an RxJava 1 Observable that calls it on subscription, emits the
 * result and completes, or passes any exception it throws to onError.
 */
package la.swapit.utils;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class RxHelper {
    /**
     * Uses the computation pool as the scheduler when the call is made from the main thread.
     */
    public static <T> Observable<T> toObservable(Callable<T> callable) {
        return toObservable(callable, Schedulers.computation());
    }

    public static <T> Observable<T> toObservable(final Callable<T> callable, Scheduler schedulerForMainThreadPaths) {
        // Cold: nothing runs until subscribe, and each subscriber triggers its own
        // callable.call().
        final Observable<T> o = Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                try {
                    T result = callable.call();
                    // A null result completes without emitting
                    if (result != null) subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });

        // The scheduler is only applied when called from the main thread
        if (schedulerForMainThreadPaths != null && AppUtils.isMainThread()) {
            return o.subscribeOn(schedulerForMainThreadPaths);
        } else {
            return o;
        }
    }
}
