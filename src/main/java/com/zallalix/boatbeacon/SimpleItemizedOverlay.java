/*
 * Keeps the ship markers shown on the map, indexed both by list position for the balloon overlay
 * base class and by ship uid for quick replace and remove. Callers add, replace or remove items by
 * uid, then call populateOverlay() so the base class re-reads the list through createItem() and
 * size(). Drawing paints an accuracy circle around the location given to setLocation(), then the
 * markers, then, outside the shadow pass, a course vector per ship when ShipOverlayItem enables
 * it. Tapping a balloon opens that ship's details.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SimpleItemizedOverlay extends
        BalloonItemizedOverlay<ShipOverlayItem> {
    private static String TAG = "SimpleItemizedOverlay";

    /**
     * List order sets the index the base class asks for in createItem(); this list and
     * m_overlayMap must hold the same items, so each mutator below updates both.
     */
    ArrayList<ShipOverlayItem> m_overlays = new ArrayList<ShipOverlayItem>();
    Map<String, ShipOverlayItem> m_overlayMap = new HashMap<String, ShipOverlayItem>();
    /**
     * Stays null until setLocation() is called, and while null no accuracy circle is drawn.
     */
    Location mLocation = null;
    Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mVectorPaint = new Paint();

    public SimpleItemizedOverlay(Drawable defaultMarker, MapView mapView, Context context) {
        super(boundCenter(defaultMarker), mapView, context);
        // Populating with the empty list gives the base class a valid item count before the first
        // draw.
        populate();
        ShipOverlayItem.setUpVectorPaint(mVectorPaint);
    }
    
    public void replaceOverlayItem(ShipOverlayItem overlay){
        //get the old overlay
        ShipOverlayItem oldOverlay = m_overlayMap.get(overlay.mShip.mUid);
        m_overlays.remove(oldOverlay);
        m_overlayMap.remove(overlay.mShip.mUid);
        addOverlayItem(overlay);
    }

    public void addOverlayItem(ShipOverlayItem overlay) {
        // Adding a second item with an existing uid leaves both in the list but only the newer one
        // in the map; replaceOverlayItem() avoids that.
        m_overlays.add(overlay);
        m_overlayMap.put(overlay.mShip.mUid, overlay);
    }

    public void removeOverlayItem(String uid) {
        ShipOverlayItem overlay = m_overlayMap.get(uid);
        EPLog.d(TAG, "removeOverlayItem() called");
        // The balloon is hidden only when the focused ship has this uid, compared ignoring case,
        // so it is not left open over a removed item.
        if (this.currentFocusedItem != null) {
            if (this.currentFocusedItem.mShip.mUid.equalsIgnoreCase(uid)) {
                this.hideBalloon();
            }
        }
        m_overlays.remove(overlay);
        m_overlayMap.remove(uid);
    }

    public void clearOverlays() {
        EPLog.d(TAG, "clearOverlays() called");
        // Bitmaps are recycled before the collections are cleared; unlike removeOverlays(), this
        // does not call populate().
        for (ShipOverlayItem ol : m_overlays){
            ol.recycleBitmap();
        }
        m_overlays.clear();
        m_overlayMap.clear();
    }
    
    Map<String, ShipOverlayItem> getOverlayMap(){
        return m_overlayMap;
    }

    public void populateOverlay() {
        EPLog.d(TAG, "populateOverlay() called");
        populate();
    }

    public void removeOverlays() {
        EPLog.d(TAG, "removeOverlays() called");
        m_overlays.clear();
        m_overlayMap.clear();
        // Populating after clearing tells the base class the item count is now zero.
        populate();
    }

    public boolean hasOverlayItem(ShipOverlayItem overlay) {
        return (m_overlays.contains(overlay));
    }

    public ShipOverlayItem getItem(String uid) {
        ShipOverlayItem item = m_overlayMap.get(uid);
        return item;
    }

    @Override
    protected ShipOverlayItem createItem(int i) {
        // Index i comes from the base class and ranges over 0 to size()-1 as of the last
        // populate().
        ShipOverlayItem item = m_overlays.get(i);
        return item;
    }

    public int size() {
        int size = m_overlays.size();
        return size;
    }

    /**
     * Called when the balloon of an item is tapped; shows the details of that ship.
     */
    @Override
    protected boolean onBalloonTap(int index, ShipOverlayItem item) {
        item.showDetails();
        return (true);
    }

    @Override
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        drawUncertaintyCircle(canvas);
        // Markers are always drawn with shadow false, so the circle and markers are painted on
        // both passes, while the vectors below are skipped on the shadow pass.
        super.draw(canvas, mapView, false);
        
        if (shadow)
            return true;
        //draw a vector for each ship here
        Projection pj = mapView.getProjection();
        // One Projection is fetched per frame and shared by every ship's vector.
        if (ShipOverlayItem.drawVectorAsOverlay){
            for (ShipOverlayItem ol : m_overlays){
                ol.drawVector(canvas, mapView, mVectorPaint, pj);
            }
        }

        return true;
    }
    
    private void drawUncertaintyCircle(Canvas canvas){
        if (mLocation == null)
            return;
        float r = mLocation.getAccuracy();

        Projection pj = getMapView().getProjection();
        Point mapCenterPixels = new Point();
        pj.toPixels(Utils.geoPointfromLocation(mLocation), mapCenterPixels);
        // metersToEquatorPixels holds only at the equator, so dividing by cos(latitude) widens it
        // for the map projection; for example 50 m accuracy at 60 degrees latitude gives twice the
        // equator pixel radius.
        double radiusinpixels = pj.metersToEquatorPixels(r)
                * (1 / Math.cos(Math.toRadians(mLocation
                        .getLatitude())));
        // An accuracy of 0 gives radius 0, and nothing is drawn.
        if (radiusinpixels > 0) {
            //paint inside the circle
            mCirclePaint.setColor(0x186666FF);
            mCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);

            canvas.drawCircle(mapCenterPixels.x, mapCenterPixels.y,
                    (float) radiusinpixels, mCirclePaint);

            mCirclePaint.setColor(0xFF6666FF);
            mCirclePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(mapCenterPixels.x, mapCenterPixels.y,
                    (float) radiusinpixels, mCirclePaint);

        }
    }
    
    public void setLocation(Location loc){
        mLocation = loc;
    }

}
