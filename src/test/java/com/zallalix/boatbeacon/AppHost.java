package com.zallalix.boatbeacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in starting the app, which Robolectric leaves out: it builds CloudService, hands
 * its binder to bindService and delivers the startService intents that Robolectric only records.
 */
public class AppHost {
	public static CloudService sService;

	public static CloudService start() {
		Application app = RuntimeEnvironment.getApplication();
		sService = Robolectric.buildService(CloudService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudService.class),
				sService.onBind(new Intent(app, CloudService.class)));
		deliverStarts();
		return sService;
	}

	/** Hands each recorded start of CloudService to the running instance, then runs the main looper. */
	public static void deliverStarts() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		int startId = 1;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (sService != null && CloudService.class.getName().equals(intent.getComponent().getClassName())) {
				sService.onStartCommand(intent, 0, startId++);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
