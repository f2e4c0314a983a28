package backend;

// Stand-in for the app backend's post/v1 Endpoints service (client: la.swapit.postapi.PostApi,
// reached by the app as the missing backend.api.BackendApi): posts, the nearby and text search
// lists, likes, visits, comments, buyers' requests and the owner's marks on them, update
// subscriptions, featuring, translation (through Translator), Facebook shares, buyer chat threads
// and escrow payments with their wallet and payouts, and the post import.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PostService {

    static final List<String> POST_STATES = Arrays.asList("ACTIVE", "SOLD", "INACTIVE");
    /** How long the FEATURED premium feature keeps a post featured. */
    static final long FEATURED_MILLIS = 7L * 24 * 3600 * 1000;
    /** Escrow fees: the buyer pays nothing on top, the seller gives up this share of the price. */
    static final double BUYER_FEE = 0, SELLER_FEE = 0.05;
    /** Who may run each escrow action, and the state it leads to. */
    static final Map<String, String> ACTOR = new HashMap<String, String>(), RESULT = new HashMap<String, String>();

    static {
        String[][] table = {
                {"RELEASE_ITEM", "SELLER", "RELEASED"}, {"CANCEL_HOLD_SELLER", "SELLER", "CANCELLED"},
                {"RECEIVE_ITEM", "BUYER", "RECEIVED"}, {"CANCEL_HOLD_BUYER", "BUYER", "CANCELLED"},
                {"DISPUTE", "BUYER", "DISPUTED"}, {"END_HOLD_EXPIRY", "NONE", "CANCELLED"},
                {"END_PROTECTION_EXPIRY", "NONE", "RECEIVED"}, {"CANCEL_DISPUTE", "NONE", "CANCELLED"},
                {"CHARGE_DISPUTE", "NONE", "CHARGED"}};
        for (String[] row : table) {
            ACTOR.put(row[0], row[1]);
            RESULT.put(row[0], row[2]);
        }
    }

    private final Store store;

    PostService(Store store) {
        this.store = store;
    }

    JsonElement handle(final Api.Req r) {
        switch (r.method + " " + r.path) {
            case "POST create":
                return create(r);
            case "POST create/upload": {
                Store.Post post = ownPost(r, r.needLong("id"));
                return Api.obj("value", BackendServer.uploadUrl(store, r, "post", post.id));
            }
            case "GET get":
                return store.postJson(store.post(r.needLong("id")), r);
            case "PUT update":
                return update(r);
            case "PUT update/state": {
                Store.Post post = ownPost(r, r.needLong("id"));
                setState(post, r.need("state"));
                return store.postJson(post, r);
            }
            case "DELETE delete": {
                Store.Post post = ownPost(r, r.needLong("id"));
                post.deleted = true;
                store.event("PostsDeleted", 1, null);
                return null;
            }
            case "GET posts/cursor":
                return list(r, null);
            case "POST posts/search/cursor":
                return list(r, r.need("search_term"));
            case "GET posts/user":
                return userPosts(r);
            case "GET posts/likes":
                return likes(r);
            case "POST like":
                return like(r);
            case "GET comments": {
                Store.Post post = store.post(r.needLong("id"));
                List<JsonElement> items = new ArrayList<JsonElement>();
                for (Store.Comment comment : post.comments) items.add(store.commentJson(comment, r));
                return Api.items(items);
            }
            case "POST comment/add":
                return addComment(r);
            case "GET comment":
                return store.commentJson(comment(store.post(r.needLong("post_id")), r.needLong("comment_id")), r);
            case "DELETE deleteCommentByCode": {
                Store.User me = r.activeUser();
                r.need("code");
                Store.Post post = store.post(r.needLong("id"));
                Store.Comment comment = comment(post, r.needLong("comment_id"));
                if (me.id != comment.userId && me.id != post.ownerId) throw new Api.Error(403, "Not your comment or post");
                post.comments.remove(comment);
                return null;
            }
            case "POST interest/change": {
                Store.User me = r.activeUser();
                Store.Post post = store.post(r.needLong("id"));
                boolean interested = Boolean.parseBoolean(r.need("interested"));
                if (post.ownerId == me.id) throw new Api.Error(400, "Cannot request your own post");
                Store.Deal deal = store.deal(post.id, me.id, interested);
                if (deal != null) deal.requested = interested;
                return store.postSaleJson(post, me.id, r, null);
            }
            case "GET requests/post": {
                // The owner gets every request, anyone else only his own.
                Store.User me = r.user();
                Store.Post post = store.post(r.needLong("id"));
                List<JsonElement> items = new ArrayList<JsonElement>();
                for (Store.Deal deal : store.deals.values()) {
                    if (deal.postId == post.id && deal.requested && (me.id == post.ownerId || me.id == deal.buyerId)) {
                        items.add(store.postSaleJson(post, deal.buyerId, r, null));
                    }
                }
                return Api.items(items);
            }
            case "POST request/mark": {
                Store.Post post = ownPost(r, r.needLong("id"));
                Store.Deal deal = store.deal(post.id, r.needLong("user_id"), false);
                if (deal == null || !deal.requested) throw new Api.Error(404, "No request of this user on this post");
                String state = r.need("marked_state");
                if (!Arrays.asList("NO_STATE", "POTENTIAL", "UNLIKELY").contains(state)) throw new Api.Error(400, "Unknown marked state: " + state);
                deal.markedState = state;
                return store.postSaleJson(post, deal.buyerId, r, null);
            }
            case "GET request": {
                Store.Post post = store.post(r.needLong("post_id"));
                long buyerId = r.needLong("user_id");
                store.user(buyerId);
                checkParty(r, post, buyerId);
                return store.postSaleJson(post, buyerId, r, null);
            }
            case "GET shares/post": {
                Store.Post post = store.post(r.needLong("id"));
                List<JsonElement> items = new ArrayList<JsonElement>();
                for (Store.Share share : store.shares) {
                    if (share.postId == post.id && share.userId == r.user().id) items.add(shareJson(share));
                }
                return Api.items(items);
            }
            case "POST shares/add":
                return addShare(r);
            case "GET posts/import":
                return imports(r);
            case "POST message/send":
                return send(r);
            case "GET message/history": {
                Store.Post post = store.post(r.needLong("id"));
                long buyerId = r.needLong("post_user_id");
                checkParty(r, post, buyerId);
                Store.Deal deal = store.deal(post.id, buyerId, false);
                if (deal == null) throw new Api.Error(404, "No messages between this buyer and post");
                return store.threadJson(deal, r);
            }
            case "GET message/histories":
                return threads(r);
            case "GET swapitpayment/pre":
                return prePayment(r);
            case "POST swapitpayment/create":
                return createPayment(r);
            case "POST swapitpayment/action":
                return paymentAction(r);
            case "GET swapitpayment/balance": {
                Store.User me = r.user();
                return Api.obj("balance", Api.round2(me.balance), "currencyCode", me.walletCurrency);
            }
            case "POST swapitpayment/payout":
                return payout(r);
            case "GET swapitpayments":
                return payments(r);
            case "POST visit": {
                Store.User me = r.user();
                Store.Post post = store.post(r.needLong("id"));
                post.visits++;
                store.event("Visits", 1, null);
                if (post.visitors.add(me.id)) store.event("UniqueVisits", 1, null);
                return visitStats(post);
            }
            case "PUT subscription/update": {
                Store.User me = r.user();
                Store.Post post = store.post(r.needLong("id"));
                if (Boolean.parseBoolean(r.need("subscribe"))) post.subscribers.add(me.id);
                else post.subscribers.remove(me.id);
                return null;
            }
            case "POST feature": {
                // As BackendServer.featurePosts does for a seller's posts
                Store.Post post = ownPost(r, r.needLong("id"));
                if (!post.premium.contains("FEATURED")) post.premium.add("FEATURED");
                post.featuredUntil = System.currentTimeMillis() + FEATURED_MILLIS;
                return null;
            }
            case "POST translate":
                return Translator.post(store, r);
            case "POST message/translate":
                return Translator.message(store, r);
            default:
                throw new Api.Error(404, "No method " + r.method + " post/v1/" + r.path);
        }
    }

    /** Stores a post; also used to seed posts at start. */
    Store.Post createPost(Store.User owner, String title, String description, double price, String currency,
                          String category, String condition, String language, List<String> premium, List<Store.Place> locations) {
        if (locations.isEmpty()) throw new Api.Error(400, "A post needs at least one location");
        Store.Post post = new Store.Post();
        post.id = store.newId();
        post.ownerId = owner.id;
        post.created = System.currentTimeMillis();
        post.title = title;
        post.description = description;
        post.price = price;
        post.currency = currency;
        post.category = category == null ? "OTHER" : category;
        post.condition = condition;
        post.language = language;
        post.locations = locations;
        post.latitude = locations.get(0).latitude;
        post.longitude = locations.get(0).longitude;
        post.neighborhood = locations.get(0).neighborhood;
        setPremium(post, premium);
        store.posts.put(post.id, post);
        store.event("Posts", 1, null);
        store.event("PostsValue", price, currency);
        return post;
    }

    private JsonElement create(Api.Req r) {
        Store.User me = r.activeUser();
        JsonObject body = r.json();
        List<Store.Place> locations = new ArrayList<Store.Place>();
        if (body.has("locations") && body.get("locations").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("locations")) {
                JsonObject json = element.getAsJsonObject();
                Store.Place place = new Store.Place();
                place.id = store.newId();
                place.updated = System.currentTimeMillis();
                place.latitude = Api.number(json, "latitude");
                place.longitude = Api.number(json, "longitude");
                if (place.latitude == null || place.longitude == null) throw new Api.Error(400, "Location without coordinates");
                // The owner type the app sent (a user's home or work, or the post's own place);
                // the edit form matches its rows on it.
                place.type = Api.string(json, "type") == null ? "POST" : Api.string(json, "type");
                place.context = Api.string(json, "context");
                place.name = Api.string(json, "name");
                place.description = Api.string(json, "description");
                place.neighborhood = Api.string(json, "neighborhood");
                place.countryCode = Api.string(json, "countryCode");
                locations.add(place);
            }
        }
        Store.Post post = createPost(me, r.need("title"), r.need("description"), r.needDbl("price"), r.str("currency_code"),
                r.str("category"), r.str("condition"), r.str("language"), r.list("premium_features"), locations);
        return store.postJson(post, r);
    }

    private JsonElement update(Api.Req r) {
        Store.Post post = ownPost(r, r.needLong("id"));
        if (r.str("title") != null) post.title = r.str("title");
        if (r.str("description") != null) post.description = r.str("description");
        if (r.str("price") != null) post.price = r.needDbl("price");
        if (r.str("language") != null) post.language = r.str("language");
        if (r.str("condition") != null) post.condition = r.str("condition");
        if (r.str("category") != null) post.category = r.str("category");
        if (r.str("currency_code") != null) post.currency = r.str("currency_code");
        if (r.query.containsKey("premium_features")) setPremium(post, r.list("premium_features"));
        if (r.str("state") != null) setState(post, r.str("state"));
        return store.postJson(post, r);
    }

    private void setPremium(Store.Post post, List<String> premium) {
        if (premium.contains("FEATURED") && !post.premium.contains("FEATURED")) {
            post.featuredUntil = System.currentTimeMillis() + FEATURED_MILLIS;
        }
        post.premium = new ArrayList<String>(premium);
    }

    private void setState(Store.Post post, String state) {
        if (!POST_STATES.contains(state)) throw new Api.Error(400, "Unknown post state: " + state);
        if ("SOLD".equals(state) && !"SOLD".equals(post.state)) {
            store.event("PostsSold", 1, null);
            store.event("PostsSoldValue", post.price, post.currency);
        }
        post.state = state;
    }

    /** A post the caller owns (or any post, for an admin). */
    private Store.Post ownPost(Api.Req r, long id) {
        Store.User me = r.activeUser();
        Store.Post post = store.post(id);
        if (post.ownerId != me.id && !store.isAdmin(me)) throw new Api.Error(403, "Not your post");
        return post;
    }

    /** The caller must be the post's owner or this buyer (or an admin). */
    private void checkParty(Api.Req r, Store.Post post, long buyerId) {
        Store.User me = r.user();
        if (me.id != post.ownerId && me.id != buyerId && !store.isAdmin(me)) throw new Api.Error(403, "Not a party of this post");
    }

    private JsonElement list(final Api.Req r, String term) {
        final double lat = r.needDbl("lat"), lon = r.needDbl("lon");
        List<String> states = r.list("included_states").isEmpty() ? Collections.singletonList("ACTIVE") : r.list("included_states");
        List<String> categories = r.list("categories");
        String seller = r.str("seller_filter");
        boolean featuredOnly = Boolean.TRUE.equals(r.bool("featured_only"));
        boolean withImports = !Boolean.FALSE.equals(r.bool("include_imports"));
        String[] words = term == null ? new String[0] : term.toLowerCase().trim().split("\\s+");
        long now = System.currentTimeMillis();
        List<Store.Post> found = new ArrayList<Store.Post>();
        for (Store.Post post : store.posts.values()) {
            if (post.deleted || !states.contains(post.state)) continue;
            if (!categories.isEmpty() && !categories.contains(post.category)) continue;
            if ("EVERYONE_ELSE".equals(seller) && r.caller != null && post.ownerId == r.caller.id) continue;
            if ("FOLLOWING".equals(seller) && !store.follows(r.user().id, post.ownerId)) continue;
            if (featuredOnly && post.featuredUntil <= now) continue;
            if (!withImports && post.imported) continue;
            String text = (post.title + " " + post.description).toLowerCase();
            boolean matches = true;
            for (String word : words) matches &= text.contains(word);
            if (matches) found.add(post);
        }
        if ("DATE".equals(r.str("sorting"))) {
            sortNewest(found);
        } else {
            Collections.sort(found, new Comparator<Store.Post>() {
                @Override
                public int compare(Store.Post a, Store.Post b) {
                    return Double.compare(Api.distance(lat, lon, a.latitude, a.longitude), Api.distance(lat, lon, b.latitude, b.longitude));
                }
            });
        }
        return page(found, r, 20);
    }

    private JsonElement userPosts(Api.Req r) {
        long userId = r.needLong("id");
        store.user(userId);
        List<Store.Post> found = new ArrayList<Store.Post>();
        for (Store.Post post : store.posts.values()) {
            if (!post.deleted && post.ownerId == userId) found.add(post);
        }
        sortNewest(found);
        return page(found, r, 100);
    }

    private JsonElement likes(Api.Req r) {
        final long me = r.user().id;
        List<Store.Post> found = new ArrayList<Store.Post>();
        for (Store.Post post : store.posts.values()) {
            if (!post.deleted && post.likes.containsKey(me)) found.add(post);
        }
        Collections.sort(found, new Comparator<Store.Post>() {
            @Override
            public int compare(Store.Post a, Store.Post b) {
                return Long.compare(b.likes.get(me), a.likes.get(me));
            }
        });
        return page(found, r, 50);
    }

    private JsonElement like(Api.Req r) {
        Store.User me = r.user();
        Store.Post post = store.post(r.needLong("id"));
        boolean like = Boolean.parseBoolean(r.need("like"));
        if (like && !post.likes.containsKey(me.id)) {
            post.likes.put(me.id, System.currentTimeMillis());
            post.subscribers.add(me.id);
            store.event("Likes", 1, null);
        } else if (!like && post.likes.remove(me.id) != null) {
            store.event("Likes", -1, null);
        }
        return visitStats(post);
    }

    /** The post's likes and visits (model.VisitStats), as like and visit answer them. */
    private static JsonElement visitStats(Store.Post post) {
        return Api.obj("countLikes", post.likes.size(), "countUniqueVisits", post.visitors.size(), "countVisits", post.visits);
    }

    private JsonElement addComment(Api.Req r) {
        Store.User me = r.activeUser();
        Store.Post post = store.post(r.needLong("id"));
        String text = r.need("text");
        if (text.trim().isEmpty()) throw new Api.Error(400, "Empty comment");
        Store.Comment comment = new Store.Comment();
        comment.id = store.newId();
        comment.postId = post.id;
        comment.userId = me.id;
        comment.created = System.currentTimeMillis();
        comment.text = text;
        post.comments.add(comment);
        store.event("Comments", 1, null);
        return store.commentJson(comment, r);
    }

    private static Store.Comment comment(Store.Post post, long id) {
        for (Store.Comment comment : post.comments) {
            if (comment.id == id) return comment;
        }
        throw new Api.Error(404, "Comment not found: " + id);
    }

    private JsonElement imports(Api.Req r) {
        Store.User me = r.user();
        if (!store.isAdmin(me)) throw new Api.Error(403, "Admins only");
        List<String> states = r.list("included_states");
        List<Store.Post> found = new ArrayList<Store.Post>();
        for (Store.Post post : store.posts.values()) {
            if (post.imported && !post.deleted && (states.isEmpty() || states.contains(post.state))) found.add(post);
        }
        sortNewest(found);
        return page(found, r, 50);
    }

    private JsonElement send(Api.Req r) {
        Store.User me = r.activeUser();
        Store.Post post = store.post(r.needLong("id"));
        long buyerId = r.needLong("post_user_id");
        String text = r.need("message");
        if (text.trim().isEmpty()) throw new Api.Error(400, "Empty message");
        if (buyerId == post.ownerId) throw new Api.Error(400, "The seller cannot be the buyer");
        store.user(buyerId);
        if (me.id != post.ownerId && me.id != buyerId) throw new Api.Error(403, "Not a party of this post");
        Store.Deal deal = store.deal(post.id, buyerId, true);
        Store.Message message = store.addMessage(deal, me.id, "USER", "DEFAULT", text, null);
        return store.messageJson(deal, message, r, true);
    }

    private JsonElement threads(final Api.Req r) {
        Store.User me = r.user();
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (Store.Deal deal : store.deals.values()) {
            Store.Post post = store.posts.get(deal.postId);
            if (!post.deleted && !deal.messages.isEmpty() && (deal.buyerId == me.id || post.ownerId == me.id)) {
                items.add(store.threadJson(deal, r));
            }
        }
        return Api.items(items);
    }

    private Store.Post payablePost(Api.Req r, Store.User buyer) {
        Store.Post post = store.post(r.needLong("id"));
        if (post.ownerId == buyer.id) throw new Api.Error(400, "Cannot pay for your own post");
        if (!store.paymentEnabled(post, buyer.id)) throw new Api.Error(409, "This post cannot be paid for now");
        return post;
    }

    private JsonElement prePayment(Api.Req r) {
        Store.User me = r.activeUser();
        Store.Post post = payablePost(r, me);
        store.deal(post.id, me.id, true);
        JsonObject preview = Api.obj("price", post.price, "currencyCode", post.currency,
                "chargeFromAmount", Api.round2(post.price * BUYER_FEE), "chargeToAmount", Api.round2(post.price * SELLER_FEE),
                "fee", Api.round2(post.price * BUYER_FEE), "postId", post.id, "postUserId", me.id,
                "actions", Collections.singletonList("PAY"));
        return store.postSaleJson(post, me.id, r, preview);
    }

    private JsonElement createPayment(Api.Req r) {
        Store.User me = r.activeUser();
        r.need("token_type");
        if (r.need("token").isEmpty()) throw new Api.Error(400, "Empty payment token");
        Store.Post post = payablePost(r, me);
        Store.Sale sale = new Store.Sale();
        sale.id = store.newId();
        sale.postId = post.id;
        sale.buyerId = me.id;
        sale.created = System.currentTimeMillis();
        sale.price = post.price;
        sale.currency = post.currency;
        sale.chargeFrom = Api.round2(post.price * BUYER_FEE);
        sale.chargeTo = Api.round2(post.price * SELLER_FEE);
        sale.tokenType = r.str("token_type");
        sale.token = r.str("token");
        store.sales.put(sale.id, sale);
        addState(sale, me, "PAY", "HELD");
        return store.saleJson(sale, r, true);
    }

    private JsonElement paymentAction(Api.Req r) {
        Store.User me = r.user();
        Store.Sale sale = store.sales.get(r.needLong("payment_id"));
        if (sale == null) throw new Api.Error(404, "Payment not found");
        String action = r.need("action");
        String state = sale.history.get(0).state;
        List<String> next = Store.NEXT_ACTIONS.get(state);
        if (next == null || !next.contains(action)) throw new Api.Error(400, action + " is not possible in state " + state);
        String actor = ACTOR.get(action);
        long sellerId = store.posts.get(sale.postId).ownerId;
        boolean allowed = "BUYER".equals(actor) ? me.id == sale.buyerId
                : "SELLER".equals(actor) ? me.id == sellerId : store.isAdmin(me);
        if (!allowed) throw new Api.Error(403, action + " is not yours to take");
        String result = RESULT.get(action);
        addState(sale, me, action, result);
        if ("RECEIVED".equals(result)) addState(sale, me, "CHARGE", "CHARGED");
        if ("CANCELLED".equals(result)) addState(sale, me, "REFUND", "REFUNDED");
        return store.saleJson(sale, r, true);
    }

    /** Appends a state, posts it as a PAYMENT message in the buyer's thread, and settles a charge. */
    private void addState(Store.Sale sale, Store.User actor, String action, String state) {
        Store.SaleState entry = new Store.SaleState();
        entry.id = store.newId();
        entry.created = System.currentTimeMillis();
        entry.action = action;
        entry.state = state;
        sale.history.add(0, entry);
        sale.updated = entry.created;
        Store.Post post = store.posts.get(sale.postId);
        if ("CHARGED".equals(state)) {
            Store.User seller = store.user(post.ownerId);
            seller.balance += sale.price - sale.chargeTo;
            seller.walletCurrency = sale.currency;
            setState(post, "SOLD");
        }
        List<String> next = Store.NEXT_ACTIONS.get(state);
        JsonArray nextActions = (JsonArray) Api.value(next == null ? Collections.<String>emptyList() : next);
        JsonObject data = new JsonObject();
        data.addProperty("payment_id", sale.id);
        data.addProperty("state", state);
        data.addProperty("action", action);
        data.addProperty("post_price", sale.price);
        data.addProperty("post_currency_code", sale.currency);
        data.add("next_actions", nextActions);
        JsonObject wrapper = new JsonObject();
        wrapper.add("data", data);
        store.addMessage(store.deal(sale.postId, sale.buyerId, true), actor.id, "SYSTEM", "PAYMENT", action, wrapper.toString());
    }

    private JsonElement payout(Api.Req r) {
        Store.User me = r.activeUser();
        double amount = r.needDbl("amount");
        String currency = r.need("currency_code");
        if (amount <= 0 || amount > Api.round2(me.balance)) throw new Api.Error(400, "Amount must be above 0 and at most the balance");
        if (me.walletCurrency != null && !me.walletCurrency.equals(currency)) throw new Api.Error(400, "The wallet holds " + me.walletCurrency);
        Store.Payout payout = new Store.Payout();
        payout.id = store.newId();
        payout.userId = me.id;
        payout.created = System.currentTimeMillis();
        payout.amount = amount;
        payout.currency = currency;
        payout.name = r.need("name");
        payout.address = r.need("address");
        store.payouts.add(payout);
        me.balance -= amount;
        return Api.obj("address", payout.address, "amount", payout.amount, "created", Api.date(payout.created),
                "currencyCode", payout.currency, "id", payout.id, "name", payout.name, "paidOut", false,
                "user", store.userJson(me, r), "userId", me.id);
    }

    private JsonElement addShare(Api.Req r) {
        Store.User me = r.activeUser();
        Store.Post post = store.post(r.needLong("id"));
        String type = r.need("type");
        if (!"FB_TIMELINE".equals(type) && !"FB_GROUP".equals(type)) throw new Api.Error(400, "Unknown share type: " + type);
        Store.Share share = new Store.Share();
        share.id = store.newId();
        share.postId = post.id;
        share.userId = me.id;
        share.created = System.currentTimeMillis();
        share.profileId = r.need("profile_id");
        share.messageId = r.need("message_id");
        share.type = type;
        share.typeId = r.str("type_id");
        share.typeName = r.str("type_name");
        store.shares.add(share);
        store.event("FB_GROUP".equals(type) ? "SharesFBGroups" : "SharesFBTimeline", 1, null);
        return shareJson(share);
    }

    private static JsonObject shareJson(Store.Share s) {
        return Api.obj("created", Api.date(s.created), "id", s.id, "messageId", s.messageId,
                "type", s.type, "typeId", s.typeId, "typeName", s.typeName);
    }

    /** The caller's payments as buyer or seller, newest first. */
    private JsonElement payments(final Api.Req r) {
        Store.User me = r.user();
        List<Store.Sale> found = new ArrayList<Store.Sale>();
        for (Store.Sale sale : store.sales.values()) {
            if (sale.buyerId == me.id || store.posts.get(sale.postId).ownerId == me.id) found.add(0, sale);
        }
        return Api.page(found, r, 20, new Api.Render<Store.Sale>() {
            @Override
            public JsonElement json(Store.Sale sale) {
                return store.saleJson(sale, r, true);
            }
        });
    }

    private static void sortNewest(List<Store.Post> posts) {
        Collections.sort(posts, new Comparator<Store.Post>() {
            @Override
            public int compare(Store.Post a, Store.Post b) {
                return Long.compare(b.id, a.id);
            }
        });
    }

    private JsonObject page(List<Store.Post> posts, final Api.Req r, int defaultLimit) {
        return Api.page(posts, r, defaultLimit, new Api.Render<Store.Post>() {
            @Override
            public JsonElement json(Store.Post post) {
                return store.postJson(post, r);
            }
        });
    }
}
