/*
 * Holds a page of posts plus a next-page token, both exposed through getters. Keys absent from the
 * JSON leave their field null.
 */
package la.swapit.model;

import java.util.List;

public final class PostPage extends com.google.api.client.json.GenericJson {
	@com.google.api.client.util.Key
	private List<Post> items;
	@com.google.api.client.util.Key
	private String nextPageToken;

	public List<Post> getItems() {
		return items;
	}

	/**
	 * Null when the JSON has no nextPageToken key.
	 */
	public String getNextPageToken() {
		return nextPageToken;
	}

	@Override
	public PostPage set(String name, Object value) {
		return (PostPage) super.set(name, value);
	}

	@Override
	public PostPage clone() {
		return (PostPage) super.clone();
	}
}
