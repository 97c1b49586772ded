/*
 * Rotates each child except the compass mask in place while this view itself stays still, so the
 * mask stays fixed. onMeasure sizes the view from its parent's spec and lets children be at most
 * that size, onLayout places them at the negated offsets, and setBearing rotates the children and
 * records the bearing.
 */
package com.zallalix.boatbeacon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class RotateViewMasked extends RotateView
{	
	static final String TAG = "RotateViewMasked";
	private Context mContext = null;

	public RotateViewMasked(Context context) {
		super(context);
		// Unclipped so rotated children can draw past this view's bounds.
		setClipChildren(false);
		setBackgroundColor(Color.TRANSPARENT);
		mContext = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w;
		int h;
		int widthSize;
		int heightSize;
        int wSpec;
        int hSpec;

        widthSize = this.getSuggestedMinimumWidth();
        heightSize = this.getSuggestedMinimumHeight();
        // getDefaultSize yields the spec size for AT_MOST and EXACTLY and the suggested minimum
        // for UNSPECIFIED.
        widthSize = getDefaultSize(widthSize, widthMeasureSpec);
        heightSize = getDefaultSize(heightSize, heightMeasureSpec);
        w = widthSize;
        h = heightSize;

        mMinDimension = Math.min(w, h);
        
        if(mLog) {
        	EPLog.i(TAG, "onMeasure - " + String.valueOf(w) + ", " + String.valueOf(h));
        	logMeasureSpec("width", widthMeasureSpec);
        	logMeasureSpec("height", heightMeasureSpec);
        }
        
        wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);

        int N = this.getChildCount();
        for (int i=0; i<N; i++) {
            View child = getChildAt(i);
            // Measured directly rather than through measureChild, so this view's padding and the
            // child's layout params are not applied.
            child.measure(wSpec, hSpec);
        }
        
        // Both offsets are zero because w and h equal the measured sizes, which puts each child at
        // the top-left corner in onLayout.
        mOffsetLeft = (w - widthSize) / 2;
        mOffsetTop = (h - heightSize) / 2;
        mMinDimension = Math.min(w, h);
        // size needed to represent the contents in this view.
        setMeasuredDimension(w, h);
		
	}

	@Override
    protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		for(int i=0, n=getChildCount(); i<n; i++) {
			View child = getChildAt(i);

			int measureWidth = child.getMeasuredWidth();
			int measureHeight = child.getMeasuredHeight();
			int childLeft = -mOffsetLeft;
			int childTop = -mOffsetTop;
			child.layout(childLeft, childTop, 
			               childLeft + measureWidth, 
			               childTop + measureHeight);
			
			if(mLog) {
				EPLog.i(TAG, "onLayout of child " + String.valueOf(i) + " : " + String.valueOf(child.getLeft()) + ", " + String.valueOf(child.getTop()) 
					  + " , " + String.valueOf(child.getRight()) + " , " + String.valueOf(child.getBottom())
					  + " with offset " + String.valueOf(mOffsetLeft) + ", " + String.valueOf(mOffsetTop));
			}
		}

    }
	
	@Override
	@SuppressLint("NewApi")
	public void setBearing(float newBearing) {
		// Changes of 0.1 degree or less are ignored without updating mBearing, so small steps add
		// up until they pass the threshold.
		if (Math.abs(mBearing - newBearing) > 0.1){
			int n = this.getChildCount();
			for(int i=0; i<n; i++) {
				// The mask is matched by comparing class name text, so only an exact CompassMask
				// instance is skipped.
				View child = getChildAt(i);
				// the compass mask itself is never rotated
				if(!child.getClass().toString().equalsIgnoreCase(CompassMask.class.toString())) {
					// Each child turns about its own pivot, by default its centre.
					child.setRotation(-newBearing);
				}
			}
			mBearing = newBearing;
			invalidate();
		}
	}
}
