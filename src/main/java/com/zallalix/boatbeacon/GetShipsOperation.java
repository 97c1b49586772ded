package com.zallalix.boatbeacon;

import android.location.Location;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the internet AIS ships in the map area (code FLAG_MAP_MOVED, fix being the map location
 * with its spans) or around the own fix (FLAG_CURRENT_SHIPS) and hands them to
 * cs.setShipAnnotations(code, ...), which merges in the local ships and counts as a contact. With
 * internet AIS off the set is empty; with no location to ask about nothing is reported. A failed
 * request goes to cs.requestFailed, after a collision check has had the local ships.
 */
public class GetShipsOperation implements Runnable {
	static final String TAG = "GetShipsOperation";
	// Around the own fix, ships within 10 NM each way are asked for.
	static final double AROUND_FIX_METRES = 18520;

	CloudService mCloudService;
	int mFlags;
	int mCode;
	Location mFix;
	Location mLastFixLocation;
	String mBbuid;

	public GetShipsOperation(CloudService cs, int flags, int code, Location fix, Location lastFixLocation, String bbuid) {
		mCloudService = cs;
		mFlags = flags;
		mCode = code;
		mFix = fix;
		mLastFixLocation = lastFixLocation;
		mBbuid = bbuid;
	}

	public void run() {
		Map<String, ShipAnnotation> ships = new HashMap<String, ShipAnnotation>();
		ServerStatus status = null;
		if (mFix == null) {
			return;
		}
		if (Prefs.getUseInternetAIS(mCloudService)) {
			String area = mCode == CloudService.FLAG_MAP_MOVED ? AisServerClient.mapArea(mFix) : null;
			if (area == null) {
				// one minute of latitude is one nautical mile
				double latSpan = 2 * AROUND_FIX_METRES / 1852 / 60;
				double longSpan = latSpan / Math.max(Math.cos(Math.toRadians(mFix.getLatitude())), 0.01);
				area = AisServerClient.area(mFix, latSpan, longSpan);
			}
			try {
				JSONObject reply = AisServerClient.request(mCloudService, "ships.php", AisServerClient.form("bbuid", mBbuid) + "&" + area, null);
				status = new ServerStatus(HttpURLConnection.HTTP_OK, reply);
				ships = AisServerClient.ships(reply, mLastFixLocation);
			} catch (Exception e) {
				EPLog.e(TAG, "flags " + mFlags + ": " + e);
				if (!Thread.currentThread().isInterrupted()) {
					// A collision check goes on with the local AIS ships.
					if (mCode == CloudService.FLAG_CURRENT_SHIPS) {
						mCloudService.setShipAnnotations(mCode, ships, null);
					}
					mCloudService.requestFailed(e.toString());
				}
				return;
			}
		}
		// CloudService interrupts a map fetch that a newer one replaces.
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		EPLog.i(TAG, "flags " + mFlags + ": " + ships.size() + " internet ships");
		mCloudService.setShipAnnotations(mCode, ships, status);
	}
}
