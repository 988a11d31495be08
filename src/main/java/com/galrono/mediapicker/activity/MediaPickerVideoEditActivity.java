/*
 * Hosts one VideoEditFragment for a single media item. The media and the edit flag come from the
 * top ActionStack entry when this activity owns it, and from the intent extras otherwise. While
 * resumed it listens for MediaSelectedEvent. A finished selection recalculates durations, stores
 * the chosen media in the owned action's result bundle and sets RESULT_OK; any other outcome sets
 * RESULT_CANCELED. The activity finishes in both cases.
 */
package com.galrono.mediapicker.activity;

import android.os.Bundle;

import com.galrono.mediapicker.PGAppAccessor;
import com.galrono.mediapicker.event.EventBusFacade;
import com.galrono.mediapicker.event.MediaSelectedEvent;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.service.action.ActionStack;
import com.galrono.mediapicker.service.action.StackAction;
import com.galrono.mediapicker.fragment.VideoEditFragment;
import com.vlog.makers.R;

public class MediaPickerVideoEditActivity extends BaseMediaPickerActivity {
    /**
     * A new fragment is built on every onCreate, including recreation.
     */
    private VideoEditFragment editFragment;

    private Media media;
    private boolean edit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mediapicker_activity_video_edit);

        // This must run before newInstance, because it fills the media and edit fields the
        // fragment receives.
        restoreOrLoadMedia();
        editFragment = VideoEditFragment.newInstance(media, edit);
        // Added rather than replaced, so the fragment tag is not registered.
        replaceOrAddFragment(editFragment, R.id.video_frag_container, false, VideoEditFragment.TAG);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBusFacade.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusFacade.unregister(this);
    }

    public void onEvent(MediaSelectedEvent event) {
        if (event.done) {
            // Durations are recalculated before the result is stored and the activity finishes.
            SelectionManager.recalculateDuration();

            //store the result in the current action
            setResultMedia(event.media);
            setResult(RESULT_OK);
        } else {
            // Reached when the event is not done, and it also finishes the activity.
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    private Media readMediaExtra() {
        Bundle extras = getIntent().getExtras();
        Media media = null;

        if (extras != null) {
            // This is null when there is no "media" extra, and the fragment then receives null.
            media = extras.getParcelable("media");
        }

        return media;
    }

    private boolean readEditExtra() {
        Bundle extras = getIntent().getExtras();
        boolean edit = false;

        if (extras != null) {
            // Defaults to false when the extra is missing.
            edit = extras.getBoolean("edit");
        }

        return edit;
    }

    private void restoreOrLoadMedia() {
        //restore state from the current action if it belongs to this activity, otherwise read from intent extras
        ActionStack action = PGAppAccessor.getMediaService();
        // Extras are used when there is no service, the stack is empty, or the top action belongs
        // to another owner.
        if (action == null || action.peek() == null || !action.peek().isOwnedBy(this)) {
            media = readMediaExtra();
            edit = readEditExtra();
        } else {
            // The parameters bundle of an owned action is read without a null check.
            Bundle state = action.peek().parameters;

            media = state.getParcelable("media");
            edit = state.getBoolean("edit");
        }
    }

    private void setResultMedia(Media media) {
        ActionStack action = PGAppAccessor.getMediaService();

        if (action != null) {
            StackAction current = action.peek();
            // The result is written only when this activity owns the top action; otherwise the
            // media is not stored, although RESULT_OK is still set.
            if (current != null && current.isOwnedBy(this)) {
                Bundle resultBundle = new Bundle();
                resultBundle.putParcelable("media", media);

                current.result = resultBundle;
            }
        }
    }

    @Override
    protected String getScreenName() {
        // Analytics screen name used by the base class.
        return "MediaPickerVideoEdit";
    }
}
