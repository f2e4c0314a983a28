/*
 * Holds one location record parsed from JSON: a latitude and longitude, the id of the user it
 * belongs to, and its creation time. Each getter returns null when its key is missing from the
 * JSON.
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public final class UserLocation extends GenericJson {

	/**
	 * Boxed Double, so it is null when absent. Unboxing it into a double at that point throws
	 * NullPointerException.
	 */
	@Key
	private Double longitude;
	
	@Key
	private Double latitude;
	
	@JsonString
	@Key
	private Long userId;
	
	@Key
	private DateTime created;

	public DateTime getCreated() {
		return created;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Long getUserId() {
		return userId;
	}

	@Override
	public UserLocation set(String fieldName, Object value) {
		return (UserLocation) super.set(fieldName, value);
	}

	@Override
	public UserLocation clone() {
		return (UserLocation) super.clone();
	}

}
