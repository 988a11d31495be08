/*
 * Callback for ad load outcomes; the loader passes null when nothing failed.
 */
package com.galrono.pixgram.service.ads;

public interface AdErrorListener {
    void onError(String error);
}
