/*
 * Holds a group record parsed from JSON, with string id and name and a numeric users count. The
 * class is read-only through getters, and values can still be changed through the inherited set.
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Group extends GenericJson {

	@Key
	private String id;
	
	@Key
	private String name;
	
	@JsonString
	@Key
	private Long users;

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public Long getUsers() {
		return users;
	}
		
	@Override
	public Group set(String fieldName, Object value) {
		return (Group) super.set(fieldName, value);
	}

	@Override
	public Group clone() {
		return (Group) super.clone();
	}

}
