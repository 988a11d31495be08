/*
 * Shows an empty white full-screen layout, then either forwards to EvkActivity or first shows an
 * HhDialog, based on the "isFirst" int in the private "loginUser" preferences. Confirming the
 * dialog stores 1 and forwards. Cancelling only finishes, leaving the flag at 0 so the dialog
 * appears on the next launch.
 */
package com.galrono.pixgram.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class CzActivity extends Activity {

	private SharedPreferences prefs;

	/**
	 * Starts EvkActivity by class name and finishes this activity, so back navigation does not
	 * return here.
	 */
	private void launchEvkActivity() {
		Intent intent = new Intent();
		intent.setClassName(this.getApplicationContext(),
				"com.galrono.pixgram.activity.EvkActivity");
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
		// A missing key reads as 0, so the dialog path runs until a confirm stores 1.
		int isFirst = prefs.getInt("isFirst", 0);
		if(isFirst == 0){
			HhDialog dialog = new HhDialog(CzActivity.this);
			dialog.setListener(new HhDialog.Listener() {

				@Override
				public void onConfirm() {
					// commit() writes synchronously, so the stored 1 is already in place when
					// EvkActivity reads the same key and skips its own dialog.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("isFirst", 1);
					editor.commit();
					launchEvkActivity();
				}

				@Override
				public void onCancel() {
					finish();
				}
			});
			dialog.show();
		}else{
			launchEvkActivity();
		}
	}
}
