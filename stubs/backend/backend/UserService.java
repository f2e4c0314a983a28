/*
 * Answers user/v1 requests against the shared in-memory Store. handle builds one key from the
 * request method and path, and each case reads or changes the users, follows, places, purchases,
 * coupons and banners kept there. It answers with JSON built by the Store and Api helpers, or with
 * null when there is no body. A path under admin/ that no case matches goes to admin, which
 * rejects non-admin callers with 403 and then switches again on the same key; a key that neither
 * switch matches gives 404. POST create always answers 401 in this switch, while create and signUp
 * find or make the user by e-mail outside it: a new user takes its name from the part before the @
 * and a tinyId that is its id in base 36. invite/confirm gives the inviter a held pass, and
 * inapppurchase/add activates that pass when its sku and token match.
 */
package backend;

// Stand-in for the app backend's user/v1 Endpoints service (client: la.swapit.api.user.UserApi):
// sign-up, profiles and account settings, follows, linking a Facebook account and merging the user
// who held it, Facebook friends and groups, invitations, saved places,
// search alerts, in-app products and purchases, coupons, and the admin requests (promotions,
// bulletins, coupons, user map, locking users).

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class UserService {

    private final Store store;

    UserService(Store store) {
        this.store = store;
    }

    JsonElement handle(final Api.Req r) {
        switch (r.method + " " + r.path) {
            case "POST create":
                throw new Api.Error(401, "Sign-in needs a valid token");
            case "GET get": {
                Long id = r.lng("id");
                return store.userJson(id == null ? r.user() : store.user(id), r);
            }
            case "PUT update": {
                Store.User me = r.activeUser();
                if (r.str("name") != null && !r.str("name").trim().isEmpty()) me.name = r.str("name").trim();
                if (r.query.containsKey("languages")) me.languages = new ArrayList<String>(r.list("languages"));
                return store.userJson(me, r);
            }
            case "POST create/upload":
                return Api.obj("value", BackendServer.uploadUrl(store, r, "user", r.activeUser().id));
            case "POST notification/register": {
                Store.User me = r.user();
                me.regId = r.need("regId");
                if (r.str("language") != null) me.language = r.str("language");
                if (r.str("platform") != null) me.platform = r.str("platform");
                return null;
            }
            case "GET account":
                return store.accountJson(r.user(), r);
            case "PUT account/update": {
                Store.User me = r.activeUser();
                if (r.lng("location_proximity") != null) me.locationProximity = r.intg("location_proximity", me.locationProximity);
                if (r.bool("newsletter_enabled") != null) me.newsletterEnabled = r.bool("newsletter_enabled");
                if (r.bool("new_post_notification_enabled") != null) me.newPostNotificationEnabled = r.bool("new_post_notification_enabled");
                return store.accountJson(me, r);
            }
            case "POST account/facebook/add": {
                Store.User me = r.activeUser();
                r.need("token");
                Store.User owner = facebookOwner(r.need("profile_id"), me);
                // A Facebook account linked to another user stays theirs; the app then asks to merge.
                if (owner != null) return store.userJson(owner, r);
                store.facebookIds.put(me.email, r.str("profile_id"));
                return store.userJson(me, r);
            }
            case "POST account/merge":
                return merge(r);
            case "POST alert/add":
                return addAlert(r);
            case "DELETE alert/delete": {
                Store.User me = r.user();
                long id = r.needLong("alert_id");
                for (Store.Alert alert : me.alerts) {
                    if (alert.id == id) {
                        me.alerts.remove(alert);
                        return null;
                    }
                }
                throw new Api.Error(404, "Alert not found: " + id);
            }
            case "POST follow":
                return follow(r);
            case "POST unfollow": {
                Store.User me = r.user();
                long id = r.needLong("user_id");
                for (Store.Follow follow : store.follows) {
                    if (follow.follower == me.id && follow.followed == id) {
                        store.follows.remove(follow);
                        store.event("Follows", -1, null);
                        break;
                    }
                }
                return null;
            }
            case "GET following":
                return follows(r, false);
            case "GET followers":
                return follows(r, true);
            case "GET friends":
                return friends(r);
            case "GET groups/facebook":
                return groups(r);
            case "POST invites/add": {
                Store.User me = r.user();
                String type = r.need("type");
                for (String id : r.list("invitation_ids")) me.invitations.add(new String[]{id, type});
                return null;
            }
            case "POST invite/confirm": {
                // The invitee confirms the invitation of the user whose tiny id the invite link names.
                Store.User me = r.activeUser(), inviter = null;
                for (Store.User user : store.users.values()) if (user.tinyId.equals(r.need("id"))) inviter = user;
                if (inviter == null || inviter == me) throw new Api.Error(404, "No inviter: " + r.str("id"));
                if (me.referred) throw new Api.Error(409, "Already referred");
                me.referred = true;
                if (store.products.containsKey(store.inviteReward)) givePass(inviter, store.products.get(store.inviteReward));
                return Api.obj("id", store.newId(), "type", r.need("type"), "userId", inviter.id, "referredUserId", me.id,
                        "updated", Api.date(System.currentTimeMillis()));
            }
            case "POST location/add":
                return addLocation(r);
            case "GET inappproducts": {
                List<JsonElement> items = new ArrayList<JsonElement>();
                for (Store.Product product : store.products.values()) items.add(Store.productJson(product));
                return Api.items(items);
            }
            case "POST inapppurchase/add":
                return addPurchase(r);
            case "POST coupon/check": {
                r.user();
                String code = r.need("code");
                if (!store.coupons.containsKey(code)) throw new Api.Error(404, "Unknown coupon: " + code);
                return Api.obj("code", code, "created", Api.date(store.coupons.get(code)));
            }
            case "GET promotions":
                return promotions(r);
            default:
                if (r.path.startsWith("admin/")) return admin(r);
                throw new Api.Error(404, "No method " + r.method + " user/v1/" + r.path);
        }
    }

    /** The user of this e-mail address, made on first sign-in; used by user/v1/create. */
    Store.User signUp(String email) {
        Store.User user = store.usersByEmail.get(email);
        if (user == null) {
            user = new Store.User();
            user.id = store.newId();
            user.created = System.currentTimeMillis();
            user.email = email;
            user.name = email.substring(0, email.indexOf('@'));
            user.tinyId = Long.toString(user.id, 36);
            store.users.put(user.id, user);
            store.usersByEmail.put(email, user);
            store.event("Users", 1, null);
        }
        return user;
    }

    /** Gives the user a pass of this product (a referral reward), held until activated. */
    void givePass(Store.User user, Store.Product product) {
        Store.Purchase pass = new Store.Purchase();
        pass.id = store.newId();
        pass.start = System.currentTimeMillis();
        pass.product = product;
        pass.orderId = "pass-" + pass.id;
        pass.token = UUID.randomUUID().toString();
        pass.held = true;
        user.purchases.add(pass);
    }

    JsonElement create(Api.Req r, String email) {
        boolean isNew = !store.usersByEmail.containsKey(email);
        Store.User user = signUp(email);
        if (r.str("device_id") != null) user.deviceId = r.str("device_id");
        if (isNew && !r.list("languages").isEmpty()) user.languages = new ArrayList<String>(r.list("languages"));
        return store.userJson(user, new Api.Req(r.method, r.path, r.query, r.body, r.base, user));
    }

    /** The user other than me whose linked Facebook account has this id, or null. */
    private Store.User facebookOwner(String profileId, Store.User me) {
        for (Store.User user : store.users.values()) {
            if (user != me && profileId.equals(store.facebookIds.get(user.email))) return user;
        }
        return null;
    }

    /**
     * The user holding the Facebook account is merged into the caller: that user's posts, places,
     * alerts and purchases become the caller's, and that user is left MERGED.
     */
    private JsonElement merge(Api.Req r) {
        Store.User me = r.activeUser();
        r.need("token");
        if (!"FACEBOOK".equals(r.need("provider"))) throw new Api.Error(400, "Unknown provider: " + r.str("provider"));
        Store.User other = facebookOwner(r.need("provider_id"), me);
        if (other == null) throw new Api.Error(404, "No other user has this Facebook account");
        for (Store.Post post : store.posts.values()) {
            if (post.ownerId == other.id) post.ownerId = me.id;
        }
        for (Store.Alert alert : other.alerts) alert.userId = me.id;
        me.places.addAll(other.places);
        me.alerts.addAll(other.alerts);
        me.purchases.addAll(other.purchases);
        other.places.clear();
        other.alerts.clear();
        other.purchases.clear();
        store.facebookIds.remove(other.email);
        store.facebookIds.put(me.email, r.str("provider_id"));
        other.state = "MERGED";
        return store.userJson(me, r);
    }

    private JsonElement addAlert(Api.Req r) {
        Store.User me = r.user();
        Store.Alert alert = new Store.Alert();
        alert.id = store.newId();
        alert.userId = me.id;
        alert.created = System.currentTimeMillis();
        alert.term = r.need("search_term");
        alert.radius = me.locationProximity;
        me.alerts.add(alert);
        return Store.alertJson(alert);
    }

    private JsonElement follow(Api.Req r) {
        Store.User me = r.user();
        Store.User other = store.user(r.needLong("user_id"));
        if (other == me) throw new Api.Error(400, "You cannot follow yourself");
        for (Store.Follow follow : store.follows) {
            if (follow.follower == me.id && follow.followed == other.id) return store.followJson(follow, r);
        }
        Store.Follow follow = new Store.Follow();
        follow.follower = me.id;
        follow.followed = other.id;
        follow.created = System.currentTimeMillis();
        store.follows.add(follow);
        store.event("Follows", 1, null);
        return store.followJson(follow, r);
    }

    private JsonElement follows(final Api.Req r, boolean followers) {
        long id = r.needLong("id");
        store.user(id);
        List<Store.Follow> found = new ArrayList<Store.Follow>();
        for (Store.Follow follow : store.follows) {
            if ((followers ? follow.followed : follow.follower) == id) found.add(0, follow);
        }
        return Api.page(found, r, 50, new Api.Render<Store.Follow>() {
            @Override
            public JsonElement json(Store.Follow follow) {
                return store.followJson(follow, r);
            }
        });
    }

    /** Facebook id of the caller, or 401 (the app then asks Facebook for the permission). */
    private String facebookId(Api.Req r) {
        String id = store.facebookIds.get(r.user().email);
        if (id == null) throw new Api.Error(401, "No Facebook account linked");
        return id;
    }

    private JsonElement friends(Api.Req r) {
        Set<String> friendIds = store.facebookFriends.get(facebookId(r));
        JsonObject names = new JsonObject();
        List<JsonElement> onSwapit = new ArrayList<JsonElement>();
        for (Store.User user : store.users.values()) {
            String id = store.facebookIds.get(user.email);
            if (id != null && friendIds != null && friendIds.contains(id)) {
                onSwapit.add(store.userJson(user, r));
                String name = store.facebookNames.get(id);
                names.addProperty(id, name == null ? user.name : name);
            }
        }
        return Api.obj("friendsOnFacebook", names, "friendsOnSwapit", onSwapit);
    }

    private JsonElement groups(Api.Req r) {
        String me = facebookId(r);
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (Map.Entry<String, String> group : store.facebookGroupNames.entrySet()) {
            Set<String> members = store.facebookGroupMembers.get(group.getKey());
            if (members.contains(me)) {
                items.add(Api.obj("id", group.getKey(), "name", group.getValue(), "users", (long) members.size()));
            }
        }
        return Api.items(items);
    }

    private JsonElement addLocation(Api.Req r) {
        Store.User me = r.user();
        Long id = r.lng("location_id");
        String type = r.str("type") == null ? "USER" : r.str("type");
        String context = r.str("context");
        Store.Place place = null;
        for (Store.Place saved : me.places) {
            if (id != null ? saved.id == id : "CURRENT".equals(context) && context.equals(saved.context)) place = saved;
        }
        if (id != null && place == null) throw new Api.Error(404, "Location not found: " + id);
        if (place == null) {
            place = new Store.Place();
            place.id = store.newId();
            me.places.add(place);
        }
        place.longitude = r.needDbl("lon");
        place.latitude = r.needDbl("lat");
        place.type = type;
        if (context != null) place.context = context;
        if (r.str("name_or_device_id") != null) place.name = r.str("name_or_device_id");
        if (r.str("description") != null) place.description = r.str("description");
        place.updated = System.currentTimeMillis();
        if ("CURRENT".equals(place.context)) me.current = place;
        return Store.placeJson(place);
    }

    private JsonElement addPurchase(Api.Req r) {
        Store.User me = r.user();
        Store.Product product = store.products.get(r.need("sku"));
        if (product == null) throw new Api.Error(404, "Unknown product: " + r.str("sku"));
        for (Store.Purchase pass : me.purchases) {
            // Activating a held pass: it runs for its product's period from now.
            if (pass.held && pass.product == product && pass.token.equals(r.str("token"))) {
                pass.held = false;
                pass.activated = true;
                pass.start = System.currentTimeMillis();
                pass.expiry = product.period == null ? null : OffsetDateTime.ofInstant(Instant.ofEpochMilli(pass.start), ZoneOffset.UTC)
                        .plus(Period.parse(product.period)).toInstant().toEpochMilli();
                return Store.purchaseJson(pass);
            }
        }
        Store.Purchase purchase = new Store.Purchase();
        purchase.id = store.newId();
        purchase.start = System.currentTimeMillis();
        purchase.product = product;
        purchase.orderId = r.str("order_id");
        purchase.token = r.str("token");
        purchase.data = r.str("data");
        if ("SUBSCRIPTION".equals(product.type) && product.period != null) {
            purchase.expiry = OffsetDateTime.ofInstant(Instant.ofEpochMilli(purchase.start), ZoneOffset.UTC)
                    .plus(Period.parse(product.period)).toInstant().toEpochMilli();
        }
        me.purchases.add(purchase);
        store.event("Subscriptions", 1, null);
        return Store.purchaseJson(purchase);
    }

    private JsonElement promotions(Api.Req r) {
        r.user();
        Long after = r.lng("after");
        List<Store.Banner> found = new ArrayList<Store.Banner>();
        for (Store.Banner banner : store.banners.values()) {
            if (after == null || banner.updated > after) found.add(banner);
        }
        Collections.sort(found, new Comparator<Store.Banner>() {
            @Override
            public int compare(Store.Banner a, Store.Banner b) {
                return Long.compare(b.updated, a.updated);
            }
        });
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (Store.Banner banner : found) items.add(banner.data);
        return Api.items(items);
    }

    private static final Set<String> BANNER_KEYS = new HashSet<String>(Arrays.asList(
            "id", "startDate", "endDate", "imgUrl", "title", "content", "ctaLabel", "ctaUri"));

    private JsonElement admin(final Api.Req r) {
        final Store.User me = r.user();
        if (!store.isAdmin(me)) throw new Api.Error(403, "Admins only");
        switch (r.method + " " + r.path) {
            case "POST admin/promotion/add": {
                JsonObject banner = new JsonObject();
                for (Map.Entry<String, JsonElement> entry : r.json().entrySet()) {
                    if (BANNER_KEYS.contains(entry.getKey())) banner.add(entry.getKey(), entry.getValue());
                }
                if (Api.string(banner, "id") == null) banner.addProperty("id", String.valueOf(store.newId()));
                Store.Banner stored = new Store.Banner();
                stored.data = banner;
                stored.updated = System.currentTimeMillis();
                store.banners.put(Api.string(banner, "id"), stored);
                return banner;
            }
            case "POST admin/push/bulletin": {
                Store.Bulletin bulletin = new Store.Bulletin();
                bulletin.id = store.newId();
                bulletin.senderId = me.id;
                bulletin.created = System.currentTimeMillis();
                bulletin.message = r.need("message");
                bulletin.recipient = r.need("recipient");
                bulletin.actionUrl = r.need("action_url");
                bulletin.subMessage = r.str("sub_message");
                Long pushDate = r.date("push_date");
                bulletin.pushDate = pushDate == null || pushDate == 0 ? bulletin.created : pushDate;
                store.bulletins.add(0, bulletin);
                return null;
            }
            case "GET admin/bulletins":
                return Api.page(store.bulletins, r, 100, new Api.Render<Store.Bulletin>() {
                    @Override
                    public JsonElement json(Store.Bulletin b) {
                        return Api.obj("id", b.id, "actionUrl", b.actionUrl, "created", Api.date(b.created),
                                "message", b.message, "subMessage", b.subMessage, "senderId", b.senderId,
                                "sender", store.userJson(store.user(b.senderId), r), "pushDate", Api.date(b.pushDate));
                    }
                });
            case "GET admin/coupons": {
                List<String> codes = new ArrayList<String>(store.coupons.keySet());
                Collections.reverse(codes);
                return Api.page(codes, r, 50, new Api.Render<String>() {
                    @Override
                    public JsonElement json(String code) {
                        return Api.obj("code", code, "created", Api.date(store.coupons.get(code)));
                    }
                });
            }
            case "POST admin/coupon/add": {
                String code = r.need("code").trim();
                if (code.isEmpty()) throw new Api.Error(400, "Empty coupon code");
                if (!store.coupons.containsKey(code)) store.coupons.put(code, System.currentTimeMillis());
                return Api.obj("code", code, "created", Api.date(store.coupons.get(code)));
            }
            case "GET admin/location/users":
                return locationUsers(r);
            case "PUT admin/update/state": {
                Store.User user = store.user(r.needLong("id"));
                String state = r.need("state");
                if (!"ACTIVE".equals(state) && !"LOCKED".equals(state)) throw new Api.Error(400, "State must be ACTIVE or LOCKED");
                user.state = state;
                return store.userJson(user, r);
            }
            default:
                throw new Api.Error(404, "No method " + r.method + " user/v1/" + r.path);
        }
    }

    private JsonElement locationUsers(Api.Req r) {
        final double lat = r.needDbl("lat"), lon = r.needDbl("lon");
        Long after = r.date("after");
        if (after == null) throw new Api.Error(400, "Missing required parameter: after");
        List<Store.User> found = new ArrayList<Store.User>();
        for (Store.User user : store.users.values()) {
            if (user.current != null && user.current.updated > after) found.add(user);
        }
        Collections.sort(found, new Comparator<Store.User>() {
            @Override
            public int compare(Store.User a, Store.User b) {
                return Double.compare(Api.distance(lat, lon, a.current.latitude, a.current.longitude),
                        Api.distance(lat, lon, b.current.latitude, b.current.longitude));
            }
        });
        return Api.page(found, r, 1000, new Api.Render<Store.User>() {
            @Override
            public JsonElement json(Store.User user) {
                return Api.obj("longitude", user.current.longitude, "latitude", user.current.latitude,
                        "userId", user.id, "created", Api.date(user.current.updated));
            }
        });
    }
}
