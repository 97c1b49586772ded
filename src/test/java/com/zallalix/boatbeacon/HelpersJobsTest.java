/*
 * Tests the settings, help and about screens together with service starts. startService prods the
 * service and starts it through AppHost. The screens are then built with Robolectric and driven by
 * tapping their list entries and typing into EditTextPreference dialogs. Assertions read both the
 * stored preference strings and the Prefs and ShipPrefs getters. They check that lengths typed in
 * feet are kept in metres and clamped, and that a switched-off setting survives later starts and
 * boot. They also check that help mails the log and about shows the id and location.
 */
package com.zallalix.boatbeacon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HelpersJobsTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

	/** A service start as the alarm, the screens and boot make it: setInitialPrefs runs in it. */
	private void startService() {
		CloudService.prod(mApp);
		AppHost.start();
	}

	/**
	 * setup runs the activity up to resume; idle runs what that posted.
	 */
	private static <T extends PreferenceActivity> T open(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Taps the entry in the screen's list, as the user does. */
	private static Preference tap(PreferenceActivity activity, String key) {
		// Entries are matched by identity, since the adapter holds the Preference objects
		// themselves; a key not listed fails with AssertionError.
		Preference p = activity.findPreference(key);
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == p) {
				// Clicks with no view, at position i and id i, the way the list reports a user
				// tap.
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return p;
			}
		}
		throw new AssertionError(key + " not shown");
	}

	/** Opens the entry's dialog, checks what it starts from, types text and presses OK. */
	private static void enter(PreferenceActivity activity, String key, String shown, String typed) {
		EditTextPreference p = (EditTextPreference) tap(activity, key);
		// The dialog exists only once the tap has opened it.
		AlertDialog dialog = (AlertDialog) p.getDialog();
		assertEquals(shown, p.getEditText().getText().toString());
		p.getEditText().setText(typed);
		// OK stores the typed text; after idle the dialog must be closed.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void cpaDistanceTypedInFeetIsKeptInMetresForTheAlarm() {
		startService();
		PreferencesActivity settings = open(PreferencesActivity.class);
		Preference cpa = settings.findPreference("collisiondistance");
		// Fresh install, metric: the default 200 m.
		assertEquals("200", cpa.getSummary().toString());

		tap(settings, "imperial");
		// Switching to imperial shows 200 m as 656 ft (200 × 3.28).
		assertEquals("656", cpa.getSummary().toString());
		enter(settings, "collisiondistance", "656", "100");
		// 100 ft is 100 / 3.28 = 30.5 m, stored as "30". Shown back as 30 × 3.28 = 98.4, so "98".
		assertEquals("30", mPrefs.getString("collisiondistance", null));
		assertEquals(30f, Prefs.getCPADistance(mApp), 0f);
		assertEquals("98", cpa.getSummary().toString());

		// the next service start reloads the alarm's distance from storage
		startService();
		assertEquals(30f, Prefs.getCPADistance(mApp), 0f);
	}

	@Test
	public void unitConversionAndClamp() {
		startService();
		Prefs.setImperial(mApp, true);
		PreferencesActivity settings = open(PreferencesActivity.class);
		Preference cpa = settings.findPreference("collisiondistance");
		// 20000 ft is 6098 m, past the 5000 m the alarm allows
		enter(settings, "collisiondistance", "656", "20000");
		assertEquals(5000f, Prefs.getCPADistance(mApp), 0f);
		// Clamped to 5000 m, shown as 5000 × 3.28 = 16400 ft.
		assertEquals("16400", cpa.getSummary().toString());
		// 30 ft is 9 m, below the 10 m floor
		enter(settings, "collisiondistance", "16400", "30");
		assertEquals(10f, Prefs.getCPADistance(mApp), 0f);
		// 10 m shows as 32.8 ft, and the summary drops the fraction: "32".
		assertEquals("32", cpa.getSummary().toString());

		// metric: what is typed is stored as it is
		tap(settings, "imperial");
		assertEquals("10", cpa.getSummary().toString());
		enter(settings, "collisiondistance", "10", "150");
		// Stored text and getter agree, with no conversion in metric.
		assertEquals("150", mPrefs.getString("collisiondistance", null));
		assertEquals(150f, Prefs.getCPADistance(mApp), 0f);

		// a length shown with a decimal keeps one in metres
		Prefs.setImperial(mApp, true);
		mPrefs.edit().putString(ShipPrefs.KEY_DEPTH, "2.5").commit();
		ShipPreferencesActivity boat = open(ShipPreferencesActivity.class);
		// 2.5 m is 8.2 ft, formatted with one decimal in the default locale as the summary is.
		String feet = String.format("%.1f", 2.5f * 3.28f);
		assertEquals(feet, boat.findPreference(ShipPrefs.KEY_DEPTH).getSummary().toString());
		enter(boat, ShipPrefs.KEY_DEPTH, feet, "16.4");
		// 16.4 / 3.28 = 5.0 m, stored with its decimal as "5.0".
		assertEquals("5.0", mPrefs.getString(ShipPrefs.KEY_DEPTH, null));
		assertEquals(5.0f, ShipPrefs.getDepth(mApp), 0f);
	}

	@Test
	public void sendLocationTurnedOffStaysOffAcrossServiceStarts() {
		startService();
		// The first start turns sending the location on.
		assertTrue(mPrefs.getBoolean("sendlocation", false));
		CheckBoxPreference send = (CheckBoxPreference) tap(open(PreferencesActivity.class), "sendlocation");
		// Tapping the checkbox turns it off.
		assertFalse(send.isChecked());

		startService();
		startService();
		// Boot is simulated by calling the receiver directly.
		new BootCompletedReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse(mPrefs.getBoolean("sendlocation", true));
		assertFalse(Prefs.getSendLocation(mApp));
		// A newly opened settings screen must show the stored off state.
		assertFalse(((CheckBoxPreference) open(PreferencesActivity.class).findPreference("sendlocation")).isChecked());
	}

	@Test
	public void emailLogsAttachesTheLog() throws Exception {
		startService();
		HelpActivity help = open(HelpActivity.class);

		tap(help, "emailSupport");
		// The support mail is wrapped in an outer intent and carries no attachment.
		Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

		tap(help, "emailLogs");
		Intent chooser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The log mail goes through a chooser, with a subject ending " logs" and the log file as
		// its stream.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" logs"));
		Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		File file = new File(log.getPath());
		assertTrue(file.exists());
		// the service's start was logged
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Log lines take the form " I/" + tag + ": " + message, ending in a newline.
		assertTrue(text, text.contains(" I/" + CloudService.TAG + ": settingsChanged\n"));
	}

	@Test
	public void aboutShowsBbsiAndLocationStatus() {
		// the service as the screens bind it: listening for fixes
		AppHost.start();
		// A fix at 50.25N 4.125W with 5 m accuracy, which about must report.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.25);
		fix.setLongitude(-4.125);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String bbsi = ((TextView) about.findViewById(R.id.imei_text)).getText().toString();
		// The BBSI is nine digits.
		assertTrue(bbsi, bbsi.matches("Your BBSI: [0-9]{9}"));
		// the installation's id, as the boat settings show it
		String shown = open(ShipPreferencesActivity.class).findPreference("shipprefs_bbsi").getSummary().toString();
		// The boat settings summary has two characters before the id, which substring(2) drops.
		assertEquals("Your BBSI: " + shown.substring(2), bbsi);
		assertEquals("Fix: 50.25, -4.125", ((TextView) about.findViewById(R.id.location_status_text)).getText().toString());
	}
}
