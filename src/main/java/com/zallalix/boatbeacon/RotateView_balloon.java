/*
 * Turns itself as a whole to follow the bearing, carrying its children with it. onMeasure makes it
 * a square large enough for its biggest child, and onLayout centres each child horizontally with
 * its bottom edge on the view's middle line. Rotating about the view's default centre pivot
 * therefore swings each child around its bottom-centre point.
 */
package com.zallalix.boatbeacon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class RotateView_balloon extends RotateView
{
	
	public RotateView_balloon(Context context) {
		super(context);
		// Unclipped so turned children can draw outside the square.
		setClipChildren(false);
		setBackgroundColor(Color.TRANSPARENT);
	}

	
	@Override
    protected void onLayout( boolean changed, int l, int t, int r, int b ) {
        int w = getWidth();
        int h = getHeight();
        if(mLog) {
        	EPLog.i(TAG, "onLayout - " + String.valueOf(w) + " by " + String.valueOf(h));
        }
        for(int i=0, n=getChildCount(); i<n; i++) {
            View child = getChildAt(i);
            
			int measureWidth = child.getMeasuredWidth();
			int measureHeight = child.getMeasuredHeight();
			// Example: a 300x300 view and a 100x150 child give left 100, top 0 and bottom 150,
			// which is the view's centre line.
			int childLeft = (w - measureWidth) / 2;
			int childTop = h / 2 - measureHeight;
            child.layout(childLeft,childTop,childLeft+measureWidth,childTop+measureHeight);
            
        	if(mLog) {
        		EPLog.i(TAG, "onLayout of child " + child.getClass().getName() + " " + String.valueOf(i) + " : " + String.valueOf(child.getLeft()) + ", " + String.valueOf(child.getTop()) 
        				+ " , " + String.valueOf(child.getRight()) + " , " + String.valueOf(child.getBottom()));
        	}
    	}
    }

	@Override
	void logMeasureSpec(String prefix, int measureSpec) {
		if(mLog) {
			EPLog.i("logMeasureSpec", prefix  + " - " + MeasureSpec.toString(measureSpec) + " " + String.valueOf(MeasureSpec.getSize(measureSpec)));
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w;
		int h;
		int maxHeight = 0;
		int maxWidth = 0;
		int maxDimension = 0;
        for(int i=0, n=getChildCount(); i<n; i++) {
            View child = getChildAt(i);
			// Each child is capped at 800 pixels each way; the incoming specs are not read.
			child.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST),
			              MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST));
			w = getChildAt(i).getMeasuredWidth();
			h = getChildAt(i).getMeasuredHeight();
			if(w > maxWidth) {
				maxWidth= w;
			}
			if(h > maxHeight) {
				maxHeight = h;
			}
    	}
        // The larger of the widest width and the tallest height sets both sides: children of
        // 120x80 and 60x200 give a 200x200 square.
        if(maxHeight > maxWidth) {
        	maxDimension = maxHeight;
        }
        else {
        	maxDimension = maxWidth;
        }
		setMeasuredDimension(maxDimension,maxDimension); // size needed to represent the contents in this view.
	}
	
	@Override
	@SuppressLint("NewApi")
	public void setBearing(float newBearing) {
		// Turns the whole view. mBearing is updated only when the view turns, so small steps build
		// up until together they pass the threshold.
		if (Math.abs(mBearing - newBearing) > 0.1){
			setRotation(-newBearing);
			mBearing = newBearing;
			invalidate();
		}
	}
}
