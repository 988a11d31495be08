/*
 * Produces downscaled preview bitmaps for image uris through one shared instance. buildDiskCache
 * runs off the main thread: it decodes each new uri on a four-thread pool, writes it as a JPEG
 * into a folder under the external cache dir and records the uri-to-file pair in diskCacheMap. It
 * reports progress on the main thread. loadPreview then looks for a bitmap in memCache, then
 * decodes the JPEG recorded for the uri, then falls back to the original uri through Glide.
 * clearDiskCache empties both the map and the folder, so later loads use the original uris until
 * the cache is rebuilt.
 */
package com.galrono.glmovie;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galrono.common.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PreviewImageManager {
    private static String TAG = PreviewImageManager.class.getSimpleName();

    private Context appContext;

    private Handler mainHandler;

    private ExecutorService executor;

    /**
     * Created lazily by init; once set, it is never replaced, so a context passed on a later call
     * is ignored.
     */
    private static volatile PreviewImageManager instance = null;

    public interface ProgressListener {
        public void onProgress(int currentFinished);
    }

    private final String previewCacheDirName = "preview_image_cache";

    private final String imageCacheFilePrefix = "image_cache";
    private final int jpegQuality = 90;
    /**
     * Synchronized map filled from the result loop in buildDiskCache and read by loadBitmap; a uri
     * is present only if its JPEG was saved.
     */
    private final Map<String, String> diskCacheMap; //ori uri-> disk cache file
    /**
     * Keyed by either the disk cache path or the original uri; loadBitmap checks both keys.
     */
    private final Map<String, Bitmap> memCache; //uri -> memory cache

    /**
     * Builds the instance only when none exists yet; the context given here is kept for all later
     * Glide loads and for the cache folder.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new PreviewImageManager(context);
        }
    }

    public static PreviewImageManager getInstance(Context context) {
        if (instance == null)
            init(context);
        return instance;
    }

    /**
     * Resolves the folder under the external cache dir on every call and creates it if absent;
     * mkdir makes one level only, and its result is not checked.
     */
    private File getDiskCacheFolder() {
        File dir = new File(appContext.getExternalCacheDir(), previewCacheDirName);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Should be called in non-ui thread
     *
     * @param oriPhotoUris
     */
    public void buildDiskCache(List<String> oriPhotoUris, final int previewW, final int previewH,
                               final ProgressListener listener) {
        // Each future is waited on with a blocking get, so the calling thread is held until every
        // task ends.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("PreviewImageManager::buildImageDiskCache should not be called in main thread.");
        }

        File dir = getDiskCacheFolder();
        // Keeps the first occurrence of each uri in input order, so the index i used in the temp
        // file name is the uri's position among the unique uris.
        List<String> uniqueUris = new ArrayList<>();
        for (String uri : oriPhotoUris) {
            if (!uniqueUris.contains(uri))
                uniqueUris.add(uri);
        }

        List<Future<Map.Entry<String, String>>> allDiskCacheTaks = new ArrayList<>();
        for (int i = 0; i < uniqueUris.size(); i++) {
            String uri = uniqueUris.get(i);
            // Uris already recorded by an earlier run are skipped and get no progress callback, so
            // progress counts only the newly submitted tasks.
            if (!diskCacheMap.containsKey(uri)) {
                try {
                    // The file is created empty before the task runs, with random digits between
                    // the prefix and ".jpg". For example, the third unique uri gets the prefix
                    // "image_cache_0002". If the task later fails, the file stays in the folder
                    // until clearDiskCache.
                    File temp = File.createTempFile(String.format("%s_%04d", imageCacheFilePrefix, i), ".jpg", dir);
                    Callable<Map.Entry<String, String>> loadTask = createLoadTask(appContext, uri, previewW, previewH, temp.getAbsolutePath());
                    // If the temp file cannot be created, the IOException is caught below, and
                    // that uri is neither submitted nor counted.
                    Future<Map.Entry<String, String>> diskcacheFuture = executor.submit(loadTask);
                    allDiskCacheTaks.add(diskcacheFuture);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /** one failure should not break the post handling **/
        int count = 0;
        // Futures are read in submission order. Progress values therefore rise by one per task,
        // from 1 to the number of tasks, even if later tasks finish first.
        for (Future<Map.Entry<String, String>> future : allDiskCacheTaks) {
            Map.Entry<String, String> pair = null;
            try {
                // A failed decode or save does not throw here, because the task catches its own
                // exceptions and returns a null value instead; the ExecutionException branch is
                // reached only by errors the task does not catch.
                pair = future.get();
                /**
                 * a null value means the cache file was not written,
                 * thus it is not put into the disk cache map.
                 */
                if (pair.getValue() != null) {
                    diskCacheMap.put(pair.getKey(), pair.getValue());
                    AppUtils.Logger.debug(TAG, String.format("put %s %s into disk cache map", pair.getKey(), pair.getValue()));
                }
                /**should be considered as a success one**/
                count++;
                // The count is copied into a final local because the Runnable runs later on the
                // main thread, after count may have grown.
                final int okCount = count;
                if (listener != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(okCount);
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Interrupted and failed waits still advance the count, so the listener's final
                // value equals the number of submitted tasks.
                count++;
                final int interruptedCount = count;
                if (listener != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(interruptedCount);
                        }
                    });
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
                count++;
                final int executionCount = count;
                if (listener != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(executionCount);
                        }
                    });
                }
            } catch (Throwable e) {
                // This branch reports progress for the task and then rethrows, which ends the
                // loop; futures after it are not read and their results never reach diskCacheMap.
                count++;
                final int failCount = count;
                if (listener != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(failCount);
                        }
                    });
                }
                throw e;
            }
        }
    }

    /**
     * Create the callable that decodes the uri and saves it as a jpg disk cache.
     * The value of the returned entry is null if the disk cache could not be written.
     *
     * @param context
     * @param uri
     * @param previewW
     * @param previewH
     * @param outCacheFile save path for disk-cache
     * @return
     */
    private Callable<Map.Entry<String, String>> createLoadTask(final Context context, final String uri,
                                                               final int previewW, final int previewH,
                                                               final String outCacheFile) {

        // Runs on a pool thread. It returns (uri, outCacheFile) when the JPEG was written, and
        // (uri, null) when decoding or saving threw an Exception.
        final Callable<Map.Entry<String, String>> loader = new Callable<Map.Entry<String, String>>() {
            @Override
            public Map.Entry<String, String> call() throws Exception {
                return computeEntry();
            }

            public Map.Entry<String, String> computeEntry() throws Exception {
                boolean succeeded = true;
                try {
                    long t = System.currentTimeMillis();
                    // Glide's own disk cache is turned off, because the JPEG written below is the
                    // cache. fitCenter scales the image to fit within previewW by previewH while
                    // keeping its aspect ratio.
                    Bitmap bmp = Glide.with(context).load(uri).asBitmap().fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(previewW, previewH).get();
                    AppUtils.Logger.debugWithThread(getTag(), String.format("glide load file %s \ninto %d %d as bitmap %d %d", uri, previewW, previewH,
                            (bmp != null ? bmp.getWidth() : -1), (bmp != null ? bmp.getHeight() : -1)));
                    AppUtils.Logger.debugWithThread(getTag(), String.format("glide decode cost %s ms", (System.currentTimeMillis() - t)));

                    t = System.currentTimeMillis();
                    AppUtils.Logger.debugWithThread(getTag(), String.format("save jpg cost %s ms", (System.currentTimeMillis() - t)));
                    /**save as jpeg for successive read **/
                    boolean saved = AppUtils.saveBitmapAsJpeg(bmp, outCacheFile, jpegQuality);
                    // A false result from the save is turned into an exception so that it takes
                    // the same path as a failed decode and sets succeeded to false.
                    if (!saved) {
                        throw new IOException("Failed to save as jpg to:" + outCacheFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    succeeded = false;
                }

                // The key is always the original uri, which lets buildDiskCache map it straight to
                // the saved file.
                Map.Entry<String, String> pair = new AbstractMap.SimpleEntry<>
                        (uri,/** a null future result will not be put into the disk cache map **/
                                (succeeded ? outCacheFile : null));
                return pair;
            }
        };

        return loader;
    }


    /**
     * Clears the map before deleting files so that a concurrent loadBitmap stops looking up paths
     * about to vanish; memCache is left as it is.
     */
    public void clearDiskCache() {
        diskCacheMap.clear();
        File dir = getDiskCacheFolder();
        AppUtils.deleteDirectoryContents(dir.getAbsolutePath());
    }


    private String lookupDiskCacheUri(String oriImageUri) {
        // Returns null for a uri with no saved JPEG; loadBitmap also treats an empty string as
        // absent.
        return diskCacheMap.containsKey(oriImageUri) ? diskCacheMap.get(oriImageUri) : null;
    }

    private Map<String, Bitmap> getMemCache() {
        return memCache;
    }

    /**
     * Load the preview for the uri, from mem cache, then disk cache or original uri if disk cache is not available.
     *
     * @param oriImageUri
     * @param previewW
     * @param previewH
     * @return
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     * @throws OutOfMemoryError
     */
    public Bitmap loadPreview(String oriImageUri, int previewW, int previewH) throws InterruptedException, ExecutionException, TimeoutException, OutOfMemoryError {
        Bitmap bmp = null;
        // Only the bitmap is kept; the source uri in the entry's key is dropped.
        Map.Entry<String, Bitmap> entry = loadBitmap(oriImageUri, previewW, previewH);
        bmp = entry.getValue();
        return bmp;
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Loads the bitmap at the requested size;
     * the uri the bitmap was loaded from (disk cache or original uri) is returned as the key.
     *
     * @param oriImageUri
     * @param previewW
     * @param previewH
     * @return
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     * @throws OutOfMemoryError
     */
    private Map.Entry<String, Bitmap> loadBitmap(String oriImageUri, int previewW, int previewH)
            throws InterruptedException, ExecutionException, TimeoutException, OutOfMemoryError {
        AppUtils.Logger.debugWithThread(TAG, String.format("loadBitmap() %s, %d %d", oriImageUri, previewW, previewH));

        long t = System.currentTimeMillis();
        String bmpSrcUri = null;
        Bitmap bmp = null;

        // A hit on the disk cache path wins over a hit on the original uri, since that key is
        // checked first.
        String diskCacheImageUri = lookupDiskCacheUri(oriImageUri);
        if (diskCacheImageUri != null && !diskCacheImageUri.isEmpty()) {
            /**first lookup the memory cache**/
            bmp = getMemCache().get(diskCacheImageUri);
            if (bmp != null) {
                bmpSrcUri = diskCacheImageUri;
                AppUtils.Logger.debugWithThread(TAG, String.format("loaded from mem cache for %s", diskCacheImageUri));
            }
        }

        // Reached when there is no disk cache path, or when memCache holds nothing under it.
        if (bmp ==null) {
            bmp = getMemCache().get(oriImageUri);
            if (bmp != null) {
                bmpSrcUri = oriImageUri;
                AppUtils.Logger.debugWithThread(TAG, String.format("loaded from mem cache for %s", oriImageUri));
            }
        }

        /***then disk cache**/
        if (bmp == null && diskCacheImageUri != null && !diskCacheImageUri.isEmpty()) {
            try {
                // Decodes the saved JPEG with both of Glide's caches skipped and waits at most 10
                // seconds; a timeout throws TimeoutException from get.
                bmp = Glide.with(appContext).load(diskCacheImageUri).asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .fitCenter().into(previewW, previewH)
                        .get(10000, TimeUnit.MILLISECONDS);
                if (bmp != null) {
                    bmpSrcUri = diskCacheImageUri;
                    AppUtils.Logger.debugWithThread(TAG, String.format("loaded from diskcache for %s, size %d %d", diskCacheImageUri, bmp.getWidth(), bmp.getHeight()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.Logger.debugWithThread(TAG, String.format("load error for diskcache %s, error %s", diskCacheImageUri, e.getMessage()));
                // A failure on the disk cache path is rethrown rather than falling through to the
                // original uri, so a deleted cache file makes the whole load fail.
                throw e;
            }
        }

        /**anyway we got to load the image**/
        if (bmp == null) {
            try {
                // This is the only load that leaves Glide's default caching on. It also waits at
                // most 10 seconds.
                bmp = Glide.with(appContext).load(oriImageUri).asBitmap().fitCenter().into(previewW, previewH)
                        .get(10000, TimeUnit.MILLISECONDS);
                if (bmp != null) {
                    bmpSrcUri = oriImageUri;
                    AppUtils.Logger.debugWithThread(TAG, String.format("loaded from original uri %s", oriImageUri));
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.Logger.debugWithThread(TAG, String.format("load error for original uri %s, error %s", oriImageUri, e.getMessage()));
                throw e;
            }
        }

        AppUtils.Logger.debugWithThread(TAG, String.format("load bitmap: %d ms %dx%d", (System.currentTimeMillis() - t),
                bmp.getWidth(), bmp.getHeight()));
        // The key tells which source produced the bitmap: the disk cache path, or the original
        // uri.
        return new AbstractMap.SimpleEntry<>(bmpSrcUri, bmp);
    }


    private PreviewImageManager(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        // Both maps are wrapped as synchronized because pool threads, the calling thread and
        // loaders may touch them at the same time.
        diskCacheMap = Collections.synchronizedMap(new HashMap<String, String>());
        memCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
        this.appContext = context;

        // Four threads cap the number of parallel decodes in buildDiskCache; every thread gets the
        // same name, "PreviewImageManager".
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r, "PreviewImageManager");
                return th;
            }
        });
    }

    private void postToMain(Runnable r) {
        // Callbacks go to the main looper, so the listener runs on the UI thread in the order the
        // results were read.
        mainHandler.post(r);
    }
}
