/*
 * Runs work on a supplied Executor and delivers its result on the main thread. execute calls
 * onPreExecute on the caller's thread. On the executor, it runs doInBackground only if
 * createResult reports success, then posts whichever result it ends with to onPostExecute.
 */
package com.galrono.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public abstract class BackgroundTask<T_PARAM,T_PROGRESS> {
    Executor executor;
    Handler handler;

    public BackgroundTask(Executor backgroundExecutor) {
        this(backgroundExecutor, null);
    }

    public BackgroundTask(Executor backgroundExecutor, Handler resultHandler) {
        this.executor = backgroundExecutor;
        this.handler = resultHandler;
    }

    public boolean execute(final T_PARAM... params) {
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The default result starts out successful, so doInBackground runs unless a
                // subclass returns a failing result here. A failing result goes straight to
                // onPostExecute.
                TaskResult ret = createResult();
                if (ret.isSuccess()) {
                    ret = doInBackground(params);
                }

                postResult(ret);
            }
        });

        return true;
    }

    private void postResult(final TaskResult result) {
        // Posting through the main Looper makes onPostExecute run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                onPostExecute(result);
            }
        });
    }

    protected TaskResult createResult() {
        return new TaskResult();
    }

    protected abstract void onPreExecute();

    protected abstract TaskResult doInBackground(T_PARAM... params);

    protected abstract void onPostExecute(TaskResult result);
}
