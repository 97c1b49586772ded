/*
 * Writes the message and the throwable's full stack trace through EPLog at error level.
 */
package com.zallalix.boatbeacon;

import android.util.Log;

public class ErrorLogger {
	public static void logError(String tag, String msg, Throwable e) {
		EPLog.e(tag, msg + ": " + Log.getStackTraceString(e));
	}
}
