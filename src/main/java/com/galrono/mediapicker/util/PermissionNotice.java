/*
 * Builds Snackbars anchored to a given view. Every public method passes through canShow, which
 * shows nothing when the activity is null or finishing or the view is null. Errors and warnings go
 * through notice, which recolours the Snackbar background red or orange. Plain and coloured
 * notices last LENGTH_LONG or LENGTH_SHORT, while the permission notice uses LENGTH_INDEFINITE and
 * stays until it is dismissed.
 */
package com.galrono.mediapicker.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.vlog.makers.R;

/**
 * Short notices shown at the bottom of a screen: the storage permission notice, and error and
 * warning messages. Nothing is shown when the activity is finishing or the view is missing.
 */
public class PermissionNotice {

    // Storage permission notice, with an action that opens the app's settings page.
    public static void show(View view, final Activity activity) {
        if (!canShow(activity, view)) return;
        Snackbar.make(view, R.string.mediapicker_permission_notice, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.mediapicker_permission_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The package URI built from the activity's package name opens this app's
                        // details page in system settings, where the permission can be granted.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                }).show();
    }

    // Plain notice; a long one stays a little longer.
    public static void show(Activity activity, View view, int resId, boolean longDuration) {
        if (!canShow(activity, view)) return;
        make(view, activity.getString(resId), longDuration).show();
    }

    public static void showError(Activity activity, View view, String message, boolean longDuration) {
        notice(activity, view, message, longDuration, R.color.red);
    }

    public static void showError(Activity activity, View view, int resId, boolean longDuration) {
        // The null check has to come before getString, which is called on the activity; canShow
        // repeats the check inside notice.
        if (activity == null) return;
        notice(activity, view, activity.getString(resId), longDuration, R.color.red);
    }

    public static void showWarning(Activity activity, View view, int resId, boolean longDuration) {
        if (activity == null) return;
        notice(activity, view, activity.getString(resId), longDuration, R.color.orange);
    }

    private static void notice(Activity activity, View view, String message, boolean longDuration, int colorRes) {
        if (!canShow(activity, view)) return;
        Snackbar snackbar = make(view, message, longDuration);
        // Only the Snackbar's background view is recoloured; its text and action keep their
        // default colours.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, colorRes));
        snackbar.show();
    }

    private static Snackbar make(View view, String message, boolean longDuration) {
        // A null message is replaced before it reaches Snackbar.make.
        return Snackbar.make(view, message == null ? "" : message,
                longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
    }

    private static boolean canShow(Activity activity, View view) {
        return activity != null && view != null && !activity.isFinishing();
    }
}
