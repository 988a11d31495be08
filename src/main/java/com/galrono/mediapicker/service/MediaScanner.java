/*
 * Holds process-wide static album state: the device albums read from MediaStore, the Facebook
 * albums stored by callers and the album shown now. scan(callback) queries MediaStore on an io
 * thread and builds one Album per bucket in queryAlbums. On the main thread it then hands the list
 * to setLocalAlbums, which also re-resolves the current album, before the callback runs. The
 * getters return new lists, but the Album objects inside them are shared.
 */
package com.galrono.mediapicker.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.galrono.mediapicker.PGAppAccessor;
import com.galrono.mediapicker.model.Album;
import com.galrono.mediapicker.model.facebook.FacebookAlbum;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The device's albums (MediaStore buckets holding photos or videos, the one with the newest item
 * first), the album shown now, and the Facebook albums kept beside them. The lists handed out are
 * copies.
 */
public class MediaScanner {

    /**
     * Runs on the main thread once a scan ends, whether the scan succeeded or failed.
     */
    public interface ScanCallback {
        void onScanFinished();
    }

    /**
     * queryAlbums reads these columns by index 0, 1 and 2, so this order must stay as it is.
     */
    private static final String[] projection = {
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
    };

    private static ArrayList<Album> localAlbums = new ArrayList<>();
    private static ArrayList<FacebookAlbum> facebookAlbums = new ArrayList<>();
    private static Album currentAlbum;

    // Reads the albums in the background; the callback runs on the main thread.
    public static void scan(final ScanCallback callback) {
        Observable.just(PGAppAccessor.getAppContext())
                .map(new Func1<Context, ArrayList<Album>>() {
                    @Override
                    public ArrayList<Album> call(Context context) {
                        return queryAlbums(context.getContentResolver());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<Album>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed query still reports completion so the caller isn't left
                        // waiting; the stored albums stay as they were.
                        if (callback != null) callback.onScanFinished();
                    }

                    @Override
                    public void onNext(ArrayList<Album> albums) {
                        setLocalAlbums(albums);
                        if (callback != null) callback.onScanFinished();
                    }
                });
    }

    // The album the grid shows now.
    public static void scan(Context context, Album album) {
        // Records the album without querying anything; the next setLocalAlbums decides whether it
        // stays current.
        currentAlbum = album;
    }

    public static Album getCurrentAlbum() {
        return currentAlbum;
    }

    public static ArrayList<Album> getLocalAlbums() {
        return new ArrayList<>(localAlbums);
    }

    public static ArrayList<Album> getAlbumsWithFacebook() {
        ArrayList<Album> albums = new ArrayList<>(localAlbums);
        // Device albums come first and Facebook albums follow them.
        albums.addAll(facebookAlbums);
        return albums;
    }

    public static ArrayList<FacebookAlbum> getFacebookAlbums() {
        return new ArrayList<>(facebookAlbums);
    }

    public static boolean hasFacebookAlbums() {
        return !facebookAlbums.isEmpty();
    }

    public static void storeFacebookAlbums(ArrayList<FacebookAlbum> albums) {
        // A null list clears the Facebook albums; otherwise the list is copied, so later changes
        // by the caller don't reach the stored one.
        facebookAlbums = albums == null ? new ArrayList<FacebookAlbum>() : new ArrayList<>(albums);
    }

    private static void setLocalAlbums(ArrayList<Album> albums) {
        localAlbums = albums;
        // The current album stays when it is still there; otherwise the newest album is shown.
        Album current = null;
        if (currentAlbum != null) {
            // The loop doesn't stop at a match, but bucket ids are map keys in queryAlbums, so at
            // most one album matches.
            for (Album album : albums) {
                if (album.getBucketId() != null && album.getBucketId().equals(currentAlbum.getBucketId())) {
                    current = album;
                }
            }
        }
        // A Facebook album that was current is never replaced by a device album. Any other current
        // album missing from the new list falls back to the first, newest bucket. When the list is
        // empty and nothing matched, currentAlbum keeps its old value.
        if (current == null && !(currentAlbum instanceof FacebookAlbum)) {
            current = albums.isEmpty() ? null : albums.get(0);
        }
        if (current != null) {
            currentAlbum = current;
        }
    }

    private static ArrayList<Album> queryAlbums(ContentResolver resolver) {
        // Photos and videos are both read from the Files table, newest first by date taken, so
        // buckets enter the LinkedHashMap in the order of their newest item.
        String selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")"
                + " OR (" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        String order = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        LinkedHashMap<String, String[]> buckets = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), projection, selection, null, order);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String bucketId = cursor.getString(0);
                    if (bucketId == null) continue;
                    if (!buckets.containsKey(bucketId)) {
                        // the first row of a bucket is its newest item, used as the cover
                        buckets.put(bucketId, new String[]{cursor.getString(1), cursor.getString(2)});
                        counts.put(bucketId, 0);
                    }
                    // Every row, the first included, adds one, so a bucket with three items ends
                    // with a count of 3.
                    counts.put(bucketId, counts.get(bucketId) + 1);
                }
            } finally {
                cursor.close();
            }
        }

        ArrayList<Album> albums = new ArrayList<>();
        for (String bucketId : buckets.keySet()) {
            String[] info = buckets.get(bucketId);
            // The cover is the file path of the bucket's newest item, and both dates are left
            // null.
            albums.add(new Album(info[0], bucketId, info[1], counts.get(bucketId), null, null));
        }
        return albums;
    }
}
