/*
 * Holds one page of Group records in items, together with nextPageToken. Only the items list has a
 * getter, and the token is read with get("nextPageToken").
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class GroupPage extends GenericJson {

	@Key
	private String nextPageToken;
	
	@Key
	private List<Group> items;

	public List<Group> getItems() {
		return items;
	}

	@Override
	public GroupPage set(String fieldName, Object value) {
		return (GroupPage) super.set(fieldName, value);
	}

	@Override
	public GroupPage clone() {
		return (GroupPage) super.clone();
	}

}
