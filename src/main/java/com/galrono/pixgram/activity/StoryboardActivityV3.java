/*
 * Hosts the storyboard fragment for the current project and moves on to preview or back when a
 * StoryboardNavigationEvent arrives. onCreate sends the user to StartActivityV2 and finishes when
 * no project is loaded; otherwise it shows the fragment. Event-bus registration and project saving
 * are tied to onResume and onPause, so events are received only while the screen is in the
 * foreground.
 */
package com.galrono.pixgram.activity;

import android.content.Intent;
import android.os.Bundle;

import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.pixgram.event.StoryboardNavigationEvent;
import com.galrono.pixgram.font.EventBusUtils;
import com.galrono.pixgram.storyboard.StoryboardFragmentV2;
import com.galrono.pixgram.watermark.ProjectManager;
import com.vlog.makers.R;

public class StoryboardActivityV3 extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passes null instead of the saved bundle, so saved state is not handed on to the
		// superclass.
		super.onCreate(null);

        setContentView(R.layout.activity_storyboard);

		if (ProjectManager.getInstance().getProject() == null) {
			// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing StartActivityV2, and
			// finish removes this one.
			startActivity(new Intent(this, StartActivityV2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
		}
		else {
			showFragment();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		EventBusUtils.register(this);

        // The project is saved on both resume and pause.
        ProjectManager.getInstance().saveProject(ProjectManager.getInstance().getProject(), null);
	}

	@Override
	public void onPause() {
		super.onPause();

		EventBusUtils.unregister(this);

        ProjectManager.getInstance().saveProject(ProjectManager.getInstance().getProject(), null);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
    }

    /**
     * Called by the event bus when the storyboard step is finished.
     */
    public void onEvent(StoryboardNavigationEvent event) {
		// A confirmed event opens preview; any other event acts like the back key.
		if (event.confirmed)
			launchPreview();
		else {
			onBackPressed();
		}
	}

	/**
	 * Launches preview activity.
	 */
	private void launchPreview() {
		// Copies the current media selection into the project before preview starts, so preview
		// works from it.
		ProjectManager.getInstance().getProject().setMediaList(SelectionManager.getCurrentList());
		openActivity(new Intent(this, PreviewActivityV3.class));
	}

    protected void showFragment() {
        StoryboardFragmentV2 pFrag = StoryboardFragmentV2.newInstance();
        replaceOrAddFragment(pFrag, R.id.frag_container, false, StoryboardFragmentV2.TAG);
	}

    @Override
    protected String getScreenName() {
        return "Storyboard";
    }
}
