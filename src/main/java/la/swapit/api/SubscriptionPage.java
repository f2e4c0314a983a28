/*
 * Holds one page of Subscription records in items and a nextPageToken. Only items has a getter,
 * and it returns null rather than an empty list when the JSON lacks that key.
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class SubscriptionPage extends GenericJson {

	@Key
	private String nextPageToken;
	
	@Key
	private List<Subscription> items;

	static {
		// Caches the null placeholder instance for the item type
		Data.nullOf(Subscription.class);
	}

	public List<Subscription> getItems() {
		return items;
	}

	@Override
	public SubscriptionPage set(String fieldName, Object value) {
		return (SubscriptionPage) super.set(fieldName, value);
	}

	@Override
	public SubscriptionPage clone() {
		return (SubscriptionPage) super.clone();
	}

}
