/*
 * Searches two online music sources in parallel and downloads a chosen track to local storage,
 * reporting through ResultCallback on the main thread. search runs both fetches on the io
 * scheduler and turns a failing source into an empty contribution. It then merges the two track
 * lists into one TrackList for the caller. download streams the response into a temporary file
 * beside the target and renames it after the body is fully written. Byte counts from the response
 * body are relayed to the caller as whole percentages.
 */
package com.galrono.pixgram.service.music;

import android.os.Handler;
import android.os.Looper;

import com.galrono.pixgram.service.api.FreeMusicArchiveAPI2;
import com.galrono.pixgram.service.api.YouTubeAudioAPI2;
import com.galrono.pixgram.service.music.model.FreeMusicArchiveResult;
import com.galrono.pixgram.service.music.model.YouTubeAudioResult;
import com.galrono.pixgram.service.task.ResultCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;

public class MusicManager {

    public static void search(String query, String mood, Genre genre, int page, ResultCallback<TrackList> callback) {

        doSearch(query, mood, genre, page, callback);

        // onStart is called after the search is subscribed. Results are observed on the main
        // thread, so a caller on the main thread still sees onStart before any onResult.
        if(callback != null) {
            callback.onStart();
        }
    }

    private static void doSearch(String query, String mood, Genre genre, int page, final ResultCallback<TrackList> callback) {

        final ResultCallback<TrackList> observerCallback = callback;

        rx.Observer<TrackList> observer = new rx.Observer<TrackList>() {
            // Records whether onNext delivered anything, so onCompleted sends an empty list only
            // when no merged result arrived.
            boolean hasResult = false;

            @Override
            public void onCompleted() {
                if(observerCallback != null) {
                    if(!hasResult) {
                        observerCallback.onResult(new TrackList(), "");
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors reaching here arrive with an empty list and the throwable's message.
                // Fetch failures themselves never get here, because each source resumes with null.
                if(observerCallback != null) {
                    observerCallback.onResult(new TrackList(), e.getMessage());
                }
            }

            @Override
            public void onNext(TrackList tracks) {
                if(observerCallback != null) {
                    observerCallback.onResult(tracks, "");
                    hasResult = true;
                }
            }
        };

        // onErrorResumeNext swaps a failed fetch for a single null, so zip still fires and one
        // source's outage does not hide the other's tracks.
        rx.Observable<FreeMusicArchiveResult> fma = FreeMusicArchiveAPI2
                .rxFetch(FreeMusicArchiveAPI2.buildQuery(query, mood, genre, page))
                .onErrorResumeNext(rx.Observable.just((FreeMusicArchiveResult) null));

        rx.Observable<YouTubeAudioResult> yta = YouTubeAudioAPI2
                .rxFetch(YouTubeAudioAPI2.buildQuery(query, mood, genre, page))
                .onErrorResumeNext(rx.Observable.just((YouTubeAudioResult) null));

        // zip pairs the emissions of the two sources. The network work runs on the io scheduler,
        // and every observer call is made on the Android main thread.
        rx.Observable
                .zip(fma, yta,
                        new rx.functions.Func2<FreeMusicArchiveResult, YouTubeAudioResult, TrackList>() {
                            @Override
                            public TrackList call(FreeMusicArchiveResult fmar, YouTubeAudioResult ytar) {
                                // A null result stands for a failed source and contributes an
                                // empty TrackList. For example, if the archive fails and YouTube
                                // returns tracks, the merge holds only the YouTube tracks.
                                TrackList fma = (fmar == null ? new TrackList() : FreeMusicArchiveAPI2.toTrackList(fmar.dataset));
                                TrackList yta = (ytar == null ? new TrackList() : YouTubeAudioAPI2.toTrackList(ytar.tracks));

                                return  fma.addAll(yta);
                            }
                        })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void download(final Track mtrack, final ResultCallback<Boolean> pcm) {
        // An already downloaded track reports success at once, without onStart or any network
        // call.
        if(mtrack.isDownloaded()){
            if(pcm != null) {
                pcm.onResult(true,"");
            }
            return;
        }

        Request request = new Request.Builder()
                .url(mtrack.getPlayablePath())
                .build();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A network interceptor wraps each response body, so reading it reports progress through
        // ProgressNotifier. The client is built fresh for each download.
        OkHttpClient client = builder
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());

                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), new ProgressNotifier(pcm)))
                                .build();
                    }
                })
                .build();

        if(pcm != null) {
            pcm.onStart();
        }

        client.newCall(request)
                .enqueue(new Callback() {
                    // OkHttp calls these methods on its own threads, so every callback to pcm is
                    // posted through this main-looper Handler.
                    Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void onFailure(Call call, final IOException e) {
                        System.out.println(e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(pcm != null){
                                    pcm.onResult(false, e.getMessage());
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // Non-2xx responses are closed and routed through onFailure, so the caller
                        // gets false with a message naming the response.
                        if(!response.isSuccessful()){
                            response.close();
                            onFailure(call, new IOException("Unexpected code " + response));
                            return;
                        }

                        // Writing to a .tmp file first, and renaming only after the whole body is
                        // written, keeps a partial download from appearing at the final path.
                        String _name = mtrack.getDownloadPath() + ".tmp";
                        File file = new File(_name);
                        BufferedSink sink = null;
                        try {
                            sink = Okio.buffer(Okio.sink(file));
                            // Reading the body here drives the progress-counting source, so
                            // progress callbacks fire while bytes are copied.
                            sink.writeAll(response.body().source());
                            sink.close();
                        } catch (IOException e) {
                            // On a write error the sink and response are closed before failure is
                            // reported, and the .tmp file is not renamed.
                            if (sink != null) {
                                try {
                                    sink.close();
                                } catch (IOException ignored) {
                                }
                            }
                            response.close();
                            onFailure(call, e);
                            return;
                        }

                        renameFile(_name,mtrack.getDownloadPath());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(pcm != null){
                                    pcm.onResult(true, "");
                                }
                            }
                        });
                    }


                });
    }

    /**
     * Does nothing when the source file is absent.
     */
    public static void renameFile(String from, String to) {
        File source = new File(from);
        File dest = new File(to);
        if (source.exists()) {
            source.renameTo(dest);
        }
    }

    /**
     * Turns raw byte counts into a whole percentage and posts it to the callback's onProgress on
     * the main thread.
     */
    private static class ProgressNotifier implements ProgressResponseBody.ProgressListener {
        private ResultCallback<Boolean> listener;
        private Handler handler = new Handler(Looper.getMainLooper());

        public ProgressNotifier(ResultCallback<Boolean> pcm) {
            listener = pcm;
        }

        @Override
        public void onProgress(long bytesRead, long contentLength, boolean done) {
            System.out.println(bytesRead);
            System.out.println(contentLength);
            System.out.println(done);
            // Integer percent with a guard against a zero length: 512 of 2048 bytes gives 51200 /
            // 2048 = 25.
            final Long progress = (contentLength != 0 ? (100 * bytesRead) / contentLength :  0);
            System.out.format("%d%% done\n", progress);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onProgress(progress);
                    }
                }
            });
        }
    }

    /**
     * Delegating ResponseBody whose source counts bytes as they are read and reports the running
     * total to a listener.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is created once and reused, so the running total survives
            // repeated source() calls.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Called on every read, including the final -1 read, which reports the
                    // unchanged total with done set to true.
                    progressListener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }

        /**
         * Receives cumulative bytes, the body's declared length, and whether the stream has ended.
         */
        interface ProgressListener {
            void onProgress(long bytesRead, long contentLength, boolean done);
        }
    }
}
