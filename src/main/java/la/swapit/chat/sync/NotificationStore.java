/*
 * Keeps the app's notifications in one SQLite table. Each row is keyed by a type code plus a
 * string unique id built by the static key helpers, and holds JSON content, a priority name, a
 * seen flag and a creation time. Every write method borrows the shared database from the
 * reference-counted holder, runs its statement, releases the database and then calls the inherited
 * notifyChange with the kind of change. loadInBackground returns the whole table, newest first,
 * through loadAll and queryAll. init must run before any store method. Upgrading an older database
 * folds the legacy post, comment and request rows into the notification table.
 */
package la.swapit.chat.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import debug.log.Logger;
import la.swapit.App;
import la.swapit.chat.ChangeObserver;
import la.swapit.chat.ContentChangeLoader;
import la.swapit.chat.PostRequestDbAdapter;
import la.swapit.utils.ApiModels;

import org.json.JSONException;

/**
 * Every instance registers itself through the inherited registerLoader, and getLoaders hands the
 * base class one static list, so all instances share the same observers.
 */
public class NotificationStore extends ContentChangeLoader {

    // Reference-counted access to a single shared writable database
    protected static class DatabaseHolder {
        /**
         * Created once by initialize and then reused by every caller of getInstance.
         */
        private static DatabaseHolder instance;
        /**
         * Built from the context of the first initialize call only; later calls never replace it.
         */
        private static DatabaseHelper sqlHelper;

        /**
         * Can be called repeatedly, but only the first call has an effect, so a different context
         * passed later is ignored.
         */
        public static synchronized void initialize(Context context) {
            if (instance == null) {
                instance = new DatabaseHolder();
                sqlHelper = new DatabaseHelper(context);
            }
        }

        /**
         * Throws IllegalStateException until initialize has run, which is why init must be called
         * before any store method touches the database.
         */
        public static synchronized DatabaseHolder getInstance() {
            if (instance == null) {
                throw new IllegalStateException(DatabaseHolder.class.getSimpleName()
                        + " is not initialized, call initializeInstance(..) method first.");
            }

            return instance;
        }

        /**
         * Holds a usable connection only while openCounter is above zero; it is closed once the
         * count drops back to zero.
         */
        private SQLiteDatabase database;
        /**
         * Counts the callers currently holding the database; each getDatabase must be paired with
         * one release.
         */
        private AtomicInteger openCounter = new AtomicInteger();

        /**
         * Only the call that lifts the count from 0 to 1 opens the database. For example, two
         * callers in a row bring the count to 1 and then 2, and both receive the same open
         * connection.
         */
        public synchronized SQLiteDatabase getDatabase() {
            if (openCounter.incrementAndGet() == 1) {
                database = sqlHelper.getWritableDatabase();
            }
            return database;
        }

        /**
         * Closes the connection only when the last holder releases it. Continuing the example, the
         * first release drops the count from 2 to 1 and keeps the database open, and the second
         * drops it to 0 and closes it, so the next getDatabase opens a fresh one.
         */
        public synchronized void release() {
            if (openCounter.decrementAndGet() == 0) {
                database.close();
            }
        }

    }

    /**
     * Static, so the observers outlive any single store instance. Weak references let an observer
     * be collected without first being removed from the list.
     */
    private static List<WeakReference<ChangeObserver>> observers = new ArrayList<>();

    @Override
    protected List<WeakReference<ChangeObserver>> getLoaders() {
        return observers;
    }

    @Override
    public Object loadInBackground() {
        // Runs on the loader's background thread and returns the cursor from queryAll.
        return loadAll();
    }

    /**
     * Must run once, for example at app start, before any instance reads or writes.
     */
    public static void init(Context context) {
        DatabaseHolder.initialize(context);
    }

    /**
     * Stores the default shared preferences and registers this instance with the base class's
     * loader list.
     */
    public NotificationStore(Context context) {
        super(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        registerLoader(this);
    }

    /**
     * The numeric codes, not the enum ordinals, are written to the type column. Changing a code
     * would leave existing rows matched to the wrong type or to none.
     */
    public static enum NotificationType {
        NEW_POST(1),
        POST_COMMENT(2),
        POST_REQUEST(3),
        POST_LIKE(4),
        POST_SOLD(5),
        POST_NOT_YET_SOLD(6),
        COMPETING_INTEREST(7),
        PLATFORM_MESSAGE(8),
        SWAPIT_ALERT(9),
        USER_FOLLOW(10),
        FRIEND_JOINED(11)
        ;

        private final int code;

        NotificationType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear scan over the values. Returns null for any code without a constant, for example 0
         * or 12, so callers must handle null.
         */
        public static NotificationType fromCode(int code) {
            for(NotificationType nt : NotificationType.values()){
                if(nt.getCode() == code){
                    return nt;
                }
            }

            return null;
        }
    }

    protected static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // The database file is named "notifications" at schema version 8. A device holding a
            // lower version runs onUpgrade with its old number.
            super(context, "notifications", null, 8);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Fresh installs get only this table and never the legacy tables. The unique pair lets
            // the same unique id appear under different types, for example "12" as both NEW_POST
            // and POST_SOLD.
            String create = "create table notification (_id integer primary key autoincrement, unique_id text not null, type integer not null, content text not null, priority text not null, seen integer not null, created_at integer not null, unique (type, unique_id));";

            db.execSQL(create);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // The blocks below are cumulative and run in order. A database at version 2 runs all
            // three, while one at version 5 runs only the last.
            if(oldVersion < 3) {
                db.beginTransaction();
                try {
                    db.execSQL("CREATE TABLE comment_tmp" +
                            " (_id integer primary key autoincrement, post_id integer not null, post_title text not null, user_id integer not null, user_name text not null, comment_id integer not null, comment_text text not null, thumbnail text, seen integer not null, created_at integer not null, unique (post_id, comment_id));");
                    // SELECT * copies rows by column position, so the new table must list its
                    // columns in the same order as the old comment table.
                    db.execSQL("INSERT INTO comment_tmp SELECT * FROM comment;");
                    db.execSQL("DROP TABLE comment;");
                    db.execSQL("ALTER TABLE comment_tmp RENAME TO comment;");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            if(oldVersion < 4){
                db.beginTransaction();
                try {
                    // The default gives every existing post row a value for the new not-null
                    // column. The version 8 step depends on this, because it reads currency_code
                    // with getColumnIndexOrThrow.
                    db.execSQL("alter table post add column currency_code text not null default 'HKD'");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            // Migrates the legacy post, comment and request rows into the notification table
            if(oldVersion < 8){
                db.beginTransaction();
                Logger.log("DB upgrade transaction started");
                try {
                    // Must match the definition in onCreate, so that upgraded and fresh databases
                    // end up with the same schema.
                    db.execSQL("create table notification (_id integer primary key autoincrement, unique_id text not null, type integer not null, content text not null, priority text not null, seen integer not null, created_at integer not null, unique (type, unique_id));");
                    List<ContentValues> insertList = new ArrayList<>();
                    Map<Long, Long> followMap = new HashMap<>();

                    Logger.log("notifications build posts now");
                    // Reads oldest first, so rows enter insertList, and later the table, in
                    // creation order within each source.
                    Cursor postCursor = db.query("post", null, null, null, null, null, "created_at ASC");
                    // moveToFirst returns false on an empty table, and then the whole block is
                    // skipped.
                    if(postCursor.moveToFirst()){
                        int idxPostId = postCursor.getColumnIndexOrThrow("post_id");
                        int idxPostTitle = postCursor.getColumnIndexOrThrow("post_title");
                        int idxUserId = postCursor.getColumnIndexOrThrow("user_id");
                        int idxUserName = postCursor.getColumnIndexOrThrow("user_name");
                        int idxPrice = postCursor.getColumnIndexOrThrow("price");
                        int idxCurrencyCode = postCursor.getColumnIndexOrThrow("currency_code");
                        int idxNeighborhood = postCursor.getColumnIndexOrThrow("neighborhood");
                        int idxThumbnail = postCursor.getColumnIndexOrThrow("thumbnail");
                        int idxSeen = postCursor.getColumnIndexOrThrow("seen");
                        int idxCreatedAt = postCursor.getColumnIndexOrThrow("created_at");

                        while(!postCursor.isAfterLast()){
                            try {
                                long postId = postCursor.getLong(idxPostId);
                                long userId = postCursor.getLong(idxUserId);
                                // Any positive stored value counts as seen. ContentValues then
                                // writes the boolean back as 1 or 0.
                                boolean seen = postCursor.getInt(idxSeen) > 0;
                                long createdAt = postCursor.getLong(idxCreatedAt);
                                String content = ApiModels.PostDetails.toJson(postId,
                                        postCursor.getString(idxPostTitle),
                                        postCursor.getLong(idxPrice),
                                        postCursor.getString(idxCurrencyCode),
                                        userId,
                                        postCursor.getString(idxUserName),
                                        postCursor.getString(idxNeighborhood),
                                        postCursor.getString(idxThumbnail));

                                followMap.put(postId, userId);

                                ContentValues insert = new ContentValues();
                                insert.put("unique_id", postKey(postId));
                                insert.put("type", NotificationType.NEW_POST.getCode());
                                insert.put("content", content);
                                // Priorities are stored as the enum name, for example LOW, so
                                // renaming a constant of App.Priority changes what is written.
                                insert.put("priority", App.Priority.LOW.name());
                                insert.put("seen", seen);
                                insert.put("created_at", createdAt);

                                insertList.add(insert);
                            } catch (JSONException e) {}

                            // The cursor moves on outside the try, so a row that throws still
                            // advances the loop and cannot repeat forever.
                            postCursor.moveToNext();
                        }
                    }

                    postCursor.close();

                    Logger.log("notifications build comments now");

                    Cursor commentCursor = db.query("comment", null, null, null, null, null, "created_at ASC");
                    if(commentCursor.moveToFirst()){
                        int idxPostId = commentCursor.getColumnIndexOrThrow("post_id");
                        int idxPostTitle = commentCursor.getColumnIndexOrThrow("post_title");
                        int idxUserId = commentCursor.getColumnIndexOrThrow("user_id");
                        int idxUserName = commentCursor.getColumnIndexOrThrow("user_name");
                        int idxCommentId = commentCursor.getColumnIndexOrThrow("comment_id");
                        int idxCommentText = commentCursor.getColumnIndexOrThrow("comment_text");
                        int idxThumbnail = commentCursor.getColumnIndexOrThrow("thumbnail");
                        int idxSeen = commentCursor.getColumnIndexOrThrow("seen");
                        int idxCreatedAt = commentCursor.getColumnIndexOrThrow("created_at");

                        while(!commentCursor.isAfterLast()){
                            try {
                                long postId = commentCursor.getLong(idxPostId);
                                long commentId = commentCursor.getLong(idxCommentId);
                                boolean seen = commentCursor.getInt(idxSeen) > 0;
                                long createdAt = commentCursor.getLong(idxCreatedAt);

                                String content = ApiModels.PostComment.toJson(postId,
                                        commentCursor.getString(idxPostTitle),
                                        0L,
                                        commentId,
                                        commentCursor.getString(idxCommentText),
                                        commentCursor.getLong(idxUserId),
                                        commentCursor.getString(idxUserName),
                                        commentCursor.getString(idxThumbnail));

                                ContentValues insert = new ContentValues();
                                // Comment rows are keyed by post id and comment id, for example
                                // post 12 with comment 345 gives "12-345".
                                insert.put("unique_id", commentKey(postId, commentId));
                                insert.put("type", NotificationType.POST_COMMENT.getCode());
                                insert.put("content", content);
                                // Comments are stored at MEDIUM priority, while migrated posts and
                                // requests are stored at LOW.
                                insert.put("priority", App.Priority.MEDIUM.name());
                                insert.put("seen", seen);
                                insert.put("created_at", createdAt);

                                insertList.add(insert);
                            } catch (JSONException e) {}

                            commentCursor.moveToNext();
                        }
                    }

                    commentCursor.close();

                    Logger.log("notifications build requests now");

                    // Requests come from the separate PostRequestDbAdapter store, opened with the
                    // application instance rather than with the helper's own database.
                    PostRequestDbAdapter.initialize(App.getInstance());
                    Cursor requestCursor = null;
                    try {
                        requestCursor = new PostRequestDbAdapter(App.getInstance()).getRequests();
                        if(requestCursor.moveToFirst()){
                            int idxPostId = requestCursor.getColumnIndexOrThrow("post_id");
                            int idxUserId = requestCursor.getColumnIndexOrThrow("user_id");
                            int idxUserName = requestCursor.getColumnIndexOrThrow("user_name");
                            int idxUserThumbnail = requestCursor.getColumnIndexOrThrow("user_thumbnail");
                            int idxSeen = requestCursor.getColumnIndexOrThrow("seen");
                            // This source names its timestamp column "created", while the post and
                            // comment tables use "created_at".
                            int idxCreated = requestCursor.getColumnIndexOrThrow("created");
                            int idxPostTitle = requestCursor.getColumnIndexOrThrow("post_title");
                            int idxPostThumbnail = requestCursor.getColumnIndexOrThrow("post_thumbnail");

                            while(!requestCursor.isAfterLast()){
                                try {
                                    long postId = requestCursor.getLong(idxPostId);
                                    long userId = requestCursor.getLong(idxUserId);
                                    boolean seen = requestCursor.getInt(idxSeen) > 0;
                                    long createdAt = requestCursor.getLong(idxCreated);

                                    String content = ApiModels.PostRequest.toJson(postId,
                                            requestCursor.getString(idxPostTitle),
                                            userId,
                                            requestCursor.getString(idxUserName),
                                            createdAt,
                                            requestCursor.getString(idxPostThumbnail),
                                            requestCursor.getString(idxUserThumbnail));

                                    ContentValues insert = new ContentValues();
                                    // The request key joins post id and user id, the same format
                                    // as likeKey, so only the type code keeps the two apart.
                                    insert.put("unique_id", requestKey(postId, userId));
                                    insert.put("type", NotificationType.POST_REQUEST.getCode());
                                    insert.put("content", content);
                                    insert.put("priority", App.Priority.LOW.name());
                                    insert.put("seen", seen);
                                    insert.put("created_at", createdAt);

                                    insertList.add(insert);

                                } catch (JSONException e){}

                                requestCursor.moveToNext();
                            }
                        }
                    } catch (SQLiteException e){

                    }

                    // Still null when getRequests threw before returning a cursor.
                    if(requestCursor != null){
                        requestCursor.close();
                    }

                    Logger.log("notifications created but not added yet");

                    // Inserts run only after all three sources have been read and their cursors
                    // closed. They share the one transaction with the table creation.
                    for(ContentValues insert : insertList) {
                        db.insertWithOnConflict("notification", null, insert, SQLiteDatabase.CONFLICT_ROLLBACK);
                    }

                    Logger.log("DB upgrade transaction succesfull");

                    db.setTransactionSuccessful();
                } finally {
                    Logger.log("DB upgrade transaction ended");
                    // endTransaction commits only if setTransactionSuccessful was reached. Any
                    // exception thrown earlier rolls back everything, including the new table.
                    db.endTransaction();
                }
            }

        }
    }

    /**
     * Set in the constructor from the default shared preferences.
     */
    protected SharedPreferences preferences;

    /**
     * Returns the new row id, or -1 if the insert threw an SQLException.
     */
    public synchronized long insert(String uniqueId, NotificationType type, String content, App.Priority priority, long createdAt, boolean seen){
        SQLiteDatabase db = DatabaseHolder.getInstance().getDatabase();

        ContentValues values = new ContentValues();
        values.put("unique_id", uniqueId);
        values.put("type", type.getCode());
        values.put("content", content);
        values.put("priority", priority.name());
        values.put("seen", seen);
        values.put("created_at", createdAt);

        long res = -1;
        try {
            // CONFLICT_REPLACE deletes any existing row with the same (type, unique_id) pair and
            // inserts the new one. Inserting an id again therefore overwrites its content,
            // priority, seen flag and time rather than failing.
            res = db.insertWithOnConflict("notification", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch(SQLException ignored){

        }

        // The database is released before the change is reported. The INSERT notice is sent even
        // when res stayed -1.
        DatabaseHolder.getInstance().release();

        notifyChange(App.NotificationType.NOTIFICATION_GENERAL, App.DataChangeType.INSERT);

        return res;
    }

    /**
     * With no where clause, every row of every type is marked seen.
     */
    public synchronized void markAllSeen(){
        SQLiteDatabase db = DatabaseHolder.getInstance().getDatabase();
        ContentValues values = new ContentValues();
        values.put("seen", true);
        db.update("notification", values, null, null);
        DatabaseHolder.getInstance().release();
        notifyChange(App.NotificationType.NOTIFICATION_GENERAL, App.DataChangeType.UPDATE);
    }

    public synchronized void setSeen(String uniqueId, NotificationType type, boolean seen){
        SQLiteDatabase db = DatabaseHolder.getInstance().getDatabase();
        ContentValues values = new ContentValues();
        values.put("seen", seen);
        // The type code is bound as a string, so POST_LIKE is matched as "4".
        db.update("notification", values, "unique_id=? AND type=?", new String[]{ uniqueId, String.valueOf(type.getCode()) });
        DatabaseHolder.getInstance().release();
        notifyChange(App.NotificationType.NOTIFICATION_GENERAL, App.DataChangeType.UPDATE);
    }

    // Matches the given id and every unique id that starts with it and a dash
    public synchronized void setSeenByPrefix(long id, NotificationType[] types, boolean seen){
        // A single borrowed connection serves one update per listed type. An empty array updates
        // nothing but still sends the UPDATE notice.
        SQLiteDatabase db = DatabaseHolder.getInstance().getDatabase();
        ContentValues values = new ContentValues();
        values.put("seen", seen);
        for(NotificationType type : types){
            // For example, id 12 matches "12" and "12-7", but not "123" or "123-7".
            db.update("notification", values, "(unique_id=? OR unique_id LIKE ?) AND type=?", new String[]{ String.valueOf(id), id + "-%", String.valueOf(type.getCode()) });
        }
        DatabaseHolder.getInstance().release();
        notifyChange(App.NotificationType.NOTIFICATION_GENERAL, App.DataChangeType.UPDATE);
    }

    /**
     * Removes at most one row, since the (type, unique_id) pair is unique.
     */
    public synchronized void delete(String uniqueId,NotificationType type){
        SQLiteDatabase db = DatabaseHolder.getInstance().getDatabase();
        db.delete("notification", "unique_id=? AND type=?", new String[]{ uniqueId, String.valueOf(type.getCode()) });
        DatabaseHolder.getInstance().release();
        notifyChange(App.NotificationType.NOTIFICATION_GENERAL, App.DataChangeType.DELETE);
    }

    /**
     * Unlike setSeenByPrefix, this ignores the type and removes matching rows of every type. For
     * example, 12 removes "12" and "12-345" wherever they appear.
     */
    public synchronized void deleteByPrefix(long uniqueIdPrefix){
        SQLiteDatabase db = DatabaseHolder.getInstance().getDatabase();
        db.delete("notification", "unique_id=? OR unique_id LIKE ?", new String[]{ String.valueOf(uniqueIdPrefix), uniqueIdPrefix + "-%" });
        DatabaseHolder.getInstance().release();
        notifyChange(App.NotificationType.NOTIFICATION_GENERAL, App.DataChangeType.DELETE);
    }

    /**
     * Returns only unseen rows of one type, newest first. The seen flag is stored as 0 or 1, so
     * "0" selects the unseen rows.
     */
    public Cursor queryUnseenByType(NotificationType type){
        SQLiteDatabase db = DatabaseHolder.getInstance().getDatabase();
        return db.query("notification", null, "seen=? AND type=?", new String[] { "0", String.valueOf(type.getCode()) }, null, null, "created_at DESC");
    }

    /**
     * Same filter as queryUnseenByType, across all types.
     */
    public Cursor queryUnseen(){
        SQLiteDatabase db = DatabaseHolder.getInstance().getDatabase();
        return db.query("notification", null, "seen=?", new String[] { "0" }, null, null, "created_at DESC");
    }

    public Cursor queryAll(){
        SQLiteDatabase db = DatabaseHolder.getInstance().getDatabase();
        return db.query("notification", null, null, null, null, null, "created_at DESC");
    }

    /**
     * IF EXISTS turns the drops into no-ops on fresh installs and on repeated calls.
     */
    public void dropLegacyTables(){
        SQLiteDatabase db = DatabaseHolder.getInstance().getDatabase();
        db.execSQL("DROP TABLE IF EXISTS comment");
        db.execSQL("DROP TABLE IF EXISTS post");
        DatabaseHolder.getInstance().release();
    }

    @Override
    public Cursor loadAll() {
        return queryAll();
    }

    /**
     * A post key is just the decimal id, the same format used by postSoldKey, friendJoinedKey, notYetSoldKey,
     * platformMessageKey and swapitAlertKey. Two-part keys join their ids with a dash, so that no two
     * pairs give the same key.
     */
    public static String postKey(long postId){
        return String.valueOf(postId);
    }

    /**
     * Produces the same string as postKey; the two are told apart only by their type code.
     */
    public static String postSoldKey(long postId){
        return String.valueOf(postId);
    }

    /**
     * For example, commentKey(12, 345) gives "12-345".
     */
    public static String commentKey(long postId, long commentId){
        return String.valueOf(postId) + "-" + String.valueOf(commentId);
    }

    /**
     * For example, post 7 with user 12 gives "7-12".
     */
    public static String requestKey(long postId, long userId){
        return String.valueOf(postId) + "-" + String.valueOf(userId);
    }

    /**
     * Same string as requestKey and competingInterestKey for the same ids; rows stay distinct only
     * through POST_LIKE's type code.
     */
    public static String likeKey(long postId, long userId){
        return String.valueOf(postId) + "-" + String.valueOf(userId);
    }

    /**
     * For example, followKey(12, 345) gives "12-345".
     */
    public static String followKey(long userId, long followedUserId){
        return String.valueOf(userId)+"-"+String.valueOf(followedUserId);
    }

    /**
     * A user id alone, so a prefix match on a user id also reaches two-part keys that start with
     * that user id.
     */
    public static String friendJoinedKey(long userId){
        return String.valueOf(userId);
    }

    public static String notYetSoldKey(long postId){
        return String.valueOf(postId);
    }

    /**
     * For example, post 7 with user 12 gives "7-12".
     */
    public static String competingInterestKey(long postId, long userId){
        return String.valueOf(postId)+"-"+String.valueOf(userId);
    }

    /**
     * A bare message id, stored only under PLATFORM_MESSAGE.
     */
    public static String platformMessageKey(long messageId){
        return String.valueOf(messageId);
    }

    /**
     * Same bare-id format as postKey, distinct only under SWAPIT_ALERT.
     */
    public static String swapitAlertKey(long postId){
        return String.valueOf(postId);
    }
}
