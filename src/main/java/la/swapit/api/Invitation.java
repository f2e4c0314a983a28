/*
 * Holds an invitation record parsed from JSON. It links a user and a referred user both by numeric
 * id and as nested User objects. Only user has a getter, and the other fields are read through the
 * inherited get with their JSON key name.
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public final class Invitation extends GenericJson {

	@Key
	private DateTime updated;

	@JsonString
	@Key
	private Long id;
	
	@Key
	private String invitationId;
	
	@JsonString
	@Key
	private Long userId;
	
	@JsonString
	@Key
	private Long referredUserId;
	
	@Key
	private User user;
	
	@Key
	private User referredUser;
	
	@Key
	private String type;

	public User getUser() {
		return user;
	}
	
	@Override
	public Invitation set(String fieldName, Object value) {
		return (Invitation) super.set(fieldName, value);
	}

	@Override
	public Invitation clone() {
		return (Invitation) super.clone();
	}

}
