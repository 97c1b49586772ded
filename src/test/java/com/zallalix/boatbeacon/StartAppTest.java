/*
 * SplashActivity must hand over to BoatBeaconActivity by its next started intent, and the main
 * screen built from that intent, with the service running, must show its drag view.
 */
package com.zallalix.boatbeacon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
	@Test
	public void splashOpensMainScreen() {
		AppHost.start();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(BoatBeaconActivity.class.getName(), next.getComponent().getClassName());
		BoatBeaconActivity main = Robolectric.buildActivity(BoatBeaconActivity.class, next).setup().get();
		AppHost.deliverStarts();
		assertNotNull(main.findViewById(R.id.drag));
	}
}
