/*
 * Opens the app's secondary screens against a local AisServer and Robolectric shadows: ship
 * details reached by tapping a ship heard over local AIS, trip and boat settings, help screens,
 * the web page, and photo upload from a gallery provider. Screens are reached as a user would,
 * through clicks and the intents those start, and each is built from its intent by open. Photo
 * tests answer permission requests and gallery picks with shadow results, then read the upload
 * back from the server.
 */
package com.zallalix.boatbeacon;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zallalix.aisserver.AisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** The screens opened from a ship on the map, from settings and help, or only by their intents. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Context mApp = RuntimeEnvironment.getApplication();
	private AisServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = AisServer.start(0);
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("serverurl", "http://127.0.0.1:" + mServer.getPort() + "/ais/").commit();
		// Location permissions are granted up front, so screens that want a fix do not stop to
		// ask.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void detailsOfAShipHeardByLocalAis() throws InterruptedException {
		// The returned service is fed AIS data directly below.
		CloudService cs = AppHost.start();
		BoatBeaconActivity main = Robolectric.buildActivity(BoatBeaconActivity.class).setup().get();
		AppHost.deliverStarts();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.80);
		fix.setLongitude(-1.10);
		fix.setAccuracy(5);
		fix.setSpeed(0);
		fix.setTime(System.currentTimeMillis());
		// A fresh GPS fix at rest, so the distance and CPA rows have an own position to work from.
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		// a map fetch still under way would land after the ship and replace the map's set
		if (cs.mGetShipsOperation != null) cs.mGetShipsOperation.join(10000);
		idle();
		// a class A ship 1.9 NM east of us heading west at 10 kn, then its static data in two parts
		String feed = "!AIVDM,1,1,,A,13P80v@01Tws<HPM4FP:S8Lt0000,0*39\r\n"
				+ "!AIVDM,2,1,3,A,53P80v@2;=`0l48?400pu9@PE8r1=@5800000016<PD885Wd0@DkmE20CD53,0*4E\r\n"
				+ "!AIVDM,2,2,3,A,kP000000000,2*1C\r\n";
		// The whole feed arrives as one read, as from a receiver.
		cs.onDataReceived(feed.length(), feed.getBytes());
		idle();

		// zoomed in so that our own boat is clear of it, tap the ship, then its balloon
		main.mMapView.getController().setZoom(14);
		ShipOverlayItem item = main.mShipsOverlay.getItem("M235012345B");
		// onTap is true when the point hits an item, which opens its balloon.
		assertTrue(main.mShipsOverlay.onTap(item.getPoint(), main.mMapView));
		// The balloon is the map's newest child; clicking it opens the details screen.
		main.mMapView.getChildAt(main.mMapView.getChildCount() - 1).performClick();
		ShipBWDetailsActivity details = (ShipBWDetailsActivity) open(shadowOf(main).getNextStartedActivity());
		Map<String, String> rows = new HashMap<String, String>();
		ListAdapter adapter = details.getListAdapter();
		// Each row pairs a label with a value, collected by label.
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, details.getListView());
			rows.put(text(row, R.id.ship_details_name), text(row, R.id.ship_details_value));
		}
		assertEquals("NORTHERN STAR", rows.get("Name"));
		assertEquals("235012345", rows.get("MMSI"));
		assertEquals("Cargo", rows.get("Type"));
		assertEquals("Under way using engine", rows.get("Status"));
		// Metres, minutes from 10.0 to 19.9, then a bearing: 1.9 NM closing at 10 kn takes 1.9 /
		// 10 × 60 = 11.4 minutes.
		assertTrue(rows.get("CPA"), rows.get("CPA").matches("\\d+m, 1\\d\\.\\dmin, \\d+\u00b0[SP]?"));
		// estimated for now: at most two minutes' run since the report
		assertTrue(rows.get("Distance"), rows.get("Distance").matches("1\\.[6-9]NM at 90\u00b0T"));
		assertEquals(View.VISIBLE, details.findViewById(R.id.ship_details_header).getVisibility());
	}

	@Test
	public void tripDetailsAreKeptForTheBoatReport() {
		AppHost.start();
		PreferenceActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		PreferenceActivity trip = (PreferenceActivity) open(clickPreference(prefs, "tripDetails"));
		EditTextPreference email = (EditTextPreference) trip.findPreference("shipprefs_email");
		// Until set, the summary shows the trip_not_set text; after setText it shows the entry,
		// which ShipPrefs reads back.
		assertEquals(mApp.getString(R.string.trip_not_set), email.getSummary());
		email.setText("skipper@example.org");
		assertEquals("skipper@example.org", email.getSummary());
		assertEquals("skipper@example.org", ShipPrefs.getEmail(mApp));
	}

	@Test
	public void helpScreensOpenWithTheirViews() {
		AppHost.start();
		PreferenceActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Help opens a nested settings screen whose entries open the screens below.
		PreferenceActivity help = (PreferenceActivity) open(clickPreference(prefs, "Help and support"));

		ButtonListActivity buttons = (ButtonListActivity) open(clickPreference(help, "User guide"));
		View row = buttons.getListAdapter().getView(0, null, buttons.getListView());
		assertEquals("Onboard", text(row, R.id.name));
		assertEquals(R.drawable.ais_on, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		LegendListActivity legend = (LegendListActivity) open(clickPreference(help, "Map Legend"));
		row = legend.getListAdapter().getView(0, null, legend.getListView());
		assertFalse(text(row, R.id.label).isEmpty());
		assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());

		Activity faq = open(clickPreference(help, "FAQ"));
		// The FAQ's first question is the first child of the first child of the page inside the
		// content view.
		ViewGroup page = (ViewGroup) ((ViewGroup) faq.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(mApp.getString(R.string.user_guide_q_sources), ((TextView) ((ViewGroup) page.getChildAt(0)).getChildAt(0)).getText().toString());

		// The started intent carries the mail intent as its EXTRA_INTENT extra, as a chooser does.
		Intent mail = clickPreference(help, "emailSupport").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("support"));

		Activity about = open(clickPreference(prefs, "version_and_status"));
		assertTrue(text(about.getWindow().getDecorView(), R.id.VersionTextView).contains("Version"));

		// the boat screen in feet: 10 m long shows 33; a call sign keeps only capitals, digits and signs
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("shipprefs_length", "10").commit();
		Prefs.setImperial(mApp, true);
		PreferenceActivity boat = (PreferenceActivity) open(clickPreference(prefs, "shipDetails"));
		// 10 m is 10 / 0.3048 = 32.8 ft, shown rounded to 33.
		assertEquals("33", boat.findPreference("shipprefs_length").getSummary());
		EditText callSign = ((EditTextPreference) boat.findPreference("shipprefs_callSign")).getEditText();
		callSign.setText("mAb1c");
		// From mAb1c the lower-case m, b and c are dropped, leaving A1.
		assertEquals("A1", callSign.getText().toString());
	}

	@Test
	public void webPageBackWalksHistoryAndMailLinksBecomeMail() {
		AppHost.start();
		WebViewActivity web = (WebViewActivity) open(new Intent(mApp, WebViewActivity.class).putExtra(WebViewActivity.SHIP_MMSI, "235012345"));
		WebView view = (WebView) web.findViewById(R.id.web_engine);
		// the shadow engine loads nothing: each page enters the history as a real one would
		String first = view.getUrl();
		// The first page is the one for the MMSI given in the intent.
		assertTrue(first, first.contains("mmsi=235012345"));
		shadowOf(view).pushEntryToHistory(first);
		// A link to another web page loads in the view itself, which the history entry after it
		// records.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/photos");
		shadowOf(view).pushEntryToHistory(view.getUrl());

		shadowOf(web).clickMenuItem(android.view.Menu.FIRST + 2); // Open in Browser
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/photos", browser.getDataString());

		// A mailto link is not loaded; it becomes a send intent with the link's address and
		// subject.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:harbour@example.org?subject=Berth");
		Intent mail = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("harbour@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Berth", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back returns to the first page and keeps the screen open; the second, with no
		// history left, closes it.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(first, view.getUrl());
		assertFalse(web.isFinishing());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(web.isFinishing());
	}

	/**
	 * The gallery's media store: its pictures were taken turned a quarter to the right, and 9's
	 * orientation cannot be read.
	 */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Every item but 9 answers one row with orientation 90, the cursor's only column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getLastPathSegment().equals("9"))
				throw new IllegalStateException("media store busy");
			MatrixCursor c = new MatrixCursor(new String[] { "orientation" });
			c.addRow(new Object[] { 90 });
			return c;
		}
		public String getType(Uri uri) { return "image/png"; }
		/**
		 * Nothing is written here, so insert, update and delete change nothing.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A picture of this size in the gallery, as item id of its media store. */
	private Uri picture(int id, int width, int height) throws Exception {
		// A blank PNG of the given size, kept in memory.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		// Gallery is registered under the media authority, so the URI below reaches it.
		Robolectric.setupContentProvider(Gallery.class, "media");
		Uri picture = Uri.parse("content://media/external/images/media/" + id);
		// Each open of the URI gets a fresh stream over the same PNG bytes.
		shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return picture;
	}

	private static void pickAndUpload(PhotoUploadActivity photo, Uri picture) {
		// The gallery button must start a pick for result, and the reply hands back the picture.
		photo.findViewById(R.id.galleryButton).performClick();
		Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		photo.findViewById(R.id.uploadButton).performClick();
		// Confirms the upload in the dialog it raises, then lets the work the upload posted run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The photo the server shows for 235000001, once the upload is over; null for none. */
	private BufferedImage uploadedPhoto(PhotoUploadActivity photo) throws Exception {
		// Polls every 50 ms, idling between, for up to 10 seconds until the screen finishes, which
		// marks the end of the upload.
		for (long end = System.currentTimeMillis() + 10000; !photo.isFinishing() && System.currentTimeMillis() < end; idle())
			Thread.sleep(50);
		assertTrue(photo.isFinishing());
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + mServer.getPort() + "/ais/shipimagetrack.php?mmsi=235000001").openConnection();
		// Any status other than 200 counts as no photo.
		BufferedImage uploaded = c.getResponseCode() == 200 ? ImageIO.read(c.getInputStream()) : null;
		c.disconnect();
		return uploaded;
	}

	@Test
	public void pickedPhotoReachesTheServerTurnedAnd210PixelsWide() throws Exception {
		// Item 7 is readable, 800 by 600, orientation 90.
		Uri picture = picture(7, 800, 600);
		Intent start = new Intent(mApp, PhotoUploadActivity.class).putExtra("mmsi", "235000001");
		PhotoUploadActivity photo = (PhotoUploadActivity) open(start);

		// refused once, the rationale asks again; then both storage permissions are granted
		answerPermission(photo, WRITE_EXTERNAL_STORAGE, false);
		photo.getFragmentManager().executePendingTransactions();
		// The rationale is a dialog fragment tagged dialog; its positive button asks again.
		AlertDialog rationale = (AlertDialog) ((DialogFragment) photo.getFragmentManager().findFragmentByTag("dialog")).getDialog();
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Write is asked first, then read.
		answerPermission(photo, WRITE_EXTERNAL_STORAGE, true);
		answerPermission(photo, READ_EXTERNAL_STORAGE, true);

		pickAndUpload(photo, picture);
		BufferedImage uploaded = uploadedPhoto(photo);
		assertNotNull("no photo reached the server", uploaded);
		// Turned a quarter, 800 by 600 becomes 600 by 800; scaled to 210 wide the height is 210 ×
		// 800 / 600 = 280.
		assertEquals(210, uploaded.getWidth());
		assertEquals(280, uploaded.getHeight());

		// the rationale is offered once: the next refusal closes the screen
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
		photo = (PhotoUploadActivity) open(start);
		answerPermission(photo, WRITE_EXTERNAL_STORAGE, false);
		// This refusal closes the screen at once, with no rationale.
		assertTrue(photo.isFinishing());
	}

	@Test
	public void aPhotoThatCannotBeReadSendsNothingAndSaysSo() throws Exception {
		// Both granted first, so no permission dialog comes up.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
		// Item 9 makes the gallery query throw.
		Uri picture = picture(9, 800, 600);
		// the resized photo an earlier upload left behind
		ImageIO.write(new BufferedImage(210, 150, BufferedImage.TYPE_INT_RGB), "png", new File(mApp.getExternalFilesDir(null), "235000001.png"));
		PhotoUploadActivity photo = (PhotoUploadActivity) open(new Intent(mApp, PhotoUploadActivity.class).putExtra("mmsi", "235000001"));
		pickAndUpload(photo, picture);
		// No photo on the server shows the leftover file was not sent in place of the unreadable
		// pick.
		assertNull(uploadedPhoto(photo));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Upload failed"));
	}

	/** The system's permission dialog answers the screen's request. */
	private static void answerPermission(Activity screen, String permission, boolean grant) {
		// The request shows as an activity started for result; only its first requested permission
		// is checked.
		Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(permission, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		if (grant) {
			// Granted in the shadow application too, so later permission checks find it held.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		}
		// Result codes 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { permission })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grant ? 0 : -1 }));
	}

	/** Clicks the entry with this key as the user would and returns the intent it started. */
	private static Intent clickPreference(PreferenceActivity screen, String key) {
		// The root adapter lists the screen's entries in order; the first whose key matches is
		// clicked.
		ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
				// onItemClick runs the entry's own click handling, including any intent it starts.
				screen.getPreferenceScreen().onItemClick(screen.getListView(), null, i, adapter.getItemId(i));
				return shadowOf(screen).getNextStartedActivity();
			}
		}
		// No entry with this key fails the test.
		throw new AssertionError("no entry " + key);
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws RuntimeException {
		try {
			// The intent must name a component; that class is built with the intent and set up
			// fully.
			return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static String text(View parent, int id) {
		// The view with this id must be a TextView, or the cast throws.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
