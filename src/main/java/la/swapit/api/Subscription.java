/*
 * Holds a subscription record parsed from JSON: provider, sku, type, trial and subscription
 * periods, a list of feature strings, status and creation time. Getters cover only part of these
 * fields, and the rest, such as status, are read with get("status").
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

import java.util.List;

public final class Subscription extends GenericJson {

	@JsonString
	@Key
	private Long id;
	
	@Key
	private String provider;
	
	@Key
	private String sku;
	
	@Key
	private String type;
	
	@Key
	private String trialPeriod;
	
	@Key
	private String subscriptionPeriod;
	
	/**
	 * Null when the JSON has no features key, so check for null before iterating.
	 */
	@Key
	private List<String> features;
	
	@Key
	private String status;
	
	@Key
	private DateTime created;

	public String getSku() {
		return sku;
	}
	
	public String getProvider() {
		return provider;
	}
	
	public String getTrialPeriod() {
		return trialPeriod;
	}

	public String getType() {
		return type;
	}

	public List<String> getFeatures() {
		return features;
	}

	@Override
	public Subscription set(String fieldName, Object value) {
		return (Subscription) super.set(fieldName, value);
	}

	@Override
	public Subscription clone() {
		return (Subscription) super.clone();
	}

}
