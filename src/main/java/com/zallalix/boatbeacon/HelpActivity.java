/*
 * Builds a help screen from a preference XML resource, where some entries act as buttons that open
 * other activities or compose a support email. onCreate first fills in summaries by walking every
 * category, then attaches click listeners by preference key. The email path collects app and
 * device details into a message body, chooses a recipient with Utils.isBoatBeacon, and can attach
 * logs through EPLog before showing an app chooser. The activity listens for shared-preference
 * changes only between onResume and onPause, which register and unregister it as a pair.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.util.Log;

public class HelpActivity extends CloudPreferenceActivity implements
		OnSharedPreferenceChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.layout.help_activity);

		// Summaries are set once, at creation; each top-level item goes through initSummary, which
		// descends into categories.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(getPreferenceScreen().getPreference(i));
		}
		// These three keys are optional: each listener is attached only if the XML defines the
		// key, and returning true marks the click as handled.
		Preference userGuide = findPreference("User guide");
		if (userGuide != null) {
			userGuide
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						public boolean onPreferenceClick(
								Preference preference) {
							Intent i = new Intent(HelpActivity.this,
									ButtonListActivity.class);
							startActivity(i);
							return true;
						}
					});
		}
		Preference mapLegend = findPreference("Map Legend");
		if (mapLegend != null) {
			mapLegend
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						public boolean onPreferenceClick(
								Preference preference) {
							Intent i = new Intent(HelpActivity.this,
									LegendListActivity.class);
							startActivity(i);
							return true;
						}
					});
		}
		Preference faq = findPreference("FAQ");
		if (faq != null) {
			faq.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(HelpActivity.this, UserGuideActivity.class);
					startActivity(i);
					return true;
				}
			});
		}

		// Both email keys must exist in the resource, because the looked-up preference is used
		// without a null check.
		Preference mailTo = findPreference("emailSupport");
		mailTo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						emailSupport(false);
						return true;
					}
				});
		// The same variable is reused; the only difference is withLogs=true, which changes the
		// subject and attaches logs.
		mailTo = findPreference("emailLogs");
		mailTo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						emailSupport(true);
						return true;
					}
				});


		Utils.keepScreenOn(this);
	}
	
	/**
	 * Builds the body line by line, for example "Device Info:" followed by name, version and
	 * build, then OS version, API level, device, and model with product, ending in a blank line.
	 */
	private void emailSupport(boolean withLogs) {
		String body = "Device Info:";
		body += "\n " + Utils.appName(this) + " Version " + Utils.getVersionName(this) + " (build " + Utils.getBuildNumber(this) + ")";
		body += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		body += "\n OS API Level: " + android.os.Build.VERSION.SDK;
		body += "\n Device: " + android.os.Build.DEVICE;
		body += "\n Model (and Product): " + android.os.Build.MODEL + " ("+ android.os.Build.PRODUCT + ")\n\n";
		
		final Intent mailto = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type makes the chooser offer mail-capable apps.
		mailto.setType("message/rfc822");
		if (Utils.isBoatBeacon(this)){
			String[] addr = { "help@harborapp.example" };
			mailto.putExtra(Intent.EXTRA_EMAIL, addr);
		} else {
			String[] addr = { "help@marinevendor.example" };
			mailto.putExtra(Intent.EXTRA_EMAIL, addr);
		}
		// The subject is the app name plus " logs" or " support", so the two menu entries can be
		// told apart in the inbox.
		if (withLogs){
			mailto.putExtra(Intent.EXTRA_SUBJECT, Utils.appName(this) + " logs");
		} else {
			mailto.putExtra(Intent.EXTRA_SUBJECT, Utils.appName(this) + " support");
		}
		mailto.putExtra(Intent.EXTRA_TEXT, body);
		
		// Logs are added last, so EPLog receives an intent that already has its recipient, subject
		// and body.
		if (withLogs){
			EPLog.addLogsToIntent(this, mailto);
		}
		startActivity(Intent.createChooser(mailto,
				"Select email application."));
	}

	// Set the preference summaries, recursing into categories
	private void initSummary(Preference p) {

		// A category is only recursed into and then returned from, so categories get no summary of
		// their own, and nesting works at any depth.
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
			return;
		} else {
			updatePrefSummary(p);
		}
	}

	/**
	 * A list shows its selected entry label rather than the stored value, and a text field shows
	 * its current text; every other preference type keeps the summary from the XML.
	 */
	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		}
	}

	/**
	 * The parameters differ from the lifecycle onStop, so this is a separate method; it only logs
	 * the key at verbose level.
	 */
	public void onStop(SharedPreferences s, String key) {
		Log.v("NotificationSettings::onStop", key);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listen for preference changes while visible
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop listening for preference changes
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * The body is empty, so calling this changes no preferences.
	 */
	public static void setInitialPrefs(Context con) {
	}

	/**
	 * The body is empty, so changes received while resumed do not refresh any summary.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	}
}
