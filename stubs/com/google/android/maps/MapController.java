// Stand-in for the Google Maps v1 add-on: MapController, moves and zooms its MapView (no animation).
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}

	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}

	/** The closest zoom at which both spans (microdegrees) fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = 21;
		mMapView.setZoom(zoom);
		while (zoom > 1 && (mMapView.getLatitudeSpan() < latSpanE6 || mMapView.getLongitudeSpan() < lonSpanE6))
			mMapView.setZoom(--zoom);
	}

	public boolean zoomIn() {
		int z = mMapView.getZoomLevel();
		return mMapView.setZoom(z + 1) != z;
	}

	public boolean zoomOut() {
		int z = mMapView.getZoomLevel();
		return mMapView.setZoom(z - 1) != z;
	}
}
