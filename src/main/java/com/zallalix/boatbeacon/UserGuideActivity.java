package com.zallalix.boatbeacon;

import android.os.Bundle;

/**
 * Frequently asked questions, opened from the help screen's "FAQ" entry. The text lives in the layout's
 * string resources.
 */
public class UserGuideActivity extends CloudActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_guide_activity);
		Utils.keepScreenOn(this);
	}
}
