/*
 * Builds a form with the beacon id, the address from ShipPrefs, the subject and the text, adds
 * each position that is present, and posts it to email.php. A failure is only logged, and nothing
 * is retried.
 */
package com.zallalix.boatbeacon;

import android.location.Location;

/**
 * Sends an alert (subject, text and the positions) through the server as a mail to
 * ShipPrefs.getEmail. ownLoc may be null, as for SART alerts.
 */
public class SendEmailOperation implements Runnable {
	static final String TAG = "SendEmailOperation";

	CloudService mCloudService;
	Location mShipLocation;
	Location mOwnLocation;
	String mSubject;
	String mText;

	public SendEmailOperation(CloudService cs, Location shipLoc, Location ownLoc, String subject, String text) {
		mCloudService = cs;
		mShipLocation = shipLoc;
		mOwnLocation = ownLoc;
		mSubject = subject;
		mText = text;
	}

	public void run() {
		String form = AisServerClient.form(
				"bbuid", Prefs.getBBUID(mCloudService),
				"to", ShipPrefs.getEmail(mCloudService),
				"subject", mSubject,
				"text", mText);
		if (mShipLocation != null) {
			// A missing position leaves out its latitude and longitude pair.
			form += "&" + AisServerClient.form("shiplat", mShipLocation.getLatitude(), "shiplon", mShipLocation.getLongitude());
		}
		if (mOwnLocation != null) {
			form += "&" + AisServerClient.form("ownlat", mOwnLocation.getLatitude(), "ownlon", mOwnLocation.getLongitude());
		}
		try {
			// The form goes in the fourth argument, where the other operations pass null and put
			// their form in the third.
			AisServerClient.request(mCloudService, "email.php", null, form);
			// The address is read again here.
			EPLog.i(TAG, "alert mailed to " + ShipPrefs.getEmail(mCloudService));
		} catch (Exception e) {
			EPLog.e(TAG, e.toString());
		}
	}
}
