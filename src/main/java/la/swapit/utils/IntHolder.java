/*
 * Mutable int box; sharing the reference lets callers see each other's updates.
 */
package la.swapit.utils;

public class IntHolder {
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
