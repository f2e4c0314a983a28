package la.swapit.endpoint.payload;

import com.google.api.client.b.b_2;
import com.google.api.client.c.o;

import java.util.List;

import la.swapit.model.Location2;

public class ItemListPayload extends b_2 {

    @o
    public List<Location2> list;

    /**
     * The no-argument constructor leaves list null until it is assigned.
     */
    public ItemListPayload() {
    }

    /**
     * Stores the given list reference itself, not a copy.
     */
    public ItemListPayload(List<Location2> list) {
        this.list = list;
    }
}
