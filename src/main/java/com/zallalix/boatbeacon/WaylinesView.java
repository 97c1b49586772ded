/*
 * Custom view that draws the lines joining a route's waypoints by handing the map and list from
 * setup() to Waypoint.paintWaylines.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.maps.MapView;

import java.util.List;

public class WaylinesView extends View {
	MapView mapview;
	List<Waypoint> waypointsArray;

	public WaylinesView(Context context) {
		super(context);
	}

	public WaylinesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Must be called before the first draw, since onDraw passes these fields on unchecked.
	 */
	public void setup(MapView mapview, List<Waypoint> waypointsArray){
		this.mapview = mapview;
		this.waypointsArray = waypointsArray;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Waypoint.paintWaylines(canvas, mapview, waypointsArray);
	}
}
