/*
 * Wraps the statistics API in static helpers that run each request inside an anonymous ApiTask
 * built with the caller's context and callback. Both loaders share one lazily built
 * StatisticsResource held in a static field, so the credential and request settings chosen at
 * first use apply to every later call. findToday is a separate helper over an already loaded list
 * that picks the entry whose date string equals the current UTC date.
 */
package la.swapit.endpoint;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.api.client.util.DateTime;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import la.swapit.App;
import la.swapit.statistic.StatisticApi;
import la.swapit.statistic.model.Rankings;
import la.swapit.statistic.model.Statistic;
import la.swapit.statistic.model.StatisticsPage;
import la.swapit.endpoint.ApiTask.ResultCallback;

public class Endpoints {

    /**
     * Null until the first getClient call; after that the same resource is reused for the life of
     * the process, and nothing in this class resets it.
     */
    @Nullable
    private static StatisticApi.StatisticsResource client;

    /**
     * endDate and days are passed straight to the get request. A page without items reaches the
     * callback as an empty list, not null.
     */
    public static void loadStatistics(@NonNull Context context, @NonNull ResultCallback<List<Statistic>> callback, long endDate, int days) {
        new ApiTask<List<Statistic>>(context, callback) {
            @Nullable
            @Override
            protected List<Statistic> fetchData(@NonNull Context context) throws IOException {
                return fetchItems(context);
            }

            protected List<Statistic> fetchItems(@NonNull Context context) throws IOException {
                StatisticsPage page = getClient(context).get(days, new DateTime(endDate)).execute();
                List<Statistic> items = page == null ? null : page.getItems();
                // A null page is handled the same way as a page whose items are null: both produce
                // a new empty list.
                return items == null ? new ArrayList<Statistic>(0) : items;
            }
        }.execute();
    }

    public static void loadRankings(@NonNull Context context, @NonNull ResultCallback<Rankings> callback) {
        new ApiTask<Rankings>(context, callback) {
            @Nullable
            @Override
            protected Rankings fetchData(@NonNull Context context) throws IOException {
                return fetchRankings(context);
            }

            protected Rankings fetchRankings(@NonNull Context context) throws IOException {
                // Unlike loadStatistics, the response is returned as is, so a null body is passed
                // on unchanged.
                return getClient(context).rankingUser().execute();
            }
        }.execute();
    }

    @NonNull
    private static StatisticApi.StatisticsResource getClient(@NonNull Context context) throws NoUserAvailableException {
        // Built only once: the transport, shared JSON factory and credential are combined,
        // configureRequest applies the common request settings, and only the statistics resource
        // is kept; contexts passed on later calls are ignored.
        if (client == null) {
            final StatisticApi.Builder builder = new StatisticApi.Builder(
                    com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                    App.getJsonFactory(),
                    ApiClientFactory.createCredential(context, true));
            ApiClientFactory.configureRequest(builder);
            client = builder.build().statistics();
        }
        return client;
    }

    @Nullable
    public static Statistic findToday(List<Statistic> items) {
        final Calendar now = Calendar.getInstance();
        // Move back by the zone and daylight saving offsets so that the formatted date is the UTC date
        now.set(Calendar.MILLISECOND, -(now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)));
        // Dates are compared as exact yyyyMMdd strings, so an item matches only if its date uses
        // that eight-digit form; the first match in list order wins, and null is returned when
        // none matches or the list is empty.
        final SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        for (Statistic item : items) {
            final String date = item.getDate();
            if (date.compareTo(f.format(now.getTime())) == 0) {
                return item;
            }
        }
        return null;
    }
}
