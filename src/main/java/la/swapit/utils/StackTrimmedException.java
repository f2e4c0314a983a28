/*
 * A Throwable whose recorded stack trace starts after the Timber logging frames, so it points at
 * the code that logged.
 */
package la.swapit.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StackTrimmedException extends Throwable {
    public StackTrimmedException(String message) {
        super(message);
    }

    // Drops all frames up to and including the internal frames, keeping only the caller's stack
    @Override
    public Throwable fillInStackTrace() {
        // Runs from Throwable's constructor, so it reads no fields of this class; the parent call
        // records the full stack first.
        super.fillInStackTrace();
        Iterator<StackTraceElement> i = Arrays.asList(getStackTrace()).iterator();
        List<StackTraceElement> elements = new ArrayList<>();

        // If no Timber frame exists, this loop exhausts the iterator and the trace ends up empty.
        while (i.hasNext()) {
            StackTraceElement element = i.next();
            if (isInternalFrame(element)) break;
        }

        boolean found = false;
        // For example, [fillInStackTrace, <init>, Timber, Timber, Caller.run, Looper.loop] becomes
        // [Caller.run, Looper.loop]; once found is set, later Timber frames are kept.
        while (i.hasNext()) {
            StackTraceElement element = i.next();
            if (!(!found && isInternalFrame(element))) {
                found = true;
                elements.add(element);
            }
        }
        setStackTrace(elements.toArray(new StackTraceElement[elements.size()]));
        return this;
    }

    private boolean isInternalFrame(StackTraceElement frame) {
        // Exact name match, so frames from Timber's nested classes, whose names carry a $ suffix,
        // are not treated as internal.
        return frame.getClassName().equals(timber.log.Timber.class.getName());
    }
}
