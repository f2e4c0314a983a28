package backend;

// Stand-in for the translation service behind post/v1's translate and message/translate, which
// can't be had here: it translates nothing, and answers the given text as it is under the target
// language. A message keeps its translations.

import com.google.gson.JsonElement;

import java.util.Collections;

final class Translator {

    private Translator() {
    }

    /** A post's title and description in the language asked (model.Topic). */
    static JsonElement post(Store store, Api.Req r) {
        Store.Post post = store.post(r.needLong("id"));
        r.need("language");
        return Api.obj("description", post.description, "id", post.id, "title", post.title);
    }

    /** A message of a thread, with its translation into the language asked kept on it. */
    static JsonElement message(Store store, Api.Req r) {
        Store.User me = r.user();
        Store.Post post = store.post(r.needLong("id"));
        long buyerId = r.needLong("post_user_id"), messageId = r.needLong("message_id");
        if (me.id != post.ownerId && me.id != buyerId) throw new Api.Error(403, "Not a party of this post");
        Store.Deal deal = store.deal(post.id, buyerId, false);
        for (Store.Message message : deal != null ? deal.messages : Collections.<Store.Message>emptyList()) {
            if (message.id == messageId) {
                message.translations.addProperty(r.need("language"), message.text);
                return store.messageJson(deal, message, r, true);
            }
        }
        throw new Api.Error(404, "Message not found: " + messageId);
    }
}
