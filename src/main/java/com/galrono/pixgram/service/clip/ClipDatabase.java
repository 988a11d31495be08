/*
 * SQLite storage for clip rows in table "clip" of clip.db, at schema version 3. The constructor
 * opens a writable handle right away, which makes SQLiteOpenHelper run onCreate or onUpgrade, and
 * then precompiles the insert and delete statements. Clip's background tasks call insert, delete
 * and query. These methods are synchronized because the two compiled statements are shared and
 * rebound on each call. If opening fails, the handle and statements stay null: insert then returns
 * -1, delete skips the statement and query returns an empty list.
 */
package com.galrono.pixgram.service.clip;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.galrono.pixgram.font.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ClipDatabase extends SQLiteOpenHelper {
    private static final String TAG = ClipDatabase.class.getSimpleName();

    public ClipDatabase(Context context) {
        // Version 3 must match the highest step handled in onUpgrade; raising it needs a new case
        // there.
        super(context, "clip.db", null, 3);
        try {
            // Java runs field initializers after super() and before this body, so insertSql and
            // deleteSql are already built even though they are declared further down.
            writableDb = getWritableDatabase();
            insertStatement = writableDb.compileStatement(insertSql);
            deleteStatement = writableDb.compileStatement(deleteSql);
        }
        catch (SQLiteException exception) {
            Log.w(TAG, "SQLException : " + exception);
        }
    }

    /**
     * createdAt holds Date.getTime() milliseconds. photolistblob is created here but is never
     * written by insert and never read by cursorToClips.
     */
    private final String createTableSql =
            String.format(Locale.US,
                    "CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s INT,  %s LONG, %s LONG, %s BLOB DEFAULT null,%s TEXT )",
                    "clip"
                    , "_id"
                    , "title"
                    , "clipSnapshot"
                    , "clipPath"
                    , "photoCounts"
                    , "duration"
                    , "createdAt"
                    , "photolistblob"
                    , "projectJson"
                    );
    static final String dropTableSql = String.format("DROP TABLE IF EXISTS %s", "clip");

    @Override
    public void onCreate(final SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        db.execSQL(this.createTableSql);
    }

    private final String addPhotolistColumnSql = String.format("ALTER TABLE %s ADD COLUMN %s BLOB DEFAULT null", "clip", "photolistblob");
    private final String addProjectJsonColumnSql = String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''", "clip", "projectJson");

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d(TAG, String.format("onUpgrade from version %d to %d", oldVersion, newVersion));
        // The cases fall through on purpose so each migration step runs in order. From version 1,
        // photolistblob is added and then projectJson; from version 2, only projectJson is added.
        switch(oldVersion) {
            case 1:
                db.execSQL(this.addPhotolistColumnSql);
            case 2:
                // Upgraded rows get '' for projectJson, while rows in a freshly created table
                // default to null.
                db.execSQL(this.addProjectJsonColumnSql);
            default:
                // Unhandled version
        }
    }

    private SQLiteDatabase writableDb = null;

    private final String insertSql =
            String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    "clip"
                    , "title"
                    , "clipSnapshot"
                    , "clipPath"
                    , "photoCounts"
                    , "duration"
                    , "createdAt"
                    , "projectJson");
    private SQLiteStatement insertStatement = null;
    /**
     * bindString rejects null, so title, both paths, projectJson and createdAt must be non-null;
     * these binds sit outside the try, so a null throws to the caller instead of returning -1.
     */
    synchronized long insert(Clip clip) {
        if(insertStatement == null) {
            return -1;
        }
        // Clears the previous call's values, because the statement object is reused for every
        // insert.
        insertStatement.clearBindings();
        insertStatement.bindString(1, clip.getTitle());
        insertStatement.bindString(2, clip.getSnapshotPath());
        insertStatement.bindString(3, clip.getClipPath());
        insertStatement.bindLong(4, clip.getPhotoCount());
        insertStatement.bindLong(5, clip.getDuration());
        insertStatement.bindLong(6, clip.getCreatedAt().getTime());
        insertStatement.bindString(7, clip.getProjectJson());
        long result = -1;
        try {
            // executeInsert returns the new _id from the AUTOINCREMENT key, which Clip's insert
            // task stores as the clip id.
            result = insertStatement.executeInsert();
        }
        catch (Exception exception) {
            LogUtils.debug(TAG, "Insertion failure : " + exception.toString());
        }
        return result;
    }

    private final String deleteSql =
            String.format("DELETE FROM %s WHERE %s = ?"
                    , "clip"
                    , "_id");
    private SQLiteStatement deleteStatement = null;
    synchronized boolean delete(Clip clip) {
        LogUtils.debug(TAG, String.format("Local database delete objectId = %s", clip.getTitle()));
        if(deleteStatement != null) {
            // Deletes by _id, so the clip must carry the id given by insert or read back by query.
            deleteStatement.bindLong(1, clip.getId());
            deleteStatement.execute();
        }
        return true;
    }

    synchronized List<Clip> query(String[] columns,
                                 String selection,
                                 String[] selectionArgs,
                                 String orderBy) {
        if(writableDb == null) {
            return new ArrayList<>();
        }
        // selection and selectionArgs follow SQLiteDatabase.query, with '?' placeholders filled
        // from selectionArgs in order; grouping and having are always null.
        final Cursor cursor = writableDb.query("clip", columns, selection, selectionArgs, null, null, orderBy);

        return cursorToClips(cursor);
    }

    /**
     * Builds one Clip per row in cursor order and closes the cursor afterwards. For example, three
     * matching rows ordered by "createdAt DESC" give a three-item list, newest first. A null
     * cursor gives an empty list.
     */
    private List<Clip> cursorToClips(Cursor cursor) {
        List<Clip> clips = new ArrayList<>();

        if(cursor != null) {
            int row_num = cursor.getCount();
            clips = new ArrayList<>(row_num);

            final int index_objectId = cursor.getColumnIndex("_id");
            final int index_title = cursor.getColumnIndex("title");
            final int index_snapshot = cursor.getColumnIndex("clipSnapshot");
            final int index_path = cursor.getColumnIndex("clipPath");
            final int index_photo_count = cursor.getColumnIndex("photoCounts");
            final int index_duration = cursor.getColumnIndex("duration");
            final int index_createdAt = cursor.getColumnIndex("createdAt");
            final int index_projectJson = cursor.getColumnIndex("projectJson");

            while (cursor.moveToNext()) {
                long id = cursor.getLong(index_objectId);
                String title = cursor.getString(index_title);
                String snapshot = cursor.getString(index_snapshot);
                // The stored milliseconds are turned back into a Date below, reversing the
                // getTime() used in insert.
                long time = cursor.getLong(index_createdAt);
                String clip_path = cursor.getString(index_path);
                int photo_count = cursor.getInt(index_photo_count);
                long duration = cursor.getLong(index_duration);
                String projectJson = cursor.getString(index_projectJson);
                Clip clip = new Clip(id, title, clip_path, snapshot, photo_count, duration, new Date(time), projectJson);
                clips.add(clip);
            }
            cursor.close();
        }
        return clips;
    }
}
