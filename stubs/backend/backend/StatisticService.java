package backend;

// Stand-in for the app backend's statistic/v1 Endpoints service (client:
// la.swapit.statistic.StatisticApi): daily and running totals counted from the events the other
// services log, and the user rankings counted from follows, posts and likes.

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StatisticService {

    static final String[] COUNTERS = {"ChatInvites", "ChatMessages", "Comments", "Follows", "Interests", "Likes",
            "Posts", "PostsDeleted", "PostsSold", "PostsSoldValue", "PostsValue", "SharesFBGroups", "SharesFBTimeline",
            "Subscriptions", "UniqueVisits", "Users", "Visits"};
    static final long DAY = 24L * 3600 * 1000;
    static final int RANKING_SIZE = 20;

    private final Store store;

    StatisticService(Store store) {
        this.store = store;
    }

    JsonElement handle(Api.Req r) {
        switch (r.method + " " + r.path) {
            case "GET get":
                return statistics(r);
            case "GET ranking/user":
                return rankings(r);
            default:
                throw new Api.Error(404, "No method " + r.method + " statistic/v1/" + r.path);
        }
    }

    private JsonElement statistics(Api.Req r) {
        int days = (int) r.needLong("days");
        r.need("end_date");
        long end = r.date("end_date");
        if (days < 1 || days > 366) throw new Api.Error(400, "days must be 1 to 366");
        String currency = mainCurrency();
        List<JsonElement> items = new ArrayList<JsonElement>();
        long lastDayStart = end - Math.floorMod(end, DAY);
        for (int i = 0; i < days; i++) {
            long from = lastDayStart - i * DAY, to = from + DAY;
            JsonObject statistic = Api.obj("date", Api.day(from), "currencyCode", currency);
            for (String counter : COUNTERS) {
                double daily = 0, total = 0;
                for (Store.Event event : store.events) {
                    if (!event.kind.equals(counter) || event.time >= to) continue;
                    if (counter.endsWith("Value") && !same(event.currency, currency)) continue;
                    total += event.value;
                    if (event.time >= from) daily += event.value;
                }
                statistic.add("daily" + counter, Api.value(Math.round(daily)));
                statistic.add("total" + counter, Api.value(Math.round(total)));
            }
            items.add(statistic);
        }
        return Api.items(items);
    }

    /** The currency most post values were given in; values in other currencies are not added. */
    private String mainCurrency() {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        String best = null;
        for (Store.Event event : store.events) {
            if (event.currency == null) continue;
            Integer count = counts.get(event.currency);
            counts.put(event.currency, count = count == null ? 1 : count + 1);
            if (best == null || count > counts.get(best)) best = event.currency;
        }
        return best;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private JsonElement rankings(Api.Req r) {
        Map<Long, Long> followed = new HashMap<Long, Long>(), active = new HashMap<Long, Long>(), liked = new HashMap<Long, Long>();
        for (Store.Follow follow : store.follows) add(followed, follow.followed, 1);
        for (Store.Post post : store.posts.values()) {
            if (post.deleted) continue;
            if ("ACTIVE".equals(post.state)) add(active, post.ownerId, 1);
            if (!post.likes.isEmpty()) add(liked, post.ownerId, post.likes.size());
        }
        Set<Long> ranked = new LinkedHashSet<Long>();
        JsonObject followedRanking = top(followed, ranked), activeRanking = top(active, ranked), likedRanking = top(liked, ranked);
        List<JsonElement> users = new ArrayList<JsonElement>();
        for (Long id : ranked) users.add(store.userJson(store.user(id), r));
        return Api.obj("date", Api.day(System.currentTimeMillis()), "followedRanking", followedRanking,
                "activePostRanking", activeRanking, "likedRanking", likedRanking, "users", users);
    }

    private static void add(Map<Long, Long> counts, long userId, long amount) {
        Long count = counts.get(userId);
        counts.put(userId, count == null ? amount : count + amount);
    }

    /** The highest counts as {"userId":"count"}, both strings as RankingFragment reads them. */
    private static JsonObject top(final Map<Long, Long> counts, Set<Long> ranked) {
        List<Long> ids = new ArrayList<Long>(counts.keySet());
        Collections.sort(ids, new Comparator<Long>() {
            @Override
            public int compare(Long a, Long b) {
                int byCount = Long.compare(counts.get(b), counts.get(a));
                return byCount != 0 ? byCount : Long.compare(a, b);
            }
        });
        JsonObject ranking = new JsonObject();
        for (Long id : ids.subList(0, Math.min(RANKING_SIZE, ids.size()))) {
            ranking.addProperty(String.valueOf(id), String.valueOf(counts.get(id)));
            ranked.add(id);
        }
        return ranking;
    }
}
