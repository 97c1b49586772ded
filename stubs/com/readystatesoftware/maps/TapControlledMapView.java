// Stand-in for the map-balloons library (mapviewballoons): TapControlledMapView, a MapView that the ruler can
// stop from panning while it drags one of its markers.
package com.readystatesoftware.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

public class TapControlledMapView extends MapView {
	private boolean mRulerDragBeingHandled;

	public TapControlledMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public TapControlledMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRulerDragBeingHandled(boolean handled) {
		mRulerDragBeingHandled = handled;
	}

	@Override
	protected boolean panAllowed() {
		return !mRulerDragBeingHandled;
	}
}
