// Stand-in for the two online music servers the picker searches (Free Music Archive
// "api/get/tracks.json" and the YouTube audio library "audioswap_ajax"), which can't be reached here.
// A small HTTP server on 127.0.0.1 that searches the catalogue it is given by text (q), genre
// (genre_handle / g) and page, answers both JSON shapes, and serves a small MP3 with
// Content-Length at each track's download path. Point the app at it with
// AppConfig.setMusicServers(server.getFmaBaseUrl(), server.getYouTubeAudioBaseUrl()).
// It stops by itself after the idle time it is given.
package com.galrono.standin.music;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MusicServer {
    public static final String FMA = "fma";
    public static final String YOUTUBE = "youtube";
    private static final int FMA_PAGE_SIZE = 20;
    private static final int YOUTUBE_PAGE_SIZE = 30;

    /** One catalogue track. genre is the FMA genre handle or the YouTube genre name. */
    public static class Entry {
        public final String source;
        public final String id;
        public final String title;
        public final String artist;
        public final String album;
        public final String genre;

        public Entry(String source, String id, String title, String artist, String album, String genre) {
            this.source = source;
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.genre = genre;
        }
    }

    private final List<Entry> catalogue;
    /**
     * Every track downloads these same bytes of silence, where the real services return each
     * track's own recording.
     */
    private final byte[] audio = silentMp3(8);
    private HttpServer server;
    private ExecutorService executor;
    private volatile long lastRequestMs;
    private Thread watchdog;

    public MusicServer(List<Entry> catalogue) {
        this.catalogue = new ArrayList<>(catalogue);
    }

    /** Starts on a free loopback port; stops by itself after idleStopMs without requests. */
    public synchronized MusicServer start(final long idleStopMs) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
        executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "music-standin");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/fma/api/get/tracks.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                answerFma(ex);
            }
        });
        server.createContext("/fma/track/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // Serves any id whose path ends in /download, even one that is not in the
                // catalogue, where the real archive has no file for an unknown track.
                answerDownload(ex, ex.getRequestURI().getPath().endsWith("/download"));
            }
        });
        server.createContext("/youtube/audioswap_ajax", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                answerYouTube(ex);
            }
        });
        server.createContext("/youtube/audiolibrary_download", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // Any non-empty vid is enough, whether or not a catalogue entry has that id, so an
                // unknown track still downloads the silent file.
                answerDownload(ex, query(ex).get("vid") != null);
            }
        });
        server.start();
        lastRequestMs = System.currentTimeMillis();
        watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (System.currentTimeMillis() - lastRequestMs < idleStopMs) {
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                stop();
            }
        }, "music-standin-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        if (watchdog != null && watchdog != Thread.currentThread())
            watchdog.interrupt();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String getFmaBaseUrl() {
        return base() + "fma/api/get/";
    }

    public String getYouTubeAudioBaseUrl() {
        return base() + "youtube/";
    }

    /** The size in bytes of each served audio file. */
    public int getAudioLength() {
        return audio.length;
    }

    private List<Entry> search(String source, String text, String genre) {
        List<Entry> found = new ArrayList<>();
        String q = text == null ? "" : text.toLowerCase(Locale.US);
        for (Entry e : catalogue) {
            if (!e.source.equals(source))
                continue;
            if (genre != null && !genre.isEmpty() && !genre.equalsIgnoreCase(e.genre))
                continue;
            String hay = (e.title + " " + e.artist + " " + e.album).toLowerCase(Locale.US);
            if (!q.isEmpty() && !hay.contains(q))
                continue;
            found.add(e);
        }
        return found;
    }

    private static List<Entry> page(List<Entry> all, int page, int size) {
        int from = Math.max(page, 0) * size;
        if (from >= all.size())
            return new ArrayList<>();
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private void answerFma(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        int limit = parseInt(q.get("limit"), FMA_PAGE_SIZE);
        List<Entry> found = page(search(FMA, q.get("q"), q.get("genre_handle")), parseInt(q.get("page"), 0), limit);
        try {
            JSONArray dataset = new JSONArray();
            for (Entry e : found) {
                JSONObject o = new JSONObject();
                o.put("track_id", e.id);
                o.put("track_title", e.title);
                o.put("track_url", base() + "fma/track/" + e.id);
                o.put("artist_name", e.artist);
                o.put("album_title", e.album);
                // Always empty, so no track gets artwork, whereas the Free Music Archive gives an
                // image URL here.
                o.put("track_image_file", "");
                dataset.put(o);
            }
            // Sends only dataset; the real answer also carries paging totals such as total_pages,
            // so code that reads those finds them missing here.
            send(ex, 200, "application/json", new JSONObject().put("dataset", dataset).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answerYouTube(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        List<Entry> found = page(search(YOUTUBE, q.get("q"), q.get("g")), parseInt(q.get("p"), 0), YOUTUBE_PAGE_SIZE);
        try {
            JSONArray tracks = new JSONArray();
            for (Entry e : found) {
                JSONObject o = new JSONObject();
                o.put("title", e.title);
                o.put("artist", e.artist);
                o.put("reference_vid", e.id);
                o.put("album", e.album);
                tracks.put(o);
            }
            send(ex, 200, "application/json", new JSONObject().put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answerDownload(HttpExchange ex, boolean ok) throws IOException {
        if (ok)
            send(ex, 200, "audio/mpeg", audio);
        else
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        lastRequestMs = System.currentTimeMillis();
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> query(HttpExchange ex) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null)
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** frames MPEG-1 Layer III frames (128 kbps, 44.1 kHz) of silence. */
    private static byte[] silentMp3(int frames) {
        int frameLength = 417;
        byte[] data = new byte[frames * frameLength];
        for (int i = 0; i < frames; i++) {
            int o = i * frameLength;
            data[o] = (byte) 0xFF;
            data[o + 1] = (byte) 0xFB;
            data[o + 2] = (byte) 0x90;
            data[o + 3] = (byte) 0x64;
        }
        return data;
    }
}
