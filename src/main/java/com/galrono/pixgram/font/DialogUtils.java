/*
 * Shows alert dialogs and centred toasts for an Activity. showAlert builds a dialog with an
 * optional HTML title and message and a single button, shows it, then hands it to
 * showStyledDialog, which puts the app's default FontUtils typeface on the message text view. Both
 * dialog paths check isFinishing first, so nothing is shown on an Activity that is closing.
 */
package com.galrono.pixgram.font;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.vlog.makers.R;

public class DialogUtils {

    public static void showAlert(Activity context, String title, String message) {

        if (!context.isFinishing()) {
            AlertDialog.Builder confirm = new AlertDialog.Builder(context);

            if (title != null && title.length() > 0)
                confirm.setTitle(Html.fromHtml(title));
            if (message != null && message.length() > 0)
                confirm.setMessage(Html.fromHtml(message));

            // The listener is empty; pressing the button only dismisses the dialog, which
            // AlertDialog buttons do by default.
            confirm.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog dlg = confirm.show();
            showStyledDialog(context, dlg);
        }

    }

    public static void showStyledDialog(Activity context, AlertDialog alertDialog) {

        // The lookup can return null, for example when no message was set, so the typeface is
        // applied only when the view exists.
        TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
        if (tv != null) {
            tv.setTypeface(FontUtils.getDefaultTypeface(context));
        }
        if (!context.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Always uses the long toast duration.
     */
    public static void showToastResId(Activity activity, int resId) {
        showToast(activity, activity.getString(resId), true);
    }

    public static void showToast(Activity activity, String message, boolean longDuration) {

        Toast toast = Toast.makeText(activity, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
