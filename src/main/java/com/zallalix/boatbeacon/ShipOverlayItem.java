/*
 * Builds the map marker for one ship and serves its position, flashing and course line to the map.
 * buildMarker takes the ship's shape bitmap from a per-resource cache and a square canvas from a
 * shared pool. It draws the shape scaled, rotated by bearing, tinted and faded, then wraps it in a
 * drawable centred on the point. getShipVector, called from buildMarker, stores the
 * predicted-position offset that drawVector adds to the point cached by getPoint, so drawVector
 * draws nothing until both have run. recycleBitmap and getRecycledBitmap hand canvases between
 * items, and pruneRecycler trims the pool.
 */
package com.zallalix.boatbeacon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

/**
 * Map overlay item drawing a rotated ship icon, optionally with its
 * course vector.
 */
public class ShipOverlayItem extends OverlayItem{
	
	private static String TAG = "ShipOverlayItem";

	/**
	 * The overrides return these fields rather than the base class's values, so upgrade can change
	 * title, snippet and point after construction.
	 */
	String mOurTitle, mOurSnippet;
	GeoPoint mOurPoint;
	
	private Context mContext;
	public ShipAnnotation mShip;
	
	/**
	 * Set at build time, so mVector's pixel length reflects the zoom when buildMarker ran.
	 */
	private Projection mProjection;
	
	Paint mShipPaint;
	
	// decoded ship shape bitmaps, keyed by resource id
	private static SparseArray<Bitmap> sShipBitmapCache = new SparseArray<Bitmap>();

	// pool of reusable square canvas bitmaps, matched by width
	static ArrayList<Bitmap> mRecycler = new ArrayList<Bitmap>();
	
	/**
	 * getPoint's cached point and the time it was taken; drawVector also starts its line here.
	 */
	private GeoPoint mSavedPoint = null;
	private long mPointTime = 0;
	
	// static
	private static Bitmap sFlagBitmap = null;

	/**
	 * Both are null for a stationary ship; drawVector returns early when mVectorPoint is null.
	 */
	Point mVector;
	GeoPoint mVectorPoint;
	
	/**
	 * Microdegree offset from the ship's position to its predicted position, so drawVector can
	 * move the line with the cached, possibly animated, point.
	 */
	int mVectorOffsetLatE6;
	int mVectorOffsetLongE6;
	
	boolean logMarkerSize = false;

	// alpha applied to the ship icon and its vector
	int mAlpha;
	
	// reused by drawVector to avoid allocating points on every draw
	Point vp1 = new Point();
	Point vp2 = new Point();
	
	/**
	 * Owned by this item until recycleBitmap puts it back in the pool.
	 */
	Bitmap mCanvasBitmap;
	
	/**
	 * When true, buildMarker sizes the canvas for the icon alone and the course line is drawn by
	 * drawVector; when false, it is painted into the bitmap.
	 */
	static boolean drawVectorAsOverlay = true;

	static int sCollisionAlpha[] = {255, 128, 0x14};
	
	/**
	 * Each flash phase lasts 200 ms, so one cycle through the three alphas takes 600 ms; the clock
	 * is shared, so all flashing ships pulse in step.
	 */
	static long sCollisionClockStart = System.currentTimeMillis();
	static long sCollisionFLashPhaseLength = 200;
	
	public ShipOverlayItem(Context context, GeoPoint point, String title,
			String snippet, ShipAnnotation annotation, Projection projection) {
		super(point, title, snippet);
		mOurTitle = title;
		mOurSnippet = snippet;
		mOurPoint = point;
		mShipPaint = new Paint();
		mContext = context;
		mShip = annotation;
		mProjection = projection;
		
		// Decoded once and shared by all items; setting inDensity makes BitmapFactory treat the
		// image as default density and scale it to the screen's.
		if(sFlagBitmap == null){
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;    	
			
			sFlagBitmap  = BitmapFactory.decodeResource(context.getResources(), R.drawable.flag, opts);
		}

		setMarker(buildMarker(context));
	}
	
	/**
	 * Refreshes an existing item with new data and rebuilds its marker in place.
	 */
	public void upgrade(Context context, GeoPoint point, String title,
			String snippet, ShipAnnotation annotation, Projection projection){
		mOurTitle = title;
		mOurSnippet = snippet;
		mOurPoint = point;
		
		mContext = context;
		mShip = annotation;
		mProjection = projection;

		if(sFlagBitmap == null){
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;    	
			
			sFlagBitmap  = BitmapFactory.decodeResource(context.getResources(), R.drawable.flag, opts);
		}

		setMarker(buildMarker(context));
	}

	/**
	 * Returns the current canvas to the pool first, so buildMarker may get the same bitmap back.
	 */
	public void refreshShip(Context context, ShipAnnotation annotation){
		recycleBitmap();
		setMarker(buildMarker(context));
	}
	
	private Drawable buildDummyMarker(Context ctx){
		Drawable s = ctx.getResources().getDrawable(R.drawable.gb);
		s.setBounds(-s.getIntrinsicWidth()/2, -s.getIntrinsicHeight()/2,
						s.getIntrinsicWidth()/2, s.getIntrinsicHeight()/2);
		
		return s;
	}
	
	private Drawable buildMarker(Context context){
		Drawable shipDrawable = null;
		
		// Returns null when the ship, its location or its uid is missing; buildMarker also returns
		// null when no canvas bitmap can be got.
		if(mShip == null || mShip.mLocation == null || mShip.mUid == null)
			return null;

		float scale = Prefs.getIconScaleForDevice(context);
		
		int shapeResource = mShip.getShipTypeShapeId();
		Bitmap shapeBitmap = sShipBitmapCache.get(shapeResource);
		if(shapeBitmap == null){
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;    	
			shapeBitmap = BitmapFactory.decodeResource(context.getResources(), shapeResource, opts);
			sShipBitmapCache.put(shapeResource, shapeBitmap);
		}
		
		int baseSize = shapeBitmap.getWidth();
		// Example: a 32 px shape at scale 1.5 asks for a 48 px canvas.
		int baseAndScaledSize = (int) (baseSize * scale); 
		
		int delta = 0;
		// getSpeed is in metres per second; MyBoat gets a vector only when Prefs.sOnBoat is set.
		if(mShip.mLocation.getSpeed() > 0.1 && !mShip.speedUnavailable() &&
														(!mShip.mUid.equalsIgnoreCase("MyBoat") || Prefs.sOnBoat)){
			mVector = getShipVector();
			if(drawVectorAsOverlay)
				delta = 0;
			else{
				// Pixel length of the vector; an offset of (30, 40) gives 50.
				delta = (int) Math.round(Math.sqrt(mVector.x * mVector.x + mVector.y * mVector.y));
				
				if(logMarkerSize)
					EPLog.i(TAG, "raw delta is " + delta);
				
				// cap the vector length relative to the icon size
				if(delta > (baseAndScaledSize * 25)){
					delta = (baseAndScaledSize * 25);
				}
				
				// enlarge the canvas so the vector fits beside the centred icon
				if(delta > (baseAndScaledSize / 2)){ 
					// Example: canvas 48 and delta 50 gives 24 + 50 = 74.
					baseAndScaledSize = baseAndScaledSize / 2 + delta;
				}
			}
		}else{
			// no vector for a stationary ship
			mVector = null;
			mVectorPoint = null;
		}
		
		if(logMarkerSize)
			EPLog.i(TAG, "delta is " + delta + " - baseAndScaledSize is " + baseAndScaledSize);
		
		
		// The pool rounds the side up, so 48 becomes 63; the icon is centred on the actual canvas
		// size and the extra stays transparent.
		mCanvasBitmap = getRecycledBitmap(baseAndScaledSize);
		if(mCanvasBitmap == null)
			return null;
		
		// recycled bitmaps still hold their previous content
		mCanvasBitmap.eraseColor(Color.TRANSPARENT);
		if(logMarkerSize)
			mCanvasBitmap.eraseColor(0x406BF678);
		
		Canvas mCanvas = new Canvas(mCanvasBitmap);

		if(logMarkerSize)
			EPLog.i(TAG, "mCanvasBitmap width is " + mCanvasBitmap.getWidth() + "mCanvasBitmap scaled width is " + mCanvasBitmap.getScaledWidth(mCanvas));

		
		// Example: bearing 300 gives 390, wrapped to 30.
		double rotate = mShip.mLocation.getBearing() + 90;
		if(rotate > 360)
			rotate = rotate - 360;

		
		float cw = (float) mCanvas.getWidth();
		float ch = (float) mCanvas.getHeight();
		
		float sw = (float) shapeBitmap.getWidth();
		float sh = (float) shapeBitmap.getHeight();
		
		//============== move centre  =========  rotate scale  move back
		Matrix scaleMatrix = new Matrix();
		// Each post call applies after the previous ones. With a 32 px shape, scale 1.5 and a 63
		// px canvas, the shape centre goes to the origin, grows to ±24, rotates about the origin
		// and lands at 31.5.
		scaleMatrix.postTranslate(-sw/2, -sh/2);
		scaleMatrix.postScale(scale, scale);
		scaleMatrix.postRotate((float) rotate);
		scaleMatrix.postTranslate(cw/2, ch/2);
		
		
		float shipAlpha = mShip.getShipUpdateTimeAlpha();
		// Example: a fade factor of 0.5 gives alpha 128.
		mAlpha = Math.round(255 * shipAlpha);
		
		mShipPaint.setAlpha(mAlpha);

		PorterDuffColorFilter pdf = new PorterDuffColorFilter(mShip.getShipTypeColour(), PorterDuff.Mode.MULTIPLY);
		if(mShip.getShipShade())
			mShipPaint.setColorFilter(pdf);
		
		mCanvas.drawBitmap(shapeBitmap, scaleMatrix, mShipPaint);

		// The flag uses the same matrix and paint, so it shares the icon's rotation, scale and
		// fade.
		if(ShipAnnotation.groupShip(context, mShip))
			mCanvas.drawBitmap(sFlagBitmap, scaleMatrix, mShipPaint);
		
		if(!drawVectorAsOverlay && delta > 0){
			paintShipVector(mCanvas, delta, mAlpha, shapeBitmap.getWidth());
		}
		
		
		shipDrawable = new BitmapDrawable(mCanvasBitmap);
		if(logMarkerSize)
			EPLog.d(TAG, "shipDrawable.getIntrinsicWidth() is " + shipDrawable.getIntrinsicWidth() + " getIntrinsicHeight() is " + shipDrawable.getIntrinsicHeight());

		
		// centre the drawable on the map point
		shipDrawable.setBounds(-shipDrawable.getIntrinsicWidth() / 2, -shipDrawable.getIntrinsicHeight() / 2,
				shipDrawable.getIntrinsicWidth() / 2, shipDrawable.getIntrinsicHeight() / 2); 
		
		return shipDrawable;
	}
	
	@Override
	public String getTitle() {
		return mOurTitle;
	}

	 @Override
	public String getSnippet() {
		 return mOurSnippet;
	 }
	 
	 @Override
	public GeoPoint getPoint() {
			// Refreshes at most every 5000 ms and returns the same point in between. MyBoat always
			// uses mLocation; other ships use their animation location when there is one.
			long now = System.currentTimeMillis();
			if(mSavedPoint == null || now - mPointTime > 5000){
				mPointTime = now;
				
				Location l = mShip.mLocation;
				if(!Utils.isEmpty(mShip.mUid) &&
						mShip.mUid.equalsIgnoreCase("MyBoat")){
					// do nothing here	
				}else // see if we have an animation location 
					if((l = mShip.getAnimationLocation()) != null){
				}

				mSavedPoint = Utils.geoPointfromLocation(l);
			}
			return mSavedPoint;
	}

	@Override
	public Drawable getMarker(int stateBitset) {
		Drawable d = super.getMarker(stateBitset);
		
		if(d != null && mShip.shouldFlash(mContext)){
			// Example: 450 ms after the clock start, 450 / 200 = 2 picks 0x14; at 650 ms, 3 % 3 =
			// 0 picks 255.
			int a = sCollisionAlpha[(int) ((System.currentTimeMillis() - sCollisionClockStart) / sCollisionFLashPhaseLength) % sCollisionAlpha.length];
			d.setAlpha(a);
		}else if(d != null){
			// the bitmap itself carries the fade, so the drawable goes back to opaque
			d.setAlpha(255);
		}
		return d;
	}
	
	public void showDetails(){
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, which is not added here.
		Intent i = new Intent(mContext, ShipBWDetailsActivity.class);
		
		i.putExtra(ShipAnnotation.SHIP_UID, mShip.mUid);
		
		mContext.startActivity(i);
	}
	
	/*
	 * Pixel offset from the ship's position to its predicted
	 * position 180 time units ahead; also stores that point.
	 */
	private Point getShipVector(){
		// Multiplying by 1000000 and casting truncates toward zero, giving microdegrees.
		GeoPoint p1 = new GeoPoint(	(int) (mShip.mLocation.getLatitude() * 1000000),
				 (int) (mShip.mLocation.getLongitude() * 1000000));
		
		Location l = mShip.getFutureLocationN(180);
		mVectorPoint = new GeoPoint(	(int) (l.getLatitude() * 1000000),
				(int) (l.getLongitude() * 1000000));
		
		mVectorOffsetLatE6 = mVectorPoint.getLatitudeE6() - p1.getLatitudeE6();
		mVectorOffsetLongE6 = mVectorPoint.getLongitudeE6() - p1.getLongitudeE6();

		if(logMarkerSize){
		Location p1l = Utils.locationFromGeoPoint(p1);
		Location p2l = Utils.locationFromGeoPoint(mVectorPoint);
		
		float distanceM = Utils.distanceOnRhumbLine(p1l, p2l);
		EPLog.i(TAG, "getShipVector length is " + distanceM + "m, " + distanceM / 1852.0 + " NM");
		}
		
		Point p = new Point();
		Point p2 = new Point();
		// The pixel offset depends on mProjection's zoom at the time of the call.
		mProjection.toPixels(p1, p);
		mProjection.toPixels(mVectorPoint, p2);
		
		Point ret = new Point(p2.x - p.x, p2.y - p.y); 
		
		return ret;
	}

	/*
	 * Pixel offset from the ship's position to its predicted
	 * position 120 time units ahead.
	 */
	private Point getAccuracyVector(){
		GeoPoint p1g = new GeoPoint(	(int) (mShip.mLocation.getLatitude() * 1000000),
				 (int) (mShip.mLocation.getLongitude() * 1000000));
		
		Location l = mShip.getFutureLocationN(120);
		GeoPoint p2g = new GeoPoint(	(int) (l.getLatitude() * 1000000),
				(int) (l.getLongitude() * 1000000));
		
		Point p1 = new Point();
		Point p2 = new Point();
		mProjection.toPixels(p1g, p1);
		mProjection.toPixels(p2g, p2);
		
		Point ret = new Point(p2.x - p1.x, p2.y - p1.y); 
		
		return ret;
	}

	@SuppressLint("ResourceAsColor")
	private void paintShipVector(Canvas canvas, int delta, int alpha, int bitmapWidth){
		Paint paint = new Paint();
		paint.setDither(true);

		// For an opaque colour, 0xFFFFFFFF minus 0xFFrrggbb leaves inverted RGB with alpha 0; for
		// example, blue 0xFF0000FF becomes 0x00FFFF00, and setAlpha below restores the alpha.
		paint.setColor(Color.WHITE - mShip.getShipTypeColour());
		if(!Utils.isEmpty(mShip.mUid) &&
				mShip.mUid.equalsIgnoreCase("MyBoat")){
			paint.setColor(mContext.getResources().getColor(R.color.myboatvector));	
		}
		
		paint.setAlpha(alpha);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2);
		
		Point p1 = new Point();
		Point p2 = new Point();
		Path path = new Path();
		
		p1.x = canvas.getWidth()/2;				// the middle horizontally
		
		// Moves the MyBoat start left by half the unscaled shape width.
		if(mShip.mUid.equalsIgnoreCase("MyBoat")){
			// start the MyBoat vector at the edge of the icon
			p1.x -= bitmapWidth/2;
		}
		
		p1.y = canvas.getHeight()/2;			// the middle vertically
		
		// The line always runs horizontally, delta pixels left of the start point.
		p2.x = p1.x - delta;
		p2.y = p1.y;

		path.moveTo(p2.x, p2.y);
		path.lineTo(p1.x, p1.y);
		
		canvas.drawPath(path, paint);

		// Debug aid: a thicker segment from a quarter to three quarters of delta.
		if(logMarkerSize){
			paint.setStrokeWidth(4);
			
			int midleft = delta /4;
			p1.x = canvas.getWidth()/2 - midleft;
			p1.y = canvas.getHeight()/2;
			p2.x = canvas.getWidth()/2 - delta * 3 / 4;
			p2.y = p1.y;

			Path path2 = new Path();
			
			path2.moveTo(p2.x, p2.y);
			path2.lineTo(p1.x, p1.y);
			
			canvas.drawPath(path2, paint);
		}
	}

	public static void setUpVectorPaint(Paint paint){
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2);
		paint.setDither(true);
	}
			
	@SuppressLint("ResourceAsColor")
	public void drawVector(Canvas canvas, MapView mapView, Paint paint, Projection projection){
		if(mSavedPoint == null )
			return;
		
		if(mVectorPoint == null)
			return;
		
		paint.setColor(Color.WHITE - mShip.getShipTypeColour());
		if(!Utils.isEmpty(mShip.mUid) &&
				mShip.mUid.equalsIgnoreCase("MyBoat")){
			paint.setColor(mContext.getResources().getColor(R.color.myboatvector));	
		}
		paint.setAlpha(mAlpha);
		
		GeoPoint p1g = mSavedPoint;
		// The stored offset is added to the cached point; for example, offsets (+500, -300) from
		// (50000000, -1000000) give (50000500, -1000300).
		GeoPoint p2g = new GeoPoint(mVectorOffsetLatE6 + p1g.getLatitudeE6(), mVectorOffsetLongE6 + p1g.getLongitudeE6());
		projection.toPixels(p1g, vp1);
		projection.toPixels(p2g, vp2);
		
		canvas.drawLine(vp1.x, vp1.y, vp2.x, vp2.y, paint);
	}
	
	public void recycleBitmap(){
		// Adds null when this item holds no canvas; getRecycledBitmap skips null entries. The
		// current marker drawable keeps wrapping the bitmap until setMarker replaces it.
		synchronized(mRecycler){
			mRecycler.add(mCanvasBitmap);
			mCanvasBitmap = null;
		}
	}

	/**
	 * Synchronised on the shared pool. It matches the rounded side exactly and removes the match,
	 * so only one item holds a pooled bitmap at a time.
	 */
	public Bitmap getRecycledBitmap(int wantedSize){
		synchronized(mRecycler){
			Bitmap ret = null;
			int size = roundUp(wantedSize);
			
			for(Bitmap b:mRecycler){
				if(b == null)
					continue;
				
				if(b.getWidth() ==  size){
					ret = b;
					break;
				}
			}
			
			if(ret != null){
				mRecycler.remove(ret);
			}else{
				
				try{
					// For wantedSize 0, roundUp returns 0 and createBitmap throws
					// IllegalArgumentException, which is caught, so null is returned.
					ret = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				}catch(Exception e){
					EPLog.i("Recycler", "exception " + e.getLocalizedMessage());
				}
			}
			
			return ret;
		}
	}

	/*
	 * powers of 2 are kept; other sizes keep their top two bits
	 * and get all lower bits set, so close sizes share a bitmap
	 */
	int roundUp(int x)
	{
	    // Counts significant bits; for 100 (1100100) r ends at 7.
	    int y = x, r = 0;
	    while (y > 0)
	    {
	        y >>= 1;
	        r++;
	    }
	    if (x == (1 << (r - 1)))
	        return x;
	    // r - 3 keeps the top two bits: 100 becomes 100 | 31 = 127, and 80 (1010000) becomes 95.
	    // The side grows by less than half.
	    y = x; r -= 3;
	    while (r >= 0)
	    {
	        y |= 1 << r;
	        r--;
	    }
	    return y;
	}

	/**
	 * Drops pooled bitmaps wider than 256 px, then removes entries from the end until 50 remain.
	 * Null entries count toward the 50.
	 */
	public static void pruneRecycler(){
		synchronized (mRecycler) {
			ArrayList<Bitmap> kill = new ArrayList<Bitmap>();
			for(Bitmap b:mRecycler){
				if(b != null && b.getWidth() > 256)
					kill.add(b);
			}
			
			for(Bitmap b:kill)
				mRecycler.remove(b);
			
			while(mRecycler.size() > 50){
				mRecycler.remove((mRecycler.size()-1));
			}
		}
	}
	
}
