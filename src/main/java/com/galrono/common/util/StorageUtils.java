/*
 * Checks whether external storage is mounted and how many bytes are free on it, and creates a
 * named temp directory inside the app's external cache directory. createTempDir throws IOException
 * rather than returning null when storage or the cache directory is unavailable.
 */
package com.galrono.common.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.vlog.makers.R;

import java.io.File;
import java.io.IOException;

public class StorageUtils {

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static long getAvailableBytes() {
        long availableBytes;
        if( isExternalStorageMounted() ) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            // Free space is free blocks times block size; for example, 1000 blocks of 4096 bytes
            // give 4096000 bytes. The other branch returns -1, meaning storage is unmounted.
            availableBytes = availableBlocks * blockSize;
        }
        else {
            availableBytes = -1;
        }

        return availableBytes;
    }


    public static File createTempDir(Context context, String tmpPrefix) throws IOException {
        String state = Environment.getExternalStorageState();
        if (!android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            throw new IOException( context.getString(R.string.error_external_storage_not_mounted) );
        }

        File fExternalDir = context.getExternalCacheDir();
        if( fExternalDir==null ) {
            throw new IOException("Cannot get the external storage");
        }

        // A prefix of clip gives clip_temp; a null or empty prefix gives temp.
        String dirName = ( tmpPrefix == null || tmpPrefix.isEmpty() )
                ? "temp" : String.format("%s_temp",tmpPrefix);

        File tmpDir = new File(fExternalDir.getAbsolutePath() + String.format("/%s/", dirName));

        if (!tmpDir.exists()){
            // An existing directory is reused as is, so repeated calls with the same prefix return
            // the same path.
            tmpDir.mkdir();
        }

        return tmpDir;
    }
}
