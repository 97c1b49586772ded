package com.zallalix.boatbeacon;

import android.location.Location;

/**
 * Sends the own fix with the boat and trip details to the server, and whether the user is on
 * board. A logoff that leaves the boat carries the leaving message, with the fix when there is one.
 * Success goes to cs.sendLocationSuccess, failure to cs.requestFailed.
 */
public class SendLocationOperation implements Runnable {
	static final String TAG = "SendLocationOperation";

	CloudService mCloudService;
	Location mFix;
	boolean mBackground;
	boolean mUserLogoff;

	// unused: CloudService, the one caller, always passes false and no use of it is known.
	public SendLocationOperation(CloudService cs, boolean unused, Location fix, boolean background, boolean userlogoff) {
		mCloudService = cs;
		mFix = fix;
		mBackground = background;
		mUserLogoff = userlogoff;
	}

	public void run() {
		CloudService cs = mCloudService;
		boolean aboard = Prefs.getAboard(cs);
		String form = AisServerClient.form(
				"bbuid", Prefs.getBBUID(cs),
				"bbsi", ShipPrefs.getBBSI(cs),
				// the MMSI is only shared when the user lets it be
				"mmsi", Prefs.aisSharingON(cs) ? ShipPrefs.getMMSI(cs) : "",
				"name", ShipPrefs.getName(cs),
				"callsign", ShipPrefs.getCallSign(cs),
				"length", ShipPrefs.getLengthAsFloat(cs),
				"width", ShipPrefs.getWidthAsFloat(cs),
				"draught", ShipPrefs.getDepth(cs),
				"destination", ShipPrefs.getDestination(cs),
				"pob", ShipPrefs.getPob(cs),
				"group", ShipPrefs.getGroup(cs),
				"onboard", aboard ? "1" : "0",
				"background", mBackground ? "1" : "0",
				"message", mUserLogoff && !aboard ? "Left the boat" : "");
		if (Utils.isValidLocation(mFix)) {
			form += "&" + AisServerClient.form(
					"lat", mFix.getLatitude(),
					"lon", mFix.getLongitude(),
					"speed", mFix.hasSpeed() ? mFix.getSpeed() : null,
					"course", mFix.hasBearing() ? mFix.getBearing() : null,
					"accuracy", mFix.hasAccuracy() ? mFix.getAccuracy() : null,
					"age", Math.max(System.currentTimeMillis() - mFix.getTime(), 0));
		}
		try {
			AisServerClient.request(cs, "location.php", null, form);
			cs.sendLocationSuccess();
		} catch (Exception e) {
			EPLog.e(TAG, e.toString());
			cs.requestFailed(e.toString());
		}
	}
}
