/*
 * Holds one page of Notification records in items and a nextPageToken. Only items has a getter,
 * and it returns null rather than an empty list when the JSON has no items key.
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class NotificationPage extends GenericJson {

	@Key
	private String nextPageToken;
	
	@Key
	private List<Notification> items;

	static {
		// Caches the null placeholder instance for the item type
		Data.nullOf(Notification.class);
	}

	public List<Notification> getItems() {
		return items;
	}

	@Override
	public NotificationPage set(String fieldName, Object value) {
		return (NotificationPage) super.set(fieldName, value);
	}

	@Override
	public NotificationPage clone() {
		return (NotificationPage) super.clone();
	}

}
