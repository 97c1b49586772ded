/*
 * Robolectric tests open the chart upgrade screen once for each product extra, and the live view
 * screen, against billing that answers unpaid. They check that Upgrade leaves each screen open
 * with a "Billing unavailable" dialog, its main panel shown and its wait panel gone, and that no
 * product preference is set. With IabHelper's test purchases switched on, Upgrade must unlock only
 * the product the screen offered and close it. The live view test also checks that "don't show" is
 * saved and hides that button on the next opening.
 */
package com.zallalix.boatbeaconapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zallalix.boatbeacon.Prefs;
import com.zallalix.boatbeacon.R;
import com.zallalix.boatbeacon.Settings;
import com.zallalix.iabutility.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Both upgrade screens: billing answers unpaid, so they stay open, say why and unlock nothing. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private final Context mApp = RuntimeEnvironment.getApplication();

	private ActivityController<? extends Activity> open(Class<? extends Activity> screen, String extra) {
		// Each screen is opened with the purchase_context_tag extra. Where a product extra is
		// given, it is set to true to choose which product the chart screen offers.
		Intent intent = new Intent(mApp, screen).putExtra("purchase_context_tag", "test");
		if (extra != null) {
			intent.putExtra(extra, true);
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).setup();
		shadowOf(Looper.getMainLooper()).idle(); // billing setup and inventory
		return c;
	}

	private static void assertUpgradeEndsUnpaid(Activity screen) {
		screen.findViewById(R.id.UpgradeButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Billing unavailable"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.screen_main).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.screen_wait).getVisibility());
	}

	@Test
	public void chartUpgradeScreenPicksItsProductAndEndsUnpaid() {
		// These three arrays run in parallel, so index i ties each extra to the title it must show
		// and the product it must leave locked.
		String[] extras = { "purchase_activity_for_live_view", "purchase_activity_for_noaa_tiles", "purchase_activity_for_ukie_tiles" };
		String[] titles = { "Live View Upgrade", "NOAA Charts Upgrade", "UK Charts Upgrade" };
		String[] skus = { "boat_beacon_live_view", "boat_beacon_noaa_tiles", "boat_beacon_ukie_tiles" };
		for (int i = 0; i < extras.length; i++) {
			ActivityController<? extends Activity> c = open(com.zallalix.boatbeacon.PurchaseActivity.class, extras[i]);
			Activity screen = c.get();
			assertEquals(titles[i], screen.getTitle().toString());
			assertUpgradeEndsUnpaid(screen);
			assertFalse(Prefs.getSku(mApp, skus[i]));
			// Later closes the screen, and destroying it before the next pass keeps one screen
			// open at a time.
			screen.findViewById(R.id.LaterButton).performClick();
			assertTrue(screen.isFinishing());
			c.destroy();
		}

		// only a paying store unlocks, and then the product the screen offered
		IabHelper.setTestPurchases(true);
		// The finally block switches test purchases off again, even when an assertion fails, so
		// later tests see unpaid billing.
		try {
			ActivityController<? extends Activity> c = open(com.zallalix.boatbeacon.PurchaseActivity.class, extras[1]);
			c.get().findViewById(R.id.UpgradeButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(Prefs.getSku(mApp, skus[1]));
			assertFalse(Prefs.getSku(mApp, skus[0]) || Prefs.getSku(mApp, skus[2]));
			assertTrue(c.get().isFinishing());
			c.destroy();
		} finally {
			IabHelper.setTestPurchases(false);
		}
	}

	@Test
	public void liveViewScreenEndsUnpaidAndRemembersDontShow() {
		// This is the PurchaseActivity in this package, the live view screen, opened without a
		// product extra.
		ActivityController<? extends Activity> c = open(PurchaseActivity.class, null);
		assertUpgradeEndsUnpaid(c.get());
		assertFalse(Prefs.getSku(mApp, "boat_beacon_live_view"));

		c.get().findViewById(R.id.dontShowButton).performClick();
		assertTrue(c.get().isFinishing());
		assertTrue(Settings.isDontShowSet(mApp));
		c.destroy();
		// The choice was saved, so a new screen hides its dontShowButton as INVISIBLE.
		c = open(PurchaseActivity.class, null);
		assertEquals(View.INVISIBLE, c.get().findViewById(R.id.dontShowButton).getVisibility());
		c.destroy();
	}
}
