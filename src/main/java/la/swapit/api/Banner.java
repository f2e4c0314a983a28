/*
 * Holds one banner record mapped to and from JSON by the google-http-client library. Each @Key
 * field maps to the JSON key with the same name, and any other key is kept in the inherited
 * generic map. Every setter returns this instance so that calls can be chained, as in new
 * Banner().setId(a).setCtaUri(b).
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public final class Banner extends GenericJson {

	@Key
	private String id;
	
	@Key
	private DateTime startDate;
	
	@Key
	private DateTime endDate;
	
	/**
	 * The image address is a LocalizedText object rather than a plain string, so its value sits in
	 * that object's own keys; ctaUri below is a plain string.
	 */
	@Key
	private LocalizedText imgUrl;

	@Key
	private LocalizedText title;
	
	@Key
	private LocalizedText content;

	@Key
	private LocalizedText ctaLabel;
	
	@Key
	private String ctaUri;

	public LocalizedText getContent() {
		return content;
	}

	public Banner setContent(LocalizedText content) {
		this.content = content;
		return this;
	}

	public LocalizedText getCtaLabel() {
		return ctaLabel;
	}

	public Banner setCtaLabel(LocalizedText ctaLabel) {
		this.ctaLabel = ctaLabel;
		return this;
	}

	public String getCtaUri() {
		return ctaUri;
	}

	public Banner setCtaUri(String ctaUri) {
		this.ctaUri = ctaUri;
		return this;
	}

	public DateTime getEndDate() {
		return endDate;
	}

	public Banner setEndDate(DateTime endDate) {
		this.endDate = endDate;
		return this;
	}

	public String getId() {
		return id;
	}

	public Banner setId(String id) {
		this.id = id;
		return this;
	}

	public LocalizedText getImgUrl() {
		return imgUrl;
	}

	public Banner setImgUrl(LocalizedText imgUrl) {
		this.imgUrl = imgUrl;
		return this;
	}

	public DateTime getStartDate() {
		return startDate;
	}

	public Banner setStartDate(DateTime startDate) {
		this.startDate = startDate;
		return this;
	}

	public LocalizedText getTitle() {
		return title;
	}

	public Banner setTitle(LocalizedText title) {
		this.title = title;
		return this;
	}

	@Override
	public Banner set(String fieldName, Object value) {
		return (Banner) super.set(fieldName, value);
	}

	/**
	 * Returns a deep copy made by the library, cast back to Banner.
	 */
	@Override
	public Banner clone() {
		return (Banner) super.clone();
	}

}
