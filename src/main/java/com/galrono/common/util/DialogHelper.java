/*
 * Shows a confirmation dialog whose title and message are parsed as HTML, with one OK button that
 * runs an optional action. styleDialog then sets the regular typeface on the message view.
 * styleDialog can also be applied to any dialog that has already been shown.
 */
package com.galrono.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.TextView;

import com.vlog.makers.R;

public class DialogHelper {

    public static void showConfirmDialog(final Activity context, String title, String message, final Runnable action ) {
        if( context.isFinishing() ) {
            return;
        }

        AlertDialog.Builder confirm = new  AlertDialog.Builder(context);

        // Null or empty parts are skipped; the others go through Html.fromHtml, so tags like <b>
        // render as formatting.
        if( title != null && title.length() > 0 ) {
            confirm.setTitle(Html.fromHtml(title));
        }
        if( message != null && message.length() > 0 ) {
            confirm.setMessage(Html.fromHtml(message));
        }

        confirm.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( action != null ) {
                    action.run();
                }
            }
        });

        AlertDialog dialog = confirm.show();
        styleDialog(context, dialog);
    }

    public static void styleDialog(Activity context, AlertDialog dialog) {
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        if( messageText != null ) {
            messageText.setTypeface(FontUtils.getRegularTypeface(context));
        }

        // The dialog is shown only while the activity is not finishing.
        if( !context.isFinishing() ) {
            dialog.show();
        }
    }
}
