/*
 * Converts API Place objects into Location2 model objects by copying each field through chained
 * setters; the list method maps element by element.
 */
package la.swapit.endpoint;

import java.util.ArrayList;
import java.util.List;

import la.swapit.model.Location2;
import la.swapit.api.Place;

public class ItemMapper {

    public static Location2 toItem(final Place place) {
        Location2 item = null;
        // A null Place maps to null.
        if (place != null) {
            item = new Location2()
                    .setId(place.getId())
                    .setType(place.getType())
                    .setContext(place.getContext())
                    .setLatitude(place.getLatitude())
                    .setLongitude(place.getLongitude())
                    .setName(place.getName())
                    .setDescription(place.getDescription())
                    .setNeighborhood(place.getNeighborhood())
                    .setCountryCode(place.getCountryCode())
                    .setLastUpdated(place.getLastUpdated());
        }
        return item;
    }

    public static List<Location2> toItems(final List<Place> places) {
        List<Location2> items;
        // A null list yields an empty list, never null. Null elements become null entries, so the
        // size is kept.
        if (places == null) {
            items = new ArrayList<>(0);
        } else {
            items = new ArrayList<>(places.size());
            for (final Place place : places) {
                items.add(toItem(place));
            }
        }
        return items;
    }

}
