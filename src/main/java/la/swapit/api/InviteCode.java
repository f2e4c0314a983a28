/*
 * Holds one invite code parsed from JSON: the code string and its creation time as a DateTime.
 * Each getter returns null when its key is missing from the JSON.
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public final class InviteCode extends GenericJson {

	@Key
	private String code;
	
	@Key
	private DateTime created;

	public String getCode() {
		return code;
	}
	
	public DateTime getCreated() {
		return created;
	}

	@Override
	public InviteCode set(String fieldName, Object value) {
		return (InviteCode) super.set(fieldName, value);
	}

	@Override
	public InviteCode clone() {
		return (InviteCode) super.clone();
	}

}
