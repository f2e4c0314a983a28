/*
 * Holds one page of Follow records parsed from JSON into items and nextPageToken. A caller reads
 * getItems for the records and getNextPageToken for the token string, and either one is null when
 * its key is missing from the JSON.
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class FeedPage extends GenericJson {

	@Key
	private String nextPageToken;
	
	@Key
	private List<Follow> items;

	static {
		// Caches the null placeholder instance for the item type
		Data.nullOf(Follow.class);
	}

	/**
	 * Returns null, not an empty list, when the JSON has no items key.
	 */
	public List<Follow> getItems() {
		return items;
	}
	
	public String getNextPageToken() {
		return nextPageToken;
	}
	
	@Override
	public FeedPage set(String fieldName, Object value) {
		return (FeedPage) super.set(fieldName, value);
	}

	@Override
	public FeedPage clone() {
		return (FeedPage) super.clone();
	}

}
