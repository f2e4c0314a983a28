/*
 * Holds two JSON values: friendsOnFacebook as a LocalizedText object and friendsOnSwapit as a list
 * of User records. Each getter returns null when its key is missing from the JSON, so callers
 * check before they use the value.
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class Friends extends GenericJson {

	/**
	 * Typed as LocalizedText, so the keys of this JSON object go into that object's generic map
	 * instead of into declared fields.
	 */
	@Key
	private LocalizedText friendsOnFacebook;
	
	@Key
	private List<User> friendsOnSwapit;

	static {
		// Caches the null placeholder instance for the item type
		Data.nullOf(User.class);
	}

	public LocalizedText getFriendsOnFacebook() {
		return friendsOnFacebook;
	}

	public List<User> getFriendsOnSwapit() {
		return friendsOnSwapit;
	}
	
	@Override
	public Friends set(String fieldName, Object value) {
		return (Friends) super.set(fieldName, value);
	}

	@Override
	public Friends clone() {
		return (Friends) super.clone();
	}

}
