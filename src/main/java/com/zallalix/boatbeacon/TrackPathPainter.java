package com.zallalix.boatbeacon;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import com.google.android.maps.Projection;

import java.util.List;

/**
 * Contract for building a track path from cached locations projected to screen pixels, drawing it,
 * clearing it and reporting whether a redraw is needed.
 */
public interface TrackPathPainter {

	 abstract Path getLastPath();
	 abstract void drawTrack(Canvas canvas);
	 abstract void updatePath(Projection pj, Rect screenRect, int color, Boolean dirty, List<CachedLocation> locationsArray, Canvas canvas );
	 abstract void clear();
	 abstract boolean needsRedraw();

}
