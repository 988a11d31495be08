/*
 * Holds the app's bundled music catalogue as a lazily created singleton parsed from the
 * music/music.json asset. After parsing, loadFromAssets runs indexByPath, which findMusic depends
 * on. It then runs prepareTracks, which copies each asset into the music directory when it is not
 * already there and builds a TrackList from the local files.
 */
package com.galrono.glmovie.modle;

import android.content.Context;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.galrono.common.util.AppUtils;
import com.galrono.pixgram.config.AppConfig;
import com.galrono.pixgram.service.music.Track;
import com.galrono.pixgram.service.music.TrackList;
import com.vlog.makers.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonObject
public class MusicAssetManager {

    /**
     * Shared instance; it stays null after a failed load, so the next getInstance call tries the
     * load again.
     */
    private static MusicAssetManager instance = null;

    @JsonField(name = "music_list")
    private List<MMusic> musicList = new ArrayList<>();

    /**
     * Built by prepareTracks and holds a track only for entries whose local file exists or was
     * copied without error.
     */
    private TrackList musicPlayer = null;

    /**
     * Lookup from asset path to entry; when two entries share a path, the later one replaces the
     * earlier.
     */
    private Map<String, MMusic> musicByPath = new HashMap<>();

    private void indexByPath() {
        musicByPath.clear();
        for (MMusic m : musicList) {
            musicByPath.put(m.assetPath, m);
        }
    }

    private void prepareTracks(Context context) {
        //build musicPlayer
        File local = new File(AppConfig.MUSIC_DIR);
        // The target directory must exist before files are copied into it; mkdir creates only the
        // last level of the path.
        if (!local.exists()) {
            local.mkdir();
        }


        musicPlayer = new TrackList();
        for (MMusic music : musicList) {
            String dstPath = buildLocalPath(music);
            File dstFile = new File(dstPath);
            // Existing files are reused without copying, so each asset is copied once. A failed
            // copy sets dstPath to null, and that track is left out.
            if (!dstFile.exists()){
                try {
                    AppUtils.copyAssetToFile(context, music.assetPath, dstPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    dstPath=null;
                }
            }
            if(dstPath!=null) {
                Track track = new Track(
                        music.name,
                        dstPath,
                        music.artist+", "+context.getString(R.string.music_youtube),
                        "",
                        "",
                        "",
                        true);
                musicPlayer.addTrack(track);
            }
        }
    }

    private String buildLocalPath(MMusic musicAsset) {
        // Keeps only the last path segment: music/pop/song.mp3 becomes MUSIC_DIR/song.mp3.
        String[] segments = musicAsset.assetPath.split("/");
        String filename = segments[segments.length-1];

        return String.format("%s/%s", AppConfig.MUSIC_DIR,filename);
    }

    public List<MMusic> getMusicList() {
        return musicList;
    }

    /**
     * Called by the generated JSON mapper during parsing, which may pass null.
     */
    protected void setMusicList(List<MMusic> musicList) {
        this.musicList = musicList;
    }

    public MMusic findMusic(String musicPath){
        return musicByPath.get(musicPath);
    }

    /** accessors */
    public static MusicAssetManager getInstance(Context context){
        if(instance==null){
            String music_json = "music/music.json";
            // Parsing and the file copies run on the thread that makes the first call.
            instance = loadFromAssets(context, music_json);
        }
        return instance;
    }

    private static MusicAssetManager loadFromAssets(Context context, String musicJsonAssetPath){
        try {
            String json = AppUtils.readAssetAsString(context, musicJsonAssetPath);

            // An exception from reading, parsing or the two setup calls returns null. This
            // includes a null parse result or a null list reaching indexByPath.
            MusicAssetManager manager = LoganSquare.parse(json, MusicAssetManager.class);

            manager.indexByPath();
            manager.prepareTracks(context);

            return manager;
        }catch (Exception e){
            return null;
        }finally {
            // Requests a garbage collection after every load attempt, whether it succeeded or
            // failed.
            System.gc();
        }
    }
}
