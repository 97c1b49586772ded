package com.zallalix.boatbeacon;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Base of screens written against the support library; fragments here are the framework's.
 */
public class BaseActivity extends Activity {
	public FragmentManager getSupportFragmentManager() {
		return getFragmentManager();
	}
}
