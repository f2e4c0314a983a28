/*
 * Stores Location2 and SearchAlert records in two tables of one SQLite database and exposes each
 * write or read as an rx Observable built from a Callable. Every operation borrows the database
 * from the reference-counted SharedDatabase, so initialize must run before any other call, and
 * each borrow is paired with a release. Writes go through insert-or-update helpers keyed on the
 * unique location_id or alert_id columns, then call notifyChange with an INSERT, UPDATE or DELETE
 * type. The base class loads a cursor over the location table, while AlertCursorLoader reuses the
 * same loader path to return the alert table.
 */
package la.swapit.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.api.client.util.DateTime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import debug.log.Logger;
import la.swapit.App;
import la.swapit.model.Location2;
import la.swapit.api.SearchAlert;
import la.swapit.utils.RxHelper;

import rx.Observable;

public class UserAccountDBAdapter extends ContentChangeLoader {

    /**
     * Must run once, before any adapter method; otherwise SharedDatabase.getInstance throws
     * IllegalStateException.
     */
    public static void initialize(Context context) {
        SharedDatabase.initialize(context);
    }

    /**
     * Holds one SQLiteDatabase for all adapters and opens or closes it by counting borrowers in
     * refCount.
     */
    private static class SharedDatabase {
        private static UserAccountOpenHelper helper;
        private static SharedDatabase instance;
        private AtomicInteger refCount = new AtomicInteger();
        private SQLiteDatabase database;

        /**
         * Only the first call does anything, so a later call with another Context keeps the first
         * helper.
         */
        public static synchronized void initialize(Context context) {
            if (instance == null) {
                instance = new SharedDatabase();
                helper = new UserAccountOpenHelper(context);
            }
        }

        public static synchronized SharedDatabase getInstance() {
            if (instance == null) {
                throw new IllegalStateException(SharedDatabase.class.getSimpleName()
                        + " is not initialized, call initializeInstance(..) method first.");
            }

            return instance;
        }

        /**
         * The count goes up on every call, but only the 0-to-1 step opens the database. For
         * example, two overlapping callers see counts 1 and 2 and share one handle; their releases
         * take it to 1, then to 0, which closes it, and the next call opens it again.
         */
        public synchronized SQLiteDatabase getDatabase() {
            if (refCount.incrementAndGet() == 1) {
                this.database = helper.getWritableDatabase();
            }
            return database;
        }

        /**
         * Each getDatabase call needs exactly one matching release. Reaching 0 closes the handle,
         * so a cursor or caller still reading from it must finish first.
         */
        public synchronized void release() {
            if (refCount.decrementAndGet() == 0) {
                this.database.close();
            }
        }
    }

    public UserAccountDBAdapter(Context context) {
        super(context);
        Logger.log("init UserAccountDBAdapter: " + this.toString());
        // Because the observers list is static, this registration is shared by every adapter
        // instance, AlertCursorLoader ones included.
        registerLoader(this);
    }

    /**
     * Returns a Cursor, not a list, so the caller gets rows straight from the shared database.
     */
    @Override
    public Object loadInBackground() {
        return loadLocationCursor();
    }

    public void close() {
        // Drops one borrowed reference, such as the one taken in loadLocationCursor; it does not
        // close the database while other borrowers remain.
        SharedDatabase.getInstance().release();
    }

    //-- Loader
    @Override
    protected List<WeakReference<ChangeObserver>> getLoaders() {
        // Returns the static list below, so every instance reports the same set of observers.
        return observers;
    }
    private static List<WeakReference<ChangeObserver>> observers = new ArrayList<>();

    //-- LOCATIONS

    public Observable<Void> saveLocation(Location2 l) {
        // getLastUpdated().getValue() gives epoch milliseconds, which is what last_updated stores
        // and what getLocations turns back into a DateTime.
        return upsertLocation(l.getId(), l.getType(), l.getContext(), l.getLatitude(),
                l.getLongitude(), l.getName(), l.getDescription(), l.getNeighborhood(), l.getCountryCode(), l.getLastUpdated().getValue());
    }

    /**
     * Saving location id 42 twice gives, first, a new _id such as 1, so INSERT is sent; the second
     * insert hits the unique location_id, the row is updated, -2 comes back and UPDATE is sent.
     */
    public Observable<Void> upsertLocation(final long id, final String type, final String context, final double lat, final double lon,
                                    final String name, final String description, final String neighborhood, final String countryCode,
                                    final long lastUpdated) {
        return RxHelper.toObservable(new Callable<Void>() {
            @Override
            public Void call() {
                SQLiteDatabase db = SharedDatabase.getInstance().getDatabase();
                long rowId;
                try {
                    rowId = insertLocationRow(db, id, type, context, lat, lon,
                            name, description, neighborhood, countryCode, lastUpdated);
                } finally {
                    // Releasing in finally keeps the reference count right even if the insert
                    // throws; in that case the notification below is skipped.
                    SharedDatabase.getInstance().release();
                }
                UserAccountDBAdapter.this.notifyChange(App.NotificationType.USER_ACCOUNT_LOCATION,
                        rowId != -2 ? App.DataChangeType.INSERT : App.DataChangeType.UPDATE);
                return null;
            }
        });
    }

    /**
     * A null list throws in the loop. A row that fails to insert only yields -1 and the loop goes
     * on, and INSERT is sent even when some rows were updated instead.
     */
    public Observable<Void> insertLocations(final List<Location2> locations) {
        return RxHelper.toObservable(new Callable<Void>() {
            @Override
            public Void call() {
                SQLiteDatabase db = SharedDatabase.getInstance().getDatabase();
                // One transaction makes the batch atomic: setTransactionSuccessful runs only if
                // the loop ends, and endTransaction then commits or else rolls back every row.
                db.beginTransaction();
                try {
                    for (Location2 l : locations) {
                        insertLocationRow(db, l.getId(), l.getType(), l.getContext(),
                                l.getLatitude(), l.getLongitude(), l.getName(), l.getDescription(),
                                l.getNeighborhood(), l.getCountryCode(), l.getLastUpdated().getValue());
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    SharedDatabase.getInstance().release();
                }
                UserAccountDBAdapter.this.notifyChange(App.NotificationType.USER_ACCOUNT_LOCATION, App.DataChangeType.INSERT);
                return null;
            }
        });
    }

    // returns new _id, or -2 if updated previous row
    private synchronized long insertLocationRow(SQLiteDatabase db, long id, String type, String context,
            double lat, double lon, String name, String description, String neighborhood,
            String countryCode, long lastUpdated) {
        // The returned value is the row's autoincrement _id, not location_id, because _id is the
        // integer primary key.
        ContentValues v = new ContentValues();
        v.put("location_id", id);
        v.put("latitude", lat);
        v.put("longitude", lon);
        v.put("type", type);
        v.put("context", context);
        v.put("name", name);
        v.put("description", description);
        v.put("neighborhood", neighborhood);
        v.put("country_code", countryCode);
        v.put("last_updated", lastUpdated);

        long _id;
        try {
            // location_id is UNIQUE, so inserting an id that already exists throws, and the row is
            // updated instead. Any other SQLException, such as a NOT NULL violation on type or
            // context, gives -1 when no row with this id exists.
            _id = db.insertOrThrow("location", null, v);
        } catch (SQLException e) {
            // queryNumEntries counts rows with this location_id, which tells an existing row apart
            // from a failure on new data.
            if (DatabaseUtils.queryNumEntries(db, "location", "location_id=?",
                    new String[]{String.valueOf(id)}) == 0) {
                return -1;
            }
            // row already exists, update
            updateLocationRow(db, id, type, context, lat, lon, name, description, neighborhood,
                    countryCode, lastUpdated);
            _id = -2;
        }
        return _id;
    }

    /**
     * The boxed parameters let a null leave a column unchanged. From insertLocationRow, lat, lon
     * and lastUpdated are autoboxed primitives and are always written, so only the string fields
     * can be skipped; a null name keeps the name already stored.
     */
    private synchronized void updateLocationRow(SQLiteDatabase db, long id, String type,
            String context, Double lat, Double lon, String name, String description,
            String neighborhood, String countryCode, Long lastUpdated) {
        ContentValues v = new ContentValues();
        if (lat != null) v.put("latitude", lat);
        if (lon != null) v.put("longitude", lon);
        if(type != null) v.put("type", type);
        if(context != null) v.put("context", context);
        if(name != null) v.put("name", name);
        if(description != null) v.put("description", description);
        if(neighborhood != null) v.put("neighborhood", neighborhood);
        if(countryCode != null) v.put("country_code", countryCode);
        if(lastUpdated != null) v.put("last_updated", lastUpdated);

        db.update("location", v, "location_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes every row without a transaction or a try block, and sends one DELETE notification
     * whether or not any row existed.
     */
    private Observable<Void> deleteLocations() {
        return RxHelper.toObservable(new Callable<Void>() {
            @Override
            public Void call() {
                SQLiteDatabase db = SharedDatabase.getInstance().getDatabase();
                db.delete("location", null, null);
                SharedDatabase.getInstance().release();
                notifyChange(App.NotificationType.USER_ACCOUNT_LOCATION, App.DataChangeType.DELETE);
                return null;
            }
        });
    }

    public Observable<Void> replaceLocations(List<Location2> locations) {
        // concat subscribes to insertLocations only after deleteLocations completes, so the old
        // rows are cleared before the new ones are written.
        return Observable.concat(deleteLocations(), insertLocations(locations));
    }

    /**
     * Each returned location is rebuilt from the column values, with last_updated converted from
     * milliseconds back to a DateTime.
     */
    public Observable<java.util.List<Location2>> getLocations() {
        return RxHelper.toObservable(new Callable<List<Location2>>() {
            @Override
            public List<Location2> call() {

                List<Location2> list = new ArrayList<>();

                SQLiteDatabase db = SharedDatabase.getInstance().getDatabase();
                Cursor c = queryLocations(db);
                if (c != null) {
                    // On an empty table moveToFirst is false, so an empty list is returned; the
                    // cursor is still closed and the reference released.
                    if (c.moveToFirst()) {
                        // Column indexes are looked up once, before the loop, because they do not
                        // change from row to row.
                        int id = c.getColumnIndex("location_id");
                        int lat = c.getColumnIndex("latitude");
                        int lon = c.getColumnIndex("longitude");
                        int type = c.getColumnIndex("type");
                        int context = c.getColumnIndex("context");
                        int name = c.getColumnIndex("name");
                        int description = c.getColumnIndex("description");
                        int neighborhood = c.getColumnIndex("neighborhood");
                        int countryCode = c.getColumnIndex("country_code");
                        int lastUpdated = c.getColumnIndex("last_updated");

                        while (!c.isAfterLast()) {
                            Location2 l = new Location2()
                                    .setId(c.getLong(id))
                                    .setLatitude(c.getDouble(lat))
                                    .setLongitude(c.getDouble(lon))
                                    .setType(c.getString(type))
                                    .setContext(c.getString(context))
                                    .setName(c.getString(name))
                                    .setDescription(c.getString(description))
                                    .setNeighborhood(c.getString(neighborhood))
                                    .setCountryCode(c.getString(countryCode))
                                    .setLastUpdated(new DateTime(new Date(c.getLong(lastUpdated))));

                            list.add(l);
                            c.moveToNext();
                        }
                    }
                    c.close();
                }

                // Released only after the cursor is closed, so the database stays open while rows
                // are read.
                SharedDatabase.getInstance().release();
                return list;
            }
        });
    }

    protected Cursor queryLocations(SQLiteDatabase db) {
        Logger.log("getLocations()");
        String query = "SELECT * FROM location";
        Cursor c = db.rawQuery(query, null);
        // getCount here is only for the log line.
        Logger.log("Cursor size: " + c.getCount());
        return c;
    }

    @Override
    public Cursor loadLocationCursor() {
        // The cursor reads from the shared database, so it stays usable only while the reference
        // count keeps that database open.
        return queryLocations(SharedDatabase.getInstance().getDatabase());
    }

    // Subclass loaders

    public static class AlertCursorLoader extends UserAccountDBAdapter {

        /**
         * Shares the static observers list and the database with the base adapter; only the query
         * differs.
         */
        public AlertCursorLoader(Context context) {
            super(context);
        }

        /**
         * Overriding this method is what switches the loader from locations to alerts, since
         * loadInBackground calls it.
         */
        @Override
        public Cursor loadLocationCursor() {
            return queryAlerts(SharedDatabase.getInstance().getDatabase());
        }

        @Override
        public Object loadInBackground() {
            return loadLocationCursor();
        }
    }

    //-- ALERTS
    public Observable<Void> saveAlert(SearchAlert alert) {
        // getCreated().getValue() gives epoch milliseconds, stored in created_at and used to sort
        // alerts.
        return upsertAlert(alert.getId(), alert.getSearchTerm(), alert.getRadius(), alert.getCreated().getValue());
    }

    /**
     * Same insert-or-update flow as upsertLocation: -2 means the alert_id already existed and
     * UPDATE is sent, otherwise INSERT.
     */
    public Observable<Void> upsertAlert(final long id, final String searchTerm, final int radius,
                                 final long created) {
        return RxHelper.toObservable(new Callable<Void>() {
            @Override
            public Void call() {
                SQLiteDatabase db = SharedDatabase.getInstance().getDatabase();
                long rowId;
                try {
                    rowId = insertAlertRow(db, id, searchTerm, radius, created);
                } finally {
                    SharedDatabase.getInstance().release();
                }
                notifyChange(App.NotificationType.USER_ACCOUNT_ALERT,
                        rowId != -2 ? App.DataChangeType.INSERT : App.DataChangeType.UPDATE);
                return null;
            }
        });
    }

    public Observable<Void> insertAlerts(final List<SearchAlert> list) {
        return RxHelper.toObservable(new Callable<Void>() {
            @Override
            public Void call() {
                // Unlike insertLocations, a null list does nothing here: no database borrow and no
                // notification.
                if(list != null) {
                    SQLiteDatabase db = SharedDatabase.getInstance().getDatabase();
                    db.beginTransaction();
                    try {
                        for (SearchAlert a : list) {
                            insertAlertRow(db, a.getId(), a.getSearchTerm(), a.getRadius(), a.getCreated().getValue());
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                        SharedDatabase.getInstance().release();
                    }
                    notifyChange(App.NotificationType.USER_ACCOUNT_ALERT, App.DataChangeType.INSERT);
                }
                return null;
            }
        });
    }

    /**
     * Returns the new autoincrement _id, or -2 if a row with this alert_id existed and was
     * updated, or -1 if the insert failed and no such row exists.
     */
    private synchronized long insertAlertRow(SQLiteDatabase db, long id, String searchTerm,
            int radius, long created) {
        ContentValues v = new ContentValues();
        v.put("alert_id", id);
        v.put("search_term", searchTerm);
        v.put("radius", radius);
        v.put("created_at", created);

        long _id;
        try {
            _id = db.insertOrThrow("alert", null, v);
        } catch (SQLException e) {
            if (DatabaseUtils.queryNumEntries(db, "alert", "alert_id=?",
                    new String[]{String.valueOf(id)}) == 0) {
                return -1;
            }
            // row already exists, update
            updateAlertRow(db, id, searchTerm, radius, created);
            _id = -2;
        }
        return _id;
    }

    /**
     * Unlike updateLocationRow, every column is written, so this fully replaces the stored search
     * term, radius and creation time.
     */
    private synchronized void updateAlertRow(SQLiteDatabase db, long id, String searchTerm,
                                             int radius, Long created) {
        ContentValues v = new ContentValues();
        v.put("search_term", searchTerm);
        v.put("radius", radius);
        v.put("created_at", created);

        db.update("alert", v, "alert_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes only the row whose alert_id matches; DELETE is sent even when no row matched.
     */
    public Observable<Void> deleteAlert(final long id) {
        return RxHelper.toObservable(new Callable<Void>() {
            @Override
            public Void call() {
                SQLiteDatabase db = SharedDatabase.getInstance().getDatabase();
                db.delete("alert", "alert_id=?", new String[]{String.valueOf(id)});
                SharedDatabase.getInstance().release();
                notifyChange(App.NotificationType.USER_ACCOUNT_ALERT, App.DataChangeType.DELETE);
                return null;
            }
        });
    }

    public Observable<Void> replaceAlerts(List<SearchAlert> alerts) {
        // concat runs deleteAlerts to completion before insertAlerts starts, so the table ends up
        // holding just the given list.
        return Observable.concat(deleteAlerts(), insertAlerts(alerts));
    }

    private Observable<Void> deleteAlerts() {
        return RxHelper.toObservable(new Callable<Void>() {
            @Override
            public Void call() {
                SQLiteDatabase db = SharedDatabase.getInstance().getDatabase();
                db.delete("alert", null, null);
                SharedDatabase.getInstance().release();
                notifyChange(App.NotificationType.USER_ACCOUNT_ALERT, App.DataChangeType.DELETE);
                return null;
            }
        });
    }

    /**
     * DESC puts the newest alert first; for created_at values 100 and 200, the row with 200 comes
     * first.
     */
    protected Cursor queryAlerts(SQLiteDatabase db) {
        Logger.log("getAlerts()");
        String query = "SELECT * FROM alert ORDER BY created_at DESC";
        return db.rawQuery(query, null);
    }

    private static class UserAccountOpenHelper extends SQLiteOpenHelper {

        public UserAccountOpenHelper(Context context) {
            // The database name is user_account at schema version 2; raising this version number
            // is what makes SQLiteOpenHelper call onUpgrade.
            super(context, "user_account", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // location_id must be unique, which is what makes insertOrThrow fail on a known id and
            // sends the insert helpers into their update path.
            String createLocationTable = "create table location ("
                    + "_id integer primary key autoincrement, "
                    + "location_id integer unique not null, "
                    + "latitude real not null, "
                    + "longitude real not null, "
                    + "type text not null, "
                    + "context text not null, "
                    + "name text, "
                    + "description text, "
                    + "neighborhood text, "
                    + "country_code text, "
                    + "last_updated integer not null" +
                    ");";

            String createAlertTable = "create table alert ("
                    + "_id integer primary key autoincrement, "
                    + "alert_id integer unique not null, "
                    + "search_term text not null, "
                    + "radius integer not null, "
                    + "created_at integer not null" +
                    ");";

            db.execSQL(createLocationTable);
            db.execSQL(createAlertTable);
        }

        /**
         * Only a database below version 2 takes the branch, and it only adds the alert table; the
         * location table is left as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(oldVersion < 2) {
                // The transaction means a failed create leaves the database without a partly built
                // alert table.
                db.beginTransaction();
                try {
                    String createAlertTable = "create table alert ("
                            + "_id integer primary key autoincrement, "
                            + "alert_id integer unique not null, "
                            + "search_term text not null, "
                            + "radius integer not null, "
                            + "created_at integer not null" +
                            ");";
                    db.execSQL(createAlertTable);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }
}
