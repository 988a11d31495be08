/*
 * Stands in for the MediaStore content provider in Robolectric tests. install registers it under
 * the MediaStore authority, and insert then writes rows through the application's ContentResolver,
 * so install must run first. query, update and delete go straight to one in-memory SQLite table
 * whatever the URI, so file, image and video URIs all see the same rows.
 */
package com.galrono.mediapicker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's MediaStore for tests: one SQLite table of files behind the "media" authority,
 * answering the picker's queries (including its "limit=offset,count" page query).
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * In-memory database made in onCreate, so rows last only as long as this provider instance.
     */
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    // Inserts a photo (video when durationMs > 0) into the album bucketId, taken at takenMs.
    public static void insert(String path, String bucketId, String bucketName, long takenMs, long durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Media type follows the duration: 10000 gives a video row, 0 gives an image row.
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, durationMs > 0
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        // Every row gets the same 640x480 size.
        values.put(MediaStore.MediaColumns.WIDTH, 640);
        values.put(MediaStore.MediaColumns.HEIGHT, 480);
        values.put(MediaStore.Images.Media.DATE_TAKEN, takenMs);
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Files.getContentUri("external"), values);
    }

    @Override
    public boolean onCreate() {
        // A null path makes SQLite create an in-memory database.
        db = SQLiteDatabase.create(null);
        // Column names match the MediaStore constants insert uses; bucket_id has INTEGER affinity,
        // so an id put as the string "1001" is stored as a number and selections like
        // bucket_id=1003 match it.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, media_type INTEGER,"
                + " width INTEGER, height INTEGER, datetaken INTEGER, duration INTEGER, bucket_id INTEGER,"
                + " bucket_display_name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String limit = null;
        String query = uri.getEncodedQuery();
        // Only a query string that starts with limit= is read; any other query text is ignored.
        if (query != null && query.startsWith("limit=")) {
            // "limit=offset,count" as the picker writes it; SQLite's "LIMIT a,b" is offset a, count b
            limit = query.substring("limit=".length());
        }
        // For example "limit=50,50" becomes LIMIT 50,50, rows 50..99 in sortOrder; with no limit
        // every matching row comes back.
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder, limit);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("files", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
