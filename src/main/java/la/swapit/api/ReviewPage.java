/*
 * Holds one page of UserStats records in items and a nextPageToken parsed from JSON. Only items
 * has a getter, and it returns null when the key is missing; the token is read with
 * get("nextPageToken").
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class ReviewPage extends GenericJson {

	@Key
	private String nextPageToken;
	
	@Key
	private List<UserStats> items;

	static {
		// Caches the null placeholder instance for the item type
		Data.nullOf(UserStats.class);
	}

	public List<UserStats> getItems() {
		return items;
	}

	@Override
	public ReviewPage set(String fieldName, Object value) {
		return (ReviewPage) super.set(fieldName, value);
	}

	@Override
	public ReviewPage clone() {
		return (ReviewPage) super.clone();
	}

}
