// Stand-in for the Tapstream analytics SDK (obfuscated in the app as com.e.a): the SDK's singleton.
// q.a() returns it; a(event) reports the event, which here means writing it to the log.
package com.e.a;

import android.util.Log;

public class q {
	private static final String TAG = "Analytics";
	private static final q sInstance = new q();

	public static q a() {
		return sInstance;
	}

	public void a(i event) {
		Log.i(TAG, "event " + event.mName + (event.mOneTimeOnly ? " (one time only) " : " ") + event.mPairs);
	}
}
