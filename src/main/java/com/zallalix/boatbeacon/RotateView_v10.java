package com.zallalix.boatbeacon;

import android.content.Context;
import android.graphics.Canvas;

/**
 * For systems without View.setRotation: measures and lays out like RotateView_v11, but turns the
 * canvas the children are drawn on.
 */
public class RotateView_v10 extends RotateView_v11 {

	public RotateView_v10(Context context) {
		super(context);
	}

	@Override
	public void setBearing(float newBearing) {
		if (Math.abs(mBearing - newBearing) > 0.1) {
			mBearing = newBearing;
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(-mBearing, getWidth() * mPivotX, getHeight() * mPivotY);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
