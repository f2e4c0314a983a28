/*
 * Holds one page of UserLocation records parsed from JSON into items and nextPageToken.
 * getNextPageToken returns the token string from the response and returns null when the key is
 * missing. getItems likewise returns null, not an empty list, when the JSON holds no items.
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class LocationPage extends GenericJson {

	@Key
	private String nextPageToken;
	
	@Key
	private List<UserLocation> items;

	static {
		// Caches the null placeholder instance for the item type
		Data.nullOf(UserLocation.class);
	}

	public List<UserLocation> getItems() {
		return items;
	}
	
	public String getNextPageToken() {
		return nextPageToken;
	}
	
	@Override
	public LocationPage set(String fieldName, Object value) {
		return (LocationPage) super.set(fieldName, value);
	}

	@Override
	public LocationPage clone() {
		return (LocationPage) super.clone();
	}

}
