// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
// The app only hands a DataSource to ExtractorSampleSource; reading is done there through
// android.media.MediaExtractor.
package com.google.android.exoplayer.upstream;

public interface DataSource {
}
