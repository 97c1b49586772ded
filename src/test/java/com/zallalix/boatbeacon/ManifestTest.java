/*
 * Reads the app's own package info with its activities, services and receivers, checks the first
 * declared service and receiver by class name, then builds every declared activity through
 * Robolectric with one intent carrying the extras the screens read. Any screen that cannot finish
 * setup fails the test under its class name.
 */
package com.zallalix.boatbeacon;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every component that the manifest declares starts with the intent its caller gives it. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
	@SuppressWarnings("unchecked")
	@Test
	public void everyDeclaredComponentStarts() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
		assertEquals(CloudService.class.getName(), info.services[0].name);
		assertEquals(BootCompletedReceiver.class.getName(), info.receivers[0].name);
		// Started before any activity is built.
		AppHost.start();
		// At least 16 activities, so a manifest that lost most of them fails here.
		assertTrue(info.activities.length >= 16);
		for (ActivityInfo a : info.activities) {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(a.name);
			// Screens that read none of these extras simply ignore them.
			Intent intent = new Intent(app, c)
					.putExtra("purchase_activity_for_live_view", true)
					.putExtra("mmsi", "235000001")
					.putExtra(WebViewActivity.SHIP_MMSI, "235000001");
			Activity activity = Robolectric.buildActivity(c, intent).setup().get();
			assertNotNull(a.name, activity.getWindow().getDecorView());
		}
	}
}
