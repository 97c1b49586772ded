/*
 * Shows a two-point ruler on the map as draggable start and end markers, and fills three text
 * views with their positions and the rhumb-line distance and bearing between them. waypointsArray
 * keeps the two Waypoint objects in a fixed order, while items holds their current markers for the
 * ItemizedOverlay and changes as markers are replaced during a drag. onTouchEvent hit-tests a
 * press, tracks the move with a floating drag image and WaylinesView, and on release drops a new
 * marker at the final point. The reverse button only swaps which waypoint counts as the start.
 */
package com.zallalix.boatbeacon;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.readystatesoftware.maps.TapControlledMapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RulerOverlay extends ItemizedOverlay<OverlayItem> {
	static final String TAG = "RulerOverlay";
	private List<OverlayItem> items = new ArrayList<OverlayItem>(); //these are current positions of markers.
	private Drawable marker = null;
	private ImageView dragImage = null;
	private int xDragImageOffset = 0;
	private int yDragImageOffset = 0;
	private int xDragTouchOffset = 0;
	private int yDragTouchOffset = 0;
	private List<Waypoint> waypointsArray = new ArrayList<Waypoint>();  //these are registration of which waypoint this or that marker is actually tied to.
	/**
	 * Non-null only between a press on a marker and its release; draw and onTouchEvent both use it
	 * as the drag flag.
	 */
	private Waypoint waypointBeingMoved = null;
	/**
	 * When true, index 1 of waypointsArray is the start and index 0 the end, for the drawables,
	 * texts and getters alike.
	 */
	private boolean rulerIsReversed = false;
	private TapControlledMapView theMapView;
	private Activity theParentActivity;
	private WaylinesView theWaylinesView;
	private RotateView theRotateView;
	private Drawable startDrawable;
	private Drawable endDrawable;
	/**
	 * Half the start drawable's height, used to shift touches for hit testing.
	 */
	int drawableOffsetY;
	private TextView rulerStartPosText;
	private TextView rulerEndPosText;
	private TextView rulerDistanceAndBearingText;
	public RulerOverlay(Activity parentActivity, RotateView rotateView, TapControlledMapView mapView, WaylinesView waylinesView, Drawable marker, GeoPoint pStart, GeoPoint pEnd) {
		super(marker);
		
		this.marker = marker;
		theMapView = mapView;
		theParentActivity = parentActivity;
		theWaylinesView = waylinesView;
		theRotateView = rotateView;
		
		startDrawable = parentActivity.getResources().getDrawable(R.drawable.ruler_marker_start);
		endDrawable = parentActivity.getResources().getDrawable(R.drawable.ruler_marker_end);
		drawableOffsetY = startDrawable.getIntrinsicHeight() / 2;
		// Bounds are centred on the point, unlike the center-bottom bounds that boundCenterBottom
		// gives the base marker.
		startDrawable.setBounds(-startDrawable.getIntrinsicWidth()/2, 
				-startDrawable.getIntrinsicHeight()/2, startDrawable.getIntrinsicWidth()/2, 
				startDrawable.getIntrinsicHeight()/2);
		endDrawable.setBounds(-endDrawable.getIntrinsicWidth()/2, 
				-endDrawable.getIntrinsicHeight()/2, endDrawable.getIntrinsicWidth()/2, 
				endDrawable.getIntrinsicHeight()/2);

			
		waypointBeingMoved = null;
		dragImage = (ImageView) parentActivity.findViewById(R.id.drag);
		
		// Add our waypoints to the overlay
		Waypoint newWaypoint = new Waypoint(pStart);
		items.add(newWaypoint.marker);
		newWaypoint.setMarkerDrawable(startDrawable);
		waypointsArray.add(newWaypoint);
		newWaypoint = new Waypoint(pEnd);
		items.add(newWaypoint.marker);
		newWaypoint.setMarkerDrawable(endDrawable);
		waypointsArray.add(newWaypoint);
		
		theWaylinesView.setup(mapView, waypointsArray);
		
		// populate must follow every change to items so ItemizedOverlay re-reads size and
		// createItem.
		populate();
		
		// These put the drag image's bottom centre on the target point: half its width across and
		// its full height up.
		xDragImageOffset = dragImage.getDrawable().getIntrinsicWidth()/2;
		yDragImageOffset = dragImage.getDrawable().getIntrinsicHeight();
				
		rulerStartPosText = 		(TextView) parentActivity.findViewById(R.id.ruler_start_pos);
		rulerEndPosText = 		(TextView) parentActivity.findViewById(R.id.ruler_end_pos);
		rulerDistanceAndBearingText = (TextView) parentActivity.findViewById(R.id.ruler_distance_and_bearing);
		
		refreshRulerTexts();
		setupRulerButtonHandlers();
		
	}
	
	private void setupRulerButtonHandlers() {
		ImageButton reverseRulerButton = (ImageButton) theParentActivity.findViewById(R.id.reverse_ruler_button);
		reverseRulerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onReverseRulerButton();
			}});
	}

	private void onReverseRulerButton() {
		// Only the drawables and texts change; neither waypoint is moved.
		rulerIsReversed = !rulerIsReversed;
		if(rulerIsReversed) {
			waypointsArray.get(1).setMarkerDrawable(startDrawable);
			waypointsArray.get(0).setMarkerDrawable(endDrawable);
		}
		else {
			waypointsArray.get(0).setMarkerDrawable(startDrawable);
			waypointsArray.get(1).setMarkerDrawable(endDrawable);			
		}
		refreshRulerTexts();
	}

	
	private void refreshRulerTexts() {
    	Waypoint wpStart = null;
    	Waypoint wpEnd = null;
		if(rulerIsReversed) {
			wpStart = waypointsArray.get(1);
			wpEnd = waypointsArray.get(0);
		}
		else {
			wpStart = waypointsArray.get(0);
			wpEnd = waypointsArray.get(1);
		}
		Projection projectionNow = theMapView.getProjection();
		GeoPoint geoPointStart = wpStart.getCurrentPos(projectionNow);
		GeoPoint geoPointEnd = wpEnd.getCurrentPos(projectionNow);
		Location locStart = Utils.locationFromGeoPoint(geoPointStart);
		Location locEnd = Utils.locationFromGeoPoint(geoPointEnd);
    	float distanceNM = (float)(Utils.distanceOnRhumbLine(locStart, locEnd) / 1852.0); // meters to nautical miles
        float initialBearing = Utils.initialBearingOnRhumbLine(locStart, locEnd);
        // Normalises the bearing to 0-360: -45 becomes 315, so a 3704 m leg reads 2.0NM at 315°T.
        if(initialBearing < 0) {
        	initialBearing += 360;
        }
		rulerStartPosText.setText(Utils.positionText(locStart));
		rulerEndPosText.setText(Utils.positionText(locEnd));
		// Locale.US keeps a dot as the decimal separator whatever the device locale.
		rulerDistanceAndBearingText.setText(String.format(Locale.US, "%.1fNM at %.0f\u00b0T", distanceNM, initialBearing));

	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return(items.get(i));
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView,
							   boolean shadow) {

		if(waypointBeingMoved == null) {  // if one of the waypoints is being moved, we don't draw lines now
			Waypoint.paintWaylines(canvas, mapView, waypointsArray);
		}
		// Sets the shared marker's bounds to center-bottom, which are the bounds hitTest checks in
		// onTouchEvent.
		boundCenterBottom(marker);
		super.draw(canvas, mapView, false);
	
	}

	@Override
	public int size() {
		return(items.size());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		final int action=event.getAction();
		final int x=(int)event.getX();
		final int y=(int)event.getY();
		boolean result=false;

		if (action==MotionEvent.ACTION_DOWN) {
			// Which marker got pushed?
			for (OverlayItem item: items) {
				// toPixels fills markerAnchor with the item's position in map-view pixels.
				Point markerAnchor=new Point(0,0);
				mapView.getProjection().toPixels(item.getPoint(), markerAnchor);
				// Subtracting drawableOffsetY moves the touch down by half the start drawable's
				// height, mapping its centred area onto the bottom-anchored marker bounds; the
				// first hit wins.
				if (hitTest(item, marker, x-markerAnchor.x, y-markerAnchor.y - drawableOffsetY /*Offset due to drawable anchor being center bottom*/ )) {
					result=true;
					waypointBeingMoved = waypointFromMarker(item);
					// The map view stays flagged for the whole drag and is cleared on release.
					theMapView.setRulerDragBeingHandled(true);
					populate();
					// Set the dragged image to visible and then tell it where it is.
					xDragTouchOffset=0;
					yDragTouchOffset=0;
					dragImage.setVisibility(View.VISIBLE);
					setDragImagePosition(markerAnchor.x, markerAnchor.y);
					theWaylinesView.setVisibility(View.VISIBLE);
					theWaylinesView.invalidate();
					xDragTouchOffset=x-markerAnchor.x;
					yDragTouchOffset=y-markerAnchor.y;
					break;
				}
			}
		}
		else if(action==MotionEvent.ACTION_MOVE && waypointBeingMoved != null) {
			EPLog.d(TAG, "RulerOverlay() - handling ACTION_MOVE");
			// The waypoint's current marker is swapped for one built at the drag point, and
			// subtracting the saved offset keeps the anchor at its first distance from the finger.
			items.remove(waypointBeingMoved.getMarker());
			GeoPoint dragPoint = mapView.getProjection().fromPixels(
				x-xDragTouchOffset,
				y-yDragTouchOffset
		  );
			OverlayItem newItem = waypointBeingMoved.newMarker(dragPoint);	
			items.add(newItem);
			populate();
			// Given the raw touch point; setDragImagePosition subtracts the touch offset, so the
			// image follows the anchor, not the finger.
			setDragImagePosition(x, y);
			waypointBeingMoved.setDragPos(x - xDragTouchOffset, y - yDragTouchOffset);
			theWaylinesView.invalidate();
			// The texts update live while dragging.
			refreshRulerTexts();
			result = true;
		}
		else if(action == MotionEvent.ACTION_UP) {
			// A release with no drag in progress falls through to the superclass.
			if(waypointBeingMoved != null) {
				theMapView.setRulerDragBeingHandled(false);
				items.remove(waypointBeingMoved.getMarker());
				dragImage.setVisibility(View.GONE);
				// Hiding the waylines view returns line drawing to draw, which resumes once
				// waypointBeingMoved is cleared below.
				theWaylinesView.setVisibility(View.GONE);
				// add the dragged marker back as a new marker
				GeoPoint dragPoint = mapView.getProjection().fromPixels(
					x-xDragTouchOffset,
					y-yDragTouchOffset
				);
				OverlayItem newItem = waypointBeingMoved.newMarker(dragPoint);	
				items.add(newItem);
				populate();
				waypointBeingMoved = null;
				result = true;
			}
		}

		// Events not handled above, including moves with no drag, go to ItemizedOverlay.
		if(!result) {
			result = super.onTouchEvent(event, mapView);
		}
		return (result);
	}
	
	private void setDragImagePosition(int x, int y) {
		RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)dragImage.getLayoutParams();
		// The map view is passed as the rotated view's child, so its pixel point is turned into
		// the rotated parent's coordinates before the margins are set.
		Point realXY = theRotateView.convertChildPointToParent(theMapView, new Point(x,y));
		// The margins put the image's bottom centre at the point, less the finger offset.
		lp.setMargins(realXY.x-xDragImageOffset - xDragTouchOffset,
		realXY.y-yDragImageOffset - yDragTouchOffset, 0, 0);
		dragImage.setLayoutParams(lp);
	}
	
	// Is this the Waypoint at the RulerStart (ruler start point is being actively displayed)
	private boolean waypointIsStart(OverlayItem waypointMarker) {
		boolean retVal = false;
		if(rulerIsReversed) {
			retVal = waypointMarker.equals(waypointsArray.get(1).marker);
		}
		else {
			retVal = waypointMarker.equals(waypointsArray.get(0).marker);
		}
		return retVal;
	}
	
	/**
	 * Matched with equals; returns null when no waypoint holds that marker.
	 */
	private Waypoint waypointFromMarker(OverlayItem marker) {
		Waypoint retVal = null;
		for(Waypoint waypoint: waypointsArray) {
			if(marker.equals(waypoint.marker)) {
				retVal = waypoint;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Reads the position through the current projection and follows the reversal flag.
	 */
	public GeoPoint getRulerStartPoint() {
		GeoPoint retVal = null;
		Projection projection= theMapView.getProjection();
		if(rulerIsReversed) {
			retVal = waypointsArray.get(1).getCurrentPos(projection);
		}
		else {
			retVal = waypointsArray.get(0).getCurrentPos(projection);
		}
		return retVal;
	}
	public GeoPoint getRulerEndPoint(){
		GeoPoint retVal = null;
		Projection projection= theMapView.getProjection();
		if(rulerIsReversed) {
			retVal = waypointsArray.get(0).getCurrentPos(projection);
		}
		else {
			retVal = waypointsArray.get(1).getCurrentPos(projection);
		}
		return retVal;
	}
}
