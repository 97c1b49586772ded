/*
 * Provides the base for a view group that rotates its children to follow a bearing, with a factory
 * that picks a concrete subclass by API level, screen layout, device and a preference. build and
 * canRotate both set the shared static sCanRotate from the platform level. Subclasses implement
 * setBearing and read mBearing, mPivotX and mPivotY, which the two point converters also use to
 * map coordinates between a rotated child and this view. doMeasure fills mMinDimension and the
 * offsets for subclasses that reuse it, and deviceMustMaskRotate feeds both build and
 * deviceShouldMaskRotate.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public abstract class RotateView extends ViewGroup {
	static final String TAG = "RotateView";
	public static final float SQ2 = 1.41421356f;
	public static final double M_PI = 3.141592653589793;
	/**
	 * Rotation relies on View.setRotation, which the platform offers from API level 11; below it,
	 * build returns no foreground layer and a RotateView_v10 background layer.
	 */
	public static int MIN_ROTATE_SDK = 11;
	/**
	 * Shared by every instance and rewritten on each build or canRotate call.
	 */
	public static boolean sCanRotate = false;
	
	/**
	 * Degrees; the subclasses here apply it as setRotation(-bearing), so content turns opposite to
	 * the bearing.
	 */
	protected float mBearing = 0;
	/**
	 * Pivot as fractions of width and height, 0.5 meaning centre; both converters apply it to this
	 * view and to the child alike.
	 */
	protected float mPivotX = 0.5f;
	protected float mPivotY = 0.5f;
	/**
	 * Set during measurement to the smaller side; the offsets are how far a larger child reaches
	 * past this view's left and top.
	 */
	int mMinDimension = 0;
	int mOffsetLeft = 0;
	int mOffsetTop = 0;
	public boolean mLog = false;

    public RotateView(Context context) {
    	super(context);
    }
    
    public abstract void setBearing(float newBearing);
    
    public static RotateView build(Context context, boolean forForegroundLayer) {
    	RotateView retVal = null;
    	// Build.VERSION.SDK holds the level as a string, so it is parsed here.
    	int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

    	sCanRotate = true;
    	if(sdkVersion < MIN_ROTATE_SDK)
    		sCanRotate = false;
    	
    	// The foreground layer needs real rotation, so on older levels none is made and the caller
    	// receives null.
    	if(forForegroundLayer) {
    		if(sdkVersion < MIN_ROTATE_SDK)
    			retVal = null;
    		else
    			retVal = new RotateView_balloon(context);
    	}
    	else {
        	if(sdkVersion < MIN_ROTATE_SDK)
        		retVal = new RotateView_v10(context);
        	else {
        		// Masking is forced for matching devices and screen sizes; otherwise the user
        		// preference can still ask for it.
        		if(deviceMustMaskRotate(context))
        			retVal = new RotateViewMasked(context);
        		else if(Prefs.getUseMaskForRotation(context))
        			retVal = new RotateViewMasked(context);
        		else
        			retVal = new RotateView_v11(context);
        	}    		
    	}
    	
    	return retVal;
    }

	/**
	 * convertChildPointToParent - convert coordinates onChild to their calculated absolute point onParent
	 * 
	 * @param child
	 * @param onChild
	 * @return
	 */
	Point convertChildPointToParent(View child, Point onChild) {
		// A view with another parent is only logged; the conversion still runs with its size.
		if(child.getParent() != this) {
			EPLog.e(TAG, "convertChildPointToParent - not our child");
		}
		double x = 0;
		double y = 0;
		// Shifts the point so the child's pivot is the origin, rotates it, then shifts it out by
		// this view's pivot.
		x = ((double) onChild.x) - ((double) child.getWidth()) * mPivotX;
		y = ((double) onChild.y) - ((double) child.getHeight()) * mPivotY;
		double rad = mBearing * M_PI / 180;
		// Negated so this direction undoes the bearing; convertParentPointToChild uses the
		// positive angle, so each reverses the other apart from int truncation.
		rad = -rad;
		double sn = Math.sin(rad);
		double cs = Math.cos(rad);
		// Example with bearing 90, a 200x200 child, a 100x100 parent and pivots 0.5: child
		// (200,100) becomes (100,0), rotates to (0,-100), then shifts to parent (50,-50).
		double retX = x * cs - y * sn;
		double retY = x * sn + y * cs;
		retX = retX + ((double) getWidth()) * mPivotX;
		retY = retY + ((double) getHeight()) * mPivotY;

		// The cast truncates toward zero, so a round trip can be off by a pixel.
		return new Point((int) retX, (int) retY);
	}

	Point convertParentPointToChild(View child, Point onParentPoint) {
		if(child.getParent() != this) {
			EPLog.e(TAG, "convertParentPointToChild - not our child");
		}
		double x = 0;
		double y = 0;
		// Parent (50,-50) with the same sizes as above gives (0,-100), rotates by +90 degrees to
		// (100,0), and returns child (200,100).
		x = ((double) onParentPoint.x) - ((double) getWidth()) * mPivotX;
		y = ((double) onParentPoint.y) - ((double) getHeight()) * mPivotY;
		double rad = mBearing * M_PI / 180;
		double sn = Math.sin(rad);
		double cs = Math.cos(rad);
		double retX = x * cs - y * sn;
		double retY = x * sn + y * cs;
		retX = retX + ((double) child.getWidth()) * mPivotX;
		retY = retY + ((double) child.getHeight()) * mPivotY;

		return new Point((int) retX, (int) retY);
	}
		
    public static boolean canRotate(Context context) {
    	boolean retVal = false;
    	int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

    	// Recomputes the shared flag as a side effect, by the same rule as build.
    	sCanRotate = true;
    	if(sdkVersion < MIN_ROTATE_SDK)
    		sCanRotate = false;
    	retVal = sCanRotate;
    	return retVal;
    }
    
    // deviceShouldMaskRotate - true when masking is required, or for Samsung devices with a 1080x1920 screen.
    public static boolean deviceShouldMaskRotate(Context context) {
    	boolean retVal = true;
    	if(deviceMustMaskRotate(context)) {
    		// required to be true
    	}
    	else {
    		DisplayMetrics dm = context.getResources().getDisplayMetrics();
    		String mfg = android.os.Build.MANUFACTURER;
			if((((dm.widthPixels == 1080) && (dm.heightPixels == 1920))
			  || ((dm.heightPixels == 1080) && (dm.widthPixels == 1920)))
			  && (mfg.compareToIgnoreCase("samsung") == 0)) {
				retVal = true;
			}
			else {
				retVal = false;
			}    			
    	}
		return retVal;
    }
    
    // deviceMustMaskRotate - specific devices, and large, xlarge or undefined screen sizes, always use the masked variant.
    public static boolean deviceMustMaskRotate(Context context) {
    	boolean retVal = true;
    	// screenLayout packs other flags too, so the size bits are masked out before each
    	// comparison.
    	if(    (android.os.Build.DEVICE.equalsIgnoreCase("GT-P7500"))
    			|| (android.os.Build.DEVICE.equalsIgnoreCase("grouper"))
    			|| (((context.getResources().getConfiguration().screenLayout 
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE)
                || ((context.getResources().getConfiguration().screenLayout 
                & Configuration.SCREENLAYOUT_SIZE_MASK) 
                == Configuration.SCREENLAYOUT_SIZE_XLARGE)
               || ((context.getResources().getConfiguration().screenLayout 
                & Configuration.SCREENLAYOUT_SIZE_MASK) 
                == Configuration.SCREENLAYOUT_SIZE_UNDEFINED))){
    		retVal = true;
    	}
    	else {
    		retVal = false;
    	}
    	return retVal;
    }
    
    
    // REMEMBER: Re-use of this method by any descendant must call setMeasuredDimensions somewhere.
    protected int doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       int w, h, d, n, widthSize, heightSize, wSpec, hSpec, dSpec, measure;
    	// Rotating layout applies only when both the rotate-map and show-compass preferences are
    	// on; every child is then measured as an exact square whose side is this view's longer
    	// dimension.
    	if(Prefs.getRotateMap(getContext()) && Prefs.getShowCompass(getContext())) {
	        n = getChildCount();
	        widthSize = getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
	        heightSize = getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
	        mMinDimension = Math.min(widthSize, heightSize);
	        d = 1 * Math.max(widthSize, heightSize);
	        if(mLog) {
	        	EPLog.i(TAG, "onMeasure - " + String.valueOf(widthSize) + ", " + String.valueOf(widthSize) + " -> " + String.valueOf(d));
	        	logMeasureSpec("width", widthMeasureSpec);
	        	logMeasureSpec("height", heightMeasureSpec);
	        }	 
	        dSpec = MeasureSpec.makeMeasureSpec(d, MeasureSpec.EXACTLY);
	        for(int i=0; i<n; i++) {
	            View child = getChildAt(i);
	            measureChild(child, dSpec, dSpec);
	        }
	        // Offsets centre the square over this view: a 480x800 view gives d=800,
	        // mOffsetLeft=160 and mOffsetTop=0.
	        mOffsetLeft = (d - widthSize) / 2;
	        mOffsetTop = (d - heightSize) /2;
	        // The square side is returned here and 0 on the unrotated path, so the return value
	        // shows which path ran.
	        measure = d;
    	}
    	else {
	        n = getChildCount();
	        logMeasureSpec("unrotated width", widthMeasureSpec);
	        logMeasureSpec("unrotated height", heightMeasureSpec);
	        widthSize = this.getSuggestedMinimumWidth();
	        heightSize = this.getSuggestedMinimumHeight();
	        widthSize = getDefaultSize(widthSize, widthMeasureSpec);
	        heightSize = getDefaultSize(heightSize, heightMeasureSpec);
	        w = widthSize;
	        h = heightSize;
	        // Unrotated children may be at most this view's own size.
	        wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
	        hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
	        logMeasureSpec("reduced width", wSpec);
	        logMeasureSpec("reduced height", hSpec);
	        for (int i=0; i<n; i++) {
	            View child = getChildAt(i);
	            measureChild(child, wSpec, hSpec);
	        }
	        // Both offsets come out zero, since w and h equal the measured sizes.
	        mOffsetLeft = (w - widthSize) / 2;
	        mOffsetTop = (h - heightSize) / 2;
	        mMinDimension = Math.min(w, h);
	        measure = 0;
	    }
        return measure;
    }
    
	public void setPivot(float pX, float pY) {
		mPivotX = pX;
		mPivotY = pY;
	}
    
    
	void logMeasureSpec(String prefix, int measureSpec) {
		if(mLog) {
			EPLog.i("logMeasureSpec", prefix  + " - " + MeasureSpec.toString(measureSpec) + " " + String.valueOf(MeasureSpec.getSize(measureSpec)));
		}
	}
}
