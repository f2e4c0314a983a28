/*
 * JSON payload that wraps a list of Location2 values; the Google client library maps the @Key
 * field to and from JSON.
 */
package la.swapit.endpoint.payload;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

import la.swapit.model.Location2;

public class ItemListPayload extends GenericJson {

    @Key
    public List<Location2> list;

    public ItemListPayload() {
    }

    public ItemListPayload(List<Location2> list) {
        this.list = list;
    }
}
