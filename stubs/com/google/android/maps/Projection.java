// Stand-in for the Google Maps v1 add-on: Projection between GeoPoints and MapView pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);
	GeoPoint fromPixels(int x, int y);
	float metersToEquatorPixels(float meters);
}
