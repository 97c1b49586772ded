/*
 * Runs the app against a local AisServer, acting both as this installation and as others. post and
 * found reach location.php and search.php through AisServerClient, while openMain starts the
 * service through AppHost and then the main screen. setUp resets CloudService statics and tees
 * System.out into mOut, so tests can wait for logged lines such as the stored alert mail. Tests
 * cover the map showing remote and locally heard ships, connection errors, search by name and
 * place, and the collision alarm's figures. They also cover the area ships are fetched from and
 * how local and internet ships merge.
 */
package com.zallalix.boatbeacon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.velleno.LocalShips;
import com.zallalix.aisserver.AisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class InternetAisTest {
	Context mContext = RuntimeEnvironment.getApplication();
	AisServer mServer;
	/**
	 * The real stdout, restored in tearDown.
	 */
	PrintStream mStdout = System.out;
	ByteArrayOutputStream mOut = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		mServer = AisServer.start(0);
		prefs().putString("serverurl", "http://127.0.0.1:" + mServer.getPort() + "/ais/").commit();
		// the app's statics outlive a test in Robolectric's sandbox
		CloudService.mLastFixLocation = null;
		CloudService.mLocalShips = new LocalShips();
		CloudService.mLastStatus = -2;
		CloudService.mLastStatusTimestamp = CloudService.mLastSuccessTimestamp = 0;
		// Only println(String) is overridden: it writes to the buffer and echoes to the real
		// stdout. Other print calls reach only the buffer.
		System.setOut(new PrintStream(mOut, true) {
			@Override
			public void println(String s) {
				super.println(s);
				mStdout.println(s);
			}
		});
	}

	@After
	public void tearDown() {
		System.setOut(mStdout);
		// Null when the test stopped the server itself.
		if (mServer != null)
			mServer.stop();
	}

	SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).edit();
	}

	/** Another installation on board, sending what its SendLocationOperation sends. */
	void post(String bbuid, String name, String mmsi, double lat, double lon, double speed, double course) throws Exception {
		// bbsi is set equal to bbuid, and mmsi may be null; onboard=1 puts the boat on the map.
		AisServerClient.request(mContext, "location.php", null, AisServerClient.form("bbuid", bbuid, "bbsi", bbuid, "mmsi", mmsi,
				"name", name, "onboard", "1", "lat", lat, "lon", lon, "speed", speed, "course", course, "accuracy", 10, "age", 0));
	}

	/** How many boats another installation finds by this name. */
	int found(String name) {
		try {
			// Searches as a different bbuid and counts the "ships" array. Checked exceptions are
			// wrapped so the method can sit inside a lambda.
			return AisServerClient.request(mContext, "search.php", AisServerClient.form("bbuid", "someone", "q", name), null).getJSONArray("ships").length();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	BoatBeaconActivity openMain() {
		AppHost.start();
		BoatBeaconActivity main = Robolectric.buildActivity(BoatBeaconActivity.class).setup().get();
		// Robolectric lists the screen's bindService among the started services; a host starts nothing for it
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().hasExtra("flags"));
		AppHost.deliverStarts();
		return main;
	}

	void simulateFix(double lat, double lon, float speed, float bearing) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setSpeed(speed);
		fix.setBearing(bearing);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 rounds at 25 ms, about 10 s.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			AppHost.deliverStarts();
		}
		assertTrue(condition.getAsBoolean());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Set<String> names(Map<String, ShipAnnotation> ships) {
		Set<String> names = new HashSet<String>();
		for (ShipAnnotation s : ships.values())
			names.add(s.mShipName);
		return names;
	}

	@Test
	public void boatOfSecondInstallationShowsOnMapAndAboutShowsContact() throws Exception {
		post("other", "Sea Otter", "235000001", 30.5, -44.25, 0, 0);
		final BoatBeaconActivity main = openMain();
		// A boat with an MMSI is shown under "M" + mmsi + "B".
		waitFor(() -> main.mShipsOverlay.getItem("M235000001B") != null);
		assertEquals("Sea Otter", main.mShipsOverlay.getItem("M235000001B").getTitle());
		assertEquals(new GeoPoint(30500000, -44250000), main.mShipsOverlay.getItem("M235000001B").getPoint());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(text(about, R.id.last_contact_text).startsWith("Last contact at"));
		// After a successful fetch, about shows the last contact time and HTTP 200.
		assertTrue(text(about, R.id.http_status_text).contains("HTTP status: 200"));

		mServer.stop();
		mServer = null;
		// With the server gone, the refresh fails. The toast and about both report the
		// ConnectException, about with status 900.
		main.findViewById(R.id.refresh_button).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("ConnectException"));
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(text(about, R.id.http_status_text).contains("HTTP status: 900, reason: java.net.ConnectException"));
	}

	@Test
	public void onboardOffSendsLogoff() throws Exception {
		prefs().putBoolean("onBoat", true).putString("shipprefs_name", "Kestrel").commit();
		BoatBeaconActivity main = openMain();
		simulateFix(30.4, -44.3, 0, 0);
		waitFor(() -> found("Kestrel") == 1);
		main.findViewById(R.id.onboard_button).performClick();
		waitFor(() -> found("Kestrel") == 0);
		// The logoff is seen in the service's output.
		assertTrue(mOut.toString().contains("message=Left the boat"));
	}

	/** The host's geocoder: ShadowGeocoder keeps its answers per instance, and the search makes its own. */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Static because the search makes its own Geocoder; each test replaces the list.
		 */
		static List<Address> sAddresses = new ArrayList<Address>();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// At most max entries, as a view of the list.
			return sAddresses.subList(0, Math.min(max, sAddresses.size()));
		}
	}

	static List<String> listed(SearchActivity search) {
		List<String> names = new ArrayList<String>();
		ListAdapter list = search.getListAdapter();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((ShipAnnotation) list.getItem(i)).mShipName);
		return names;
	}

	@Test
	@Config(shadows = Places.class)
	public void searchFindsShipsByPartOfNameGloballyAndLocallyAndPlaces() throws Exception {
		post("other", "Sea Otter", null, 30.5, -44.25, 0, 0);
		// Far Otter, at 30S 100E, should only be found by a global search.
		post("far", "Far Otter", null, -30, 100, 0, 0);
		BoatBeaconActivity main = openMain();
		main.findViewById(R.id.search_button).performClick();
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) search.findViewById(R.id.search_edit)).setText("otter");
		search.findViewById(R.id.global_radiobutton).performClick();
		search.findViewById(R.id.search_button).performClick();
		// Global results come back in name order; the local search drops Far Otter.
		waitFor(() -> listed(search).equals(Arrays.asList("Far Otter", "Sea Otter")));
		search.findViewById(R.id.local_radiobutton).performClick();
		search.findViewById(R.id.search_button).performClick();
		waitFor(() -> listed(search).equals(Arrays.asList("Sea Otter")));

		Address falmouth = new Address(Locale.UK);
		falmouth.setAddressLine(0, "Falmouth, Cornwall");
		falmouth.setLatitude(50.15);
		falmouth.setLongitude(-5.07);
		Places.sAddresses = Arrays.asList(falmouth);
		((EditText) search.findViewById(R.id.search_edit)).setText("Falmouth");
		search.findViewById(R.id.place_radiobutton).performClick();
		search.findViewById(R.id.search_button).performClick();
		waitFor(() -> listed(search).equals(Arrays.asList("Falmouth, Cornwall")));
		// A place result carries the geocoded position.
		assertEquals(50.15, ((ShipAnnotation) search.getListAdapter().getItem(0)).mLocation.getLatitude(), 1e-9);

		// server down: the search comes back empty and says so
		mServer.stop();
		mServer = null;
		((EditText) search.findViewById(R.id.search_edit)).setText("otter");
		search.findViewById(R.id.global_radiobutton).performClick();
		search.findViewById(R.id.search_button).performClick();
		waitFor(() -> search.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
		// An empty list, with the empty text shown.
		assertEquals(0, search.getListAdapter().getCount());
	}

	@Test
	public void shipHeardByLocalAisGetsItsNameFromServer() throws Exception {
		post("other", "Kestrel", "477553000", 47.58, -122.35, 0, 0);
		CloudService cs = AppHost.start();
		// before any map is shown, the receiver reports MMSI 477553000 (type 1) at 47.582833N 122.345833W
		byte[] nmea = "!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C\r\n".getBytes("US-ASCII");
		// The raw sentence is fed in as if read from the receiver. The name comes from the
		// server's record for the same MMSI.
		cs.onDataReceived(nmea.length, nmea);
		waitFor(() -> CloudService.mLocalShips.getmShipAnnotationsForMap().containsKey("M477553000B")
				&& "Kestrel".equals(CloudService.mLocalShips.getmShipAnnotationsForMap().get("M477553000B").mShipName));
		// A map opened afterwards shows the ship already known.
		final BoatBeaconActivity main = openMain();
		waitFor(() -> main.mShipsOverlay.getItem("M477553000B") != null);
		assertEquals("Kestrel", main.mShipsOverlay.getItem("M477553000B").getTitle());
		assertEquals(47.582833, main.mShipsOverlay.getItem("M477553000B").getPoint().getLatitudeE6() / 1e6, 1e-5);
	}

	@Test
	public void boatOnCrossingCourseRaisesAlarmAndMailsAlert() throws Exception {
		prefs().putString("shipprefs_email", "crew@example.org").commit();
		openMain();
		// Waits for the service's first map set, so the later fix meets a running service.
		waitFor(() -> AppHost.sService.mShipAnnotationsForMap != null);
		// own boat at 50N 4W heading east at 5 m/s; Crosser 500 m north and 500 m east heading
		// south at 5 m/s meets it in 100 s; Leaver 1 km north heads away.
		post("other", "Crosser", "235000002", 50 + 500 / 111195.0, -4 + 500 / (111195.0 * Math.cos(Math.toRadians(50))), 5, 180);
		post("leaver", "Leaver", "235000003", 50 + 1000 / 111195.0, -4, 5, 0);
		simulateFix(50, -4, 5, 90);
		// The alert mail is only logged, and the test waits for that line.
		waitFor(() -> mOut.toString().contains("stored alert mail"));
		String mail = mOut.toString().substring(mOut.toString().indexOf("stored alert mail"));
		assertTrue(mail.contains("to=crew@example.org"));
		assertTrue(mail.contains("Collision Alarm, text=Crosser: "));
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The alarm shows as notification id 2.
		assertNotNull(shadowOf(nm).getNotification(2));

		ShipAnnotation crosser = AppHost.sService.mShipAnnotationsForMap.get("M235000002B");
		// Range 707 m is √(500² + 500²), at 45°. Both boats move 500 m in 100 s, so the closest
		// approach is near 0 m.
		assertEquals(707, crosser.mDistance, 10);
		assertEquals(45, crosser.mBearing, 1);
		assertEquals(100, crosser.mCpaTime, 3);
		assertEquals(0, crosser.mCpaDistance, 15);
		// A boat heading away has a negative time to closest approach.
		assertTrue(AppHost.sService.mShipAnnotationsForMap.get("M235000003B").mCpaTime < 0);
	}

	@Test
	public void shipsAreAskedForInsideTheMapOrWithinTenMilesOfTheFix() throws Exception {
		post("a", "Alpha", null, 60, 5, 0, 0);
		post("b", "Bravo", null, 60.3, 5, 0, 0);		// 18 NM north
		post("d", "Delta", null, 60, 5.25, 0, 0);		// 7.5 NM east, at 60N
		post("c", "Charlie", null, 62, 5, 0, 0);
		CloudService cs = AppHost.start();
		Location centre = new Location("map");
		centre.setLatitude(60);
		centre.setLongitude(5);
		// Without a span, only ships within ten miles of the centre are asked for: Alpha and
		// Delta, not Bravo at 18 NM.
		new GetShipsOperation(cs, 0, CloudService.FLAG_CURRENT_SHIPS, centre, null, "me").run();
		assertEquals(new HashSet<String>(Arrays.asList("Alpha", "Delta")), names(cs.mShipAnnotationsForMap));
		Bundle span = new Bundle();
		span.putDouble("latSpan", 1);
		// A 1° span makes the box 59.5–60.5N and 4.5–5.5E. FLAG_MAP_MOVED then adds Bravo at 60.3N
		// but not Charlie at 62N.
		span.putDouble("longSpan", 1);
		centre.setExtras(span);
		new GetShipsOperation(cs, 0, CloudService.FLAG_MAP_MOVED, centre, null, "me").run();
		assertEquals(new HashSet<String>(Arrays.asList("Alpha", "Bravo", "Delta")), names(cs.mShipAnnotationsForMap));
		// internet AIS off: no request, an empty set
		Prefs.setUseInternetAIS(mContext, false);
		mServer.stop();
		mServer = null;
		new GetShipsOperation(cs, 0, CloudService.FLAG_MAP_MOVED, centre, null, "me").run();
		assertTrue(cs.mShipAnnotationsForMap.isEmpty());
	}

	static ShipAnnotation ship(String uid, double lat, long time) {
		ShipAnnotation ship = new ShipAnnotation();
		ship.mUid = uid;
		ship.mLocation = new Location("test");
		ship.mLocation.setLatitude(lat);
		ship.mLocation.setLongitude(-1);
		ship.mLocation.setTime(time);
		return ship;
	}

	@Test
	public void localShipsMergeIntoInternetShips() {
		CloudService cs = AppHost.start();
		long now = System.currentTimeMillis();
		Map<String, ShipAnnotation> local = CloudService.mLocalShips.getmShipAnnotationsForMap();
		local.put("M1B", ship("M1B", 50, now));					// newer than the server's copy
		local.put("M2B", ship("M2B", 50, now - 600000));		// older than the server's copy
		local.put("M3B", ship("M3B", 50, now - 40 * 60000));	// not heard for 40 min
		local.put("M4B", ship("M4B", 0, now));					// no position (0)
		local.put("M5B", ship("M5B", 50, now));					// heard only here
		Map<String, ShipAnnotation> internet = new HashMap<String, ShipAnnotation>();
		for (String uid : new String[] {"M1B", "M2B", "M6B"})
			internet.put(uid, ship(uid, 51, now - 1000));
		// Merge: the newer local copy wins (M1B stays at 50) and the older one loses (M2B at 51).
		// M3B, not heard for 40 min, and M4B, at 0, are dropped. The local-only M5B is kept as the
		// same object, and the internet-only M6B stays.
		cs.setShipAnnotations(CloudService.FLAG_CURRENT_SHIPS, internet, null);
		Map<String, ShipAnnotation> shown = cs.mShipAnnotationsForMap;
		assertEquals(new HashSet<String>(Arrays.asList("M1B", "M2B", "M5B", "M6B")), shown.keySet());
		assertEquals(50, shown.get("M1B").mLocation.getLatitude(), 0);
		assertEquals(51, shown.get("M2B").mLocation.getLatitude(), 0);
		assertSame(local.get("M5B"), shown.get("M5B"));
	}
}
