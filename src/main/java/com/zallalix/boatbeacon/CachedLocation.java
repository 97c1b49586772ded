/*
 * Snapshot of a Location for track drawing. The no-argument form builds an invalid marker with a
 * null point, speed -1 and zero accuracy.
 */
package com.zallalix.boatbeacon;

import android.location.Location;

import com.google.android.maps.GeoPoint;

public class CachedLocation
{
	public final boolean valid;
	public final GeoPoint geoPoint;
	public final int speed;
	public final float accuracy;
	public final String provider;
	
	public CachedLocation()
	{
		this.valid = false;
		this.geoPoint = null;
		this.speed = -1;
		this.accuracy = 0;
		this.provider = null;
	}
	
	public CachedLocation(Location location)
	{
		this.valid = Utils.isValidLocation(location);
		this.geoPoint = this.valid ? Utils.getGeoPoint(location) : null;
		// Speed is floored to a whole number, so 3.7 becomes 3. Speed, accuracy and provider are
		// copied even when the location is invalid.
		this.speed = (int) Math.floor(location.getSpeed());
		this.accuracy = location.getAccuracy();
		this.provider = location.getProvider();
	}
}
