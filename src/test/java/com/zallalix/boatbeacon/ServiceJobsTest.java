/*
 * Robolectric tests drive CloudService through its background jobs: collision and SART alarms from
 * received AIS sentences, alarm sound previews, battery alerts, track recording, start on boot,
 * the persistent notification and routing over mobile data. Each test starts an AisServer on a
 * free loopback port and points the "serverurl" preference at it. It also clears CloudService's
 * static fix and ship tables so that ships from an earlier test cannot raise alarms. Helpers build
 * !AIVDM sentences bit by bit and feed them through onDataReceived. A GPS fix is then sent and
 * settle joins the ships fetch and drains the main looper, so that any alarm posted shows up in
 * the shadow NotificationManager under its id.
 */
package com.zallalix.boatbeacon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.zallalix.aisserver.AisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** CloudService's own jobs, from the app's start: alarms, battery alert, track, boot, notification, force3g. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	/**
	 * Notification ids the tests read back from the shadow manager. The persistent notification is
	 * read as id 1 in its own test.
	 */
	static final int COLLISION = 2, ALERT = 3, SART = 4, PREVIEW = 6;
	Application mApp = RuntimeEnvironment.getApplication();
	ShadowNotificationManager mNm;
	AisServer mServer;

	@Before
	public void setUp() throws Exception {
		// The shadow keeps posted notifications so that getNotification(id) can return them, or
		// null once they are cancelled.
		mNm = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
		// Port 0 lets the server take any free port, and getPort supplies it to the URL below.
		mServer = AisServer.start(0);
		prefs().edit().putString("serverurl", "http://127.0.0.1:" + mServer.getPort() + "/ais/").commit();
		// These are static, so they can outlast a test; clearing them keeps one test's fix and
		// ships out of the next.
		CloudService.mLastFixLocation = null;
		CloudService.mLocalShips.getmShipAnnotationsForMap().clear();
		CloudService.sShipAnnotationsIgnore.clear();
	}

	@After
	public void tearDown() {
		mServer.stop();
		// The service from this test is destroyed and dropped so that the next test starts its
		// own.
		if (AppHost.sService != null) AppHost.sService.onDestroy();
		AppHost.sService = null;
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mApp);
	}

	/** The app started, the main screen open and the user on board (its on-board button). */
	ActivityController<BoatBeaconActivity> startAboard() throws Exception {
		CloudService cs = AppHost.start();
		ActivityController<BoatBeaconActivity> main = Robolectric.buildActivity(BoatBeaconActivity.class).setup();
		main.get().findViewById(R.id.onboard_button).performClick();
		AppHost.deliverStarts();
		settle(cs);
		return main;
	}

	/** Waits for the latest ships fetch and runs what it posted. */
	static void settle(CloudService cs) throws InterruptedException {
		// There are two passes because work run by the first idle may start a new fetch thread,
		// which the second pass reads afresh and joins.
		for (int i = 0; i < 2; i++) {
			Thread t = cs.mGetShipsOperation;
			// The join waits at most 10 s; t is null when no fetch has been started.
			if (t != null) t.join(10000);
			shadowOf(Looper.getMainLooper()).idle();
			AppHost.deliverStarts();
		}
	}

	/** An own GPS fix, north metres from 50N 1W, stopped, then the checks it leads to. */
	static void fix(CloudService cs, double north) throws InterruptedException {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// This uses 111195 m per degree of latitude, so north = 1500 gives 50 + 0.01349 =
		// 50.01349°.
		l.setLatitude(50 + north / 111195.0);
		l.setLongitude(-1);
		l.setAccuracy(5);
		l.setSpeed(0);
		l.setBearing(0);
		l.setTime(System.currentTimeMillis());
		cs.onLocationChanged(l);
		settle(cs);
	}

	/** One AIS message as !AIVDM sentences from (value, bits) pairs; a String is 6-bit text. */
	static String aivdm(Object... fields) {
		StringBuilder b = new StringBuilder(), p = new StringBuilder(), out = new StringBuilder();
		// The fields come as (value, width) pairs. A number is written as width bits, most
		// significant first, and a negative value keeps its low two's-complement bits. A String is
		// written as width/6 characters of 6 bits each, with char & 63 ('A' 65 → 1, ' ' 32 → 32),
		// and is padded with 0 past its end.
		for (int i = 0; i < fields.length; i += 2) {
			int n = (Integer) fields[i + 1];
			for (int c = 0; c < (fields[i] instanceof String ? n / 6 : 1); c++) {
				String s = fields[i] instanceof String ? (String) fields[i] : null;
				long v = s == null ? ((Number) fields[i]).longValue() : c < s.length() ? s.charAt(c) & 63 : 0;
				for (int k = (s == null ? n : 6) - 1; k >= 0; k--) b.append((v >> k & 1) != 0 ? '1' : '0');
			}
		}
		// Fill bits pad the bit string to a multiple of 6. Message 1 has 168 bits, so the fill is
		// 0. Message 5 has 424 bits, so the fill is 2.
		int fill = (6 - b.length() % 6) % 6;
		b.append("00000".substring(0, fill));
		for (int i = 0; i < b.length(); i += 6) {
			int v = Integer.parseInt(b.substring(i, i + 6), 2);
			// This is the AIS 6-bit armouring: values 0–39 map to '0'..'W' (48–87) and values
			// 40–63 map to '`'..'w' (96–119).
			p.append((char) (v < 40 ? v + 48 : v + 56));
		}
		// Each sentence holds at most 60 payload characters. Message 5's 71 characters give (71 +
		// 59) / 60 = 2 sentences, of 60 and 11 characters.
		int parts = (p.length() + 59) / 60;
		for (int k = 0; k < parts; k++) {
			// The sequential id "1" is set only on multi-sentence messages, and only the last
			// sentence carries the real fill count.
			String s = "AIVDM," + parts + "," + (k + 1) + "," + (parts > 1 ? "1" : "") + ",A,"
					+ p.substring(k * 60, Math.min(p.length(), k * 60 + 60)) + "," + (k == parts - 1 ? fill : 0);
			int sum = 0;
			// The NMEA checksum is the XOR of every character between '!' and '*', printed as two
			// hex digits.
			for (char c : s.toCharArray()) sum ^= c;
			out.append(String.format("!%s*%02X\r\n", s, sum));
		}
		return out.toString();
	}

	/** Message 1 of a ship north metres from 50N 1W, sog and cog in tenths, stamped this second. */
	static String position(long mmsi, double north, int status, int sog, int cog) {
		// This is the second of the current minute, which is the only time a message 1 carries.
		int sec = Calendar.getInstance().get(Calendar.SECOND);
		// The fields are: type 1, repeat 0, MMSI, nav status, rate of turn 0, SOG in tenths of a
		// knot, accuracy 1, longitude −1° as −600000 (1/10000 minute units), latitude in the same
		// units, COG in tenths, heading as whole degrees (cog / 10), the second, and 25 zero bits.
		return aivdm(1, 6, 0, 2, mmsi, 30, status, 4, 0, 8, sog, 10, 1, 1, -600000, 28,
				Math.round((50 + north / 111195.0) * 600000), 27, cog, 12, cog / 10, 9, sec, 6, 0, 25);
	}

	/** Message 5 (two sentences) naming the ship. */
	static String statics(long mmsi, String name) {
		// The fields are: type 5, MMSI, version 0, IMO 0, an empty 7-character callsign, a
		// 20-character name, ship type 70, dimensions 100/50/10/10, fix type 1, ETA 0, draught 80,
		// an empty destination, and 2 closing bits.
		return aivdm(5, 6, 0, 2, mmsi, 30, 0, 2, 0, 30, "", 42, name, 120, 70, 8, 100, 9, 50, 9, 10, 6, 10, 6,
				1, 4, 0, 20, 80, 8, "", 120, 0, 2);
	}

	/**
	 * The whole buffer is handed in through the service's data-received path in one call, with its
	 * length.
	 */
	static void receive(CloudService cs, String sentences) {
		byte[] data = sentences.getBytes();
		cs.onDataReceived(data.length, data);
	}

	/**
	 * String.valueOf turns a missing title into "null", so the assertion messages below cannot
	 * throw.
	 */
	static String title(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** After an alarm for the ship: none again at once, another once it was 5 minutes ago. */
	void assertRepeatsAfter5Minutes(CloudService cs, String uid, int id) throws InterruptedException {
		((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
		// This fix comes right after the alarm, so no new notification may appear.
		fix(cs, 0);
		assertNull(mNm.getNotification(id));
		// the app's clock is the JVM's: age the alarm instead
		ShipAnnotation ship = CloudService.mLocalShips.getmShipAnnotationsForMap().get(uid);
		ship.mAlarmTime -= 4 * 60 * 1000;
		fix(cs, 0);
		assertNull(mNm.getNotification(id));
		// The alarm now dates from 4 min + 61 s = 5 min 1 s ago, just past the 5-minute gap, so
		// the next fix alarms again.
		ship.mAlarmTime -= 61 * 1000;
		fix(cs, 0);
		assertNotNull(mNm.getNotification(id));
	}

	@Test
	public void collisionAlarmForAnApproachingShipOnly() throws Exception {
		// An email address is set so the alarm also mails through the server, which is checked
		// after the join below.
		prefs().edit().putString(ShipPrefs.KEY_EMAIL, "skipper@example.org").commit();
		ActivityController<BoatBeaconActivity> main = startAboard();
		CloudService cs = AppHost.sService;
		fix(cs, 0);
		// This ship is 1500 m north at 10.0 kn with COG 0, so it heads away from our stopped boat
		// and must not alarm.
		receive(cs, statics(244000001, "GOING AWAY") + position(244000001, 1500, 0, 100, 0));
		fix(cs, 0);
		assertNull(mNm.getNotification(COLLISION));

		// This ship has COG 1800, meaning 180.0°, so it steams straight at us; 1500 m / 5.14 m/s ≈
		// 292 s ≈ 4.9 min, which matches the [45] in the pattern.
		receive(cs, statics(244000002, "HEADING IN") + position(244000002, 1500, 0, 100, 1800));
		fix(cs, 0);
		Notification n = mNm.getNotification(COLLISION);
		assertTrue(title(n), title(n).endsWith(" - Collision Alarm"));
		// CPA about 0 m, 1500 m at 5.14 m/s away
		assertTrue(text(n), text(n).matches("HEADING IN: \\d{1,2}m, [45]\\.\\dmin, \\d+\u00b0[SP]?"));
		assertEquals(Uri("bigshiphorn"), n.sound);

		// it flashes on the map: its marker cycles through the alphas
		ShipOverlayItem item = main.get().mShipsOverlay.getItem("M244000002B");
		Set<Integer> alphas = new HashSet<Integer>();
		// Each pass moves the collision clock start back one phase length, which shifts the marker
		// into the next flash phase; three passes must give three distinct alphas.
		for (int i = 0; i < 3; i++) {
			alphas.add(item.getMarker(0).getAlpha());
			ShipOverlayItem.sCollisionClockStart -= ShipOverlayItem.sCollisionFLashPhaseLength;
		}
		assertEquals(3, alphas.size());

		cs.mSendEmailOperation.join(10000);
		// The server's received mails are private, so they are read by reflection; the one alarm
		// must have sent exactly one mail.
		Field mails = AisServer.class.getDeclaredField("mMails");
		mails.setAccessible(true);
		assertEquals(1, ((List<?>) mails.get(mServer)).size());

		main.pause().stop();
		assertRepeatsAfter5Minutes(cs, "M244000002B", COLLISION);
	}

	@Test
	public void collisionAlarmFromLocalAisWhenTheServerCannotBeReached() throws Exception {
		// Nothing listens on port 1, so every fetch fails and the alarm can only come from local
		// AIS.
		prefs().edit().putString("serverurl", "http://127.0.0.1:1/ais/").commit();
		ActivityController<BoatBeaconActivity> main = startAboard();
		main.pause().stop();
		CloudService cs = AppHost.sService;
		fix(cs, 0);
		// This ship is 1000 m south heading north at 10 kn, so it approaches. With no message 5
		// sent, it is named by its MMSI.
		receive(cs, position(244000005, -1000, 0, 100, 0));
		fix(cs, 0);
		assertTrue(text(mNm.getNotification(COLLISION)).startsWith("244000005: "));
		assertEquals(900, CloudService.mLastStatus);
	}

	static android.net.Uri Uri(String raw) {
		return android.net.Uri.parse("android.resource://com.zallalix.boatbeacon/raw/" + raw);
	}

	@Test
	public void alarmSoundPreviewsWhenChanged() {
		AppHost.start();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		ListPreference sound = (ListPreference) settings.findPreference("collisionsound");
		// The entries are indexed by sound level. Level 0 previews with no vibration and no sound,
		// level 1 vibrates silently, and levels 2 and 3 add their raw sounds.
		String[] raws = {null, null, "oceanbell", "bigshiphorn"};
		for (int level = 0; level < 4; level++) {
			sound.setValue(Integer.toString(level));
			shadowOf(Looper.getMainLooper()).idle();
			Notification preview = mNm.getNotification(PREVIEW);
			assertEquals(level > 0, preview.vibrate != null);
			assertEquals(raws[level] == null ? null : Uri(raws[level]), preview.sound);
		}
		// A getIdentifier result of 0 means the raw resource is absent, so each bundled sound must
		// resolve.
		for (String raw : new String[] {"bigshiphorn", "oceanbell", "twobelldings"})
			assertNotEquals(raw, 0, mApp.getResources().getIdentifier(raw, "raw", mApp.getPackageName()));
	}

	@Test
	public void sartAlarmOnceIn5Minutes() throws Exception {
		ActivityController<BoatBeaconActivity> main = startAboard();
		main.pause().stop();
		CloudService cs = AppHost.sService;
		fix(cs, 0);
		// This sends nav status 14 with speed 0 from an MMSI starting 970, which AIS uses for an
		// active SART. It is 900 m away, and it must raise the SART alarm but no collision alarm.
		receive(cs, position(970123456, 900, 14, 0, 0));
		fix(cs, 0);
		Notification n = mNm.getNotification(SART);
		assertTrue(title(n), title(n).endsWith(" - SART Alarm"));
		assertTrue(text(n), text(n).startsWith("SART: "));
		assertNull(mNm.getNotification(COLLISION));
		assertRepeatsAfter5Minutes(cs, "M970123456B", SART);
	}

	void battery(int level, int plugged) {
		// The broadcast is sticky, as the system's battery broadcast is, with scale 100 so that
		// the level reads as a percentage; the status follows the plugged flag.
		Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
		i.putExtra(BatteryManager.EXTRA_LEVEL, level);
		i.putExtra(BatteryManager.EXTRA_SCALE, 100);
		i.putExtra(BatteryManager.EXTRA_STATUS, plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING);
		i.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		mApp.sendStickyBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void batteryAlertWhileHiddenAtMostEvery15Minutes() throws Exception {
		// Both fields are static, so they are set by reflection to known start values before the
		// service reads them.
		Field level = CloudService.class.getDeclaredField("lastBatteryLevel"), last = CloudService.class.getDeclaredField("lastBatteryAlert");
		level.setAccessible(true);
		last.setAccessible(true);
		level.setFloat(null, -1);
		last.setLong(null, 0);
		ActivityController<BoatBeaconActivity> main = startAboard();
		// The levels 80 and then 60 arrive while the main screen is shown, so no alert may be
		// posted yet.
		battery(80, 0);
		battery(60, 0);
		assertNull("the app is in view", mNm.getNotification(ALERT));
		main.pause().stop();
		battery(59, 0);
		assertEquals("Battery level: 59%.", text(mNm.getNotification(ALERT)));
		((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		battery(30, 0);
		assertNull("within 15 minutes", mNm.getNotification(ALERT));
		// The last alert is moved back 15 min + 1 ms so that the 15-minute window has passed; what
		// blocks the plugged-in reading that follows is the charger alone.
		last.setLong(null, last.getLong(null) - 15 * 60 * 1000 - 1);
		battery(30, BatteryManager.BATTERY_PLUGGED_AC);
		assertNull("plugged in", mNm.getNotification(ALERT));
		battery(30, 0);
		assertEquals("Battery level: 30%.", text(mNm.getNotification(ALERT)));
	}

	@Test
	public void trackRecordsFixes10mApartDrawsThemAndClearsOnYes() throws Exception {
		CloudService cs = AppHost.start();
		ActivityController<BoatBeaconActivity> main = Robolectric.buildActivity(BoatBeaconActivity.class).setup();
		AppHost.deliverStarts();
		ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class).setup();
		CheckBoxPreference track = (CheckBoxPreference) settings.get().findPreference("track");
		// Turning the track on asks whether to clear the old one, and the negative button keeps
		// it.
		track.setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear the current track?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		fix(cs, 0);
		// This fix is 5 m from the first, under 10 m, so it is dropped. The fix at 50 m is kept,
		// giving 2 locations.
		fix(cs, 5);
		fix(cs, 50);
		assertEquals(2, cs.mTrack.getNumLocations());

		BoatBeaconActivity map = main.get();
		map.mMapView.getController().setCenter(Utils.geoPointfromLocation(CloudService.mLastFixLocation));
		map.mMapView.getController().setZoom(18);
		// Overlay 0 is cast as the track overlay. Centred on the last fix at zoom 18, the 45 m
		// between the kept fixes must draw more than 10 px tall.
		BoatBeaconActivity.TrackOverlay drawing = (BoatBeaconActivity.TrackOverlay) map.mMapView.getOverlays().get(0);
		drawing.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)), map.mMapView, false);
		RectF drawn = new RectF();
		drawing.mPainter.getLastPath().computeBounds(drawn, true);
		assertTrue(drawn.toString(), drawn.height() > 10);
		// Turning the track off and on again asks once more; the positive button clears the track
		// after the looper runs.
		track.setChecked(false);
		track.setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.deliverStarts();
		assertEquals(0, cs.mTrack.getNumLocations());
	}

	@Test
	public void bootStartsTheServiceOnlyWithBackgroundWork() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		mApp.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		// A first boot writes the initial preferences but starts no service, because no background
		// job is on.
		assertTrue("initial preferences", prefs().contains("collisionalarm"));
		assertNull(shadowOf(mApp).getNextStartedService());

		// With onBoat set, boot starts CloudService. Once started, the service schedules an alarm
		// and runs in the foreground.
		prefs().edit().putBoolean("onBoat", true).commit();
		mApp.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CloudService.class.getName(), shadowOf(mApp).peekNextStartedService().getComponent().getClassName());
		CloudService cs = AppHost.start();
		assertNotNull(shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		assertNotNull(shadowOf(cs).getLastForegroundNotification());
	}

	@Test
	public void persistentNotificationWhileThereIsBackgroundWork() {
		CloudService cs = AppHost.start();
		Robolectric.buildActivity(BoatBeaconActivity.class).setup();
		AppHost.deliverStarts();
		ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class).setup();
		AppHost.deliverStarts();
		CheckBoxPreference onBoat = (CheckBoxPreference) settings.get().findPreference("onBoat");
		onBoat.setChecked(true);
		AppHost.deliverStarts();
		// The text of notification 1 names each job that is on. It drops location sharing when
		// sendlocation is off, and the notification goes away with foreground mode once onBoat is
		// off.
		assertEquals("Collision detecting and Sharing location", text(mNm.getNotification(1)));
		((CheckBoxPreference) settings.get().findPreference("sendlocation")).setChecked(false);
		AppHost.deliverStarts();
		assertEquals("Collision detecting", text(mNm.getNotification(1)));
		onBoat.setChecked(false);
		AppHost.deliverStarts();
		assertNull(mNm.getNotification(1));
		assertTrue(shadowOf(cs).isForegroundStopped());
	}

	@Test
	public void force3gRoutesOverMobileDataWhileOn() throws Exception {
		prefs().edit().putBoolean("force3g", true).commit();
		AppHost.start();
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This polls for up to 100 × 50 ms = 5 s until the service has registered its one network
		// callback.
		for (int i = 0; i < 100 && shadowOf(cm).getNetworkCallbacks().isEmpty(); i++) Thread.sleep(50);
		assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
		Network cellular = org.robolectric.shadows.ShadowNetwork.newInstance(7);
		// When a cellular network with id 7 is reported available, the process must bind to it.
		shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(cellular);
		assertEquals(cellular, cm.getBoundNetworkForProcess());

		Robolectric.buildActivity(PreferencesActivity.class).setup();
		// Turning force3g off must unregister the callback, within the same 5 s limit, and unbind
		// the process.
		prefs().edit().putBoolean("force3g", false).commit();
		for (int i = 0; i < 100 && !shadowOf(cm).getNetworkCallbacks().isEmpty(); i++) Thread.sleep(50);
		assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
		assertNull(cm.getBoundNetworkForProcess());
	}
}
