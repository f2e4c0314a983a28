package debug.log;

import android.util.Log;

/**
 * The app's log facade. Every line goes to android.util.Log under one tag; log and debug write at
 * DEBUG level, trace at VERBOSE.
 */
public class Logger {
    private static final String TAG = "Swapit";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(Throwable throwable, String message) {
        Log.d(TAG, message, throwable);
    }

    public static void trace(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void info(String message, Throwable throwable) {
        Log.i(TAG, message, throwable);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(Throwable throwable, String message) {
        Log.w(TAG, message, throwable);
    }

    public static void error(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }

    public static void logError(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }
}
