/*
 * Records when a load last succeeded and reports whether that moment is older than a given age; a
 * time of zero means nothing has loaded yet.
 */
package com.galrono.pixgram.service.ads;

class AdLoadTimer {

    private long loadTime;

    public boolean isExpired(long expiryMs) {
        long diff = 0;
        if (loadTime > 0) {
            diff = Math.abs(System.currentTimeMillis() - loadTime);
        }
        return loadTime > 0 && diff > expiryMs;
    }

    public void markLoaded() {
        loadTime = System.currentTimeMillis();
    }

    public boolean hasLoaded() {
        return loadTime > 0;
    }
}
