/*
 * A content provider under the media authority that keeps an in-memory SQLite audio table for
 * tests to fill. install registers it, which runs onCreate and creates the table. insert then adds
 * rows, and query answers reads from the same table.
 */
package com.galrono.pixgram.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The device's MediaStore audio table for tests, behind the "media" authority: it answers the
 * music picker's queries (selection, "limit=offset,count"); the internal volume is empty.
 */
public class FakeAudioStore extends ContentProvider {

    /**
     * Static so the static insert can reach the database the installed provider created. It is
     * replaced each time onCreate runs.
     */
    private static SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(FakeAudioStore.class, MediaStore.AUTHORITY);
    }

    /**
     * Needs install first, since db is null until onCreate has run. title_key holds the
     * lower-cased title.
     */
    public static void insert(String path, String title, String artist, String album) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("title", title);
        values.put("title_key", title.toLowerCase());
        values.put("artist", artist);
        values.put("album", album);
        values.put("is_music", 1);
        db.insert("audio", null, values);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so its rows are gone once it is replaced.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " title_key TEXT, artist TEXT, album TEXT, is_music INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String limit = null;
        String query = uri.getEncodedQuery();
        // The limit passes to SQLite as given: "limit=20,10" becomes "20,10", which SQLite reads
        // as skipping 20 rows and returning 10.
        if (query != null && query.startsWith("limit=")) {
            limit = query.substring("limit=".length());
        }
        if ("internal".equals(uri.getPathSegments().get(0))) {
            // Adding AND 0 makes every internal-volume query match nothing. A null selection gives
            // "(null) AND 0", which also matches nothing.
            selection = "(" + selection + ") AND 0";
        }
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder, limit);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
