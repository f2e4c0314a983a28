/*
 * Declares no @Key fields, so every key of its JSON object lands in the inherited map and is read
 * with get(name).
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;

public final class LocalizedText extends GenericJson {

	@Override
	public LocalizedText set(String name, Object value) {
		return (LocalizedText) super.set(name, value);
	}

	@Override
	public LocalizedText clone() {
		return (LocalizedText) super.clone();
	}

}
