/*
 * Static helpers used across the app: dp and pixel conversion, dialogs with a single OK button,
 * stream and file copying, asset reading, package info lookups and screen size. Every dialog
 * helper follows one pattern: return if the activity is finishing, build and show an AlertDialog,
 * then restyle its message view. copyAssetToFile builds on copyStream, and showDialog builds on
 * showCancelableConfirm. The nested Logger wraps android.util.Log behind one static switch and a
 * shared tag prefix.
 */
package com.galrono.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.galrono.pixgram.font.FontUtils;
import com.vlog.makers.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Utility methods for the app
 */
public class AppUtils {
    static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Convert the given dp to pixels for the current screen configuration
     */
    public static int dpToPx(Context context, int dps) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive input. For
        // example, 3 dp at density 1.5 is 4.5; adding 0.5 gives 5.0, which casts to 5 rather than
        // truncating to 4.
        int pixels = (int) (dps * scale + 0.5f);
        return pixels;
    }

    /**
     * Convert the given pixels to dp for the current device configuration
     */
    public static float pxToDp(Context context, float px) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale over a 160 dpi baseline, so 30 px at 320 dpi gives 30 /
        // 2.0 = 15 dp. The float literal keeps the division from being done in integers.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }


    /**
     * Shows a message with a single OK button that only closes the dialog, then centers the
     * message text and sets its typeface.
     */
    public static void showAlert(Activity context, String title, String message) {
        // A finishing activity can no longer host a new dialog window, so nothing is shown.
        if (context.isFinishing()) {
            return;
        }

        AlertDialog.Builder confirm = new AlertDialog.Builder(context);
        confirm.setTitle(title);
        confirm.setMessage(message);

        // The listener is empty because pressing a dialog button already dismisses the dialog.
        confirm.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = confirm.show();

        // The lookup comes after show() because AlertDialog creates its content views only when it
        // is first shown. It gives null when there is no message view, hence the check.
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        if( messageText != null ) {
            messageText.setTypeface(FontUtils.getDefaultTypeface(context));
            messageText.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Works like showAlert, but tapping OK runs confirmTask when it is non-null. If cancelable is
     * true, the dialog can also be dismissed without OK, and then the task does not run.
     */
    public static void showConfirm(Activity context, String title, String message, boolean cancelable, final Runnable confirmTask) {
        if (context.isFinishing()) {
            return;
        }

        AlertDialog.Builder confirm = new AlertDialog.Builder(context);
        confirm.setTitle(title);
        confirm.setMessage(message);
        confirm.setCancelable(cancelable);

        confirm.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmTask != null) {
                    confirmTask.run();
                }
            }
        });

        AlertDialog dialog = confirm.show();

        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);

        if( messageText != null ) {
            messageText.setTypeface(FontUtils.getDefaultTypeface(context));
            messageText.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Same as showConfirm, except that a null or empty title or message is left unset, so the
     * dialog shows no blank area for it.
     */
    public static void showCancelableConfirm(Activity context, String title, String message, boolean cancelable, final Runnable confirmTask) {
        if( context.isFinishing() ) {
            return;
        }

        AlertDialog.Builder confirm = new AlertDialog.Builder(context);
        confirm.setCancelable(cancelable);
        if( title != null && title.length() > 0 ) {
            confirm.setTitle(title);
        }
        if( message != null && message.length() > 0 ) {
            confirm.setMessage(message);
        }

        confirm.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( confirmTask != null ) {
                    confirmTask.run();
                }
            }
        });

        AlertDialog dialog = confirm.show();

        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);

        if( messageText != null ) {
            messageText.setTypeface(FontUtils.getDefaultTypeface(context));
            messageText.setGravity(Gravity.CENTER);
        }
    }

    public static void showDialog(Activity context, String title, String message, boolean cancelable) {
        // A null task leaves OK with nothing to do but close the dialog.
        showCancelableConfirm(context,title,message,cancelable,null);
    }

    /**
     * Copies in 1024-byte chunks until read() signals the end of the stream, then flushes. Neither
     * stream is closed, so the caller keeps ownership of both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0){
            out.write(buf, 0, len);
        }
        out.flush();
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        file.delete();
    }

    /**
     * Deletes only the direct children and keeps dirPath itself. File.delete() cannot remove a
     * non-empty child directory, so such a directory stays. A path that is not a directory lists
     * as null, and then nothing happens.
     */
    public static void deleteDirectoryContents(String dirPath) {
        File dir = new File(dirPath);
        if (dir != null) {
            File[] allFiles = dir.listFiles();
            if (allFiles != null) {
                for (File file : allFiles) {
                    file.delete();
                }
            }
        }
    }
    /**
     * Gives the manifest versionName, or an empty string when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        String appVersion = "";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appVersion;
    }

    /**
     * quality runs from 0 to 100 and is passed to Bitmap.compress. The file at path is created or
     * overwritten, and the stream is closed before the compress result is returned.
     */
    public static boolean saveBitmapAsJpeg(Bitmap bitmap, String path, int quality) throws IOException {
        File outFile = new File(path);
        OutputStream stream = new FileOutputStream(outFile);
        boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        stream.close();

        return compressed;
    }

    public static String getAppName(Context context) {
        // Looks the label up through its resource id, so this relies on the manifest label being a
        // string resource.
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

    /**
     * Writes the asset to dstPath + ".tmp" and renames it to dstPath only after both streams are
     * closed. An interrupted copy therefore leaves only the temporary file, never a partial file
     * at dstPath. For example, cache/clip.mp3 is first written as cache/clip.mp3.tmp.
     */
    public static void copyAssetToFile(Context context, String assetPath, String dstPath) throws IOException {
        OutputStream output = null;
        InputStream input = null;
        String dstPathTmp = dstPath + ".tmp";
        try {
            input = context.getAssets().open(assetPath);
            File outFile = new File(dstPathTmp);

            File parent = outFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }

            output = new FileOutputStream(outFile);
            copyStream(input, output);
            input.close();
            // Each stream is set to null right after closing, so the finally block does not close
            // it a second time.
            input = null;
            output.close();
            output = null;
            outFile.renameTo(new File(dstPath));
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is logged and rethrown so callers still see the failure. The finally
            // block then closes any stream that is still open.
            throw e;
        } finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                }
                catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole asset in one read() call into a buffer sized by available(), then decodes it
     * as UTF-8.
     */
    public static String readAssetAsString(Context context, String assetPath) throws IOException {
        InputStream is = context.getAssets().open(assetPath);

        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        String json = new String(buffer, "UTF-8");

        return json;
    }

    /**
     * Size of the default display in pixels, as reported by Display.getSize.
     */
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Each method writes to android.util.Log only while enabled is true, and every tag is prefixed
     * with tagPrefix.
     */
    public static class Logger {
        private static boolean enabled = false;
        /**
         * Public and mutable, so a change applies to all later log lines; by default, tag Foo is
         * logged as SUNFLOWER::Foo.
         */
        public static String tagPrefix = "SUNFLOWER::";

        public static void debugWithThread(String tag, String msg) {
            if (enabled) {
                // On thread main, the message done is logged as tid:main , done.
                Log.d(tagPrefix + tag, String.format("tid:%s , %s",Thread.currentThread().getName(),msg));
            }
        }

        public static void debug(String tag, String msg) {
            if (enabled) {
                Log.d(tagPrefix + tag, msg);
            }
        }

        public static void debugThrowable(String tag, String msg, Throwable t) {
            if (enabled) {
                Log.d(tagPrefix + tag, msg,t);
            }
        }

        public static void info(String tag, String msg) {
            if (enabled) {
                Log.i(tagPrefix + tag, msg);
            }
        }

        public static void infoThrowable(String tag, String msg, Throwable t) {
            if (enabled) {
                Log.i(tagPrefix + tag, msg, t);
            }
        }

        public static void warn(String tag, String msg) {
            if (enabled) {
                Log.w(tagPrefix + tag, msg);
            }
        }

        public static void warnThrowable(String tag, String msg, Throwable t) {
            if (enabled) {
                Log.w(tagPrefix + tag, msg,t);
            }
        }

        public static void error(String tag, String msg) {
            if (enabled) {
                Log.e(tagPrefix + tag, msg);
            }
        }

        public static void errorThrowable(String tag, String msg, Throwable t) {
            if (enabled) {
                Log.e(tagPrefix + tag, msg,t);
            }
        }

        public static void traceThread(String tag) {
            debugWithThread(tag, "trace");
        }

        public static void logCallerStack(String tag) {
            StackTraceElement[] allElements = Thread.currentThread().getStackTrace();
            // Drops the first three frames of the captured trace so the dump starts nearer the
            // caller. The dump is logged under AppUtils.TAG at debug level.
            StackTraceElement[] elements = Arrays.copyOfRange(allElements, 3, allElements.length);
            debug(AppUtils.TAG, formatStack(elements));
        }


        /**
         * Writes one frame per line, each followed by a newline; a null array gives an empty
         * string.
         */
        private static String formatStack(StackTraceElement[] stackTraceElements) {
            if (stackTraceElements == null) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            for (StackTraceElement el : stackTraceElements) {
                sb.append(el.toString()).append("\n");
            }

            return sb.toString();
        }
    }
}
