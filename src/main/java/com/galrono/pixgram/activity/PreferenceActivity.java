/*
 * Shows the preference fragment in frag_container and reports "Preference" as its screen name; its
 * resume and pause overrides only call through to the base class.
 */
package com.galrono.pixgram.activity;

import android.os.Bundle;

import com.galrono.pixgram.storyboard.PreferenceFragment;
import com.vlog.makers.R;

/**
 * Hosts the preference fragment.
 */
public class PreferenceActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference);
		showFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected void showFragment() {
		PreferenceFragment pFrag = PreferenceFragment.newInstance();
		replaceOrAddFragment(pFrag, R.id.frag_container, false, PreferenceFragment.TAG);
	}

	@Override
	protected String getScreenName() {
		return "Preference";
	}
}
