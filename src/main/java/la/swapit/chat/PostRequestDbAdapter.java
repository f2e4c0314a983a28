/*
 * Reads posts and their requests from a local SQLite database with the tables post and requests.
 * Every instance registers itself in one static observer list, so notifyChange from any instance
 * reaches all live ones. Database access goes through a reference-counted DatabaseHolder: each
 * getDatabase must be balanced by a closeDatabase. Cursors returned by getPosts and getRequests do
 * this balancing themselves when they are closed. initialize must run before any query; otherwise
 * getInstance throws IllegalStateException.
 */
package la.swapit.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import debug.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@Deprecated
public class PostRequestDbAdapter extends ContentChangeLoader {
    /**
     * Static, so it is shared by all instances of this adapter but kept separate from other
     * ContentChangeLoader subclasses.
     */
    private static List<WeakReference<ChangeObserver>> loaders = new ArrayList<>();

    public static void initialize(Context context) {
        DatabaseHolder.initialize(context);
    }

    public PostRequestDbAdapter(Context context) {
        super(context);
        Logger.log("init PostMessageDBAdapter: " + this.toString());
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

    public Cursor getPosts() {
        Logger.log("getPosts()");

        // The subquery groups requests by post_id into the newest created value and a count. For
        // example, post 7 with requests created at 100 and 250 gives newest_request 250 and
        // request_amount 2. Posts without requests get a null count from the LEFT JOIN and fail
        // the > 0 test, so only posts with requests are returned, newest first.
        Cursor cursor =
                DatabaseHolder.getInstance().getDatabase().rawQuery(
                        "SELECT post._id,post.post_id,post_title,post_thumbnail,post_state,request.newest_request,request.request_amount FROM post " +
                                "LEFT JOIN (SELECT post_id, MAX(created) AS newest_request, COUNT(post_id) AS request_amount FROM requests GROUP BY post_id) request " +
                                " ON post.post_id = request.post_id " +
                                "WHERE request.request_amount > 0 " +
                                "ORDER BY request.newest_request DESC",
                        null);

        Logger.log("Cursor size: " + cursor.getCount());
        // The caller must close this cursor to release the database hold taken by getDatabase
        // above.
        return releasingOnClose(cursor);
    }

    public Cursor getRequests() {
        // Returns every request together with its post's columns, oldest request first.
        Cursor cursor =
                DatabaseHolder.getInstance().getDatabase().rawQuery(
                        "SELECT * FROM requests " +
                                "LEFT JOIN post ON requests.post_id = post.post_id " +
                                "ORDER BY requests.created ASC",
                        null);

        return releasingOnClose(cursor);
    }

    // Returns a cursor whose first close also balances the getDatabase that produced it.
    private static Cursor releasingOnClose(Cursor cursor) {
        return new CursorWrapper(cursor) {
            // Guards against a second close, which would decrement the open count again and could
            // close the connection while other holders still use it.
            private boolean released;

            @Override
            public void close() {
                super.close();
                synchronized (this) {
                    if (released) {
                        return;
                    }
                    released = true;
                }
                // Runs outside the wrapper's lock because DatabaseHolder has its own
                // synchronization.
                DatabaseHolder.getInstance().closeDatabase();
            }
        };
    }

    /**
     * Drops requests before post, which it references, inside a single hold that is released
     * afterwards.
     */
    public void dropTables() {
        SQLiteDatabase db = DatabaseHolder.getInstance().getDatabase();
        db.execSQL("DROP TABLE IF EXISTS requests");
        db.execSQL("DROP TABLE IF EXISTS post");
        DatabaseHolder.getInstance().closeDatabase();
    }

    @Override
    public Cursor loadCursor() {
        return getPosts();
    }

    private static class PostDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "post_requests";
        private static final int DATABASE_VERSION = 1;

        public PostDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // post_id is unique, so each server post appears at most once.
            db.execSQL("create table post (_id integer primary key autoincrement, " +
                    "post_id integer unique, " +
                    "post_title text not null, " +
                    "post_thumbnail text, " +
                    "post_state text not null" +
                    ");");

            // The unique (post_id, user_id) pair allows one request per user per post.
            db.execSQL("create table requests (_id integer primary key autoincrement, " +
                    "post_id integer references post(post_id)," +
                    "user_id integer not null, " +
                    "user_name integer not null, " +
                    "user_thumbnail text, " +
                    "seen integer not null, " +
                    "created integer not null, " +
                    "unique (post_id, user_id)" +
                    ");");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        }
    }

    // Shares one database connection; opened on the first acquire, closed when the last user releases it.
    private static class DatabaseHolder {
        /**
         * Both statics are set together once by initialize. Later calls keep the first context's
         * helper.
         */
        private static DatabaseHolder instance;
        private static PostDbHelper helper;
        private SQLiteDatabase database;
        /**
         * Counts outstanding getDatabase calls that have not yet been matched by closeDatabase.
         */
        private AtomicInteger openCount = new AtomicInteger();

        public synchronized static void initialize(Context context) {
            if (instance == null) {
                instance = new DatabaseHolder();
                helper = new PostDbHelper(context);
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
            // Only the first holder opens the connection. With two holders, the count goes 0→1
            // (opens), 1→2 (reuses), 2→1 (stays open), 1→0 (closes).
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
}
