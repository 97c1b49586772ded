package com.zallalix.boatbeacon;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP side shared by the server operations. Requests go to Prefs.getServerUrl + page, with
 * form fields; replies are JSON objects carrying "status", "time" (the server's clock, ms) and
 * "message". Every reply sets GlobalData's time offset.
 */
class AisServerClient {
	static final String TAG = "AisServerClient";
	static final int TIMEOUT_MS = 20000;

	/**
	 * GET when form is null, else POST of form. Anything but HTTP 200 throws.
	 */
	static JSONObject request(Context context, String page, String query, String form) throws IOException, JSONException {
		URL url = new URL(Prefs.getServerUrl(context) + page + (Utils.isEmpty(query) ? "" : "?" + query));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (form != null) {
				byte[] body = form.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			String text = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + page);
			}
			JSONObject reply = new JSONObject(text);
			if (reply.has("time")) {
				GlobalData.setTimeOffset(Math.round((System.currentTimeMillis() - reply.getLong("time")) / 1000.0));
			}
			return reply;
		} finally {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * URL-encodes name, value pairs; pairs with a null value are left out.
	 */
	static String form(Object... pairs) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				if (pairs[i + 1] == null) {
					continue;
				}
				sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(pairs[i].toString(), "UTF-8"))
						.append('=').append(URLEncoder.encode(pairs[i + 1].toString(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * The area of a map location: its centre and the "latSpan"/"longSpan" extras in degrees. Null
	 * when the location carries no span.
	 */
	static String mapArea(Location mapLocation) {
		Bundle span = mapLocation == null ? null : mapLocation.getExtras();
		if (span == null || span.getDouble("latSpan") <= 0 || span.getDouble("longSpan") <= 0) {
			return null;
		}
		return area(mapLocation, span.getDouble("latSpan"), span.getDouble("longSpan"));
	}

	static String area(Location centre, double latSpan, double longSpan) {
		return form("lat", centre.getLatitude(), "lon", centre.getLongitude(), "latspan", latSpan, "lonspan", longSpan);
	}

	/**
	 * The reply's "ships" keyed by uid, each with distance, bearing and CPA to ownFix.
	 */
	static Map<String, ShipAnnotation> ships(JSONObject reply, Location ownFix) throws JSONException {
		Map<String, ShipAnnotation> ships = new HashMap<String, ShipAnnotation>();
		JSONArray list = reply.optJSONArray("ships");
		for (int i = 0; list != null && i < list.length(); i++) {
			ShipAnnotation ship = ship(list.getJSONObject(i));
			fillDistanceAndCpa(ship, ownFix);
			ships.put(ship.mUid, ship);
		}
		return ships;
	}

	/**
	 * One ship as the server reports it. Ships with an MMSI get LocalShips' uid "M" + MMSI + "B", so
	 * a ship also heard by local AIS is one entry; others are keyed by their BBSI.
	 */
	static ShipAnnotation ship(JSONObject json) {
		ShipAnnotation ship = new ShipAnnotation();
		ship.setMMsi(json.optString("mmsi", ""));
		ship.mBbsi = json.optString("bbsi", "");
		ship.mUid = ShipProperties.checkValidMMSI(ship.mMmsi) ? "M" + ship.mMmsi + "B" : "BB" + ship.mBbsi;
		ship.mShipName = json.optString("name", "");
		ship.mCallsign = json.optString("callsign", "");
		ship.mShipType = json.optInt("type", 0);
		ship.mLength = (int) Math.round(json.optDouble("length", 0));
		ship.mWidth = (int) Math.round(json.optDouble("width", 0));
		// sent in metres, kept in tenths of a metre
		ship.mDraught = json.optDouble("draught", 0) * 10;
		ship.mDestination = json.optString("destination", "");
		ship.mPob = json.optInt("pob", 0);
		ship.mGroup = json.optString("group", "");
		ship.mMessage = json.optString("message", "");
		ship.mSog = json.optDouble("speed", 0);
		ship.mCog = json.optDouble("course", 0);
		ship.mHeading = ship.mCog;
		// the status follows the speed, as LocalShips keeps it
		ship.mStatus = ship.mSog > 0.1 ? 0 : 15;
		ship.mTime = new Date(json.optLong("time", 0));
		ship.mUpdateTime = ship.mTime;
		ship.mLocation = new Location("Internet AIS");
		ship.mLocation.setLatitude(json.optDouble("lat", 0));
		ship.mLocation.setLongitude(json.optDouble("lon", 0));
		ship.mLocation.setSpeed((float) ship.mSog);
		ship.mLocation.setBearing((float) ship.mCog);
		ship.mLocation.setTime(ship.mTime.getTime());
		float accuracy = (float) json.optDouble("accuracy", 0);
		ship.mLocation.setAccuracy(accuracy > 0 ? accuracy : 10f);
		return ship;
	}

	/**
	 * Distance, bearing and CPA to the own fix, computed as LocalShips does for local ships.
	 */
	static void fillDistanceAndCpa(ShipAnnotation ship, Location ownFix) {
		ShipAnnotation myShip = new ShipAnnotation();
		myShip.mLocation = ownFix;
		if (ownFix != null && ownFix.getAccuracy() > 0.0f && ship.mLocation.getAccuracy() > 0.0f) {
			BearingAndDistance band = ShipAnnotation.getCurrentBearingAndLocationTo(myShip, ship);
			ship.mDistance = band.distance;
			ship.mBearing = (float) ((band.bearing + 360d) % 360d);
		} else {
			ship.mDistance = 0f;
			ship.mBearing = 0f;
		}
		CPA cpa = ship.cpaTime(myShip);
		ship.mCpaTime = cpa.t;
		ship.mCpaDistance = cpa.d;
		ship.mCpaRelativeBearing = cpa.a;
	}
}
