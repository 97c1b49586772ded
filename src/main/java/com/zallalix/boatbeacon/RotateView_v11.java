package com.zallalix.boatbeacon;

import android.content.Context;
import android.view.View;

/**
 * Turns each child with setRotation.
 */
public class RotateView_v11 extends RotateView {

	public RotateView_v11(Context context) {
		super(context);
		// The children are as big as the longer side when rotating, so they pass this view's edges.
		setClipChildren(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		doMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// doMeasure's offsets centre the children on this view.
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			child.layout(-mOffsetLeft, -mOffsetTop, child.getMeasuredWidth() - mOffsetLeft, child.getMeasuredHeight() - mOffsetTop);
		}
	}

	@Override
	public void setBearing(float newBearing) {
		if (Math.abs(mBearing - newBearing) > 0.1) {
			for (int i = 0, n = getChildCount(); i < n; i++) {
				// about the child's centre, which doMeasure puts on this view's centre
				getChildAt(i).setRotation(-newBearing);
			}
			mBearing = newBearing;
			invalidate();
		}
	}
}
