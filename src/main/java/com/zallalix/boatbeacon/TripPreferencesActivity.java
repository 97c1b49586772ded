/*
 * TripPreferencesActivity sets every summary once in onCreate, then keeps the summaries current
 * through a preference listener. The listener is registered in onResume and removed in onPause, so
 * summaries only follow changes while the screen is in front.
 */
package com.zallalix.boatbeacon;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

/**
 * Trip settings screen: destination, persons on board, group and alert e-mail, each summary showing
 * the stored value. ShipPrefs reads these keys and SendLocationOperation sends them with the position.
 */
public class TripPreferencesActivity extends CloudPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.trip_preferences_activity);
		// Only the screen's direct children are visited; any that are not EditTextPreference keep
		// their own summary.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			updatePrefSummary(getPreferenceScreen().getPreference(i));
		}
		Utils.keepScreenOn(this);
	}

	private void updatePrefSummary(Preference p) {
		if (p instanceof EditTextPreference) {
			String text = ((EditTextPreference) p).getText();
			// Both null and empty text show the trip_not_set string instead of a blank summary.
			p.setSummary(Utils.isEmpty(text) ? getString(R.string.trip_not_set) : text);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A changed key with no preference on this screen gives null here; instanceof is false for
		// null, so nothing happens.
		updatePrefSummary(findPreference(key));
	}
}
