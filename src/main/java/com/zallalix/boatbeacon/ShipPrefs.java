package com.zallalix.boatbeacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Reads the boat settings (written by ShipPreferencesActivity) and trip settings (written by
 * TripPreferencesActivity). Lengths are kept in metres, as text.
 */
public class ShipPrefs {
	static final String KEY_MMSI = "shipprefs_mmsi";
	static final String KEY_NAME = "shipprefs_name";
	static final String KEY_CALL_SIGN = "shipprefs_callSign";
	static final String KEY_LENGTH = "shipprefs_length";
	static final String KEY_WIDTH = "shipprefs_width";
	static final String KEY_DEPTH = "shipprefs_depth";
	static final String KEY_ANCHOR_RHODE = "shipprefs_anchor_rhode";
	static final String KEY_DESTINATION = "shipprefs_destination";
	static final String KEY_POB = "shipprefs_pob";
	static final String KEY_GROUP = "shipprefs_group";
	static final String KEY_EMAIL = "shipprefs_email";

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static String getString(Context context, String key) {
		return prefs(context).getString(key, "").trim();
	}

	// Empty or unparseable text reads as 0. A comma is taken as the decimal separator, as the
	// screens format with the default locale.
	private static float getFloat(Context context, String key) {
		try {
			return Float.parseFloat(getString(context, key).replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	public static String getMMSI(Context context) {
		return getString(context, KEY_MMSI);
	}

	public static String getName(Context context) {
		return getString(context, KEY_NAME);
	}

	public static String getCallSign(Context context) {
		return getString(context, KEY_CALL_SIGN);
	}

	public static float getLengthAsFloat(Context context) {
		return getFloat(context, KEY_LENGTH);
	}

	public static float getWidthAsFloat(Context context) {
		return getFloat(context, KEY_WIDTH);
	}

	/** Draught in metres. */
	public static float getDepth(Context context) {
		return getFloat(context, KEY_DEPTH);
	}

	/** Anchor guard radius in metres. */
	public static float getAnchorRhodeAsFloat(Context context) {
		return getFloat(context, KEY_ANCHOR_RHODE);
	}

	public static int getAnchorRhode(Context context) {
		return Math.round(getAnchorRhodeAsFloat(context));
	}

	public static String getDestination(Context context) {
		return getString(context, KEY_DESTINATION);
	}

	/** Persons on board; 0 when not set. */
	public static int getPob(Context context) {
		return Math.round(getFloat(context, KEY_POB));
	}

	public static String getGroup(Context context) {
		return getString(context, KEY_GROUP);
	}

	/** Where collision and SART alerts are mailed; empty when not set. */
	public static String getEmail(Context context) {
		return getString(context, KEY_EMAIL);
	}

	/**
	 * This installation's own id, shown as "BB" + 9 digits; made from Installation.id, so it stays
	 * the same for as long as the app is installed.
	 */
	public static String getBBSI(Context context) {
		return String.format(Locale.US, "%09d", (Installation.id(context).hashCode() & 0x7fffffff) % 1000000000);
	}
}
