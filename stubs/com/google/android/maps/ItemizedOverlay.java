// Stand-in for the Google Maps v1 add-on: ItemizedOverlay, an Overlay drawing a list of OverlayItem markers.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private List<Item> mItems = new ArrayList<Item>();
	private final Point mPoint = new Point();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes a fresh copy of the items from size() and createItem(i). */
	protected final void populate() {
		List<Item> items = new ArrayList<Item>();
		for (int i = 0, n = size(); i < n; i++)
			items.add(createItem(i));
		mItems = items;
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	private Drawable markerOf(Item item) {
		Drawable d = item.getMarker(0);
		return d != null ? d : mDefaultMarker;
	}

	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker != null && marker.getBounds().contains(hitX, hitY);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// In the shadow pass this stub draws nothing and returns, unlike the add-on's
		// ItemizedOverlay, which draws a shadow of each marker in that pass.
		if (shadow)
			return;
		Projection pj = mapView.getProjection();
		for (Item item : mItems) {
			Drawable d = markerOf(item);
			if (d == null)
				continue;
			pj.toPixels(item.getPoint(), mPoint);
			canvas.save();
			canvas.translate(mPoint.x, mPoint.y);
			d.draw(canvas);
			canvas.restore();
		}
	}

	/** Finds the top-most item under the tap and hands its index to onTap(int). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection pj = mapView.getProjection();
		Point tap = pj.toPixels(p, null);
		List<Item> items = mItems;
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			Point at = pj.toPixels(item.getPoint(), null);
			if (hitTest(item, markerOf(item), tap.x - at.x, tap.y - at.y))
				return onTap(i);
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
