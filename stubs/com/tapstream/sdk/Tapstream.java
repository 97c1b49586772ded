// Stand-in for the Tapstream analytics SDK: the SDK's singleton. Tapstream.getInstance() returns it;
// fireEvent(event) reports the event, which here means writing it to the log.
package com.tapstream.sdk;

import android.util.Log;

public class Tapstream {
	private static final String TAG = "Analytics";
	private static final Tapstream sInstance = new Tapstream();

	public static Tapstream getInstance() {
		return sInstance;
	}

	public void fireEvent(Event event) {
		Log.i(TAG, "event " + event.mName + (event.mOneTimeOnly ? " (one time only) " : " ") + event.mPairs);
	}
}
