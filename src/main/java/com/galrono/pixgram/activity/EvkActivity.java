/*
 * Shows an empty white full-screen layout, then either forwards to StartActivityV2 or first shows
 * an HhDialog. The choice depends on the same "isFirst" flag in "loginUser" that CzActivity uses,
 * so a confirm in either activity also skips the dialog in the other. Confirming stores 1 and
 * forwards, while cancelling only finishes this activity.
 */
package com.galrono.pixgram.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class EvkActivity extends Activity {

	private SharedPreferences prefs;

	/**
	 * Starts StartActivityV2 by class name and finishes this activity, so back navigation does not
	 * return here.
	 */
	private void launchStartActivityV2() {
		Intent intent = new Intent();
		intent.setClassName(this.getApplicationContext(),
				"com.galrono.pixgram.activity.StartActivityV2");
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout rl = new RelativeLayout(this);
		rl.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		rl.setLayoutParams(params);
		setContentView(rl);

		prefs = this.getSharedPreferences("loginUser",
				Context.MODE_PRIVATE);
		// A missing key reads as 0, so the dialog shows until some confirm has stored 1.
		int isFirst = prefs.getInt("isFirst", 0);
		if(isFirst == 0){
			HhDialog dialog = new HhDialog(EvkActivity.this);
			dialog.setListener(new HhDialog.Listener() {

				@Override
				public void onConfirm() {
					// commit() writes synchronously, so the flag is saved before StartActivityV2
					// starts.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("isFirst", 1);
					editor.commit();
					launchStartActivityV2();
				}

				@Override
				public void onCancel() {
					finish();
				}
			});
			dialog.show();
		}else{
			launchStartActivityV2();
		}
	}
}
