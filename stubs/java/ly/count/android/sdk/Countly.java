// Stand-in for ly.count.android.sdk.Countly (the Countly analytics SDK, not served here).
// Keeps the recorded events and the number of started activities in memory instead of sending them.
package ly.count.android.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Countly {
    private static Countly instance;

    private final List<Event> events = new ArrayList<>();
    private int activityCount;

    public static synchronized Countly sharedInstance() {
        if (instance == null) {
            instance = new Countly();
        }
        return instance;
    }

    public synchronized void onStart(Activity activity) {
        activityCount++;
    }

    public synchronized void onStop() {
        if (activityCount > 0) {
            activityCount--;
        }
    }

    public synchronized void recordEvent(String key, Map<String, String> segmentation, int count) {
        events.add(new Event(key, segmentation, count));
    }

    public synchronized void recordEvent(String key, int count) {
        recordEvent(key, null, count);
    }

    /**
     * The events recorded so far, oldest first.
     */
    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    /**
     * How many activities are between onStart and onStop.
     */
    public synchronized int getActivityCount() {
        return activityCount;
    }

    public static class Event {
        public final String key;
        public final Map<String, String> segmentation;
        public final int count;

        Event(String key, Map<String, String> segmentation, int count) {
            this.key = key;
            this.segmentation = segmentation == null ? null
                    : Collections.unmodifiableMap(new HashMap<>(segmentation));
            this.count = count;
        }

        @Override
        public String toString() {
            return key + (segmentation == null ? "" : segmentation) + " x" + count;
        }
    }
}
