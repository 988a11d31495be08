/*
 * Callback for long operations: a start notice, progress values, and a final result with a
 * message.
 */
package com.galrono.pixgram.service.task;

public interface ResultCallback<T> {

    void onStart();

    void onProgress(Long ... progress);

    void onResult(T data, String message);
}
