package com.zallalix.boatbeacon;

import org.json.JSONObject;

/**
 * What one server reply says of the server itself.
 */
public class ServerStatus {
	public int mHttpStatus;		// HTTP status of the reply
	public String mStatus;		// the reply's status word, "OK" when served
	public String mMessage;		// the server's message, may be empty
	public long mServerTime;	// the server's clock at the reply, ms
	public long mContactTime;	// this device's clock when the reply came, ms

	public ServerStatus(int httpStatus, JSONObject reply) {
		mHttpStatus = httpStatus;
		mStatus = reply.optString("status", "");
		mMessage = reply.optString("message", "");
		mServerTime = reply.optLong("time", 0);
		mContactTime = System.currentTimeMillis();
	}
}
