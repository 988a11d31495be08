/*
 * Picker screen that shows a photo grid fragment and an overlay folder panel on top of it. If
 * there is no current project, onCreate sends the user to the start screen and finishes. Otherwise
 * each onStart checks storage permission and either builds the grid and scans media, or asks for
 * the permission and shows an explanation view. While the activity is resumed, bus events drive
 * the flow: refresh opens the folder panel, an album event loads that album into the grid and
 * closes the panel, clear acts as a back press, and dismiss leaves the screen. The askForResult
 * flag from the intent controls whether back asks before resetting and how dismiss exits.
 */
package com.galrono.mediapicker.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galrono.common.util.DeviceUtils;
import com.galrono.mediapicker.PGAppAccessor;
import com.galrono.mediapicker.event.AlbumEvent;
import com.galrono.mediapicker.event.ClearEvent;
import com.galrono.mediapicker.event.DismissEvent;
import com.galrono.mediapicker.event.EventBusFacade;
import com.galrono.mediapicker.event.RefreshEvent;
import com.galrono.mediapicker.model.Album;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.service.MediaScanner;
import com.galrono.mediapicker.fragment.FolderFragment;
import com.galrono.mediapicker.fragment.LocalPhotoFragment;
import com.galrono.mediapicker.util.PermissionNotice;
import com.galrono.pixgram.activity.StartActivityV2;
import com.galrono.pixgram.activity.StoryboardActivityV3;
import com.galrono.pixgram.font.DialogUtils;
import com.galrono.pixgram.watermark.ProjectManager;
import com.vlog.makers.R;

public class MediaPickerActivityV3 extends BaseMediaPickerActivity {
    private Bundle savedState; //saved state for recreating the activity

    private View permissionView;

    private View photoFragContainer;
    /**
     * Created once and kept across restarts. setAlbum does nothing while this is null, for example
     * before permission has been granted.
     */
    private LocalPhotoFragment photoFragment;

    private View folderFragContainer;
    /**
     * Created the first time showFolder runs and then reused.
     */
    private FolderFragment folderFragment;

    private boolean askForResult; //flag to ask for result, instead of reset

    private boolean animating = false; //flag to see if any animation is in progress

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntent();

        setContentView(R.layout.mediapicker_activity_picker_v3);

        // On this path permissionView and savedState stay unset.
        if (ProjectManager.getInstance().getProject() == null) {

            //no current project, start from the start page
            startActivity(new Intent(this, StartActivityV2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        } else {
            permissionView = findViewById(R.id.permission_view);
            // Kept so that onStart can pass it to initFragments.
            savedState = savedInstanceState;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The check runs on every start, so permission revoked while the app was in the background
        // is requested again. With permission granted, each return rescans media.
        if (!DeviceUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestStoragePermission();
        } else {
            initFragments(savedState);
        }
    }

    private void readIntent() {
        Intent intent = getIntent();

        // Defaults to false when the intent carries no such extra.
        askForResult = intent.getBooleanExtra("ask_for_result", false);
    }

    private void requestStoragePermission() {
        // The rationale check is true after an earlier denial, and in that case the explanation
        // view replaces the system dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //show the view explaining the storage permission
            showPermissionView();
        } else {
            // Request code 100 is not compared in onRequestPermissionsResult, which treats any
            // result as the answer to this request.
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission is requested, so only the first result is read. An empty array, as
        // happens when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initFragments(null);
        } else {
            showPermissionView();
        }
    }

    private void showPermissionView() {
        // This is null when onCreate took the no-project path.
        if (permissionView != null) {
            permissionView.setVisibility(View.VISIBLE);
            PermissionNotice.show(permissionView, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Registration is paired with onResume, so events arrive only while the screen is in the
        // foreground and the object is never registered twice.
        EventBusFacade.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBusFacade.register(this);
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open folder panel instead of leaving the screen.
        if (isFolderVisible()) {
            animateFolderPanel(false);
        } else if (!isActivityDestroyed()) {

            //if selection manager has media, then confirm before pressing back
            if (!askForResult && !SelectionManager.isCurrentListEmpty()) {
                // Confirmation appears only outside result mode and only when something is
                // selected. The negative button has no listener, so it just dismisses the dialog.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.reset_prompt)
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetAndExit();
                            }
                        })
                        .setNegativeButton(R.string.confirm_no, null)
                        .show();

                DialogUtils.showStyledDialog(this, dialog);
            } else {
                // This goes through the base class, which adds the fade exit transition.
                super.onBackPressed();
            }
        }
    }

    private void resetAndExit() {
        PGAppAccessor.clearLastProject(true);

        // super skips this class's confirmation logic and uses the base back handling, so after
        // the project is cleared the activity finishes with the fade transition.
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //intentionally not saving any state
    }

    private void initFragments(Bundle savedState) {
        // The explanation view is hidden once permission is available.
        permissionView.setVisibility(View.GONE);

        photoFragContainer = findViewById(R.id.photo_frag_container);
        folderFragContainer = findViewById(R.id.folder_frag_container);

        // onStart runs this on every return: the grid is added once and kept.
        if (photoFragment == null) {
            photoFragment = LocalPhotoFragment.newInstance();
            replaceOrAddFragment(photoFragment, R.id.photo_frag_container, false, LocalPhotoFragment.TAG);
        }

        // A scan runs on every call. When it finishes, the scanner's current album is pushed into
        // the grid.
        loadMedia();
    }

    private void loadMedia() {
        MediaScanner.scan(new MediaScanner.ScanCallback() {
            @Override
            public void onScanFinished() {
                setAlbum(MediaScanner.getCurrentAlbum());
            }
        });
    }

    public void showFolder() {
        if (folderFragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            folderFragment = FolderFragment.newInstance();
            // Uses a plain commit rather than the state-loss-tolerant helper, with the tag, so the
            // fragment can be found later.
            ft.replace(R.id.folder_frag_container, folderFragment, FolderFragment.TAG).commit();
        }

        //look up the container if not found yet
        if (folderFragContainer == null) {
            folderFragContainer = findViewById(R.id.folder_frag_container);
        }

        // Does nothing if the panel is already showing or an animation is running.
        animateFolderPanel(true);
    }

    private boolean isFolderVisible() {
        // A null container means the panel has never been set up, so it counts as hidden.
        return folderFragContainer != null && folderFragContainer.getVisibility() == View.VISIBLE;
    }

    private void showPhotos(Album album) {
        if (folderFragContainer == null) {
            folderFragContainer = findViewById(R.id.folder_frag_container);
        }

        if (photoFragContainer == null) {
            photoFragContainer = findViewById(R.id.photo_frag_container);
        }

        setAlbum(album);
        // After an album is chosen its photos are shown and the panel fades out.
        animateFolderPanel(false);
    }

    private void setAlbum(Album album) {
        if (photoFragment != null) {
            photoFragment.showAlbum(album);
        }
    }

    /**
     * The public onEvent handlers are called through EventBusFacade while the activity is
     * registered, that is, between onResume and onPause.
     */
    public void onEvent(RefreshEvent event) {
        showFolder();
    }

    public void onEvent(AlbumEvent event) {
        showPhotos(event.album);
    }

    public void onEvent(ClearEvent event) {
        //handle this as if pressing back button
        onBackPressed();
    }

    public void onEvent(DismissEvent event) {
        // In result mode the picker returns RESULT_OK to its caller. Otherwise it opens the
        // storyboard and stays on the back stack.
        if (askForResult) {
            setResult(RESULT_OK);
            finish();
        } else {
            startActivity(new Intent(this, StoryboardActivityV3.class));
        }
    }

    /**
     * A request is ignored while an animation runs or when the panel is already in the target
     * state. Visibility is switched only in onAnimationEnd, so isFolderVisible reports the old
     * state during a fade. Example: during fade-out it is still true, so a second back press calls
     * this method again and the animating guard drops it.
     */
    private void animateFolderPanel(boolean show) {
        if (show) {
            if (folderFragContainer.getVisibility() != View.VISIBLE && !animating) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.mediapicker_panel_fade_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The panel becomes VISIBLE only when the fade-in completes. Until then
                        // isFolderVisible is false, so a back press during fade-in takes the exit
                        // path.
                        folderFragContainer.setVisibility(View.VISIBLE);
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // INVISIBLE takes up layout space for the fade while the container still does not
                // count as VISIBLE.
                folderFragContainer.setVisibility(View.INVISIBLE);
                folderFragContainer.startAnimation(animation);
            }
        } else {
            if (folderFragContainer.getVisibility() != View.GONE && !animating) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.mediapicker_panel_fade_out);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GONE removes the panel from layout once the fade-out ends.
                        folderFragContainer.setVisibility(View.GONE);
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                folderFragContainer.startAnimation(animation);
            }
        }
    }

    @Override
    protected String getScreenName() {
        // A fixed name, so the base class logs analytics under it instead of the class name.
        return "MediaPicker";
    }
}
