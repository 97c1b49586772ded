/*
 * A View that, when map rotation and the compass are both enabled, masks its canvas to a centred
 * circle whose diameter is the shorter side of the display. onMeasure records the size it is given
 * in static fields, and onDraw uses them to centre the mask. The mask is a bitmap with a black
 * circle, drawn back onto the canvas with DST_IN, which leaves the existing content only inside
 * the circle.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class CompassMask extends View {

	public CompassMask(Context context) {
		super(context);
		mContext = context;
	}
	private Context mContext;
	
    protected void xonDraw(Canvas canvas) {
    	
    	
    	
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        
        Display display = wm.getDefaultDisplay();
        
        
        int mapw = display.getWidth(); // Deprecated
        int maph = display.getHeight(); // Deprecated

        
    	Path circlePath = new Path();
    	circlePath.addCircle(canvas.getWidth() / 2f / 2f, canvas.getHeight() / 2f / 2f, Math.min(mapw, maph) / 2f, Path.Direction.CCW);
    	canvas.clipPath(circlePath);
    	
    	super.onDraw(canvas);
    }
	
    /**
     * Static, so the size from the latest onMeasure of any instance is the one onDraw uses to
     * place the mask.
     */
    private static int mParentWidth = 0;
	private static int mParentHeight = 0;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    // Takes the spec sizes as given and reports them unchanged as the measured size.
	    mParentWidth = MeasureSpec.getSize(widthMeasureSpec);
	    mParentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int rotate = (int) Math.sqrt(mParentWidth * mParentWidth + mParentHeight * mParentHeight);

	    
	    setMeasuredDimension(mParentWidth, mParentHeight );
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	
    	// Masking happens only when both map rotation and compass display are enabled; otherwise
    	// this view draws nothing.
    	if (Prefs.getRotateMap(mContext) && Prefs.getShowCompass(mContext)) {

	    	
	        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	        
	        Display display = wm.getDefaultDisplay();
	        int mapw = display.getWidth(); // Deprecated
	        int maph = display.getHeight(); // Deprecated
	
	        int rotate = (int) Math.sqrt(mapw * mapw + maph * maph);
	
	        
	    	// mask out corners
	        Bitmap output = Bitmap.createBitmap(canvas.getWidth(), 
	                canvas.getHeight(), Bitmap.Config.ARGB_8888);
	            Canvas mcanvas = new Canvas(output);
	    
	        Paint paint = new Paint();
	        paint.setAntiAlias(true);
	        paint.setColor(Color.BLACK);
	        
	        // The circle's radius is half the shorter display side: on an 800 by 1280 display it
	        // is 400 px, centred on the canvas.
	        mcanvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, Math.min(mapw, maph) / 2, paint);
	  
	
	        // DST_IN keeps the existing canvas pixels only where the mask bitmap is opaque, so
	        // everything outside the circle is cleared.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	        // Offsetting by half the difference between the measured size and the canvas size
	        // centres the mask. When the two sizes match, the offset is zero.
	        canvas.drawBitmap(output, (mParentWidth - canvas.getWidth()) / 2, (mParentHeight - canvas.getHeight()) / 2, paint);
	
	        
    	}

    }

}
