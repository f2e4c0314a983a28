/*
 * Holds one page of a paged banner listing parsed from JSON: items holds the banners and
 * nextPageToken holds the token for the page that follows. The token has no getter here and is
 * read with get("nextPageToken").
 */
package la.swapit.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class BannerPage extends GenericJson {

	@Key
	private String nextPageToken;
	
	@Key
	private List<Banner> items;

	public List<Banner> getItems() {
		return items;
	}

	@Override
	public BannerPage set(String fieldName, Object value) {
		return (BannerPage) super.set(fieldName, value);
	}

	@Override
	public BannerPage clone() {
		return (BannerPage) super.clone();
	}

}
