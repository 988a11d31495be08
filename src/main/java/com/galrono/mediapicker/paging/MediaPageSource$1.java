package com.galrono.mediapicker.paging;

import com.galrono.paging.source.LoadError;
import com.galrono.pixgram.service.task.ResultCallback;

/**
 * Adapts a three-method callback to ResultCallback: the no-argument call does nothing, a LoadError
 * passes on with an empty message, and a Throwable becomes SimpleLoadError(0) with its message;
 * both are skipped when callback is null.
 */
class MediaPageSource$1 implements f.c_2<LoadError>
{
    ResultCallback callback;
    
    @Override
    public void a() {
    }
    
    @Override
    public void a(final LoadError loadError) {
        if (this.callback != null) {
            this.callback.onResult(loadError, "");
        }
    }
    
    @Override
    public void a(final Throwable t) {
        if (this.callback != null) {
            this.callback.onResult(new MediaPageSource.SimpleLoadError(0), t.getMessage());
        }
    }
}
