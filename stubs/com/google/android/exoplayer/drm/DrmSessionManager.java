// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
// A type only: the app always passes null (no DRM).
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {
}
