/*
 * AsyncTask-style task runner. execute calls onPreExecute on the calling thread and runs
 * doInBackground on the given executor. The result is then posted to onPostExecute on the main
 * thread.
 */
package com.galrono.pixgram.service.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public abstract class AsyncTaskBase<T_PARAM, T_PROGRESS> {

    Executor executor;
    Handler handler;

    public AsyncTaskBase(Executor executor) {
        this(executor, null);
    }

    public AsyncTaskBase(Executor executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    /**
     * onPreExecute runs synchronously before the work is queued, so it can set up state that the
     * background step reads.
     */
    public boolean execute(final T_PARAM... params) {
        onPreExecute();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Subclasses may override createResult to return a failed result. That skips
                // doInBackground and passes the failed result straight to onPostExecute.
                TaskResult result = createResult();
                if(result.isSuccess()) {
                    result = doInBackground(params);
                }
                postResult(result);
            }
        });
        return true;
    }

    private void postResult(final TaskResult result) {
        Handler _handler = new Handler(Looper.getMainLooper());
        _handler.post(new Runnable() {
            @Override
            public void run() {
                onPostExecute(result);
            }
        });
    }

    protected TaskResult createResult() {
        return new TaskResult();
    }

    abstract protected void onPreExecute();

    abstract protected TaskResult doInBackground(T_PARAM... params);

    abstract protected void   onPostExecute(TaskResult result);

}
