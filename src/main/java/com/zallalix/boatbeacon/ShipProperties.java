package com.zallalix.boatbeacon;

import android.content.Context;

public class ShipProperties {
	/** An MMSI is exactly nine digits. */
	public static boolean checkValidMMSI(String mmsi) {
		return mmsi != null && mmsi.matches("[0-9]{9}");
	}

	/** Whether the boat's own MMSI setting is valid. */
	public static boolean isValidMMSI(Context context) {
		return checkValidMMSI(ShipPrefs.getMMSI(context));
	}
}
