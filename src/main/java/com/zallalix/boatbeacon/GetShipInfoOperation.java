package com.zallalix.boatbeacon;

import android.content.Context;

import org.json.JSONObject;

/**
 * Asks the server for one MMSI's details and hands them to the listener. Nothing is reported
 * when internet AIS is off or the server knows no such ship.
 */
public class GetShipInfoOperation implements Runnable {
	static final String TAG = "GetShipInfoOperation";

	public interface GotShipsInfoListener {
		void onGotShipInfo(ShipAnnotation ship);
	}

	Context mContext;
	GotShipsInfoListener mListener;
	String mMmsi;
	String mBbuid;

	public GetShipInfoOperation(Context context, GotShipsInfoListener listener, String mmsi, String bbuid) {
		mContext = context;
		mListener = listener;
		mMmsi = mmsi;
		mBbuid = bbuid;
	}

	public void run() {
		if (!Prefs.getUseInternetAIS(mContext)) {
			return;
		}
		try {
			JSONObject reply = AisServerClient.request(mContext, "shipinfo.php", AisServerClient.form("bbuid", mBbuid, "mmsi", mMmsi), null);
			mListener.onGotShipInfo(AisServerClient.ship(reply.getJSONObject("ship")));
		} catch (Exception e) {
			EPLog.d(TAG, "no info for " + mMmsi + ": " + e);
		}
	}
}
