/*
 * Deletes a file by path and reports whether it is gone afterwards, counting a missing file or a
 * null path as already deleted.
 */
package com.galrono.pixgram.font;

import java.io.File;

public class FileUtils {

    /**
     * Returns true when the file is gone afterwards: deleted now, or not there to begin with.
     * A null path counts as nothing to delete.
     */
    public static boolean deleteFile(String path) {
        if (path == null)
            return true;
        File file = new File(path);
        // The short-circuit skips delete() when the file is absent.
        return !file.exists() || file.delete();
    }
}
