/*
 * Shows the picker's album list in a RecyclerView: local albums, optionally the Facebook albums,
 * and an indicator entry at the top when Facebook is enabled in the app config. The fragment
 * listens on the event bus from onCreateView until onDestroyView. An AlbumChangedEvent drives a
 * chain: with no login it starts a Facebook login; the login callback stores the token and fetches
 * albums; the fetch callback stores them in MediaScanner and calls refreshAlbums(true); once
 * albums are stored, later events toggle between the expanded and local-only lists. Errors and
 * warnings appear through PermissionNotice, anchored on contentRoot.
 */
package com.galrono.mediapicker.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galrono.analytics.Analytics;
import com.galrono.common.util.DeviceUtils;
import com.galrono.mediapicker.adapter.AlbumAdapter;
import com.galrono.mediapicker.event.ClearEvent;
import com.galrono.mediapicker.event.EventBusFacade;
import com.galrono.mediapicker.event.MediaToggleEvent;
import com.galrono.mediapicker.event.album.AlbumChangedEvent;
import com.galrono.mediapicker.fragment.BaseFragment;
import com.galrono.mediapicker.model.Album;
import com.galrono.mediapicker.model.facebook.FacebookAlbum;
import com.galrono.mediapicker.model.facebook.FacebookIndicatorAlbum;
import com.galrono.mediapicker.service.MediaScanner;
import com.galrono.mediapicker.service.facebook.FacebookService;
import com.galrono.mediapicker.util.PermissionNotice;
import com.galrono.pixgram.config.AppConfig;
import com.galrono.task.TaskCallback;
import com.vlog.makers.R;

import java.util.ArrayList;

public class FolderFragment extends BaseFragment {

    public static String TAG = FolderFragment.class.getSimpleName();
    private AlbumAdapter adapter;
    /**
     * The list the adapter was built with. refreshAlbums replaces it with a new list only when the
     * entry count changes.
     */
    private ArrayList<Album> albums = new ArrayList<>();
    private RecyclerView folderList;
    /**
     * Created anew for each login attempt. onActivityResult forwards the login activity's result
     * to it, which is how FacebookLoginCallback gets called.
     */
    private CallbackManager callbackManager;
    private View emptyView;
    private View contentRoot;

    /**
     * Holds the showFacebook argument of the last refreshAlbums call. The toggle branch of
     * onEvent(AlbumChangedEvent) flips it.
     */
    private boolean facebookExpanded = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     */
    public static FolderFragment newInstance() {
        FolderFragment fragment = new FolderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FolderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Registering here and unregistering in onDestroyView limits event delivery to the time
        // this fragment has a view.
        EventBusFacade.register(this);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.mediapicker_fragment_local_folder_v3, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
        // On the first call the field list is still empty, so refreshAlbums hands the full list to
        // the adapter through setAlbums rather than updateAlbums.
        refreshAlbums(true);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusFacade.unregister(this);

    }

    /**
     * Views are looked up through the activity, not the inflated view, so this must run after the
     * fragment's layout is attached, as it is in onActivityCreated. It must also run before
     * refreshAlbums, which uses adapter.
     */
    private void setupViews() {
        adapter = new AlbumAdapter(Glide.with(this), albums);
        folderList = (RecyclerView) getActivity().findViewById(R.id.folder_listview);
        folderList.setHasFixedSize(true);
        folderList.setAdapter(adapter);

        View closeBtn = getActivity().findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button only posts a ClearEvent. Whatever subscribes to it does the
                // clearing.
                EventBusFacade.post(new ClearEvent());
            }
        });

        emptyView = getActivity().findViewById(R.id.folder_empty_view);
        contentRoot = getActivity().findViewById(R.id.folder_content_root);
    }

    /**
     * true shows the empty placeholder and hides the list; false does the reverse. The null checks
     * let this run before setupViews has found the views.
     */
    private void updateEmptyView(boolean enable) {
        if (emptyView != null) {
            emptyView.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
        if (folderList != null) {
            folderList.setVisibility(enable ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A toggled media item can change what album rows show, so every row is rebound.
     */
    public void onEvent(MediaToggleEvent event) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Decision order: log in first, then fetch albums once, and after that only collapse or expand
     * the Facebook part of the list.
     */
    public void onEvent(AlbumChangedEvent event) {
        if (!FacebookService.isLoggedIn()) {
            // login to facebook
            startFacebookLogin();
        } else {
            if (!MediaScanner.hasFacebookAlbums()) {
                // fetch facebook albums
                fetchFacebookAlbums();
            } else {
                // folder up/down
                refreshAlbums(!isFacebookExpanded());
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook SDK never delivers the login result to the
        // registered FacebookLoginCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void startFacebookLogin() {
        // With no network, the user sees an error and no login is attempted.
        if(!DeviceUtils.isNetworkAvailable()) {
            showErrorResource(R.string.network_error);
        } else {
            Analytics.logEvent("Fb_Log");
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback());
            // Passing this fragment routes the login activity's result back to this fragment's
            // onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(FolderFragment.this, FacebookService.readPermissions);
        }
    }

    private void fetchFacebookAlbums() {
        // Same network guard as for login. On success, FacebookAlbumLoadCallback receives the
        // albums.
        if(!DeviceUtils.isNetworkAvailable()) {
            showErrorResource(R.string.network_error);
        } else {
            FacebookService.fetchAlbums(new FacebookAlbumLoadCallback());
        }
    }

    public boolean isFacebookExpanded() {
        return facebookExpanded;
    }

    /**
     * Builds a fresh list from MediaScanner, puts the indicator first, and pushes it to the
     * adapter only when its size differs from the current one. For example, a current 4-entry list
     * replaced by a 6-entry one updates the adapter, but two 4-entry lists leave the adapter
     * untouched even if the albums differ. The emptiness of the old list is captured before the
     * field is replaced; it decides whether the adapter is reset or updated incrementally.
     */
    public void refreshAlbums(boolean showFacebook) {
        facebookExpanded = showFacebook;

        boolean original_empty_case = albums.isEmpty();

        // This local variable shadows the field. The field is assigned only inside the size check
        // below.
        ArrayList<Album> albums;
        if (showFacebook) {
            albums = MediaScanner.getAlbumsWithFacebook();
        } else {
            albums = MediaScanner.getLocalAlbums();
        }

        addFacebookIndicator(albums);

        ArrayList<FacebookAlbum> fbAlbums = MediaScanner.getFacebookAlbums();
        int fb_counts =  fbAlbums.size() ;

        if (this.albums.size() != albums.size()) {
            this.albums = albums;
            if (original_empty_case) {
                adapter.setAlbums(this.albums);
            } else {
                adapter.setExpanded(showFacebook);
                adapter.updateAlbums(this.albums,1, fb_counts, showFacebook);
            }
        }

        // Checks the new list, not the field. While Facebook is enabled, the indicator entry keeps
        // the list non-empty.
        updateEmptyView(albums.isEmpty());
    }

    /**
     * Inserts the indicator at index 0 only when the list does not already start with one and
     * Facebook is enabled. Repeated calls therefore add at most one indicator. The list is changed
     * in place, and a null list is ignored.
     */
    private void addFacebookIndicator(ArrayList<Album> albums) {
        if(albums != null) {

            if ((albums.size() <= 0 || !(albums.get(0) instanceof FacebookIndicatorAlbum))
                    && AppConfig.isFacebookEnabled()) {
                albums.add(0, new FacebookIndicatorAlbum());
            }
        }
    }

    private class FacebookLoginCallback implements FacebookCallback {
        @Override
        public void onSuccess(Object o) {
           // FacebookCallback is used without a type argument, so the result arrives as Object and
           // is cast here.
           handleLoginResult((LoginResult) o);
        }

        public void handleLoginResult(LoginResult loginResult) {
            // The token is stored before the permission check, so it is kept even when the user
            // declined some permissions.
            FacebookService.setAccessToken(loginResult.getAccessToken());
            // Albums are fetched only if no requested permission was declined. Otherwise the user
            // gets a warning asking for the permissions.
            if (FacebookService.hasNoDeclinedPermissions(loginResult.getAccessToken())) {
                Analytics.logEvent("Fb_Logged");
                fetchFacebookAlbums();
            } else {
                showPermissionPrompt(R.string.fb_permission_request_prompt);
            }
        }

        @Override
        public void onCancel() {
            showErrorResource(R.string.fb_cancel_message);
        }

        @Override
        public void onError(FacebookException e) {
            // A null exception produces no message at all.
            if (e != null) {
                showErrorMessage(e.getLocalizedMessage());
            }
        }
    }

    private class FacebookAlbumLoadCallback implements TaskCallback<ArrayList<FacebookAlbum>> {
        @Override
        public void onStart() {
        }

        @Override
        public void onItem(ArrayList<FacebookAlbum> retValue, String errorMessage) {
            // Success needs a non-null, non-empty list and an empty error message. An empty album
            // list therefore falls to the error branch, which shows whatever errorMessage holds.
            if (retValue != null && !retValue.isEmpty() && errorMessage.length() <= 0) {
                // The albums are stored before the refresh because refreshAlbums reads them back
                // from MediaScanner. From then on, hasFacebookAlbums routes AlbumChangedEvent to
                // the toggle branch.
                MediaScanner.storeFacebookAlbums(retValue);
                refreshAlbums(true);
                Analytics.logEvent("Fb_Fetch_Album");
            } else {
                showErrorMessage(errorMessage);
            }
        }
    }

    /**
     * All three notice helpers anchor on contentRoot, which setupViews finds. They differ only in
     * message source (text or resource id) and in error versus warning style.
     */
    private void showErrorMessage(String msg) {
        PermissionNotice.showError(getActivity(), contentRoot, msg, true);
    }

    private void showErrorResource(int resId) {
        PermissionNotice.showError(getActivity(), contentRoot, resId, true);
    }

    private void showPermissionPrompt(int resId) {
        PermissionNotice.showWarning(getActivity(), contentRoot, resId, true);
    }

}
