/*
 * Drives the main map screen under Robolectric against a local AisServer. setUp points the app at
 * that server and seeds a saved map place. openMain then starts the service through AppHost and
 * opens splash followed by main. Each test acts through clicks, map touches, simulated GPS fixes
 * or sensor events. Boats are posted to the server over HTTP as another installation would post
 * them. waitFor polls, redelivering service starts, until the background fetch puts them on the
 * overlay. Assertions read activity and service fields directly, and one reads a private service
 * map by reflection.
 */
package com.zallalix.boatbeacon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.zallalix.aisserver.AisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BoatBeaconActivityTest {
	/**
	 * Ship id of the boat postOther sends with id "other", by the rule "BB" + id + "1".
	 */
	static final String OTHER = "BBother1";
	AisServer mServer;
	Context mContext = RuntimeEnvironment.getApplication();
	ActivityController<BoatBeaconActivity> mController;
	BoatBeaconActivity mMain;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port, and getPort then goes into the serverurl
		// preference so the app talks to this server.
		mServer = AisServer.start(0);
		// Cleared so that a location left by an earlier test's service cannot satisfy assertions
		// here.
		CloudService.mLastFixLocation = null;
		// The saved place is 50N 1W at zoom 13, which opensAtSavedPlace checks. commit writes at
		// once, before any activity reads the preferences.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("serverurl", "http://127.0.0.1:" + mServer.getPort() + "/ais/")
				.putFloat("savedlatitude", 50f).putFloat("savedlongitude", -1f).putInt("savedZoom", 13).commit();
	}

	@After
	public void tearDown() {
		// Each setUp starts a fresh server, so each test stops its own.
		mServer.stop();
	}

	/** Another installation on board at lat, lon, as its own app would report it. */
	void postOther(double lat, double lon) throws Exception {
		// The plus is form encoding for a space, which is why the tests below expect the title
		// "Sea Otter".
		postBoat(mServer, "other", "Sea+Otter", lat, lon);
	}

	/** The boat's ship id on the map is "BB" + id + "1". */
	static void postBoat(AisServer server, String id, String name, double lat, double lon) throws Exception {
		// Posts straight to location.php over HttpURLConnection, without the app's own client.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/ais/location.php").openConnection();
		c.setDoOutput(true);
		// The form sends bbsi as id + "1" and onboard=1, so the id "near" becomes the map id
		// "BBnear1".
		c.getOutputStream().write(("bbuid=" + id + "&bbsi=" + id + "1&name=" + name + "&onboard=1&type=36&lat=" + lat + "&lon=" + lon).getBytes("UTF-8"));
		// getResponseCode sends the request and waits for the answer; anything but 200 fails the
		// test here.
		assertEquals(200, c.getResponseCode());
	}

	/** Splash, then the main screen it starts, with the service joined as the host joins it. */
	void openMain() {
		// The service is created and its binder registered before any screen, so the bindService
		// calls made by splash and main get it.
		AppHost.start();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Main is built from the intent splash started, so it carries whatever splash put in it.
		mController = Robolectric.buildActivity(BoatBeaconActivity.class, shadowOf(splash).getNextStartedActivity()).create();
		// Robolectric records each bindService as a start too; the host only binds.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// Runs the rest of the lifecycle; deliverStarts then passes any startService made on the
		// way to the service and idles the main looper.
		mMain = mController.start().postCreate(null).resume().visible().get();
		AppHost.deliverStarts();
	}

	/**
	 * Polls up to 200 times at 25 ms, about 5 s. Each round delivers recorded starts and runs the
	 * main looper, so results that fetch threads post there get handled. The last assert fails the
	 * test if the condition never held.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			AppHost.deliverStarts();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A GPS fix as the location manager hands it to its listeners. */
	void simulateGpsFix(double lat, double lon) {
		// Stamped with the current time. simulateLocation hands the fix to registered listeners,
		// and idle runs what they post.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	ShipOverlayItem other() {
		// Null until a fetch has put the other boat on the overlay.
		return mMain.mShipsOverlay.getItem(OTHER);
	}

	void touchMap(int action, Point p) {
		// Down time and event time are the same instant, with no meta state.
		long now = SystemClock.uptimeMillis();
		mMain.mMapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p.x, p.y, 0));
	}

	Point pixels(GeoPoint g) {
		// Converts through the current projection, so a touch lands where the ship is drawn.
		return mMain.mMapView.getProjection().toPixels(g, null);
	}

	void drawScreen() {
		View screen = mMain.getWindow().getDecorView();
		// Draws the whole window into an off-screen bitmap of the decor view's size, which needs a
		// laid-out window with nonzero width and height.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void opensAtSavedPlace() {
		openMain();
		GeoPoint centre = mMain.mMapView.getMapCenter();
		// E6 values divided by 1e6 give degrees; the 1e-5 tolerance absorbs the float rounding of
		// the saved preferences.
		assertEquals(50.0, centre.getLatitudeE6() / 1e6, 1e-5);
		assertEquals(-1.0, centre.getLongitudeE6() / 1e6, 1e-5);
		assertEquals(13, mMain.mMapView.getZoomLevel());
	}

	@Test
	public void shipsAppearAndMove() throws Exception {
		// Posted before the screen opens, so the first fetch already finds it.
		postOther(50.01, -0.99);
		openMain();
		waitFor(() -> other() != null);
		assertEquals(new GeoPoint(50010000, -990000), other().getPoint());
		assertEquals("Sea Otter", other().getTitle());
		postOther(50.02, -0.98);
		// Waits for the first fetch to end, so the refresh starts a new fetch that sees the moved
		// position.
		waitFor(() -> !AppHost.sService.mGetShipsOperation.isAlive());
		mMain.findViewById(R.id.refresh_button).performClick();
		// 50.02N 0.98W in E6 units.
		waitFor(() -> new GeoPoint(50020000, -980000).equals(other().getPoint()));
	}

	@Test
	public void collisionFetchAtAFixLeavesTheMapShips() throws Exception {
		// On board with the collision alarm on; the map at 55.5N 12E, zoom 7, is wide enough to
		// hold both boats.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putFloat("savedlatitude", 55.5f)
				.putFloat("savedlongitude", 12f).putInt("savedZoom", 7).putBoolean("onBoat", true).putBoolean("collisionalarm", true).commit();
		// about 5 NM and 24 NM from the fix below
		postBoat(mServer, "near", "Near", 55.62, 12.30);
		postBoat(mServer, "far", "Far", 55.5, 11.75);
		openMain();
		// Both boats must be on the map before the fix, so the later check shows the collision
		// fetch did not remove them.
		waitFor(() -> mMain.mShipsOverlay.getItem("BBnear1") != null && mMain.mShipsOverlay.getItem("BBfar1") != null);
		waitFor(() -> !AppHost.sService.mGetShipsOperation.isAlive());
		simulateGpsFix(55.6, 12.45);
		// The fetch thread held after the fix is taken as the collision fetch, and the test joins
		// it for up to 10 s.
		Thread collisionFetch = AppHost.sService.mGetShipsOperation;
		collisionFetch.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		// The collision set is private, so it is read by reflection. Only the near boat is within
		// range, while the map overlay keeps both.
		Map<String, ShipAnnotation> collisionSet = ReflectionHelpers.getField(AppHost.sService, "mShipAnnotationsForCollision");
		assertTrue(collisionSet.containsKey("BBnear1"));
		assertFalse(collisionSet.containsKey("BBfar1"));
		assertNotNull(mMain.mShipsOverlay.getItem("BBnear1"));
		assertNotNull(mMain.mShipsOverlay.getItem("BBfar1"));
	}

	@Test
	public void asksForLocationAndListensOnceGranted() {
		// Denied before opening, so the main screen requests the permission.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
		openMain();
		PermissionsRequest request = shadowOf(mMain).getLastRequestedPermission();
		assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);
		// as on a device, where the service's listeners were refused without the permission
		AppHost.sService.unregisterLocationListener();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
		// Delivers the grant as the system would. The next simulated fix reaching mLastFixLocation
		// shows that listening started again.
		mMain.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		simulateGpsFix(50.2, -1.2);
		assertEquals(50.2, CloudService.mLastFixLocation.getLatitude(), 1e-9);
	}

	@Test
	public void ownBoatIsBoatOnBoardAndBlueDotAshore() throws Exception {
		openMain();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.001);
		fix.setLongitude(-1.001);
		fix.setAccuracy(20);
		// 3 m/s on 90° makes the own boat a moving one, so it has a course vector to draw.
		fix.setSpeed(3);
		fix.setBearing(90);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		// Advancing the clock by 1 s also runs work posted with a delay.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		ShipOverlayItem me = mMain.mShipsOverlay.getItem(BoatBeaconActivity.MY_BOAT_UID);
		assertEquals(new GeoPoint(50001000, -1001000), me.getPoint());
		// setUp leaves onBoat unset, so ashore the own boat is drawn as the blue dot.
		assertEquals(R.drawable.bluedot, me.mShip.getShipTypeShapeId());
		mMain.findViewById(R.id.onboard_button).performClick();
		me = mMain.mShipsOverlay.getItem(BoatBeaconActivity.MY_BOAT_UID);
		assertNotEquals(R.drawable.bluedot, me.mShip.getShipTypeShapeId());
		// on board, the moving own boat gets its course vector in its own colour
		drawScreen();
		// Masking with 0xFFFFFF compares only the RGB bits, so a different alpha does not fail the
		// check.
		assertEquals(mContext.getColor(R.color.myboatvector) & 0xFFFFFF, mMain.mShipsOverlay.mVectorPaint.getColor() & 0xFFFFFF);
	}

	@Test
	public void tappingShipAndBalloonOpensDetails() throws Exception {
		postOther(50.01, -0.99);
		openMain();
		waitFor(() -> other() != null);
		// A down and up at the ship's pixel taps it and opens its balloon.
		Point at = pixels(other().getPoint());
		touchMap(MotionEvent.ACTION_DOWN, at);
		touchMap(MotionEvent.ACTION_UP, at);
		// The balloon is taken as the last child added to the map view.
		View balloon = mMain.mMapView.getChildAt(mMain.mMapView.getChildCount() - 1);
		assertTrue(balloon.performClick());
		Intent details = shadowOf(mMain).getNextStartedActivity();
		assertEquals(ShipBWDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(OTHER, details.getStringExtra("shipUid"));
		ShipBWDetailsActivity screen = Robolectric.buildActivity(ShipBWDetailsActivity.class, details).setup().get();
		// The first entry of the details list holds the ship's name.
		assertEquals("Sea Otter", ((AnnotationDetailsEntry) screen.getListAdapter().getItem(0)).value);
	}

	@Test
	public void rulerMeasuresReversesAndReopens() {
		openMain();
		mMain.findViewById(R.id.ruler_button).performClick();
		TextView distance = (TextView) mMain.findViewById(R.id.ruler_distance_and_bearing);
		// drag the start to 50°N 1°W and the end two minutes of latitude north of it
		drag(pixels(mMain.mRulerOverlay.getRulerStartPoint()), pixels(new GeoPoint(50000000, -1000000)));
		// 50.033333N is two minutes of latitude, 2 NM, due north of the start, hence 2.0NM at 0°T.
		drag(pixels(mMain.mRulerOverlay.getRulerEndPoint()), pixels(new GeoPoint(50033333, -1000000)));
		assertEquals("2.0NM at 0°T", distance.getText().toString());
		// Reversing swaps the ends, so the same distance now reads 180°T.
		mMain.findViewById(R.id.reverse_ruler_button).performClick();
		assertEquals("2.0NM at 180°T", distance.getText().toString());
		// Start position kept to show that reopening restores the ruler as it was left.
		String start = ((TextView) mMain.findViewById(R.id.ruler_start_pos)).getText().toString();
		mMain.findViewById(R.id.ruler_close_button).performClick();
		assertEquals(View.GONE, mMain.findViewById(R.id.ruler_bar).getVisibility());
		mMain.findViewById(R.id.ruler_button).performClick();
		assertEquals(start, ((TextView) mMain.findViewById(R.id.ruler_start_pos)).getText().toString());
		assertEquals("2.0NM at 180°T", distance.getText().toString());
	}

	/**
	 * A touch drag with a single move straight to the end point.
	 */
	void drag(Point from, Point to) {
		// markers get their bounds when drawn, as the screen is before any touch
		drawScreen();
		touchMap(MotionEvent.ACTION_DOWN, from);
		touchMap(MotionEvent.ACTION_MOVE, to);
		touchMap(MotionEvent.ACTION_UP, to);
	}

	@Test
	public void searchResultCentresMap() throws Exception {
		// 50.3N 1.4W is away from the saved place, so the map centring on it shows the result was
		// used.
		postOther(50.3, -1.4);
		openMain();
		mMain.findViewById(R.id.search_button).performClick();
		Intent searchIntent = shadowOf(mMain).getNextStartedActivity();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
		// Global search for "otter" matches "Sea Otter" by part of its name.
		search.mSearchEdit.setText("otter");
		search.findViewById(R.id.global_radiobutton).performClick();
		search.findViewById(R.id.search_button).performClick();
		ListView list = (ListView) search.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		Intent back = shadowOf(search).getNextStartedActivity();
		assertEquals(BoatBeaconActivity.class.getName(), back.getComponent().getClassName());
		// a standard activity under CLEAR_TOP: the old main screen goes and a new one takes the intent
		mController.pause();
		// The new main screen built from the result's intent must centre its map on the found
		// boat.
		BoatBeaconActivity reopened = Robolectric.buildActivity(BoatBeaconActivity.class, back).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		GeoPoint centre = reopened.mMapView.getMapCenter();
		assertEquals(50.3, centre.getLatitudeE6() / 1e6, 1e-5);
		assertEquals(-1.4, centre.getLongitudeE6() / 1e6, 1e-5);
	}

	@Test
	public void compassModeTurnsMapWithSensor() {
		// rotatemap is set and the orientation sensor added before opening, so the screen finds
		// both.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("rotatemap", true).commit();
		SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(orientation);
		openMain();
		// goto is pressed twice before any reading; after that the map turns with the sensor.
		mMain.findViewById(R.id.goto_button).performClick();
		mMain.findViewById(R.id.goto_button).performClick();
		// An azimuth of 90° turns the map by -90°, so the heading points up the screen.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] {90f, 0f, 0f}).build());
		assertEquals(-90f, mMain.mMapView.getRotation(), 0.01f);
	}

	@Test
	public void settingsOpens() {
		openMain();
		mMain.findViewById(R.id.settings_button).performClick();
		Intent settings = shadowOf(mMain).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		// Not finishing means the settings screen survived its own setup.
		assertFalse(Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get().isFinishing());
	}
}
