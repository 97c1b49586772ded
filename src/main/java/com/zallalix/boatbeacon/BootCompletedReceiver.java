/*
 * On the boot broadcast, logs, sets initial preferences, and then passes the boot event to
 * CloudService, in that order.
 */
package com.zallalix.boatbeacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context i_context, Intent i_intent) {
		Log.i("BootCompletedReceiver", "onReceive");
		Prefs.setInitialPrefs(i_context);
		CloudService.handleBootCompleted(i_context);
	}
}
