/*
 * Callback pair: one start notice, then items each paired with an error message.
 */
package com.galrono.task;

public interface TaskCallback<T> {
    void onStart();

    void onItem(T result, String errorMsg);
}
