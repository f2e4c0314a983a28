/*
 * Holds one page of invite codes parsed from JSON into items and nextPageToken. getNextPageToken
 * returns the token string exactly as it appeared in the response, and returns null when the JSON
 * had no nextPageToken key, because missing keys leave fields unset.
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class CodePage extends GenericJson {

	@Key
	private String nextPageToken;
	
	@Key
	private List<InviteCode> items;

	static {
		// Caches the null placeholder instance for the item type
		Data.nullOf(InviteCode.class);
	}

	/**
	 * Returns null, not an empty list, when the JSON has no items key.
	 */
	public List<InviteCode> getItems() {
		return items;
	}
	
	public String getNextPageToken() {
		return nextPageToken;
	}
	
	@Override
	public CodePage set(String fieldName, Object value) {
		return (CodePage) super.set(fieldName, value);
	}

	@Override
	public CodePage clone() {
		return (CodePage) super.clone();
	}

}
