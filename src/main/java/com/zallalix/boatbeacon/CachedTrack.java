/*
 * Collects track points. addLocation puts filtered points into a bounded, fair pending queue, and
 * getNewLocations moves them into the points list while holding a lock on that list. Invalid
 * CachedLocation entries from addSegmentSplit go through the same queue and mark breaks between
 * segments.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class CachedTrack
{
	private final List<CachedLocation> points;
	private final BlockingQueue<CachedLocation> pendingPoints;
	public static final float MINIMUM_DELTA_METERS = 10;
	public static final int MAX_DISPLAYED_TRACK_POINTS = 10000; // capacity of the pending queue
	private Location mLastLocation = null;
	
	public CachedTrack(Context context)
	{
		this.points = new ArrayList<CachedLocation >(1024);
		this.pendingPoints = new ArrayBlockingQueue<CachedLocation>(MAX_DISPLAYED_TRACK_POINTS, true);
	}
	
	public void addLocation(Location location)
	{
		// A point is kept when there is no earlier kept point or when it lies 10 m or more from
		// it. For example, a point 8 m from the last kept one is skipped, and one 12 m away is
		// queued.
		if (mLastLocation == null || !(Utils.distanceOnRhumbLine(mLastLocation, location) < MINIMUM_DELTA_METERS)) {
	    	if (!this.pendingPoints.offer(new CachedLocation(location))) // <-- pending size = 10,000 
	    	{
	    		Log.e("Track", "Unable to add pending points");
	    	} else {
	    	    // Only a queued point becomes the reference, so distances are always measured from
	    	    // the last point actually kept.
	    	    mLastLocation = location;
	    	}
		} 
	}
	
	public int getNumLocations()
	{
		synchronized (this.points)
		{
			return this.points.size() + this.pendingPoints.size();
		}
	}
	
	public void addSegmentSplit()
	{
    	if (!this.pendingPoints.offer(new CachedLocation()))
    	{
    		Log.e("Track", "Unable to add pending points");
    	}
	}
	
	public int getNewLocations()
	{
		synchronized (this.points)
		{
			// drainTo moves all pending points at once and returns how many, under the same lock
			// that clearPoints takes.
			int newPoints = this.pendingPoints.drainTo(this.points);
			return newPoints;
		}
	}

	public void clearPoints()
	{
		synchronized (this.getPoints())
		{
			this.getPoints().clear();
			this.pendingPoints.clear();
		}
	}

	public List<CachedLocation> getPoints() {
		return points;
	}

}
