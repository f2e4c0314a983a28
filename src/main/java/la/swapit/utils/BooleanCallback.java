/*
 * Callback interface that hands one boolean result back to its caller.
 */
package la.swapit.utils;

public interface BooleanCallback {
    public void onResult(boolean value);
}
