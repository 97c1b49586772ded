/*
 * Keeps one flag per permission in the default shared preferences, recording whether its rationale
 * was shown. The should-show checks stay true until setRationaleShown has run for that permission.
 */
package com.zallalix.boatbeacon;

import android.Manifest;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The rationale for a permission is offered once; after that a refusal stands.
 */
public class PermissionRationaleUtil {
	static final String KEY_PREFIX = "permissionRationaleShown_";

	public static boolean shouldShowWriteRationale(Context context) {
		return !isRationaleShown(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean shouldShowReadRationale(Context context) {
		return !isRationaleShown(context, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	static boolean isRationaleShown(Context context, String permission) {
		// A permission with no stored flag reads false, so its rationale is still offered.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PREFIX + permission, false);
	}

	static void setRationaleShown(Context context, String permission) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_PREFIX + permission, true).commit();
	}
}
