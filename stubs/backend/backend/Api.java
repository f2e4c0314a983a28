package backend;

// Stand-in for the Google Cloud Endpoints framework the app's backend ran on: the wire rules the
// generated clients (postapi.PostApi, api.user.UserApi, statistic.StatisticApi) expect. Every
// parameter comes in the query string, Long ids and counters go out as JSON strings, Integer and
// Double as numbers, dates as RFC 3339, errors as {"error":{"code","message"}}.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class Api {

    private Api() {
    }

    /** Ends a request with an HTTP status and a message, sent in the Endpoints error shape. */
    static final class Error extends RuntimeException {
        final int code;

        Error(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: method, path below the service, query parameters, body, and who sent it. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, List<String>> query;
        final byte[] body;
        final String base;
        final Store.User caller;

        Req(String method, String path, Map<String, List<String>> query, byte[] body, String base, Store.User caller) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.base = base;
            this.caller = caller;
        }

        List<String> list(String name) {
            List<String> values = query.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        String str(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String need(String name) {
            String value = str(name);
            if (value == null) throw new Error(400, "Missing required parameter: " + name);
            return value;
        }

        Long lng(String name) {
            String value = str(name);
            try {
                return value == null ? null : Long.valueOf(value);
            } catch (NumberFormatException e) {
                throw new Error(400, "Bad number for " + name + ": " + value);
            }
        }

        long needLong(String name) {
            need(name);
            return lng(name);
        }

        Double dbl(String name) {
            String value = str(name);
            try {
                return value == null ? null : Double.valueOf(value);
            } catch (NumberFormatException e) {
                throw new Error(400, "Bad number for " + name + ": " + value);
            }
        }

        double needDbl(String name) {
            need(name);
            return dbl(name);
        }

        int intg(String name, int fallback) {
            Long value = lng(name);
            return value == null ? fallback : value.intValue();
        }

        Boolean bool(String name) {
            String value = str(name);
            return value == null ? null : Boolean.valueOf(value);
        }

        /** An RFC 3339 date-time (or a bare date) as epoch milliseconds. */
        Long date(String name) {
            String value = str(name);
            if (value == null) return null;
            try {
                return OffsetDateTime.parse(value).toInstant().toEpochMilli();
            } catch (RuntimeException e) {
                try {
                    return LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
                } catch (RuntimeException e2) {
                    throw new Error(400, "Bad date for " + name + ": " + value);
                }
            }
        }

        JsonObject json() {
            if (body.length == 0) return new JsonObject();
            try {
                JsonElement element = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
                if (element.isJsonObject()) return element.getAsJsonObject();
            } catch (RuntimeException ignored) {
            }
            throw new Error(400, "Body is not a JSON object");
        }

        /** The signed-in user, or 401. */
        Store.User user() {
            if (caller == null) throw new Error(401, "Invalid or missing credentials");
            return caller;
        }

        /** The signed-in user, or 403 when that user may not change anything. */
        Store.User activeUser() {
            Store.User user = user();
            if (!"ACTIVE".equals(user.state)) throw new Error(403, "Account is " + user.state);
            return user;
        }
    }

    /** RFC 3339 in UTC, e.g. 2024-05-01T10:00:00.000Z. */
    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The UTC day yyyyMMdd that statistics are keyed by. */
    static String day(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Builds an object from name/value pairs and leaves nulls out. Long becomes a JSON string
     * (the clients' @JsonString ids and counters), other numbers stay numbers, lists become arrays.
     */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            JsonElement value = value(pairs[i + 1]);
            if (value != null) object.add((String) pairs[i], value);
        }
        return object;
    }

    static JsonElement value(Object value) {
        if (value == null) return null;
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof Long) return new JsonPrimitive(value.toString());
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof int[]) {
            JsonArray array = new JsonArray();
            for (int number : (int[]) value) array.add(new JsonPrimitive(number));
            return array;
        }
        if (value instanceof Iterable) {
            JsonArray array = new JsonArray();
            for (Object item : (Iterable<?>) value) {
                JsonElement element = value(item);
                if (element != null) array.add(element);
            }
            return array;
        }
        return new JsonPrimitive(value.toString());
    }

    /** Turns one stored item into its JSON shape. */
    interface Render<T> {
        JsonElement json(T item);
    }

    /**
     * One page of items by cursor (an offset) and limit; only that page is rendered.
     * nextPageToken is sent only when more items follow, so the clients that page on their own
     * stop at the end.
     */
    static <T> JsonObject page(List<T> all, Req r, int defaultLimit, Render<T> render) {
        int offset;
        try {
            offset = r.str("cursor") == null ? 0 : Integer.parseInt(r.str("cursor"));
        } catch (NumberFormatException e) {
            throw new Error(400, "Bad cursor");
        }
        int limit = r.intg("limit", defaultLimit);
        if (limit <= 0) limit = defaultLimit;
        offset = Math.max(0, Math.min(offset, all.size()));
        int end = Math.min(all.size(), offset + limit);
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (T item : all.subList(offset, end)) items.add(render.json(item));
        // Like Endpoints, an empty page has no "items" (the clients read null as no posts).
        return obj("items", items.isEmpty() ? null : items, "nextPageToken", end < all.size() ? String.valueOf(end) : null);
    }

    static JsonObject items(List<? extends JsonElement> all) {
        return obj("items", all.isEmpty() ? null : all);
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    static Double number(JsonObject object, String name) {
        String value = string(object, name);
        try {
            return value == null ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            throw new Error(400, "Bad number for " + name);
        }
    }
}
