/*
 * Wraps one string under the JSON key value, so parsing {"value":"abc"} makes getValue() return
 * "abc", and a missing key makes it return null.
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class Value extends GenericJson {

	@Key
	private String value;

	public String getValue() {
		return value;
	}
	
	@Override
	public Value set(String fieldName, Object value) {
		return (Value) super.set(fieldName, value);
	}

	@Override
	public Value clone() {
		return (Value) super.clone();
	}

}
