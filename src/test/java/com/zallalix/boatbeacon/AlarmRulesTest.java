/*
 * AlarmRulesTest pins the rules CloudService's alarms rely on: when a ship's CPA triggers a panic,
 * how the CPA bearing becomes relative to the bow, how alarms re-arm and ignore entries expire,
 * how alarm and fix intervals follow speed, and which fix replaces the last one. Tests go through
 * CloudService's static fields, so setUp resets them first.
 */
package com.zallalix.boatbeacon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the service's alarms and fixes rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
	Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The statics survive from one test to the next, so a leftover fix or ignore entry would
		// change the next test's result.
		Prefs.setInitialPrefs(mApp);
		CloudService.mLastFixLocation = null;
		CloudService.mLocalShips.getmShipAnnotationsForMap().clear();
		CloudService.sShipAnnotationsIgnore.clear();
	}

	static ShipAnnotation ship(String uid, long cpaTime, double cpaDistance) {
		ShipAnnotation s = new ShipAnnotation();
		s.mUid = uid;
		// Skips the leading letter and takes nine digits: "M244000001B" gives "244000001".
		s.setMMsi(uid.substring(1, 10));
		s.mShipName = uid;
		s.mLocation = location(LocationManager.GPS_PROVIDER, System.currentTimeMillis(), 0);
		s.mCpaTime = cpaTime;
		s.mCpaDistance = cpaDistance;
		return s;
	}

	static Location location(String provider, long time, float knots) {
		Location l = new Location(provider);
		l.setLatitude(50);
		l.setLongitude(-1);
		l.setTime(time);
		// Converts knots to m/s: 10 kn gives about 5.14 m/s. At 0 knots no speed is set, so
		// hasSpeed stays false.
		if (knots > 0) l.setSpeed(knots * 0.514444f);
		return l;
	}

	@Test
	public void cpaPanicNeedsTheAlarmOnAndACpaAheadNearerAndSoonerThanSet() {
		Prefs.sCPATime = 600;
		Prefs.sCPADistance = 200;
		// Just under both limits panics, while 600 s or 200 m exactly does not, so both limits are
		// exclusive.
		assertTrue(ship("M244000001B", 599, 199.9).cpaPanic(mApp));
		// A CPA time of 0 or below counts as already passed or moving apart.
		assertFalse("passed", ship("M244000001B", 0, 10).cpaPanic(mApp));
		assertFalse("moving apart", ship("M244000001B", -60, 10).cpaPanic(mApp));
		assertFalse("not sooner", ship("M244000001B", 600, 10).cpaPanic(mApp));
		assertFalse("not nearer", ship("M244000001B", 60, 200).cpaPanic(mApp));
		assertFalse("aircraft", ship("M111000001B", 60, 10).cpaPanic(mApp));
		Prefs.sCollisionAlarm = false;
		assertFalse("alarm off", ship("M244000001B", 60, 10).cpaPanic(mApp));
	}

	@Test
	public void cpaBearingIsRelativeToTheBowOnEitherSide() {
		// heading west at 5 m/s; the other ship 1 km south, going 11.2 m/s north-west, passes
		// astern and its closest point lies to the south-west: 45 degrees on the port bow
		ShipAnnotation own = ship("M244000005B", 0, 0), other = ship("M244000006B", 0, 0);
		// 111195 m is one degree of latitude on a 6371 km sphere, so this puts the ship 1 km
		// south.
		other.mLocation.setLatitude(50 - 1000 / 111195.0);
		own.mLocation.setBearing(270);
		own.mLocation.setSpeed(5);
		other.mLocation.setBearing(296.565f);
		// sqrt(125) ≈ 11.18 m/s on 296.565° is 10 m/s west and 5 m/s north. Relative to own (5 m/s
		// west) that leaves 5 west and 5 north, so the closest point is (-500,-500) m: 707 m away
		// on 225° true, and 225 - 270 = -45 gives 315.
		other.mLocation.setSpeed((float) Math.sqrt(125));
		own.mLocation.setAccuracy(10);
		other.mLocation.setAccuracy(10);
		CPA cpa = other.cpaTime(own);
		assertEquals(707, cpa.d, 5);
		assertEquals(315, cpa.a, 1);
		other.mCpaRelativeBearing = cpa.a;
		assertEquals("45\u00b0P", other.getCPARelativeBearingStr());
	}

	@Test
	public void aShipNoLongerDangerousAlarmsAgainAtOnceAndIgnoresExpireAfter15Minutes() {
		CloudService cs = AppHost.start();
		ShadowNotificationManager nm = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
		ShipAnnotation a = ship("M244000003B", 120, 50);
		Map<String, ShipAnnotation> ships = new HashMap<String, ShipAnnotation>();
		ships.put(a.mUid, a);
		cs.setShipAnnotations(CloudService.FLAG_CURRENT_SHIPS, ships, null);
		// Notification id 2 is where this test expects the collision alarm.
		assertNotNull(nm.getNotification(2));
		((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		a.mCpaTime = -30;
		cs.setShipAnnotations(CloudService.FLAG_CURRENT_SHIPS, ships, null);
		// CPA time -30 clears the danger; the next report at 120 s must alarm again without any
		// wait.
		a.mCpaTime = 120;
		cs.setShipAnnotations(CloudService.FLAG_CURRENT_SHIPS, ships, null);
		assertNotNull("dangerous again", nm.getNotification(2));

		ShipAnnotation b = ship("M244000004B", 120, 50);
		ShipAnnotation ignore = ship("M244000004B", 0, 0);
		// An ignore entry stamped 14 minutes ago still suppresses the alarm.
		ignore.mAlarmTime = System.currentTimeMillis() - 14 * 60 * 1000;
		CloudService.sShipAnnotationsIgnore.put(b.mUid, ignore);
		ships.clear();
		ships.put(b.mUid, b);
		((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		cs.setShipAnnotations(CloudService.FLAG_CURRENT_SHIPS, ships, null);
		assertNull("ignored", nm.getNotification(2));
		// This moves the stamp to just past 15 minutes, so the entry expires, the alarm fires and
		// the entry is dropped.
		ignore.mAlarmTime -= 60 * 1000 + 1;
		cs.setShipAnnotations(CloudService.FLAG_CURRENT_SHIPS, ships, null);
		assertNotNull("ignore expired", nm.getNotification(2));
		assertFalse(CloudService.sShipAnnotationsIgnore.containsKey(b.mUid));
	}

	@Test
	public void alarmAndFixIntervalsFollowTheSpeed() {
		CloudService cs = AppHost.start();
		LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		float[] knots = {0, 2, 10, 20, 30};
		// -1 marks speeds whose alarm interval is not checked; fix intervals are checked at every
		// speed.
		long[] alarm = {60, 60, 45, 30, -1};
		long[] fix = {30, 30, 30, 15, 5};
		for (int i = 0; i < knots.length; i++) {
			CloudService.mLastFixLocation = location(LocationManager.GPS_PROVIDER, System.currentTimeMillis(), knots[i]);
			if (alarm[i] > 0) assertEquals(alarm[i] * 1000, CloudService.alarmInterval(mApp));
			// Re-registering makes the listener pick an interval from the new speed; the last
			// request is the newest one.
			cs.unregisterLocationListener();
			cs.registerLocationListener();
			List<android.location.LocationRequest> requests = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
			assertEquals(knots[i] + " kn", fix[i] * 1000, requests.get(requests.size() - 1).getIntervalMillis());
		}

		// the service's tick sets its next one by this rule; force3g puts 30 s over it
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("onBoat", true).putBoolean("useInternetAIS", false).commit();
		CloudService.mLastFixLocation = location(LocationManager.GPS_PROVIDER, System.currentTimeMillis(), 10);
		long before = System.currentTimeMillis();
		CloudService.prod(mApp);
		AppHost.deliverStarts();
		long at = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getTriggerAtMs();
		// A 10 kn fix gives 45 s; the one-second window allows for the time the test itself takes.
		assertTrue(at - before >= 45 * 1000 && at - before < 46 * 1000);
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("force3g", true).commit();
		// The same 10 kn fix that gave 45 s gives 30 s once force3g is set.
		assertEquals(30 * 1000, CloudService.alarmInterval(mApp));
	}

	@Test
	public void aFixMustBeNewerAndANetworkFixGivesWayToARecentGpsFix() {
		long now = System.currentTimeMillis();
		String gps = LocationManager.GPS_PROVIDER, net = LocationManager.NETWORK_PROVIDER;
		// Any fix beats no fix, and an equal timestamp counts as better.
		assertTrue(CloudService.isFixBetterThanOldFix(location(net, now, 0), null));
		assertTrue(CloudService.isFixBetterThanOldFix(location(gps, now, 0), location(gps, now, 0)));
		assertFalse("older", CloudService.isFixBetterThanOldFix(location(gps, now - 1, 0), location(gps, now, 0)));
		// A network fix loses to a GPS fix 2 minutes old but wins over one 4 minutes old; the
		// cut-off lies in between.
		assertFalse("GPS 2 min old", CloudService.isFixBetterThanOldFix(location(net, now, 0), location(gps, now - 2 * 60 * 1000, 0)));
		assertTrue("GPS 4 min old", CloudService.isFixBetterThanOldFix(location(net, now, 0), location(gps, now - 4 * 60 * 1000, 0)));
		assertTrue(CloudService.isFixBetterThanOldFix(location(net, now, 0), location(net, now - 1000, 0)));
	}
}
