package com.zallalix.boatbeacon;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.List;

/**
 * A map marker that can be dragged. While beingDragged, its position is the screen pixel
 * dragPosX/dragPosY, not the marker's stored point.
 */
public class Waypoint {
	OverlayItem marker;
	int dragPosX, dragPosY;
	boolean beingDragged;
	
	public Waypoint(GeoPoint point) {
        this.marker = new OverlayItem(point, "", "");
	}
	
	/**
	 * Builds a fresh OverlayItem at the new point and copies title, snippet and drawable from the
	 * old one. This ends the drag.
	 */
	public OverlayItem newMarker(GeoPoint point){
		//point is the new location of the marker
		//but we want to keep the drawable the same
        OverlayItem oldMarker = this.marker;
        this.marker = new OverlayItem(point, oldMarker.getTitle(), oldMarker.getSnippet());
        this.setMarkerDrawable(oldMarker.getMarker(4)); // get the same marker as it was before
        this.beingDragged = false;
		return this.marker;
	}
	
	public OverlayItem getMarker(){
		return this.marker;
	}
	
	public void setMarkerDrawable(Drawable marker) {
        this.marker.setMarker(marker);
    }

	public void setDragPos(int x, int y){
		this.dragPosX = x;
		this.dragPosY = y;
		this.beingDragged = true;
	}
	
	public GeoPoint getCurrentPos(Projection pj){
		GeoPoint point;
		//if the waypoint is being dragged we need to use the drag position, not the final stored position
		if (beingDragged){
			// Converts the drag pixels back with the current projection, so the result follows
			// pans and zooms.
			point = pj.fromPixels(this.dragPosX, this.dragPosY);
		}else{
			point = this.marker.getPoint();
		}
		return point;
	}
	
	/**
	 * Draws one straight segment per consecutive pair: 4 waypoints give 3 lines, and fewer than 2
	 * give none. Dragged points use raw screen pixels, others are projected.
	 */
	public static void paintWaylines(Canvas canvas, MapView mapview, List<Waypoint> waypointsArray){
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		
		Projection pj  = mapview.getProjection();
		Path p = new Path();
		//walk through waypoints array and draw a line between the points
		for (int i = 0; i < waypointsArray.size(); ++i){
			if (i == waypointsArray.size()-1){
				break; // stop on the last one, don't draw though as no points to cover
			}
			Point first = new Point();
			Point last = new Point();
			if (waypointsArray.get(i).beingDragged){
				first.x = waypointsArray.get(i).dragPosX;
				first.y = waypointsArray.get(i).dragPosY;
			}else{
				pj.toPixels(waypointsArray.get(i).marker.getPoint(), first);
			}
			
			if (waypointsArray.get(i+1).beingDragged){
				last.x = waypointsArray.get(i+1).dragPosX;
				last.y = waypointsArray.get(i+1).dragPosY;
			}else{
				pj.toPixels(waypointsArray.get(i+1).marker.getPoint(), last);
			}
			
			p.moveTo(first.x, first.y);
			canvas.drawLine(first.x, first.y, last.x, last.y, paint);
		}
		
	}
}
