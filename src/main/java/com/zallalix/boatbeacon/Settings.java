package com.zallalix.boatbeacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The purchase screens' own flags, and the user id sent with photo requests.
 */
public class Settings {
	static final String KEY_DONT_SHOW = "purchaseDontShowAgain";
	static final String KEY_PURCHASED = "purchaseMade";

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isDontShowSet(Context context) {
		return prefs(context).getBoolean(KEY_DONT_SHOW, false);
	}

	public static void setDontShowAgain(Context context, boolean dontShow) {
		prefs(context).edit().putBoolean(KEY_DONT_SHOW, dontShow).commit();
	}

	/**
	 * Records that a purchase went through. What was bought, and so what is unlocked, is kept by
	 * Prefs.setSku from the billing result.
	 */
	public static void markPurchased(Context context) {
		prefs(context).edit().putBoolean(KEY_PURCHASED, true).commit();
	}

	public static String getUserId(Context context) {
		return Prefs.getBBUID(context);
	}
}
