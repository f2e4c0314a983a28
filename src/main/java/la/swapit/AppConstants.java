/*
 * Holds the app-wide default category, set to the general build flavor.
 */
package la.swapit;

public class AppConstants {

    public static final App.BuildFlavor DEFAULT_CATEGORY = App.BuildFlavor.GENERAL;

}
