/*
 * Checks rules that need no server. It covers rhumb-line distance and bearing from Utils, the name
 * order of ShipAnnotation.compareName, and MMSI validity with its effect on Prefs.aisSharingON. It
 * runs under Robolectric because Location and preferences are Android classes.
 */
package com.zallalix.boatbeacon;

import static org.junit.Assert.*;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersRulesTest {
	private static Location at(double lat, double lon) {
		Location l = new Location("test");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	private static void assertRhumb(double metres, double degrees, Location from, Location to) {
		// Distance is checked to 10 parts per million and bearing to a thousandth of a degree.
		assertEquals(metres, Utils.distanceOnRhumbLine(from, to), metres * 1e-5);
		assertEquals(degrees, Utils.initialBearingOnRhumbLine(from, to), 1e-3);
	}

	@Test
	public void rhumbLineDistanceAndBearing() {
		// one degree of a 6371 km great circle is 111.195 km
		assertRhumb(111194.9, 0, at(50, -4), at(51, -4));
		assertRhumb(111194.9, 180, at(51, -4), at(50, -4));
		assertRhumb(111194.9, 90, at(0, 10), at(0, 11));
		// due east at 60N, across the date line the short way: half the equator's degree
		assertRhumb(55597.5, 90, at(60, 179.5), at(60, -179.5));
		// Westward comes back as -90, so bearings are given in the range -180 to 180.
		assertRhumb(55597.5, -90, at(60, -179.5), at(60, 179.5));
		// Plymouth to Boston: 5198.0 km on 260.127 degrees true, given as -99.873
		assertRhumb(5198002, -99.873, at(50.36639, -4.13389), at(42.35111, -71.04083));
		// Identical points give exactly zero.
		assertEquals(0f, Utils.distanceOnRhumbLine(at(50, -4), at(50, -4)), 0f);
	}

	@Test
	public void shipsWithoutANameSortAfterNamedOnes() {
		List<ShipAnnotation> ships = new ArrayList<ShipAnnotation>();
		// The empty and null names must both end up last; their order between themselves is not
		// checked.
		for (String name : new String[] { "BRAVO", "", "ALPHA", null, "CHARLIE" }) {
			ShipAnnotation s = new ShipAnnotation();
			s.mShipName = name;
			ships.add(s);
		}
		Collections.sort(ships, ShipAnnotation.compareName);
		assertEquals("ALPHA", ships.get(0).mShipName);
		assertEquals("BRAVO", ships.get(1).mShipName);
		assertEquals("CHARLIE", ships.get(2).mShipName);
		assertTrue(Utils.isEmpty(ships.get(3).mShipName) && Utils.isEmpty(ships.get(4).mShipName));
	}

	@Test
	public void mmsiValidity() {
		assertTrue(ShipProperties.checkValidMMSI("235012345"));
		assertFalse(ShipProperties.checkValidMMSI("23501234"));
		assertFalse(ShipProperties.checkValidMMSI("2350123456"));
		// Only nine digits pass: eight, ten or a letter fail.
		assertFalse(ShipProperties.checkValidMMSI("23501234A"));
		assertFalse(ShipProperties.checkValidMMSI(""));
		assertFalse(ShipProperties.checkValidMMSI(null));

		// the MMSI is only shared when the boat's setting holds a valid one
		Context app = RuntimeEnvironment.getApplication();
		Prefs.setAisShare(app, true);
		// Sharing switched on is not enough with no MMSI stored.
		assertFalse(Prefs.aisSharingON(app));
		// A trailing space still counts as valid.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ShipPrefs.KEY_MMSI, "235012345 ").commit();
		assertTrue(Prefs.aisSharingON(app));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ShipPrefs.KEY_MMSI, "23501234").commit();
		assertFalse(Prefs.aisSharingON(app));
	}
}
