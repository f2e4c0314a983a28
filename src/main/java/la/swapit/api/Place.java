/*
 * Holds a place record parsed from JSON, with an id, country code, type, name, description,
 * context, neighborhood, coordinates and a last-updated time. Every field has a getter and no
 * setter, so values change only through parsing or the inherited set.
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public final class Place extends GenericJson {

	@JsonString
	@Key
	private Long id;
	
	@Key
	private String countryCode;
	
	@Key
	private String type;
	
	@Key
	private String name;
	
	@Key
	private String description;
	
	@Key
	private String context;
	
	@Key
	private String neighborhood;
	
	/**
	 * The coordinates are boxed Doubles, so they are null when the key is missing. Unboxing them
	 * into a double at that point throws NullPointerException.
	 */
	@Key
	private Double latitude;
	
	@Key
	private Double longitude;
	
	@Key
	private DateTime lastUpdated;

	public Long getId() {
		return id;
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	
	public String getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getContext() {
		return context;
	}
	
	public String getNeighborhood() {
		return neighborhood;
	}
	
	public Double getLatitude() {
		return latitude;
	}
	
	public Double getLongitude() {
		return longitude;
	}
	
	public DateTime getLastUpdated() {
		return lastUpdated;
	}

	@Override
	public Place set(String fieldName, Object value) {
		return (Place) super.set(fieldName, value);
	}

	@Override
	public Place clone() {
		return (Place) super.clone();
	}
}
