/*
 * Hosts the browse screen, loading a BrowseFragment for the item id passed in the launching intent
 * and sending back presses to the start screen. The first back press, and then the first one after
 * more than a day has passed, shows a rate-the-app dialog instead of leaving. A timestamp in
 * default SharedPreferences records when the dialog was last shown or answered. Back requests
 * posted as BackRequestEvent take the same path as the hardware back key.
 */
package com.galrono.pixgram.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;

import com.galrono.common.util.DeviceUtils;
import com.galrono.mediapicker.util.PermissionNotice;
import com.galrono.pixgram.event.BackRequestEvent;
import com.galrono.pixgram.font.EventBusUtils;
import com.galrono.pixgram.storyboard.BrowseFragment;
import com.vlog.makers.R;

import java.util.Calendar;

public class BrowseActivityV2 extends BaseActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        // A missing "id" extra yields 0, which is passed unchanged to BrowseFragment.newInstance.
        itemId = getIntent().getLongExtra("id", 0L);
        loadBrowseFragment();
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // check permissions required
		if ( !DeviceUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
        	PermissionNotice.show(findViewById(R.id.frag_container), this);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Registration in onResume is paired with unregistration in onPause, so events are only
		// taken while the screen is in the foreground.
		EventBusUtils.register(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		EventBusUtils.unregister(this);
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }
    
    @Override
	public void onBackPressed() {
    	// A shown review dialog consumes the back press; the user must press back again to leave.
    	if ( !maybeShowReviewDialog() ) {
    		returnToStart();
    	}
	}

	protected void returnToStart() {
		Intent intent = new Intent(getHostActivity(), StartActivityV2.class);
		// CLEAR_TOP brings an existing start screen to the front and drops the activities above
		// it, and finish() then removes this one too.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityWithAnim(intent, 4);
		finish();
	}

	private static final String reviewTimestampKey = "review_timestamp";
    
    private boolean maybeShowReviewDialog() {
    	boolean retval = false;
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getHostActivity());
    	// With no stored value the default of 0 makes the elapsed time huge, so the first back
    	// press always shows the dialog.
    	long review_timestamp = sp.getLong(reviewTimestampKey, 0L);
    	long currentTimestamp = Calendar.getInstance().getTimeInMillis();
    	if ( (currentTimestamp - review_timestamp) > DateUtils.DAY_IN_MILLIS ) {
    		// Saving before the dialog appears means a second back press within the next day goes
    		// straight to the start screen, whichever button is chosen.
    		saveReviewTimestamp(currentTimestamp);
    		
    		View layout =  getHostActivity().getLayoutInflater().inflate(R.layout.dialog_review_app, null);
    		final AlertDialog alertDialog = new AlertDialog.Builder(getHostActivity())
				.setView(layout)
				.setCustomTitle(getHostActivity().getLayoutInflater().inflate(R.layout.dialog_title_review_app, null))
				.setCancelable(false)
				.show();
    		alertDialog.show();
    		layout.findViewById(R.id.button_rate).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openMarketPage();
					// Storing Long.MAX_VALUE makes currentTimestamp minus the stored value
					// negative, so the day check never passes again and the dialog is never shown
					// after a rating.
					saveReviewTimestamp(Long.MAX_VALUE);
					alertDialog.dismiss();
				}
			});
    		layout.findViewById(R.id.button_remind_me_later).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Re-saving the show time keeps the next prompt at least a day away.
					saveReviewTimestamp(currentTimestamp);
					alertDialog.dismiss();
				}
			});
    		layout.findViewById(R.id.button_no_rate).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					saveReviewTimestamp(Long.MAX_VALUE);
					alertDialog.dismiss();
				}
			});
    		retval = true;
    	}
    	return retval;
    }
    
    private boolean openMarketPage() {
    	Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.videoapp") );
        startActivityWithAnim(i);
    	return true;
    }
    
    private void saveReviewTimestamp(long timestamp) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getHostActivity());
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putLong(reviewTimestampKey, timestamp);
    	editor.apply();
    }
    
    private Activity getHostActivity() {
    	return this;
    }

	protected void loadBrowseFragment() {
		BrowseFragment pFrag = BrowseFragment.newInstance(itemId);
		replaceOrAddFragment(pFrag, R.id.frag_container, false, BrowseFragment.TAG);
	}
	
	/**
	 * Routes the event through onBackPressed so the review dialog check applies here as well.
	 */
	public void onEvent(BackRequestEvent event) {
		onBackPressed();
	}

    @Override
    protected String getScreenName() {
    	return "Browse";
	}

    private long itemId;

}
