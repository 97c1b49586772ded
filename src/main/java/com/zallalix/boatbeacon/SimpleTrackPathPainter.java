/*
 * SimpleTrackPathPainter turns a list of cached fixes into an android Path in screen pixels and
 * strokes it. updatePath rebuilds the path from the projection and keeps the point count and the
 * geo positions of the screen corners as its cache key; drawTrack then strokes that stored path.
 * mNeedsRedraw is set by updatePath and clear and reset by drawTrack, so a caller can ask
 * needsRedraw to decide whether to redraw. Call updatePath before drawTrack, or the previous path
 * is drawn.
 */
package com.zallalix.boatbeacon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;

import java.util.List;

/**
 * Paints a track as one Path. An invalid point (a segment split) lifts the pen, and segments
 * wholly outside the screen are skipped. The path is rebuilt only when the points or the view
 * changed.
 */
public class SimpleTrackPathPainter implements TrackPathPainter {
	private final Path mPath = new Path();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point mPoint = new Point();
	/**
	 * -1 can never equal a list size, so the first updatePath call, and the first one after clear,
	 * always rebuilds.
	 */
	private int mLastCount = -1;
	private GeoPoint mLastTopLeft = null;
	private GeoPoint mLastBottomRight = null;
	private boolean mNeedsRedraw = false;

	public SimpleTrackPathPainter() {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public Path getLastPath() {
		return mPath;
	}

	public void drawTrack(Canvas canvas) {
		canvas.drawPath(mPath, mPaint);
		mNeedsRedraw = false;
	}

	public void updatePath(Projection pj, Rect screenRect, int color, Boolean dirty, List<CachedLocation> locationsArray, Canvas canvas) {
		mPaint.setColor(color);
		GeoPoint topLeft = pj.fromPixels(screenRect.left, screenRect.top);
		GeoPoint bottomRight = pj.fromPixels(screenRect.right, screenRect.bottom);
		// A pan or zoom moves the corners' geo positions and so forces a rebuild. A list of the
		// same length with other points is rebuilt only when dirty is true.
		if (!dirty && locationsArray.size() == mLastCount && samePoint(topLeft, mLastTopLeft) && samePoint(bottomRight, mLastBottomRight))
			return;
		mLastCount = locationsArray.size();
		mLastTopLeft = topLeft;
		mLastBottomRight = bottomRight;

		// rewind empties the path but keeps its internal storage for reuse.
		mPath.rewind();
		boolean penDown = false;
		int lastX = 0, lastY = 0;
		for (CachedLocation location : locationsArray) {
			if (!location.valid) {
				penDown = false;
				continue;
			}
			pj.toPixels(location.geoPoint, mPoint);
			// The segment's bounding box is widened by 1 so that a vertical or horizontal segment
			// still has area: (10,5) to (10,50) tests the box 10..11 by 5..51.
			if (penDown && screenRect.intersects(Math.min(lastX, mPoint.x), Math.min(lastY, mPoint.y),
					Math.max(lastX, mPoint.x) + 1, Math.max(lastY, mPoint.y) + 1)) {
				mPath.lineTo(mPoint.x, mPoint.y);
			} else {
				// Starts a new subpath here, so the next visible segment can still draw from this
				// point even when this one was skipped.
				mPath.moveTo(mPoint.x, mPoint.y);
			}
			penDown = true;
			lastX = mPoint.x;
			lastY = mPoint.y;
		}
		mNeedsRedraw = true;
	}

	public void clear() {
		mPath.rewind();
		mLastCount = -1;
		mNeedsRedraw = true;
	}

	public boolean needsRedraw() {
		return mNeedsRedraw;
	}

	/**
	 * A null corner never matches, so a missing cache entry always counts as a change.
	 */
	private static boolean samePoint(GeoPoint a, GeoPoint b) {
		return a != null && b != null && a.getLatitudeE6() == b.getLatitudeE6() && a.getLongitudeE6() == b.getLongitudeE6();
	}
}
