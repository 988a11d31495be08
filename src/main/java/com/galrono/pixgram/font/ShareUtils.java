/*
 * Builds a chooser wrapping an ACTION_SEND intent typed as any video, adding the subject and
 * stream URI extras only when present; the caller starts the returned intent.
 */
package com.galrono.pixgram.font;

import android.content.Intent;
import android.net.Uri;

public class ShareUtils {

    public static Intent createShareIntent(String chooserTitle, String subject, Uri streamUri) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");

        if (subject != null && !subject.isEmpty())
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (streamUri != null)
            intent.putExtra(Intent.EXTRA_STREAM, streamUri);
        return Intent.createChooser(intent, chooserTitle);
    }

}
