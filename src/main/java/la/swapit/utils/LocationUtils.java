/*
 * Computes and formats distances from a device location, picks map pin drawables, and looks up
 * display texts for location contexts. The texts come from five string arrays loaded from the App
 * instance's resources when the class is first used; they are parallel lists matched by position
 * in the values array. A Location2's type and context are compared with the names of App's
 * OwnerType and LocationType enums.
 */
package la.swapit.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.PermissionChecker;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import la.swapit.App;
import la.swapit.R;
import la.swapit.model.Location2;

public class LocationUtils {

    /**
     * Used only for distances from 1000 up to 9999 meters.
     */
    private static NumberFormat distanceFormat = AppUtils.getNumberFormat(1);
    /**
     * Loading needs App.getInstance() to be usable when the class initializes; if it fails here,
     * every later use of the class fails too.
     */
    private static final List<String> contextValues = Arrays.asList(App.getInstance().getResources().getStringArray(R.array.location_context_array_values));
    private static final List<String> contextNames = Arrays.asList(App.getInstance().getResources().getStringArray(R.array.location_context_array_names));
    private static final List<String> contextTitles = Arrays.asList(App.getInstance().getResources().getStringArray(R.array.location_context_array_titles));
    private static final List<String> contextExplanations = Arrays.asList(App.getInstance().getResources().getStringArray(R.array.location_context_array_explanations));
    private static final List<String> contextDescriptionHints = Arrays.asList(App.getInstance().getResources().getStringArray(R.array.location_context_array_description_hints));

    /**
     * Linear scan. An empty list gives null, and ties keep the earlier entry because the
     * comparison is strict.
     */
    public static Location2 findNearest(Location location, List<Location2> locations) {
        int nearest = Integer.MAX_VALUE;
        Location2 chosen = null;
        for( Location2 loc : locations ) {
            int distance = distanceMeters(location, loc.getLatitude(), loc.getLongitude());
            if( nearest > distance ) {
                nearest = distance;
                chosen = loc;
            }
        }
        return chosen;
    }

    public static int distanceMeters(Location fromLocation, double targetLatitude, double targetLongitude) {
        try {
            Location targetLocation = new Location("");
            targetLocation.setLatitude(targetLatitude);
            targetLocation.setLongitude(targetLongitude);

            // distanceTo gives meters as a float, rounded here to the nearest whole meter.
            return Math.round(fromLocation.distanceTo(targetLocation));
        } catch( Exception ex ) {
            // Any failure, such as a null fromLocation, yields 100000000 meters, which findNearest
            // ranks behind any real distance.
            return 100000000;
        }
    }

    public static String formatDistance(Context context, Location fromLocation, double targetLatitude, double targetLongitude) {
        // Always uses the short meter unit.
        return formatDistanceMeters(context, distanceMeters(fromLocation, targetLatitude, targetLongitude), true);
    }

    /**
     * Three ranges: 12345 m gives "12" with the km unit, 1500 m gives distanceFormat of 1.5 with
     * km, and 950 m gives "950" with the short or long meter unit depending on singleLetter.
     */
    public static String formatDistanceMeters(Context context, int distanceMeters, boolean singleLetter) {
        if( distanceMeters >= 10000 ) {
            return Math.round(distanceMeters/(double) 1000) + " " + context.getResources().getString(R.string.unit_km);
        }
        if( distanceMeters >= 1000 ) {
            return distanceFormat.format(distanceMeters /(double) 1000) + " " + context.getResources().getString(R.string.unit_km);
        }
        return distanceMeters + " " + (singleLetter?context.getResources().getString(R.string.unit_meter_short):context.getResources().getString(R.string.unit_meter));
    }

    /**
     * Matches the owner type first, then the context. A POST pin whose context is not MEETUP or
     * CURRENT, a USER pin that is not HOME or WORK, and any other type all get the generic pin
     * pair; highlighted selects the "_l" variant.
     */
    public static int getPinIcon(Location2 location, boolean highlighted) {
        if( App.OwnerType.POST.name().equals(location.getType()) ) {
            if( App.LocationType.MEETUP.name().equals(location.getContext()) ) {
                return highlighted?R.drawable.ic_location_pin_meetup_l_states:R.drawable.ic_location_pin_meetup_states;
            } else if( App.LocationType.CURRENT.name().equals(location.getContext()) ) {
                return highlighted?R.drawable.ic_location_pin_item_l_states:R.drawable.ic_location_pin_item_states;
            }
        } else if( App.OwnerType.USER.name().equals(location.getType()) ) {
            if( App.LocationType.HOME.name().equals(location.getContext()) ) {
                return highlighted?R.drawable.ic_location_pin_home_l_states:R.drawable.ic_location_pin_home_states;
            } else if( App.LocationType.WORK.name().equals(location.getContext()) ) {
                return highlighted?R.drawable.ic_location_pin_work_l_states:R.drawable.ic_location_pin_work_states;
            }
        }
        return highlighted?R.drawable.ic_map_pin:R.drawable.ic_location;
    }

    /**
     * Same matching as getPinIcon with green drawables, falling back to the same generic pins.
     */
    public static int getGreenPinIcon(Location2 location, boolean highlighted) {
        if( App.OwnerType.POST.name().equals(location.getType()) ) {
            if( App.LocationType.MEETUP.name().equals(location.getContext()) ) {
                return highlighted?R.drawable.ic_location_pin_meetup_green_l:R.drawable.ic_location_pin_meetup_green;
            } else if( App.LocationType.CURRENT.name().equals(location.getContext()) ) {
                return highlighted?R.drawable.ic_location_pin_item_green_l:R.drawable.ic_location_pin_item_green;
            }
        } else if( App.OwnerType.USER.name().equals(location.getType()) ) {
            if( App.LocationType.HOME.name().equals(location.getContext()) ) {
                return highlighted?R.drawable.ic_location_pin_home_green_l:R.drawable.ic_location_pin_home_green;
            } else if( App.LocationType.WORK.name().equals(location.getContext()) ) {
                return highlighted?R.drawable.ic_location_pin_work_green_l:R.drawable.ic_location_pin_work_green;
            }
        }
        return highlighted?R.drawable.ic_map_pin:R.drawable.ic_location;
    }

    public static String getContextName(String value) {
        return contextNames.get(indexOfContext(value));
    }

    public static String getContextTitle(String value) {
        return contextTitles.get(indexOfContext(value));
    }

    public static String getContextExplanation(String value) {
        return contextExplanations.get(indexOfContext(value));
    }

    public static String getContextDescriptionHint(String value) {
        return contextDescriptionHints.get(indexOfContext(value));
    }

    /**
     * Unknown or null values fall back to the CURRENT entry; if CURRENT is also absent from the
     * values array, the index stays -1 and the getters throw IndexOutOfBoundsException.
     */
    private static int indexOfContext(String value) {
        int index = contextValues.indexOf(value);
        if( index < 0 ) {
            index = contextValues.indexOf(App.LocationType.CURRENT.name());
        }
        return index;
    }

    public static boolean hasLocation(Location2 location) {
        // Both coordinates must be non-null; zero counts as a valid value.
        return location.getLatitude() != null && location.getLongitude() != null;
    }

    public static boolean isUserHome(Location2 location) {
        return App.OwnerType.USER.name().equals(location.getType()) && App.LocationType.HOME.name().equals(location.getContext());
    }

    public static boolean isPostCurrent(Location2 location) {
        return App.OwnerType.POST.name().equals(location.getType()) && App.LocationType.CURRENT.name().equals(location.getContext());
    }

    public static boolean hasLocationPermission() {
        // Either coarse or fine permission counts as location access.
        return PermissionChecker.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || PermissionChecker.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    }

}
