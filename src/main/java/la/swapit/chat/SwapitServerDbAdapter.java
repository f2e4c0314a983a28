/*
 * Stores promotion banners in a local SQLite table and reads them back as Banner objects. Each
 * query is a Callable turned into an Rx Observable by RxHelper.toObservable. addPromotions inserts
 * or updates every banner in one transaction and then calls notifyChange, which reaches all live
 * instances in the static observer list. Localized fields are written with toString() and read
 * back by parseJson, which expects a JSON object mapping keys to text. Every access takes and
 * releases a hold on the reference-counted DatabaseHolder, and initialize must be called first.
 */
package la.swapit.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.api.client.util.DateTime;

import debug.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import la.swapit.App;
import la.swapit.api.Banner;
import la.swapit.api.LocalizedText;
import la.swapit.utils.RxHelper;
import la.swapit.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public class SwapitServerDbAdapter extends ContentChangeLoader {
    /**
     * Static list shared by all instances of this adapter, separate from PostRequestDbAdapter's
     * list.
     */
    private static List<WeakReference<ChangeObserver>> loaders = new ArrayList<>();

    public static void initialize(Context context) {
        DatabaseHolder.initialize(context);
    }

    public SwapitServerDbAdapter(Context context) {
        super(context);
        Logger.log("init SwapitServerDBAdapter: " + this.toString());
        registerLoader(this);
    }

    @Override
    protected List<WeakReference<ChangeObserver>> getLoaders() {
        return loaders;
    }

    @Override
    public Object loadInBackground() {
        return loadCursor();
    }


    /**
     * All banners go in one transaction. If an exception escapes any banner,
     * setTransactionSuccessful is skipped and endTransaction rolls back the whole batch. The
     * finally block still releases the database hold.
     */
    public Observable<Void> addPromotions(final List<Banner> banners) {
        Logger.log("addPromotions");
        return RxHelper.toObservable(new Callable<Void>() {
            @Override
            public Void call() {
                return insertPromotions();
            }

            public Void insertPromotions() {
                SQLiteDatabase db = DatabaseHolder.getInstance().getDatabase();
                db.beginTransaction();
                try {
                    for (final Banner banner : banners) {
                        insertPromotion(db, banner);
                        Logger.log("Promotion added: " + banner.toString());
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    DatabaseHolder.getInstance().closeDatabase();
                }
                // Reached only after a successful commit, because an exception propagates past it.
                // By this point the hold is already released.
                notifyChange(App.NotificationType.PROMOTION, App.DataChangeType.INSERT);
                return null;
            }
        });
    }

    /**
     * Returns the new row id, or -2 when the insert raised SQLException and the row was updated
     * instead. A duplicate promotion_id violating the unique column is one such case.
     */
    private synchronized long insertPromotion(SQLiteDatabase db, Banner banner) {
        ContentValues values = new ContentValues();

        values.put("promotion_id", banner.getId());
        values.put("titles", banner.getTitle().toString());
        values.put("contents", banner.getContent().toString());
        values.put("img_urls", banner.getImgUrl().toString());
        values.put("cta_labels", banner.getCtaLabel().toString());
        values.put("cta_uri", banner.getCtaUri());
        // DateTime.getValue() gives epoch milliseconds, which is the same unit the queries compare
        // against System.currentTimeMillis().
        values.put("start_date", banner.getStartDate().getValue());
        values.put("end_date", banner.getEndDate().getValue());

        long rowStatus;
        try {
            rowStatus = db.insertOrThrow("promotion", null, values);
        } catch (SQLException e) {
            // Promotion already stored: update it instead, -2 marks an update
            updatePromotion(db, banner);
            rowStatus = -2;
        }

        return rowStatus;
    }

    private synchronized void updatePromotion(SQLiteDatabase db, Banner banner) {
        ContentValues values = new ContentValues();
        values.put("titles", banner.getTitle().toString());
        values.put("contents", banner.getContent().toString());
        values.put("img_urls", banner.getImgUrl().toString());
        values.put("cta_labels", banner.getCtaLabel().toString());
        values.put("cta_uri", banner.getCtaUri());
        values.put("start_date", banner.getStartDate().getValue());
        values.put("end_date", banner.getEndDate().getValue());
        // Rewrites every stored field except promotion_id, which selects the row, so the row keeps
        // its _id.
        db.update("promotion", values, "promotion_id=?", new String[]{banner.getId()});
    }

    public Observable<Banner> getCurrentPromotion() {
        return RxHelper.toObservable(new Callable<Banner>() {
            @Override
            public Banner call() {
                return loadCurrentPromotion();
            }

            public Banner loadCurrentPromotion() {
                Banner promotion = null;

                long time = System.currentTimeMillis();
                Cursor cursor = null;
                try {
                    // The query picks promotions already started and not yet ended, sorted by end
                    // date and limited to one, so it returns the one ending soonest. With
                    // now=1000, A (500–2000) and B (900–1500), B is chosen. If no row matches, the
                    // result stays null.
                    cursor =
                            DatabaseHolder.getInstance().getDatabase().query("promotion", null, "start_date<=? AND end_date>?",
                                    new String[]{String.valueOf(time), String.valueOf(time)}, null, null, "end_date ASC", "1");
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            promotion = new Banner();
                            promotion.setId(cursor.getString(cursor.getColumnIndex("promotion_id")));
                            promotion.setTitle(parseJson(cursor.getString(cursor.getColumnIndex("titles"))));
                            promotion.setContent(parseJson(cursor.getString(cursor.getColumnIndex("contents"))));
                            promotion.setImgUrl(parseJson(cursor.getString(cursor.getColumnIndex("img_urls"))));
                            promotion.setCtaLabel(parseJson(cursor.getString(cursor.getColumnIndex("cta_labels"))));
                            promotion.setCtaUri(cursor.getString(cursor.getColumnIndex("cta_uri")));
                            promotion.setStartDate(new DateTime(new Date(cursor.getLong(cursor.getColumnIndex("start_date")))));
                            promotion.setEndDate(new DateTime(new Date(cursor.getLong(cursor.getColumnIndex("end_date")))));
                        }
                    }
                } finally {
                    // Runs even if building the Banner throws, so both the cursor and the database
                    // hold are released.
                    if (cursor != null) {
                        cursor.close();
                    }
                    DatabaseHolder.getInstance().closeDatabase();
                }

                return promotion;
            }
        });
    }

    public Observable<List<Banner>> getExpiredPromotions() {
        return RxHelper.toObservable(new Callable<List<Banner>>() {
            @Override
            public List<Banner> call() {
                return loadExpiredPromotions();
            }

            public List<Banner> loadExpiredPromotions() {
                List<Banner> expired = new ArrayList<>();

                long time = System.currentTimeMillis();
                // A promotion counts as expired once end_date <= now. That boundary matches the
                // end_date>? test in getCurrentPromotion, so a promotion is never both current and
                // expired at once. Results come oldest end first.
                Cursor cursor =
                        DatabaseHolder.getInstance().getDatabase().query("promotion", null, "end_date<=?",
                                new String[]{String.valueOf(time)}, null, null, "end_date ASC");
                if (cursor != null) {
                    Banner promotion;
                    if (cursor.moveToFirst()) {
                        // Column indexes are looked up once, before the loop, instead of once per
                        // row.
                        int promotionId = cursor.getColumnIndex("promotion_id");
                        int titles = cursor.getColumnIndex("titles");
                        int contents = cursor.getColumnIndex("contents");
                        int imgUrls = cursor.getColumnIndex("img_urls");
                        int ctaLabels = cursor.getColumnIndex("cta_labels");
                        int ctaUri = cursor.getColumnIndex("cta_uri");
                        int startDate = cursor.getColumnIndex("start_date");
                        int endDate = cursor.getColumnIndex("end_date");

                        while (!cursor.isAfterLast()) {
                            promotion = new Banner();
                            promotion.setId(cursor.getString(promotionId));
                            promotion.setTitle(parseJson(cursor.getString(titles)));
                            promotion.setContent(parseJson(cursor.getString(contents)));
                            promotion.setImgUrl(parseJson(cursor.getString(imgUrls)));
                            promotion.setCtaLabel(parseJson(cursor.getString(ctaLabels)));
                            promotion.setCtaUri(cursor.getString(ctaUri));
                            promotion.setStartDate(new DateTime(new Date(cursor.getLong(startDate))));
                            promotion.setEndDate(new DateTime(new Date(cursor.getLong(endDate))));

                            expired.add(promotion);

                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
                DatabaseHolder.getInstance().closeDatabase();

                return expired;
            }
        });
    }

    /**
     * The cursor is returned as is, and the caller is responsible for closing it.
     */
    protected Cursor getPromotions(SQLiteDatabase db) {
        Logger.log("_getPromotions()");
        Cursor cursor = db.rawQuery("SELECT * FROM promotion", null);
        Logger.log("Cursor size: " + cursor.getCount());
        return cursor;
    }

    @Override
    public Cursor loadCursor() {
        return getPromotions(DatabaseHolder.getInstance().getDatabase());
    }

    private static class ServerDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "swapit_server";
        private static final int DATABASE_VERSION = 1;

        public ServerDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table promotion (_id integer primary key autoincrement, " +
                    "promotion_id text unique not null, " +
                    "titles text not null, " +
                    "contents text not null, " +
                    "img_urls text not null, " +
                    "cta_labels text not null, " +
                    "cta_uri text, " +
                    "start_date integer not null, " +
                    "end_date integer not null" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        }
    }

    // Shares one database connection; opened on the first acquire, closed when the last user releases it.
    private static class DatabaseHolder {
        /**
         * Set once by initialize. Later calls keep the first context's helper.
         */
        private static DatabaseHolder instance;
        private static ServerDbHelper helper;
        private SQLiteDatabase database;
        /**
         * Counts outstanding getDatabase calls; the connection closes when the count returns to
         * zero.
         */
        private AtomicInteger openCount = new AtomicInteger();

        public synchronized static void initialize(Context context) {
            if (instance == null) {
                instance = new DatabaseHolder();
                helper = new ServerDbHelper(context);
            }
        }

        public synchronized static DatabaseHolder getInstance() {
            if (instance == null) {
                throw new IllegalStateException(DatabaseHolder.class.getSimpleName() +
                        " is not initialized, call initializeInstance(..) method first.");
            }

            return instance;
        }

        public synchronized SQLiteDatabase getDatabase() {
            // Only the first holder opens the connection, and later holders reuse it until the
            // count drops back to zero.
            if (openCount.incrementAndGet() == 1) {
                database = helper.getWritableDatabase();
            }
            return database;
        }

        public synchronized void closeDatabase() {
            if (openCount.decrementAndGet() == 0) {
                database.close();
            }
        }
    }

    /**
     * Null, blank or malformed JSON yields an empty LocalizedText. Each top-level key becomes one
     * entry, so {"en":"Sale","de":"Angebot"} gives two. If a JSONException occurs partway, the
     * entries already set are kept.
     */
    private LocalizedText parseJson(String json) {
        LocalizedText localizedText = new LocalizedText();
        if (AppUtils.hasText(json)) {
            try {
                JSONObject object = new JSONObject(json);
                JSONArray names = object.names();
                // names() returns null for an empty object, and the loop condition covers that
                // case.
                for (int i = 0; names != null && i < names.length(); i++) {
                    localizedText.set(names.getString(i), object.getString(names.getString(i)));
                }
            } catch (JSONException ignore) {}
        }

        return localizedText;
    }
}
