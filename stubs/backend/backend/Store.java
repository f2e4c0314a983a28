package backend;

// Stand-in for the app backend's datastore: everything the post, user and statistic services
// keep, held in memory, plus the JSON shapes of the app's models (la.swapit.model, la.swapit.api,
// la.swapit.statistic.model) rendered from it. Callers hold the store's lock.

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final class User {
        long id;
        long created;
        String email, name, tinyId, state = "ACTIVE", deviceId, regId, language, platform;
        String originalImageUrl, thumbImageUrl;
        List<String> languages = new ArrayList<String>();
        int locationProximity = 2000;
        boolean newPostNotificationEnabled = true, newsletterEnabled = true;
        // confirmed an invitation (invite/confirm)
        boolean referred;
        final List<Place> places = new ArrayList<Place>();
        final List<Alert> alerts = new ArrayList<Alert>();
        final List<Purchase> purchases = new ArrayList<Purchase>();
        final List<String[]> invitations = new ArrayList<String[]>();
        Place current;
        double balance;
        String walletCurrency;
    }

    /** A saved place of a user (api.Place) or a location of a post (model.Location2). */
    static final class Place {
        long id, updated;
        Double latitude, longitude;
        String type, context, name, description, neighborhood, countryCode;
    }

    static final class Alert {
        long id, userId, created;
        String term;
        int radius;
    }

    static final class Post {
        long id, ownerId, created, featuredUntil;
        String title, description, category, condition, currency, language, neighborhood, state = "ACTIVE";
        double price, latitude, longitude;
        List<String> premium = new ArrayList<String>();
        List<Place> locations = new ArrayList<Place>();
        List<String> images = new ArrayList<String>(), thumbs = new ArrayList<String>();
        List<int[]> sizes = new ArrayList<int[]>();
        boolean imported, deleted;
        final Map<Long, Long> likes = new LinkedHashMap<Long, Long>();
        final Set<Long> subscribers = new HashSet<Long>();
        int visits;
        final Set<Long> visitors = new HashSet<Long>();
        final List<Comment> comments = new ArrayList<Comment>();
    }

    /** A comment on a post (model.Comment). */
    static final class Comment {
        long id, postId, userId, created;
        String text;
    }

    static final class Follow {
        long follower, followed, created;
    }

    /** One buyer's relation to one post (model.PostSale): the chat thread and its payments. */
    static final class Deal {
        long id, postId, buyerId, created;
        String markedState = "NO_STATE";
        /** The buyer asked for the post (interest/change); the owner lists and marks these. */
        boolean requested;
        final List<Message> messages = new ArrayList<Message>();
    }

    static final class Message {
        long id, senderId, created;
        Long prevId;
        String sender, type, text, data;
        /** language -> the message in it */
        final JsonObject translations = new JsonObject();
    }

    static final class Sale {
        long id, postId, buyerId, created, updated;
        double price, chargeFrom, chargeTo;
        String currency, tokenType, token;
        /** Newest first, as PaymentStatusActivity reads it. */
        final List<SaleState> history = new ArrayList<SaleState>();
    }

    static final class SaleState {
        long id, created;
        String action, state;
    }

    static final class Payout {
        long id, userId, created;
        double amount;
        String currency, name, address;
    }

    /** A post shared on Facebook (model.Notification of shares/post). */
    static final class Share {
        long id, postId, userId, created;
        String profileId, messageId, type, typeId, typeName;
    }

    static final class Banner {
        JsonObject data;
        long updated;
    }

    static final class Bulletin {
        long id, senderId, created, pushDate;
        String message, subMessage, actionUrl, recipient;
    }

    static final class Product {
        long id, created;
        String sku, type, period, trial;
        List<String> features = new ArrayList<String>();
    }

    static final class Purchase {
        long id, start;
        Long expiry;
        Product product;
        String orderId, token, data;
        // a pass (a reward) held until activated, and one the user has activated
        boolean held, activated;
    }

    static final class Upload {
        String token, kind;
        long targetId;
    }

    static final class Event {
        String kind, currency;
        long time;
        double value;
    }

    /** Escrow states that still take actions, and which actions (PaymentActionUtils names). */
    static final Map<String, List<String>> NEXT_ACTIONS = new HashMap<String, List<String>>();

    static {
        NEXT_ACTIONS.put("HELD", Arrays.asList("RELEASE_ITEM", "CANCEL_HOLD_SELLER", "CANCEL_HOLD_BUYER", "END_HOLD_EXPIRY"));
        NEXT_ACTIONS.put("RELEASED", Arrays.asList("RECEIVE_ITEM", "DISPUTE", "END_PROTECTION_EXPIRY"));
        NEXT_ACTIONS.put("DISPUTED", Arrays.asList("CANCEL_DISPUTE", "CHARGE_DISPUTE"));
    }

    private long lastId = 1000;
    final Set<String> admins = new HashSet<String>();
    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final Map<String, User> usersByEmail = new HashMap<String, User>();
    final Map<Long, Post> posts = new LinkedHashMap<Long, Post>();
    final List<Follow> follows = new ArrayList<Follow>();
    final Map<String, Deal> deals = new LinkedHashMap<String, Deal>();
    final Map<Long, Sale> sales = new LinkedHashMap<Long, Sale>();
    final List<Payout> payouts = new ArrayList<Payout>();
    final List<Share> shares = new ArrayList<Share>();
    final Map<String, Long> coupons = new LinkedHashMap<String, Long>();
    final Map<String, Banner> banners = new LinkedHashMap<String, Banner>();
    final List<Bulletin> bulletins = new ArrayList<Bulletin>();
    final Map<String, Product> products = new LinkedHashMap<String, Product>();
    final Map<String, Upload> uploads = new HashMap<String, Upload>();
    final Map<String, byte[]> images = new HashMap<String, byte[]>();
    final List<Event> events = new ArrayList<Event>();
    // Facebook's side: e-mail of the device account -> Facebook id, names, friend links, groups.
    final Map<String, String> facebookIds = new HashMap<String, String>();
    final Map<String, String> facebookNames = new HashMap<String, String>();
    final Map<String, Set<String>> facebookFriends = new HashMap<String, Set<String>>();
    final Map<String, String> facebookGroupNames = new LinkedHashMap<String, String>();
    final Map<String, Set<String>> facebookGroupMembers = new HashMap<String, Set<String>>();
    // Posts made on Facebook feeds: id, node, message, link.
    final List<String[]> facebookPosts = new ArrayList<String[]>();
    final Map<String, byte[]> facebookPictures = new HashMap<String, byte[]>();
    // The product (sku) of the held pass an inviter gets for each confirmed invitation.
    String inviteReward;
    // Other services the app calls: short links and the beta mailing list.
    final Map<String, String> shortLinks = new LinkedHashMap<String, String>();
    final Map<String, JsonObject> subscribers = new LinkedHashMap<String, JsonObject>();

    long newId() {
        return ++lastId;
    }

    void event(String kind, double value, String currency) {
        Event event = new Event();
        event.kind = kind;
        event.value = value;
        event.currency = currency;
        event.time = System.currentTimeMillis();
        events.add(event);
    }

    boolean isAdmin(User user) {
        return user != null && admins.contains(user.email);
    }

    User user(long id) {
        User user = users.get(id);
        if (user == null) throw new Api.Error(404, "User not found: " + id);
        return user;
    }

    Post post(long id) {
        Post post = posts.get(id);
        if (post == null || post.deleted) throw new Api.Error(404, "Post not found: " + id);
        return post;
    }

    boolean follows(long follower, long followed) {
        for (Follow follow : follows) {
            if (follow.follower == follower && follow.followed == followed) return true;
        }
        return false;
    }

    int countFollows(long userId, boolean followers) {
        int count = 0;
        for (Follow follow : follows) {
            if ((followers ? follow.followed : follow.follower) == userId) count++;
        }
        return count;
    }

    Deal deal(long postId, long buyerId, boolean create) {
        String key = postId + ":" + buyerId;
        Deal deal = deals.get(key);
        if (deal == null && create) {
            deal = new Deal();
            deal.id = newId();
            deal.postId = postId;
            deal.buyerId = buyerId;
            deal.created = System.currentTimeMillis();
            deals.put(key, deal);
            event("Interests", 1, null);
        }
        return deal;
    }

    Sale latestSale(long postId, long buyerId) {
        Sale latest = null;
        for (Sale sale : sales.values()) {
            if (sale.postId == postId && sale.buyerId == buyerId) latest = sale;
        }
        return latest;
    }

    Message addMessage(Deal deal, long senderId, String sender, String type, String text, String data) {
        Message message = new Message();
        message.id = newId();
        message.senderId = senderId;
        message.created = System.currentTimeMillis();
        message.prevId = deal.messages.isEmpty() ? null : deal.messages.get(deal.messages.size() - 1).id;
        message.sender = sender;
        message.type = type;
        message.text = text;
        message.data = data;
        if (deal.messages.isEmpty()) event("ChatInvites", 1, null);
        deal.messages.add(message);
        event("ChatMessages", 1, null);
        return message;
    }

    /** Features bought with purchases still valid now. */
    List<String> features(User user) {
        Set<String> features = new LinkedHashSet<String>();
        for (Purchase purchase : user.purchases) {
            if (valid(purchase)) features.addAll(purchase.product.features);
        }
        return new ArrayList<String>(features);
    }

    static boolean valid(Purchase purchase) {
        return !purchase.held && (purchase.expiry == null || purchase.expiry > System.currentTimeMillis());
    }

    // ---- JSON shapes of the models ----

    static String url(Api.Req r, String path) {
        return path == null ? null : path.startsWith("/") ? r.base + path : path;
    }

    JsonObject userJson(User u, Api.Req r) {
        boolean own = r.caller != null && (r.caller == u || isAdmin(r.caller));
        return Api.obj(
                "countFollowers", countFollows(u.id, true),
                "countFollowing", countFollows(u.id, false),
                "created", Api.date(u.created),
                "email", own ? u.email : null,
                "facebookId", facebookIds.get(u.email),
                "features", features(u),
                "following", r.caller != null && r.caller != u ? follows(r.caller.id, u.id) : null,
                "id", u.id,
                "languages", u.languages,
                "name", u.name,
                "originalImageUrl", url(r, u.originalImageUrl),
                "state", u.state,
                "thumbImageUrl", url(r, u.thumbImageUrl),
                "verified", facebookIds.containsKey(u.email),
                "userAccount", own ? accountJson(u, r) : null);
    }

    JsonObject accountJson(User u, Api.Req r) {
        List<JsonElement> alerts = new ArrayList<JsonElement>();
        for (Alert alert : u.alerts) alerts.add(alertJson(alert));
        List<JsonElement> purchases = new ArrayList<JsonElement>();
        for (Purchase purchase : u.purchases) purchases.add(purchaseJson(purchase));
        List<JsonElement> places = new ArrayList<JsonElement>();
        for (Place place : u.places) places.add(placeJson(place));
        return Api.obj(
                "admin", isAdmin(u),
                "alerts", alerts,
                "email", u.email,
                "features", features(u),
                "id", u.id,
                "inAppProducts", purchases,
                "locationProximity", u.locationProximity,
                "locations", places,
                "newPostNotificationEnabled", u.newPostNotificationEnabled,
                "newsletterEnabled", u.newsletterEnabled,
                "referred", u.referred,
                "tinyId", u.tinyId);
    }

    static JsonObject placeJson(Place p) {
        return Api.obj("id", p.id, "countryCode", p.countryCode, "type", p.type, "name", p.name,
                "description", p.description, "context", p.context, "neighborhood", p.neighborhood,
                "latitude", p.latitude, "longitude", p.longitude, "lastUpdated", Api.date(p.updated));
    }

    static JsonObject alertJson(Alert a) {
        return Api.obj("created", Api.date(a.created), "id", a.id, "radius", a.radius,
                "searchTerm", a.term, "userId", a.userId);
    }

    static JsonObject productJson(Product p) {
        return Api.obj("id", p.id, "provider", "SWAPIT", "sku", p.sku, "type", p.type,
                "trialPeriod", p.trial, "subscriptionPeriod", p.period, "features", p.features,
                "status", "ACTIVE", "created", Api.date(p.created));
    }

    static JsonObject purchaseJson(Purchase p) {
        return Api.obj("expiry", p.expiry == null ? null : Api.date(p.expiry), "id", p.id,
                "orderId", p.orderId, "product", productJson(p.product), "receipt", p.data,
                "start", Api.date(p.start), "state", p.activated ? "ACTIVATED" : "PURCHASED", "token", p.token, "valid", valid(p));
    }

    JsonObject postJson(Post p, Api.Req r) {
        List<JsonElement> locations = new ArrayList<JsonElement>();
        for (Place place : p.locations) locations.add(placeJson(place));
        List<String> images = new ArrayList<String>(), thumbs = new ArrayList<String>();
        for (String image : p.images) images.add(url(r, image));
        for (String thumb : p.thumbs) thumbs.add(url(r, thumb));
        boolean hasCaller = r.caller != null;
        return Api.obj(
                "alreadyLiked", hasCaller ? p.likes.containsKey(r.caller.id) : null,
                "category", p.category,
                "condition", p.condition,
                "countLikes", p.likes.size(),
                "countUniqueVisits", p.visitors.size(),
                "countVisits", p.visits,
                "created", Api.date(p.created),
                "currencyCode", p.currency,
                "description", p.description,
                "featuredUntil", p.featuredUntil > 0 ? Api.date(p.featuredUntil) : null,
                "id", p.id,
                "inputLang", p.language,
                "latitude", p.latitude,
                "locations", locations,
                "longitude", p.longitude,
                "neighborhood", p.neighborhood,
                "originalImageSize", p.sizes.isEmpty() ? new int[]{1, 1} : p.sizes.get(0),
                "originalImageSizes", p.sizes,
                "originalImageUrl", images.isEmpty() ? "" : images.get(0),
                "originalImageUrls", images,
                "premiumFeatures", p.premium,
                "price", p.price,
                "state", p.state,
                "subscribed", hasCaller ? p.subscribers.contains(r.caller.id) : null,
                "thumbImageUrl", thumbs.isEmpty() ? "" : thumbs.get(0),
                "thumbImageUrls", thumbs,
                "title", p.title,
                "user", userJson(user(p.ownerId), r),
                "webUrl", r.base + "/p/" + p.id);
    }

    static JsonObject stateJson(SaleState s) {
        return Api.obj("action", s.action, "created", Api.date(s.created), "id", s.id, "state", s.state);
    }

    JsonObject saleJson(Sale s, Api.Req r, boolean withPostUser) {
        List<JsonElement> history = new ArrayList<JsonElement>();
        for (SaleState state : s.history) history.add(stateJson(state));
        SaleState current = s.history.get(0);
        List<String> next = NEXT_ACTIONS.get(current.state);
        return Api.obj(
                "actions", next == null ? Collections.<String>emptyList() : next,
                "chargeFromAmount", s.chargeFrom,
                "chargeToAmount", s.chargeTo,
                "fee", s.chargeFrom,
                "created", Api.date(s.created),
                "currencyCode", s.currency,
                "currentState", stateJson(current),
                "id", s.id,
                "postId", s.postId,
                "postUser", withPostUser ? postSaleJson(post(s.postId), s.buyerId, r, null) : null,
                "postUserId", s.buyerId,
                "price", s.price,
                "stateHistory", history,
                "updated", Api.date(s.updated));
    }

    /** The PostSale of one buyer on one post; payment is the latest sale unless one is given. */
    JsonObject postSaleJson(Post p, long buyerId, Api.Req r, JsonObject payment) {
        Deal deal = deal(p.id, buyerId, false);
        Sale sale = latestSale(p.id, buyerId);
        if (payment == null && sale != null) payment = saleJson(sale, r, false);
        return Api.obj(
                "chatOpen", deal != null && !deal.messages.isEmpty(),
                "created", deal != null ? Api.date(deal.created) : null,
                "id", buyerId,
                "markedState", deal != null ? deal.markedState : "NO_STATE",
                "payment", payment,
                "paymentEnabled", paymentEnabled(p, buyerId),
                "post", postJson(p, r),
                "postId", p.id,
                "postOwnerId", p.ownerId,
                "state", sale != null ? sale.history.get(0).state : null,
                "user", userJson(user(buyerId), r));
    }

    /** A buyer may pay while the post is for sale and no payment on it is open or charged. */
    boolean paymentEnabled(Post p, long buyerId) {
        if (!"ACTIVE".equals(p.state) || p.price <= 0 || p.ownerId == buyerId) return false;
        for (Sale sale : sales.values()) {
            if (sale.postId == p.id && !"REFUNDED".equals(sale.history.get(0).state)) return false;
        }
        return true;
    }

    JsonObject messageJson(Deal deal, Message m, Api.Req r, boolean withPostUser) {
        return Api.obj(
                "created", Api.date(m.created),
                "id", m.id,
                "message", m.text,
                "messageData", m.data,
                "postUser", withPostUser ? postSaleJson(post(deal.postId), deal.buyerId, r, null) : null,
                "prevMessageId", m.prevId,
                "sender", m.sender,
                "senderId", m.senderId,
                "translations", m.translations,
                "type", m.type);
    }

    JsonObject threadJson(Deal deal, Api.Req r) {
        List<JsonElement> messages = new ArrayList<JsonElement>();
        for (Message message : deal.messages) messages.add(messageJson(deal, message, r, false));
        Post post = posts.get(deal.postId);
        return Api.obj("created", Api.date(deal.created), "id", deal.id, "messages", messages,
                "post", postJson(post, r), "postOwnerId", post.ownerId, "user", userJson(user(deal.buyerId), r));
    }

    JsonObject commentJson(Comment c, Api.Req r) {
        return Api.obj("created", Api.date(c.created), "id", c.id, "postId", c.postId, "text", c.text,
                "user", userJson(user(c.userId), r));
    }

    JsonObject followJson(Follow f, Api.Req r) {
        return Api.obj("created", Api.date(f.created), "followedUser", userJson(user(f.followed), r),
                "followedUserId", f.followed, "user", userJson(user(f.follower), r), "userId", f.follower);
    }
}
