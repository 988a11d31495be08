// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer.upstream;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Loader {

  public static final class UnexpectedLoaderException extends IOException {
    public UnexpectedLoaderException(Exception cause) {
      super("Unexpected " + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
    }
  }

  public interface Loadable {
    void cancelLoad();
    boolean isLoadCanceled();
    void load() throws IOException, InterruptedException;
  }

  public interface Callback {
    void onLoadCompleted(Loadable loadable);
    void onLoadCanceled(Loadable loadable);
    void onLoadError(Loadable loadable, IOException e);
  }

  private static final int MSG_END_OF_SOURCE = 0;
  private static final int MSG_IO_EXCEPTION = 1;
  private static final int MSG_FATAL_ERROR = 2;

  private final ExecutorService downloadExecutorService;

  private LoadTask currentTask;
  private boolean loading;

  public Loader(final String threadName) {
    this.downloadExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        return new Thread(r, threadName);
      }
    });
  }

  public void startLoading(Loadable loadable, Callback callback) {
    Looper myLooper = Looper.myLooper();
    if (myLooper == null) {
      throw new IllegalStateException("startLoading needs a Looper on the calling thread");
    }
    startLoading(myLooper, loadable, callback);
  }

  public void startLoading(Looper looper, Loadable loadable, Callback callback) {
    if (loading) {
      throw new IllegalStateException();
    }
    loading = true;
    currentTask = new LoadTask(looper, loadable, callback);
    downloadExecutorService.submit(currentTask);
  }

  public boolean isLoading() {
    return loading;
  }

  public void cancelLoading() {
    if (!loading) {
      throw new IllegalStateException();
    }
    currentTask.quit();
  }

  public void release() {
    release(null);
  }

  public void release(Runnable postLoadAction) {
    if (loading) {
      cancelLoading();
    }
    if (postLoadAction != null) {
      downloadExecutorService.submit(postLoadAction);
    }
    downloadExecutorService.shutdown();
  }

  @SuppressLint("HandlerLeak")
  private final class LoadTask extends Handler implements Runnable {

    private static final String TAG = "LoadTask";

    private final Loadable loadable;
    private final Loader.Callback callback;

    private volatile Thread executorThread;

    public LoadTask(Looper looper, Loadable loadable, Loader.Callback callback) {
      super(looper);
      this.loadable = loadable;
      this.callback = callback;
    }

    public void quit() {
      loadable.cancelLoad();
      if (executorThread != null) {
        executorThread.interrupt();
      }
    }

    @Override
    public void run() {
      // On an InterruptedException, ExoPlayer first asserts that the load was canceled; this stub
      // skips that check. An interrupt without cancelLoad therefore reaches the callback as
      // onLoadCompleted.
      try {
        executorThread = Thread.currentThread();
        if (!loadable.isLoadCanceled()) {
          loadable.load();
        }
        sendEmptyMessage(MSG_END_OF_SOURCE);
      } catch (IOException e) {
        obtainMessage(MSG_IO_EXCEPTION, e).sendToTarget();
      } catch (InterruptedException e) {
        // Canceled while blocked: reported as canceled.
        sendEmptyMessage(MSG_END_OF_SOURCE);
      } catch (Exception e) {
        Log.e(TAG, "Unexpected exception loading stream", e);
        obtainMessage(MSG_IO_EXCEPTION, new UnexpectedLoaderException(e)).sendToTarget();
      } catch (Error e) {
        Log.e(TAG, "Unexpected error loading stream", e);
        obtainMessage(MSG_FATAL_ERROR, e).sendToTarget();
        throw e;
      }
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == MSG_FATAL_ERROR) {
        throw (Error) msg.obj;
      }
      onFinished();
      if (loadable.isLoadCanceled()) {
        callback.onLoadCanceled(loadable);
        return;
      }
      switch (msg.what) {
        case MSG_END_OF_SOURCE:
          callback.onLoadCompleted(loadable);
          break;
        case MSG_IO_EXCEPTION:
          callback.onLoadError(loadable, (IOException) msg.obj);
          break;
      }
    }

    private void onFinished() {
      loading = false;
      currentTask = null;
    }
  }
}
