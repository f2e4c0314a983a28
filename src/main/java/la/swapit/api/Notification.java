/*
 * Holds a notification record parsed from JSON: a message and submessage, an action URL, a
 * creation time and push time, and the sender both as an id and as a nested User. Chained setters
 * cover only the four text and time fields, and the remaining fields are read or written through
 * the inherited get and set with their JSON key name.
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public final class Notification extends GenericJson {
	
	@JsonString
	@Key
	private Long id;
	
	@Key
	private String actionUrl;
	
	@Key
	private DateTime created;

	@Key
	private String message;
	
	@Key
	private String subMessage;
	
	@JsonString
	@Key
	private Long senderId;

	/**
	 * A nested User object, which the library parses recursively. It is null when the JSON has no
	 * sender key, even if senderId is set.
	 */
	@Key
	private User sender;

	@Key
	private DateTime pushDate;

	public String getActionUrl() {
		return actionUrl;
	}

	public Notification setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
		return this;
	}

	public DateTime getCreated() {
		return created;
	}

	public Notification setCreated(DateTime created) {
		this.created = created;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public Notification setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getSubMessage() {
		return subMessage;
	}

	public Notification setSubMessage(String subMessage) {
		this.subMessage = subMessage;
		return this;
	}

	@Override
	public Notification set(String fieldName, Object value) {
		return (Notification) super.set(fieldName, value);
	}
	
	@Override
	public Notification clone() {
		return (Notification) super.clone();
	}
}
