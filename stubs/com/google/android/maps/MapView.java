// Stand-in for the Google Maps v1 add-on: MapView. No tiles and no network: it paints a plain sea colour, then
// its overlays, on one Web-Mercator projection (256 px world at zoom level 1, doubling per level up to 21).
// Drag pans, taps go to the overlays' onTap; child views with MapView.LayoutParams sit at their GeoPoint.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
	static final int SEA_COLOUR = 0xFFA5BFDD;
	static final double MAX_LAT = 85.05112878;
	static final double EQUATOR_METRES = 40075016.686;

	private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new MercatorProjection();
	// map centre in Mercator units: x 0..1 west to east from -180, y 0..1 north to south
	private double mCenterX = 0.5, mCenterY = 0.5;
	private int mZoom = 1;
	private ZoomControls mZoomControls;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mTap;
	private final int mTouchSlop;

	/**
	 * The apiKey argument is ignored and the context is not checked; the add-on's MapView needs a
	 * valid Maps API key to load tiles and throws when it is not created inside a MapActivity.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	/**
	 * Here too no check is made that the context is a MapActivity, unlike the add-on's MapView.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint((int) Math.round(latOf(mCenterY) * 1e6), (int) Math.round(lonOf(mCenterX) * 1e6));
	}

	public int getLatitudeSpan() {
		return mProjection.fromPixels(0, 0).getLatitudeE6() - mProjection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	public int getLongitudeSpan() {
		return (int) Math.min(360000000L, Math.round(getWidth() / worldPixels() * 360e6));
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					mController.zoomIn();
				}
			});
			mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					mController.zoomOut();
				}
			});
			addView(mZoomControls);
		} else if (!on && mZoomControls != null) {
			removeView(mZoomControls);
			mZoomControls = null;
		}
	}

	void setCenter(GeoPoint p) {
		mCenterX = mercX(p.getLongitudeE6() / 1e6);
		mCenterY = mercY(p.getLatitudeE6() / 1e6);
		moved();
	}

	int setZoom(int zoom) {
		mZoom = Math.max(1, Math.min(21, zoom));
		moved();
		return mZoom;
	}

	private void moved() {
		if (getChildCount() > 0)
			requestLayout();
		postInvalidate();
	}

	/** Whether a drag may pan the map now. */
	protected boolean panAllowed() {
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(SEA_COLOUR);
		long when = getDrawingTime();
		boolean again = false;
		for (Overlay o : mOverlays)
			again |= o.draw(canvas, this, false, when);
		if (again)
			postInvalidateDelayed(100);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || !isClickable())
			return false;
		boolean used = false;
		Overlay[] overlays = mOverlays.toArray(new Overlay[0]);
		for (int i = overlays.length - 1; i >= 0 && !used; i--)
			used = overlays[i].onTouchEvent(ev, this);
		float x = ev.getX(), y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mTap = !used;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.hypot(x - mDownX, y - mDownY) > mTouchSlop)
				mTap = false;
			if (!mTap && !used && panAllowed()) {
				double world = worldPixels();
				mCenterX = wrap(mCenterX - (x - mLastX) / world);
				mCenterY = Math.max(0, Math.min(1, mCenterY - (y - mLastY) / world));
				moved();
			}
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
			if (mTap) {
				GeoPoint p = mProjection.fromPixels((int) x, (int) y);
				for (int i = overlays.length - 1; i >= 0; i--)
					if (overlays[i].onTap(p, this))
						break;
			}
			mTap = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTap = false;
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/** Children with MapView.LayoutParams go to their point; others to the bottom centre. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				mProjection.toPixels(lp.point, p);
				p.offset(lp.x, lp.y);
				gravity = lp.alignment;
			} else {
				p.set(getWidth() / 2, getHeight());
			}
			int hg = gravity & Gravity.HORIZONTAL_GRAVITY_MASK, vg = gravity & Gravity.VERTICAL_GRAVITY_MASK;
			int left = p.x - (hg == Gravity.CENTER_HORIZONTAL ? w / 2 : hg == Gravity.RIGHT ? w : 0);
			int top = p.y - (vg == Gravity.CENTER_VERTICAL ? h / 2 : vg == Gravity.BOTTOM ? h : 0);
			child.layout(left, top, left + w, top + h);
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		public GeoPoint point;
		public int x, y;
		public int alignment;

		/** The child's alignment point is placed at point, shifted by x, y pixels. */
		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}

	private double worldPixels() {
		return 256.0 * (1 << (mZoom - 1));
	}

	private static double wrap(double x) {
		return x - Math.floor(x);
	}

	private static double mercX(double lon) {
		return lon / 360 + 0.5;
	}

	private static double mercY(double lat) {
		double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
	}

	private static double lonOf(double x) {
		return wrap(x) * 360 - 180;
	}

	private static double latOf(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}

	/** Always follows the view's current centre, zoom and size. */
	private class MercatorProjection implements Projection {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double world = worldPixels();
			// the copy of the point nearest the centre, so a point across the date line is not a world away
			double dx = mercX(in.getLongitudeE6() / 1e6) - mCenterX;
			dx -= Math.floor(dx + 0.5);
			out.x = (int) Math.round(dx * world + getWidth() / 2.0);
			out.y = (int) Math.round((mercY(in.getLatitudeE6() / 1e6) - mCenterY) * world + getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double world = worldPixels();
			double mx = mCenterX + (x - getWidth() / 2.0) / world;
			double my = mCenterY + (y - getHeight() / 2.0) / world;
			return new GeoPoint((int) Math.round(latOf(my) * 1e6), (int) Math.round(lonOf(mx) * 1e6));
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters * worldPixels() / EQUATOR_METRES);
		}
	}
}
