/*
 * Wraps the Facebook SDK for the media picker: login state, logout, profile name, the user's
 * albums and the photos of one album. The static currentToken is set by setAccessToken or by a
 * successful isLoggedIn, and it must exist before fetchAlbums, whose request path uses its user
 * id. fetchAlbums answers asynchronously through a TaskCallback, while fetchPhotos blocks and
 * returns its page. The static albumCursors map links successive photo calls: each response stores
 * its 'after' cursor by page index, and a later offset reads it back to request the following
 * page.
 */
package com.galrono.mediapicker.service.facebook;

import android.os.Bundle;

import com.bluelinelabs.logansquare.LoganSquare;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.galrono.common.util.LogUtils;
import com.galrono.mediapicker.MediaPickerConstants;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.MediaListItem;
import com.galrono.mediapicker.model.facebook.FacebookAlbum;
import com.galrono.mediapicker.service.facebook.model.AlbumInfo;
import com.galrono.mediapicker.service.facebook.model.AlbumResponse;
import com.galrono.mediapicker.service.facebook.model.Image;
import com.galrono.mediapicker.service.facebook.model.PhotoInfo;
import com.galrono.mediapicker.service.facebook.model.PhotoResponse;
import com.galrono.task.TaskCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class FacebookService {

    /**
     * Shared by every caller; it is replaced on each successful isLoggedIn and cleared by logOut.
     */
    private static AccessToken currentToken;

    public static Collection<String> readPermissions = Arrays.asList("public_profile", "user_photos");
    /**
     * "after" paging cursors per album id, one entry per loaded page
     */
    static HashMap<String, List<String>> albumCursors = new HashMap<>();


    public static void setAccessToken(AccessToken token) {
        currentToken = token;
    }

    /**
     * check against current facebook sdk token and keep it when it is valid
     */
    public static boolean isLoggedIn() {
        // A token counts only when it exists, has not expired and has no declined permissions. An
        // invalid token leaves currentToken unchanged rather than clearing it.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean loggedIn = accessToken != null && !accessToken.isExpired() && hasNoDeclinedPermissions(accessToken);
        if (loggedIn) {
            currentToken = accessToken;
        }
        return loggedIn;
    }

    public static boolean hasNoDeclinedPermissions(AccessToken token) {
        return token.getDeclinedPermissions().isEmpty();
    }

    /**
     * disconnect the existing FacebookSdk session
     */
    public static void logOut() {
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.logOut();
        currentToken = null;
    }

    /**
     * name of the current profile, or an empty string when there is none
     */
    public static String getProfileName() {
        Profile profile = Profile.getCurrentProfile();
        return profile == null ? "" : profile.getName();
    }


    /**
     * fetch the list of all photo albums that have a cover photo
     */
    public static void fetchAlbums(final TaskCallback<ArrayList<FacebookAlbum>> cb) {
        // The path uses currentToken's user id, while the request itself is sent with the SDK's
        // current token.
        String req = String.format("/%s/albums", currentToken.getUserId());
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                req,
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        ArrayList<FacebookAlbum> albums = new ArrayList<>();
                        // On a Graph error the callback gets an empty list together with the error
                        // message, and no parsing is attempted.
                        if (response.getError() != null) {
                            if (cb != null) {
                                cb.onItem(albums, response.getError().getErrorMessage());
                            }
                            return;
                        } else {
                            try {
                                String rawResponse = response.getRawResponse();
                                AlbumResponse r = LoganSquare.parse(rawResponse, AlbumResponse.class);
                                for (AlbumInfo d : r.data) {
                                    // Albums without any cover image are dropped, so the result
                                    // can be shorter than r.data.
                                    if (d.coverPhoto == null || d.coverPhoto.images == null || d.coverPhoto.images.isEmpty()) {
                                        continue;
                                    }
                                    // The fields parameter limits cover images to one, and only
                                    // the first is used as the album's cover source.
                                    Image image = d.coverPhoto.images.get(0);
                                    FacebookAlbum album = new FacebookAlbum(d.name, d.id, image.source, d.count, null, null);
                                    albums.add(album);
                                }
                            } catch (IOException e) {
                                // A parse failure is only logged; the callback below still runs
                                // with whatever albums were added before the failure.
                                LogUtils.log("TAG", "error : " + e);
                            }
                            if (cb != null) {
                                cb.onItem(albums, "");
                            }
                        }

                    }
                }
        );

        Bundle parameters = new Bundle();
        // These are the fields AlbumInfo's mapper reads: count, cover_photo, created_time, id and
        // name.
        parameters.putString("fields", "id,name,created_time,count,cover_photo{images.limit(1)}");
        request.setParameters(parameters);
        request.executeAsync();

    }


    /**
     * fetch the photos of an album page by page, blocking until the response arrives.
     */
    public static ArrayList<MediaListItem> fetchPhotos(final String albumId, final int offset, final int limit) {

        // make request to the /album_id/photos API
        String req = String.format("/%s/photos", albumId);
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                req,
                null,
                HttpMethod.GET,
                null
        );

        Bundle parameters = new Bundle();
        parameters.putString("fields", "images");
        // getCursor and storeCursor divide offsets by this same page size, so the request size and
        // the cursor arithmetic must stay in step.
        parameters.putString("limit", getPageSize() + "");
        String nextCursor = getCursor(albumId, offset);
        if (nextCursor != null) {
            parameters.putString("after", nextCursor);
        }

        request.setParameters(parameters);
        GraphResponse response = request.executeAndWait();
        return parsePhotos(response, albumId, offset);

    }

    private static ArrayList<MediaListItem> parsePhotos(GraphResponse response, String albumId, int offset) {
        ArrayList<MediaListItem> wrappers;
        // A Graph error yields an empty list and leaves the stored cursors untouched.
        if (response.getError() != null) {
            wrappers = new ArrayList<>();
        } else {
            String rawResponse = response.getRawResponse();
            wrappers = new ArrayList<>();
            try {
                PhotoResponse r = LoganSquare.parse(rawResponse, PhotoResponse.class);
                // The cursor is stored before the photos are converted, keyed by the offset this
                // page was requested with.
                storeCursor(albumId, r, offset);

                for (PhotoInfo d : r.data) {
                    if (d.images == null || d.images.isEmpty()) {
                        continue;
                    }
                    // Only the first listed image of each photo is used, both for the media source
                    // and for its size.
                    Image image = d.images.get(0);
                    Media media = new Media(0, albumId, image.source, image.source, 0L);
                    media.setSize(image.width, image.height);
                    MediaListItem wrapper = new MediaListItem(media, false, image.source, "facebook");
                    wrappers.add(wrapper);
                }

            } catch (IOException e) {
                LogUtils.log("TAG", "error : " + e);
            }
        }

        return wrappers;
    }

    private static int getPageSize() {
        return MediaPickerConstants.fullItemSize;
    }

    private static void storeCursor(String albumId, PhotoResponse r, int offset) {
        List<String> cursorList = albumCursors.get(albumId);
        if (cursorList == null) {
            cursorList = new ArrayList<>();
            albumCursors.put(albumId, cursorList);
        }
        String nextCursor = r.paging != null && r.paging.cursors != null ? r.paging.cursors.after : null;
        if (nextCursor != null) {
            // Example with a page size of 30: offset 0 writes index 0 and offset 30 writes index
            // 1. Reloading offset 0 overwrites index 0 instead of adding a duplicate, and an index
            // past the end is appended at the list's end whatever its value.
            int index = offset / getPageSize();
            if (index < cursorList.size() && index >= 0) {
                cursorList.set(index, nextCursor);
            } else {
                cursorList.add(nextCursor);
            }

        }
    }

    private static String getCursor(String albumId, int offset) {
        List<String> cursorList = albumCursors.get(albumId);
        String nextCursor = null;
        // Offset 0 or below returns null, so the album's first page is requested without an after
        // cursor.
        if (cursorList != null && offset > 0) {
            // Reads the cursor stored for the previous page: with a page size of 30, offset 30
            // reads index 0 and offset 60 reads index 1.
            int index = offset / getPageSize() - 1;
            if (index < cursorList.size() && index >= 0) {
                nextCursor = cursorList.get(index);
            } else if (!cursorList.isEmpty()) {
                nextCursor = cursorList.get(0);
            }
        }
        return nextCursor;
    }


}
