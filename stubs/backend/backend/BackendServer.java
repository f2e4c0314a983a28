/*
 * Answers each request while holding the lock on store, so requests here run one at a time,
 * whereas Endpoints on App Engine serves requests in parallel across threads and instances; the
 * public setters lock the same object, so a test's changes land between requests. Accounts, posts,
 * uploads, short links, subscribers and Facebook data all live in that one Store, so nothing
 * survives a restart, unlike the datastore behind the deployed services.
 */
package backend;

// Stand-in for the app's whole server side, which can't be had here: the three Google Cloud
// Endpoints services of its backend (post/v1, user/v1, statistic/v1 under one root URL), the
// image-upload route, and the small JSON services the app fetches elsewhere (update check, URL
// shortener, the beta mailing list and country look-up, and Facebook's friend, group and feed data).
// Everything is kept in memory, on the loopback address. Paths served:
//   /_ah/api/post/v1/*, /_ah/api/user/v1/*, /_ah/api/statistic/v1/*   the Endpoints services
//   POST /_ah/upload/<token>        multipart image upload (endpoint/ImageUploadTask)
//   GET  /images/<name>             uploaded images and their thumbnails
//   GET  /p/<postId>                the page a post's webUrl names
//   GET  /update/app_version.json   update check (utils/AppUpdateChecker)
//   POST /urlshortener/v1/url, GET /s/<code>    URL shortener (endpoint/UrlShortenerTask)
//   POST /2.0/lists/member-info.json, /2.0/lists/subscribe.json   mailing list (SubscribeActivity)
//   POST /2.0/lists/confirm?email=E  the subscriber's click on the confirmation mail
//   GET  /geoip                     country look-up (SubscribeActivity)
//   POST /facebook/user?email=&facebook_id=&name=, /facebook/friends?facebook_id=&friend_id=,
//        /facebook/group?facebook_id=&group_id=&name=    what Facebook knows about users
//   POST /facebook/feed?node=&message=&link=    a post on a Facebook feed (the Graph API's <node>/feed)
//   POST /facebook/picture?facebook_id= (the image as body), GET /facebook/picture?facebook_id=
//        a Facebook user's profile picture (shadows.ShadowImageRequest points the SDK's address here)

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public final class BackendServer {

    static final String[] SEED_CATEGORIES = {"FASHION", "PHONES", "BABY", "BOOKS", "FURNITURE", "JEWELLERY",
            "GADGET", "BEAUTY", "HOME", "GAMES", "OTHER"};
    static final int THUMB_SIZE = 320;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    /** A reply that is not Endpoints JSON: an image, a redirect, text or another service's JSON. */
    private static final class Raw {
        final int status;
        final String type, location;
        final byte[] bytes;

        Raw(int status, String type, byte[] bytes, String location) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
            this.location = location;
        }

        static Raw json(int status, JsonElement json) {
            return new Raw(status, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    final Store store = new Store();
    private final PostService posts = new PostService(store);
    private final UserService users = new UserService(store);
    private final StatisticService statistics = new StatisticService(store);
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    String hashSalt = "HASH_SALT_PLACEHOLDER";
    int updateRequired, updateRecommended;
    String updateUrl = "", geoipCountry;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts a server on the loopback address; port 0 takes a free port. */
    public static BackendServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The root URL the Endpoints clients take, e.g. http://127.0.0.1:8080/_ah/api/ */
    public String getRootUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort() + "/_ah/api/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Makes the user of this e-mail address an admin, or not (also before that user signs up). */
    public static void setAdmin(BackendServer server, String email, boolean admin) {
        synchronized (server.store) {
            if (admin) {
                server.store.admins.add(email.toLowerCase(Locale.ROOT));
            } else {
                server.store.admins.remove(email.toLowerCase(Locale.ROOT));
            }
        }
    }

    /** The salt the upload route checks image hashes with (as --hash-salt). */
    public void setHashSalt(String salt) {
        synchronized (store) {
            hashSalt = salt;
        }
    }

    /** Drops the in-app purchases of the user of this e-mail address (refunded, say). */
    public static void clearPurchases(BackendServer server, String email) {
        synchronized (server.store) {
            Store.User user = server.store.usersByEmail.get(email.toLowerCase(Locale.ROOT));
            if (user != null) user.purchases.clear();
        }
    }

    /** What the update check serves, as the options --update-required, --update-recommended and --update-url. */
    public void setUpdate(int required, int recommended, String url) {
        synchronized (store) {
            updateRequired = required;
            updateRecommended = recommended;
            updateUrl = url;
        }
    }

    /** The country the look-up answers, as the option --geoip-country (null: none). */
    public void setGeoipCountry(String country) {
        synchronized (store) {
            geoipCountry = country;
        }
    }

    /** The mailing-list member of this e-mail address: status, first name, last name, country; null if none. */
    public List<String> subscriber(String email) {
        synchronized (store) {
            JsonObject member = store.subscribers.get(email.toLowerCase(Locale.ROOT));
            if (member == null) return null;
            JsonObject merges = member.has("merges") && member.get("merges").isJsonObject() ? member.getAsJsonObject("merges") : new JsonObject();
            return Arrays.asList(Api.string(member, "status"), Api.string(merges, "FNAME"), Api.string(merges, "LNAME"), Api.string(merges, "MMERGE4"));
        }
    }

    /** The subscriber's click on the confirmation mail (POST /2.0/lists/confirm). */
    public JsonObject confirmSubscriber(String email) {
        synchronized (store) {
            JsonObject member = store.subscribers.get(email.toLowerCase(Locale.ROOT));
            if (member == null) throw new Api.Error(404, "Not on the list");
            member.addProperty("status", "subscribed");
            return member;
        }
    }

    /** Adds a coupon code, as admin/coupon/add does. */
    public void addCoupon(String code) {
        synchronized (store) {
            if (!store.coupons.containsKey(code)) store.coupons.put(code, System.currentTimeMillis());
        }
    }

    /** Adds or replaces (by id) a promotion with English texts and no image, as admin/promotion/add does. */
    public void addPromotion(String id, String title, String content, String ctaLabel, String ctaUri, long start, long end) {
        synchronized (store) {
            Store.Banner banner = new Store.Banner();
            banner.data = Api.obj("id", id, "startDate", Api.date(start), "endDate", Api.date(end), "title", Api.obj("en", title),
                    "content", Api.obj("en", content), "imgUrl", Api.obj("en", ""), "ctaLabel", Api.obj("en", ctaLabel), "ctaUri", ctaUri);
            banner.updated = System.currentTimeMillis();
            store.banners.put(id, banner);
        }
    }

    /** Adds an in-app product, e.g. ("premium_month", "SUBSCRIPTION", ["FEATURED"], "P1M"). */
    public void addProduct(String sku, String type, List<String> features, String period) {
        addProduct(sku, type, features, period, null);
    }

    /** The same with a free trial period, e.g. "P7D". */
    public void addProduct(String sku, String type, List<String> features, String period, String trial) {
        synchronized (store) {
            Store.Product product = new Store.Product();
            product.id = store.newId();
            product.created = System.currentTimeMillis();
            product.sku = sku;
            product.type = type;
            product.features = new ArrayList<String>(features);
            if (period != null) java.time.Period.parse(period);
            product.period = period;
            if (trial != null) java.time.Period.parse(trial);
            product.trial = trial;
            store.products.put(sku, product);
        }
    }

    /** Seeds count posts of user email around lat/lng, marked as imported, each with an image. */
    public void seedPosts(String email, int count, double lat, double lng) throws IOException {
        synchronized (store) {
            Store.User seller = users.signUp(email.toLowerCase(Locale.ROOT));
            for (int i = 0; i < count; i++) {
                double radius = 150 + 120 * i, angle = i * 2.4;
                Store.Place place = new Store.Place();
                place.id = store.newId();
                place.updated = System.currentTimeMillis();
                place.type = "POST";
                place.context = "HOME";
                place.latitude = lat + radius * Math.cos(angle) / 111320;
                place.longitude = lng + radius * Math.sin(angle) / (111320 * Math.cos(Math.toRadians(lat)));
                place.name = "Seed place " + (i + 1);
                Store.Post post = posts.createPost(seller, "Seed item " + (i + 1), "Seeded post number " + (i + 1),
                        5.0 * (i + 1), "EUR", SEED_CATEGORIES[i % SEED_CATEGORIES.length], "USED", "en",
                        Collections.<String>emptyList(), new ArrayList<Store.Place>(Collections.singletonList(place)));
                post.imported = true;
                BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.getHSBColor((i * 0.13f) % 1, 0.5f, 0.9f));
                graphics.fillRect(0, 0, 640, 480);
                graphics.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", jpeg);
                storeImage("seed" + post.id, image, jpeg.toByteArray(), post.images, post.thumbs, post.sizes);
            }
        }
    }

    /** Features every post of user email for a week from now, as the FEATURED premium feature does. */
    public void featurePosts(String email) {
        synchronized (store) {
            Store.User seller = store.usersByEmail.get(email.toLowerCase(Locale.ROOT));
            for (Store.Post post : store.posts.values()) {
                if (seller != null && post.ownerId == seller.id && !post.premium.contains("FEATURED")) {
                    post.premium.add("FEATURED");
                    post.featuredUntil = System.currentTimeMillis() + PostService.FEATURED_MILLIS;
                }
            }
        }
    }

    public void facebookUser(String email, String facebookId, String name) {
        synchronized (store) {
            store.facebookIds.put(email.toLowerCase(Locale.ROOT), facebookId);
            if (name != null) store.facebookNames.put(facebookId, name);
        }
    }

    /** Gives this Facebook user a profile picture (image bytes), which GET /facebook/picture answers. */
    public void facebookPicture(String facebookId, byte[] image) {
        synchronized (store) {
            store.facebookPictures.put(facebookId, image);
        }
    }

    public void facebookFriends(String facebookId, String friendId) {
        synchronized (store) {
            friendsOf(facebookId).add(friendId);
            friendsOf(friendId).add(facebookId);
        }
    }

    /** Gives the user of this e-mail address a pass of this product (a referral reward), held until activated. */
    public void givePass(String email, String sku) {
        synchronized (store) {
            users.givePass(users.signUp(email.toLowerCase(Locale.ROOT)), store.products.get(sku));
        }
    }

    /** The product whose pass an inviter gets for each confirmed invitation (invite/confirm), as --invite-reward. */
    public void setInviteReward(String sku) {
        synchronized (store) {
            store.inviteReward = sku;
        }
    }

    /** The posts made on this Facebook node's feed (POST /facebook/feed), as [id, message, link]. */
    public List<List<String>> facebookPosts(String node) {
        synchronized (store) {
            List<List<String>> posts = new ArrayList<List<String>>();
            for (String[] post : store.facebookPosts) if (post[1].equals(node)) posts.add(Arrays.asList(post[0], post[2], post[3]));
            return posts;
        }
    }

    /** The invitations the user of this e-mail address has recorded (invites/add), as "TYPE:id". */
    public List<String> invitations(String email) {
        synchronized (store) {
            List<String> sent = new ArrayList<String>();
            Store.User user = store.usersByEmail.get(email.toLowerCase(Locale.ROOT));
            if (user != null) for (String[] invitation : user.invitations) sent.add(invitation[1] + ":" + invitation[0]);
            return sent;
        }
    }

    /** The push registration of the user of this e-mail address (notification/register): regId, platform, language. */
    public List<String> pushRegistration(String email) {
        synchronized (store) {
            Store.User user = store.usersByEmail.get(email.toLowerCase(Locale.ROOT));
            return user == null || user.regId == null ? null : Arrays.asList(user.regId, user.platform, user.language);
        }
    }

    public void facebookGroup(String facebookId, String groupId, String name) {
        synchronized (store) {
            if (name != null || !store.facebookGroupNames.containsKey(groupId)) {
                store.facebookGroupNames.put(groupId, name == null ? groupId : name);
            }
            if (!store.facebookGroupMembers.containsKey(groupId)) store.facebookGroupMembers.put(groupId, new HashSet<String>());
            store.facebookGroupMembers.get(groupId).add(facebookId);
        }
    }

    private Set<String> friendsOf(String facebookId) {
        if (!store.facebookFriends.containsKey(facebookId)) store.facebookFriends.put(facebookId, new HashSet<String>());
        return store.facebookFriends.get(facebookId);
    }

    /** Gives out a one-time upload URL for the images of a post or user. */
    static String uploadUrl(Store store, Api.Req r, String kind, long targetId) {
        Store.Upload upload = new Store.Upload();
        upload.token = UUID.randomUUID().toString().replace("-", "");
        upload.kind = kind;
        upload.targetId = targetId;
        store.uploads.put(upload.token, upload);
        return r.base + "/_ah/upload/" + upload.token;
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Object result;
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override.toUpperCase(Locale.ROOT);
            byte[] body = readBody(exchange);
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                query.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort());
            String path = exchange.getRequestURI().getPath();
            synchronized (store) {
                result = route(exchange, method, path, query, body, base, contentType);
            }
        } catch (Api.Error e) {
            result = error(e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result = error(500, String.valueOf(e));
        }
        reply(exchange, result);
    }

    private Object route(HttpExchange exchange, String method, String path, Map<String, List<String>> query,
                         byte[] body, String base, String contentType) throws IOException {
        if (path.startsWith("/_ah/api/")) {
            String[] parts = path.substring("/_ah/api/".length()).split("/", 3);
            if (parts.length < 3) throw new Api.Error(404, "No such service: " + path);
            String email = bearerEmail(exchange);
            Store.User caller = email == null ? null : store.usersByEmail.get(email);
            Api.Req r = new Api.Req(method, parts[2], query, body, base, caller);
            if ("post".equals(parts[0])) return posts.handle(r);
            if ("statistic".equals(parts[0])) return statistics.handle(r);
            if ("user".equals(parts[0])) {
                if ("POST".equals(method) && "create".equals(parts[2]) && email != null) return users.create(r, email);
                return users.handle(r);
            }
            throw new Api.Error(404, "No such service: " + parts[0]);
        }
        // App Engine's Blobstore stores the uploaded files itself and then forwards the request to
        // a handler path chosen when the URL was made. Here no forwarding happens: this route
        // checks the form fields, keeps the images and answers {"images": n} in the same response.
        if (path.startsWith("/_ah/upload/") && "POST".equals(method)) {
            return upload(path.substring("/_ah/upload/".length()), body, contentType);
        }
        if (path.startsWith("/images/") && "GET".equals(method)) {
            byte[] image = store.images.get(path.substring("/images/".length()));
            if (image == null) throw new Api.Error(404, "No such image");
            return new Raw(200, "image/jpeg", image, null);
        }
        if (path.startsWith("/p/") && "GET".equals(method)) {
            Store.Post post = store.post(parseId(path.substring(3)));
            String text = post.title + "\n" + post.price + " " + post.currency + "\n\n" + post.description + "\n";
            return new Raw(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8), null);
        }
        if (path.startsWith("/s/") && "GET".equals(method)) {
            String target = store.shortLinks.get(path.substring(3));
            if (target == null) throw new Api.Error(404, "No such short link");
            return new Raw(302, null, new byte[0], target);
        }
        Api.Req r = new Api.Req(method, path, query, body, base, null);
        switch (method + " " + path) {
            case "GET /update/app_version.json": {
                JsonObject required = Api.obj("min_version", updateRequired, "url", updateUrl);
                JsonObject recommended = Api.obj("min_version", updateRecommended, "url", updateUrl);
                return Raw.json(200, Api.obj("android", Api.obj("required", required, "recommended", recommended)));
            }
            case "POST /urlshortener/v1/url":
                return shorten(r);
            case "POST /2.0/lists/member-info.json":
                return memberInfo(r);
            // No confirmation mail goes out, as it would with the list service's double opt-in.
            // The member stays "pending" until POST /2.0/lists/confirm or confirmSubscriber marks
            // it "subscribed". The request's apikey is never read, so any key is accepted, and the
            // list id is only copied into the member record.
            case "POST /2.0/lists/subscribe.json":
                return subscribe(r);
            case "POST /2.0/lists/confirm":
                return Raw.json(200, confirmSubscriber(r.need("email")));
            case "GET /geoip":
                return Raw.json(200, Api.obj("ip", exchange.getRemoteAddress().getAddress().getHostAddress(),
                        "country_code", geoipCountry));
            case "POST /facebook/user":
                facebookUser(r.need("email"), r.need("facebook_id"), r.str("name"));
                return Raw.json(200, Api.obj("email", r.str("email"), "facebook_id", r.str("facebook_id")));
            case "POST /facebook/friends":
                facebookFriends(r.need("facebook_id"), r.need("friend_id"));
                return Raw.json(200, Api.obj("facebook_id", r.str("facebook_id"), "friend_ids", store.facebookFriends.get(r.str("facebook_id"))));
            case "POST /facebook/group":
                facebookGroup(r.need("facebook_id"), r.need("group_id"), r.str("name"));
                return Raw.json(200, Api.obj("id", r.str("group_id"), "name", store.facebookGroupNames.get(r.str("group_id")),
                        "members", store.facebookGroupMembers.get(r.str("group_id")).size()));
            case "POST /facebook/picture":
                facebookPicture(r.need("facebook_id"), body);
                return Raw.json(200, Api.obj("facebook_id", r.str("facebook_id"), "bytes", body.length));
            case "GET /facebook/picture": {
                // The Graph API's picture address answers with a redirect to the image, and it
                // gives a default silhouette for a user who has none. This stub sends the stored
                // bytes back directly and answers 404 for an id that was never given a picture.
                byte[] picture = store.facebookPictures.get(r.need("facebook_id"));
                if (picture == null) throw new Api.Error(404, "No picture of " + r.str("facebook_id"));
                return new Raw(200, "image/jpeg", picture, null);
            }
            case "POST /facebook/feed": {
                // A post on the feed of a user or group (shadows.ShadowGraphRequest), with the id Facebook gives it.
                String id = r.need("node") + "_" + store.newId();
                // The Graph API only publishes with an access token that may post on that node. No
                // token is read here, so the post is recorded for any node, and a missing message
                // or link is stored as null.
                store.facebookPosts.add(new String[]{id, r.str("node"), r.str("message"), r.str("link")});
                return Raw.json(200, Api.obj("id", id));
            }
            default:
                throw new Api.Error(404, "Nothing at " + method + " " + path);
        }
    }

    /** The e-mail address a bearer token names: "<email>" or "token:<email>". */
    private static String bearerEmail(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String token = header.substring(7).trim();
        if (token.startsWith("token:")) token = token.substring(6);
        token = token.trim().toLowerCase(Locale.ROOT);
        return token.matches("[^@\\s]+@[^@\\s]+") ? token : null;
    }

    private static long parseId(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new Api.Error(404, "No such id: " + text);
        }
    }

    private static Raw error(int code, String message) {
        return Raw.json(code, Api.obj("error", Api.obj("code", code, "message", message)));
    }

    private static void reply(HttpExchange exchange, Object result) throws IOException {
        Raw raw = result == null ? new Raw(204, null, new byte[0], null)
                : result instanceof Raw ? (Raw) result : Raw.json(200, (JsonElement) result);
        if (raw.type != null) exchange.getResponseHeaders().set("Content-Type", raw.type);
        if (raw.location != null) exchange.getResponseHeaders().set("Location", raw.location);
        exchange.sendResponseHeaders(raw.status, raw.bytes.length == 0 ? -1 : raw.bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(raw.bytes);
        out.close();
        exchange.close();
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, List<String>> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!query.containsKey(name)) query.put(name, new ArrayList<String>());
            query.get(name).add(value);
        }
        return query;
    }

    // ---- Image upload ----

    private Object upload(String token, byte[] body, String contentType) throws IOException {
        Store.Upload upload = store.uploads.get(token);
        if (upload == null) throw new Api.Error(404, "Unknown or used upload URL");
        Map<String, byte[]> parts = multipart(body, contentType);
        String target = text(parts, upload.kind + "_id");
        if (!String.valueOf(upload.targetId).equals(target)) throw new Api.Error(400, "Upload is for " + upload.kind + " " + upload.targetId);
        if (!token.equals(text(parts, "upload_hash"))) throw new Api.Error(400, "upload_hash does not match the URL");
        if (!md5(hashSalt + token + target).equals(text(parts, "hash"))) throw new Api.Error(403, "Bad hash");
        List<String> images = new ArrayList<String>(), thumbs = new ArrayList<String>();
        List<int[]> sizes = new ArrayList<int[]>();
        for (int i = 0; parts.containsKey("image" + i); i++) {
            byte[] bytes = parts.get("image" + i);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) throw new Api.Error(400, "image" + i + " is not an image");
            storeImage(token + "_" + i, image, bytes, images, thumbs, sizes);
        }
        if (images.isEmpty()) throw new Api.Error(400, "No image0 part");
        if ("post".equals(upload.kind)) {
            Store.Post post = store.post(upload.targetId);
            post.images = images;
            post.thumbs = thumbs;
            post.sizes = sizes;
        } else {
            Store.User user = store.user(upload.targetId);
            user.originalImageUrl = images.get(0);
            user.thumbImageUrl = thumbs.get(0);
        }
        store.uploads.remove(token);
        return Api.obj("images", images.size());
    }

    /** Keeps an image and a thumbnail of it, adding their paths and size to the lists. */
    private void storeImage(String name, BufferedImage image, byte[] original, List<String> images, List<String> thumbs,
                            List<int[]> sizes) throws IOException {
        double scale = Math.min(1, (double) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = thumb.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", jpeg);
        store.images.put(name + ".jpg", original);
        store.images.put(name + "_thumb.jpg", jpeg.toByteArray());
        images.add("/images/" + name + ".jpg");
        thumbs.add("/images/" + name + "_thumb.jpg");
        sizes.add(new int[]{image.getWidth(), image.getHeight()});
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        String boundary = null;
        for (String parameter : (contentType == null ? "" : contentType).split(";")) {
            parameter = parameter.trim();
            if (parameter.startsWith("boundary=")) boundary = parameter.substring(9).replace("\"", "");
        }
        if (boundary == null) throw new Api.Error(400, "Not a multipart body");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            Matcher name = PART_NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** Lower-case hex MD5, as utils/HashUtils.saltedMd5 makes it (salt first). */
    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- URL shortener and mailing list ----

    private Object shorten(Api.Req r) {
        String longUrl = Api.string(r.json(), "longUrl");
        if (longUrl == null || longUrl.isEmpty()) throw new Api.Error(400, "Required: longUrl");
        String code = null;
        for (Map.Entry<String, String> link : store.shortLinks.entrySet()) {
            if (link.getValue().equals(longUrl)) code = link.getKey();
        }
        if (code == null) {
            code = Long.toString(store.newId(), 36);
            store.shortLinks.put(code, longUrl);
        }
        return Raw.json(200, Api.obj("kind", "urlshortener#url", "id", r.base + "/s/" + code, "longUrl", longUrl));
    }

    private Object memberInfo(Api.Req r) {
        JsonObject request = r.json();
        JsonArray data = new JsonArray(), errors = new JsonArray();
        JsonArray emails = request.has("emails") && request.get("emails").isJsonArray() ? request.getAsJsonArray("emails") : new JsonArray();
        for (JsonElement entry : emails) {
            String email = entry.isJsonObject() ? Api.string(entry.getAsJsonObject(), "email") : null;
            JsonObject member = email == null ? null : store.subscribers.get(email.toLowerCase(Locale.ROOT));
            if (member != null) {
                data.add(member);
            } else {
                errors.add(Api.obj("email", entry, "error", "The email is not subscribed to this list", "code", 232));
            }
        }
        return Raw.json(200, Api.obj("success_count", data.size(), "error_count", errors.size(), "errors", errors, "data", data));
    }

    private Object subscribe(Api.Req r) {
        JsonObject request = r.json();
        String email = request.has("email") && request.get("email").isJsonObject() ? Api.string(request.getAsJsonObject("email"), "email") : null;
        if (email == null || !email.contains("@")) {
            return Raw.json(500, Api.obj("status", "error", "code", -100, "name", "ValidationError", "error", "An email address must be given"));
        }
        email = email.toLowerCase(Locale.ROOT);
        if (store.subscribers.containsKey(email)) {
            return Raw.json(500, Api.obj("status", "error", "code", 214, "name", "List_AlreadySubscribed",
                    "error", email + " is already subscribed to the list."));
        }
        JsonObject member = Api.obj("email", email, "status", "pending", "list_id", Api.string(request, "id"),
                "merges", request.get("merge_vars"), "timestamp_signup", Api.date(System.currentTimeMillis()));
        store.subscribers.put(email, member);
        return Raw.json(200, Api.obj("email", email, "euid", Long.toString(store.newId(), 36)));
    }

    // ---- Start ----

    public static void main(String[] args) throws Exception {
        int port = 8080;
        List<String[]> later = new ArrayList<String[]>();
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            int arity = option.equals("--seed-posts") || option.equals("--facebook-user") || option.equals("--facebook-group") ? 3
                    : option.equals("--facebook-friends") ? 2 : 1;
            if (i + arity >= args.length) usage("Missing value for " + option);
            if (option.equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else {
                later.add(Arrays.copyOfRange(args, i, i + arity + 1));
                i += arity;
            }
        }
        BackendServer server = start(port);
        String seedUser = "seed@example.com";
        for (String[] option : later) {
            switch (option[0]) {
                case "--admin":
                    setAdmin(server, option[1], true);
                    break;
                case "--seed-user":
                    seedUser = option[1];
                    break;
                case "--seed-posts":
                    server.seedPosts(seedUser, Integer.parseInt(option[1]), Double.parseDouble(option[2]), Double.parseDouble(option[3]));
                    break;
                case "--feature-posts":
                    server.featurePosts(option[1]);
                    break;
                case "--product": {
                    String[] fields = option[1].split(":");
                    server.addProduct(fields[0], fields.length > 1 ? fields[1] : "MANAGED",
                            fields.length > 2 && !fields[2].isEmpty() ? Arrays.asList(fields[2].split(",")) : Collections.<String>emptyList(),
                            fields.length > 3 ? fields[3] : null);
                    break;
                }
                case "--hash-salt":
                    server.hashSalt = option[1];
                    break;
                case "--update-required":
                    server.updateRequired = Integer.parseInt(option[1]);
                    break;
                case "--update-recommended":
                    server.updateRecommended = Integer.parseInt(option[1]);
                    break;
                case "--update-url":
                    server.updateUrl = option[1];
                    break;
                case "--geoip-country":
                    server.geoipCountry = option[1];
                    break;
                case "--facebook-user":
                    server.facebookUser(option[1], option[2], option[3]);
                    break;
                case "--facebook-friends":
                    server.facebookFriends(option[1], option[2]);
                    break;
                case "--facebook-group":
                    server.facebookGroup(option[1], option[2], option[3]);
                    break;
                case "--invite-reward":
                    server.setInviteReward(option[1]);
                    break;
                default:
                    server.stop();
                    usage("Unknown option " + option[0]);
            }
        }
        System.out.println("Backend stand-in: Endpoints root " + server.getRootUrl() + " (Ctrl-C stops it)");
    }

    private static void usage(String problem) {
        System.err.println(problem + "\nOptions: --port N (8080), --admin EMAIL, --seed-user EMAIL, --seed-posts N LAT LNG, --feature-posts EMAIL,"
                + " --product SKU[:TYPE[:FEATURE,...[:PERIOD]]], --hash-salt SALT, --update-required N,"
                + " --update-recommended N, --update-url URL, --geoip-country CC, --facebook-user EMAIL FBID NAME,"
                + " --facebook-friends FBID FBID, --facebook-group FBID GROUPID NAME, --invite-reward SKU");
        System.exit(2);
    }
}
