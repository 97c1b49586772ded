/*
 * Wraps the app's default SharedPreferences store with typed static getters and setters for map
 * display, AIS data sources, the collision alarm, the saved map view, ruler endpoints and purchase
 * flags. Most setters open an editor, write one key and commit at once, and most getters read one
 * key with their own fallback. setInitialPrefs writes every core key back with its current or
 * default value and loads the collision-alarm, aboard and CPA values into static fields.
 * getCollisionAlarm, getAboard, getCPATime and getCPADistance return those fields without touching
 * storage, so they report the field initializers until setInitialPrefs has run. Several numeric
 * settings are stored as text and parsed on each read.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.maps.GeoPoint;

/**
 * All state is static; callers pass a Context only so the default preference store can be reached,
 * and the cached getters ignore it.
 */
public class Prefs {
    private static String TAG = "Prefs";

    /**
     * Cached copies of stored values shared by every caller in the process. Only setInitialPrefs
     * assigns sCollisionAlarm; sOnBoat is also set by setPrefAboard, and the CPA pair by the two
     * FromString setters.
     */
    static Boolean sCollisionAlarm = false;
    static Boolean sOnBoat = true;
    /**
     * Distance threshold for the collision alarm; the string setter keeps it within 10 to 5000
     * when it assigns it.
     */
    static float sCPADistance = 200;
    static int sCPATime = 600;	// seconds

	/**
	 * Reads each core key with its default and puts the result back, so after the single commit
	 * every key below exists in storage while values already chosen are kept. It is the only
	 * method that loads sCollisionAlarm, so it must run before getCollisionAlarm reports the
	 * stored setting.
	 */
	public static void setInitialPrefs(Context context)
	{

		// retrieve preference storage
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean u;
		String svalue;
		int ivalue;
		float fvalue;
		
		// save new preferences file
		SharedPreferences.Editor editor = prefs.edit();
		
		// send my location
		u = prefs.getBoolean("sendlocation", true);
		// Writing the value back is what makes this default persistent; a getter with a different
		// fallback then still sees the value written here.
		editor.putBoolean("sendlocation", u); 

		// collision alarm
		u = prefs.getBoolean("collisionalarm", true);
		editor.putBoolean("collisionalarm", u); 
		sCollisionAlarm = u;

		// rotate map with course
		u = prefs.getBoolean("rotatemap", false);
		editor.putBoolean("rotatemap", u); 

		// show compass
		u = prefs.getBoolean("showcompass", false);
		editor.putBoolean("showcompass", u); 

		// onBoat
		u = prefs.getBoolean("onBoat", false);
		editor.putBoolean("onBoat", u); 
		// Replaces the field initializer true with the stored value, or with false when the key is
		// absent.
		sOnBoat = u;

		// cpatime
		ivalue = prefs.getInt("cpatime", 600); 
		editor.putInt("cpatime", ivalue); 
		// Stored in seconds: 600 is ten minutes, which getPrefsCPATimeMinutesString turns into
		// "10".
		sCPATime = ivalue;

		// cpadistance
		fvalue = prefs.getFloat("cpadistance", 200); 
		editor.putFloat("cpadistance", fvalue); 
		sCPADistance = fvalue;
		
		// use mask for rotation
		u = prefs.getBoolean("GreyMapSquares", RotateView.deviceShouldMaskRotate(context)); 
		editor.putBoolean("GreyMapSquares", u); 

		// use internet AIS data  (disabled by default in NavLink builds)
		if (Utils.isNavLink(context))
		{
			// getSendLocation also requires this flag, so an off default here keeps location
			// sending off as well.
			u = prefs.getBoolean("useInternetAIS", false); 
			editor.putBoolean("useInternetAIS", u); 
		}
		else
		{
			u = prefs.getBoolean("useInternetAIS", true); 
			editor.putBoolean("useInternetAIS", u); 
		}
		
		// saved ship search string
		svalue = prefs.getString("savedShipSearch", ""); 
		editor.putString("savedShipSearch", svalue); 

		// installation id
		svalue = Installation.id(context); 
		// Unlike the other keys, bbuid is not read back first; Installation.id overwrites it on
		// every call.
		editor.putString("bbuid", svalue); 
		
		// iconscale
		svalue = prefs.getString("iconscale", "0"); 
		// Kept as text because getIconScaleFactor reads it with getString; "0" selects the
		// smallest icon factor.
		editor.putString("iconscale", svalue); 

		// tcp host (NavLink defaults to 169.254.1.1)
		if (Utils.isNavLink(context))
		{
			// getTcpHost falls back to an empty string, so it only sees these host defaults once
			// this method has written them.
			svalue = prefs.getString("tcpHost", "169.254.1.1"); 
			editor.putString("tcpHost", svalue); 
		}
		else
		{
			svalue = prefs.getString("tcpHost", "192.168.0.10"); 
			editor.putString("tcpHost", svalue); 
		}

		// NavLink: true/On by default
		if (Utils.isNavLink(context))
		{
			// Storing the value here is what makes the on default take effect, because
			// getRadarCircles falls back to false.
			u = prefs.getBoolean("radarcircles", true); 
			editor.putBoolean("radarcircles", u); 
		}
		else
		{
			u = prefs.getBoolean("radarcircles", false); 
			editor.putBoolean("radarcircles", u); 
		}

		// defaults off 
		u = prefs.getBoolean("latlongrid", false); 
		editor.putBoolean("latlongrid", u); 
		
		// true/On by default
		if (Utils.isNavLink(context))
		{
			// getShowZoomControl falls back to false, so it reads true only after this write or
			// after the user sets it.
			u = prefs.getBoolean("zoomcontrol", true); 
			editor.putBoolean("zoomcontrol", u); 
		}
		else
		{
			u = prefs.getBoolean("zoomcontrol", true); 
			editor.putBoolean("zoomcontrol", u); 
		}

		// false/Off by default
		if (Utils.isNavLink(context))
		{
			u = prefs.getBoolean("force3g", false); 
			editor.putBoolean("force3g", u); 
		}
		else
		{
			u = prefs.getBoolean("force3g", false); 
			editor.putBoolean("force3g", u); 
		}
		
		// commit writes synchronously and its boolean result is ignored; every put above lands in
		// this one write.
		editor.commit();
	} 
	
    public static boolean getForce3g(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force3g", false);
    }
    
    public static boolean getImperial(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("imperial", false);
    }
    
    public static void setImperial(Context context, boolean imperial) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("imperial", imperial);
		editor.commit();
    }
    
    public static boolean getEULA(Context context) {
    	// Reads false until setEULA has committed true.
    	boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("eulaaccepted", false);
    	return value;
    }
    
    public static void setEULA(Context context, boolean b) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("eulaaccepted", b);
		editor.commit();
    }
    
    /**
     * Stores both endpoints as integer microdegrees under four keys; both points must be non-null
     * because their coordinates are read directly.
     */
    public static void setLastRulerPositions(Context context, GeoPoint start, GeoPoint end)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("rulerStartLat", start.getLatitudeE6());
		editor.putInt("rulerStartLong", start.getLongitudeE6());
		editor.putInt("rulerEndLat", end.getLatitudeE6());
		editor.putInt("rulerEndLong", end.getLongitudeE6());
		editor.commit();
    }
    
    public static GeoPoint getLastRulerStartPosition(Context context)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// A stored latitude equal to this fallback means no start point was saved, and null is
    	// returned; the longitude is not checked.
    	int lat = prefs.getInt("rulerStartLat", 360000000);
    	int longitude = prefs.getInt("rulerStartLong", 360000000);
    	return lat==360000000 ?  null : new GeoPoint(lat, longitude);
    }

    public static GeoPoint getLastRulerEndPosition(Context context)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// Same rule as the start point, using the rulerEnd keys.
    	int lat = prefs.getInt("rulerEndLat", 360000000);
    	int longitude = prefs.getInt("rulerEndLong", 360000000);
    	return lat==360000000 ?  null : new GeoPoint(lat, longitude);
    }

    public static String getSavedShipSearch(Context context) {
    	String value = PreferenceManager.getDefaultSharedPreferences(context).getString("savedShipSearch", "");
    	return value;
    }
    
    public static void setSavedShipSearch(Context context, String searchString) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("savedShipSearch", searchString);
		editor.commit();
    }
    
    public static void setBBUID(Context context, String value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("bbuid", value);
		editor.commit();
    }
    
    public static String getBBUID(Context context) {
    	String value = PreferenceManager.getDefaultSharedPreferences(context).getString("bbuid", "");
    	return value;
    }

    /**
     * Appends 1, 2, 3 and so on until the id is at least 40 characters. A 36-character id gains
     * "1234" and ends at exactly 40; a 30-character id gains "123456789" to reach 39, then "10" to
     * reach 41. Ids already 40 or longer come back unchanged.
     */
    public static String get40CharBBUID(Context context) {
    	String uid = getBBUID(context);
    	int i = 0;
    	while (uid.length() < 40)
    	{
    		i++;
    		uid += i;
    	}
    	return uid;
    }
    
    public static int getCPATime(Context context) {
    	// Cached value in seconds; storage is not read.
    	return sCPATime; 
    }
    
    public static float getCPADistance(Context context) {
    	return sCPADistance; 
    }
    
    public static int getRoundedCPADistance(Context context) {
        // Math.round on a float returns an int: 200.4 gives 200 and 200.5 gives 201.
        return Math.round(sCPADistance);
    }
    
    public static String getPrefsCPADistanceString(Context context) {
    	// Same rounding as getRoundedCPADistance, returned as decimal text.
    	return Integer.toString(Math.round(sCPADistance));
    }
    
    
    /**
     * Reads the text key "collisiondistance", clamps it to 10..5000 and updates both the cache and
     * the float key "cpadistance". For example "7" becomes 10 and "8000" becomes 5000; text that
     * does not parse, such as "12.5" or "abc", throws inside the try and leaves cache and storage
     * unchanged.
     */
    public static void setPrefsCPADistanceFromString(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	String value = prefs.getString("collisiondistance", "");
    	try {
	        Integer f = Integer.parseInt(value);
    		if (f < 10) f = 10; 
    		if (f > 5000) f = 5000; 
    		sCPADistance = f;
			SharedPreferences.Editor editor = prefs.edit();
			// The clamped Integer is unboxed and widened to float for the float key read by
			// setInitialPrefs.
			editor.putFloat("cpadistance", f);
			editor.commit();
    	} catch (Exception e)
    	{
    		// ignore invalid values
    	}
    }
    
    public static String getPrefsCPATimeMinutesString(Context context) {
        // Divides by 60.0f before rounding so partial minutes round to the nearest whole one: 600
        // gives "10", 90 gives 1.5 and so "2".
        Integer f = Math.round(sCPATime/60.0f); 
    	return f.toString();
    }
    
    
    /**
     * Reads "collisiontime" as whole minutes, clamps to 1..60 and stores seconds in both the cache
     * and "cpatime": "15" gives 900, "0" gives 60 and "90" gives 3600. Unparseable text changes
     * nothing.
     */
    public static void setPrefsCPATimeMinutesFromString(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	String value = prefs.getString("collisiontime", "");
    	try {
	        Integer f = Integer.valueOf(value);
    		if (f > 60) f = 60; 
    		if (f < 1) f = 1; 
	        sCPATime = f*60;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("cpatime", sCPATime);
			editor.commit();
    	} catch (Exception e)
    	{
    		// ignore invalid values
    	}
    }
    
    public static boolean getTrackLocation(Context context) {
			boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tracklocation", false);  
			return u;
	}

    public static void setTrackLocation(Context context, boolean b) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("tracklocation", b);
		editor.commit();
    }
    
    public static long getAllow(Context context) {
    	long value = PreferenceManager.getDefaultSharedPreferences(context).getLong("allow", 0);
    	return value;
    }
    
    public static void setAllow(Context context, long allow) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("allow", allow);
		editor.commit();
    }
    
    public static boolean getFirstRun(Context context) {
			// Reads true until setFirstRun stores false; clearFirstRun stores true again, so the
			// next read reports a first run.
			boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("firstrunafterinstall", true);  
			return u;
	}

    public static void setFirstRun(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("firstrunafterinstall", false);
		editor.commit();
    }
    
    public static void clearFirstRun(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("firstrunafterinstall", true);
		editor.commit();
    }
    
    public static boolean getFreshInstall(Context context) {
    	// True only while no saved latitude exists, or one equal to this fallback; the first
    	// setSavedLocation call makes it false.
    	float lat = PreferenceManager.getDefaultSharedPreferences(context).getFloat("savedlatitude", -1000);
    	return lat == -1000;
    }
    
    public static Location getSavedLocation(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Location location = new Location("");
    
    	// retrieve saved position and span
        float latitude = prefs.getFloat("savedlatitude", 30.297f); 
        float longitude = prefs.getFloat("savedlongitude", -44.645f); 
        float latSpan = prefs.getFloat("savedlatspan", 136.682f); 
        float longSpan = prefs.getFloat("savedlongspan", 205.313f); 
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        Bundle b = new Bundle();
        b.putDouble("latSpan", latSpan);
        b.putDouble("longSpan", longSpan);
        // The spans travel in the Location extras under latSpan and longSpan, the keys
        // setSavedLocation reads, so a save and reload keeps the span at float precision.
        location.setExtras(b);
        return location;
    }
    
    public static void setSavedLocation(Context context, Location location) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		// Narrowing to float keeps about seven significant digits, so coordinates lose detail past
		// roughly the fifth decimal place.
		float latitude = (float) location.getLatitude();
		float longitude = (float) location.getLongitude();
        Bundle b = location.getExtras();
        // Spans stay 1 when the Location has no extras; a bundle lacking either key gives 0.0 from
        // Bundle.getDouble.
        float latSpan = 1, longSpan = 1;
        if (b == null)
        {
        	// no span, keep defaults
        } else {
            latSpan = (float) b.getDouble("latSpan"); 
            longSpan = (float) b.getDouble("longSpan"); 
        }
        editor.putFloat("savedlatitude", latitude);
		editor.putFloat("savedlongitude", longitude);
		editor.putFloat("savedlatspan", latSpan);
		editor.putFloat("savedlongspan", longSpan);
		editor.commit();
    }
    
    public static int getSavedZoom(Context context) {
			int zoom = PreferenceManager.getDefaultSharedPreferences(context).getInt("savedZoom", 4);
			return zoom;
	}

    public static void setSavedZoom(Context context, int zoom) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("savedZoom", zoom);
		editor.commit();
    }
    
    public static boolean getSendLocation(Context context) {
			boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sendlocation", true);  // default enabled
			return u && getUseInternetAIS(context); // make sure we're not transmitting when the data is disabled
	}

    public static void setSendLocation(Context context, boolean value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sendlocation", value);
		editor.commit();
    }
    
    public static boolean getPrefAboard(Context context) {
			// Reads storage with true as fallback, whereas getAboard returns the cached sOnBoat.
			boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("onBoat", true);  // default aboard
			return u;
	}

    public static void setPrefAboard(Context context, boolean value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("onBoat", value);
		editor.commit();
		// Updating the cache keeps getAboard in step with storage without another setInitialPrefs
		// call.
		sOnBoat = value;
    }

    public static boolean getAboard(Context context) {
		return sOnBoat;
}
    
    public static void setUseUSB(Context context, boolean value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// The USB flag lives under useNmeaAISData, the key getUseUSB reads.
		editor.putBoolean("useNmeaAISData", value);
		editor.commit();
    }

	/**
	 * Reports USB host support only when both android.hardware.usb classes load and the API level
	 * is at least 12.
	 */
	public static boolean getUSBHostMadeavailable(Context context) {
		
		final int MIN_USB_SDK = 12;

		boolean u = false;
	    // Build.VERSION.SDK holds the API level as text; parsing it gives the number compared on
	    // return.
	    int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		
		try
		{
			// test to see if we can reference some android.hardware.usb classes
			Class.forName("android.hardware.usb.UsbDevice");
			// Class.forName throws ClassNotFoundException when either class is missing, which the
			// catch turns into false.
			Class.forName("android.hardware.usb.UsbManager");
			u = true;
		} catch (Exception e)
		{
			u = false;  // not available on the device
		}
		
		return u && sdkVersion >= MIN_USB_SDK;  // USB host only available on SDK >= 12
	}

	public static boolean getUseUSB(Context context) {
		boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useNmeaAISData", false);  // default off
		return u;
	}

    public static void setUseTcp(Context context, boolean value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("useTcp", value);
		editor.commit();
    }

	public static boolean getUseTcp(Context context) {
		boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useTcp", false);  // default off
		return u;
	}

    public static void setUseUdp(Context context, boolean value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("useUdp", value);
		editor.commit();
    }

	public static boolean getUseUdp(Context context) {
		boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useUdp", false);  // default off
		return u;
	}
	
	/**
	 * The fallback for "localais" is derived from the older flags: "1" when useUdp is set, else
	 * "2" when useTcp is set, else "0"; a stored value always wins. Stored text that does not
	 * parse throws NumberFormatException out of this method.
	 */
	public static int getLocalAis(Context context) {
		String intialValue = "0";
		if (Prefs.getUseUdp(context)) {
			intialValue = "1";
		} else if (Prefs.getUseTcp(context)) {
			intialValue = "2";
		}
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString("localais", intialValue);
		return Integer.parseInt(value);
	}
	
	public static boolean getUseInternetAIS(Context context) {
			boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useInternetAIS", true);  // default enabled
			return u;
	}

	public static void setUseInternetAIS(Context context, boolean use) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("useInternetAIS", use);
		editor.commit();
	}

	/**
	 * Base URL of the internet AIS server, ending in "/". Every server request and the photo
	 * upload are built on it.
	 */
	public static String getServerUrl(Context context) {
		String url = PreferenceManager.getDefaultSharedPreferences(context).getString("serverurl", "https://vessels.example/ais/");
		// A stored value without a trailing slash gains one, and one that already ends in a slash
		// is returned as is, so the slash is never doubled.
		return url.endsWith("/") ? url : url + "/";
	}
	
    public static void setUdpPort(Context context, Integer port) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Stored as text because getUdpPort reads the key with getString, which throws
		// ClassCastException when the key holds an int.
		editor.putString("udpaisport", port.toString());
		editor.commit();
    }

	public static int getUdpPort(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int myNum = 0;
		// Falls back to "2000" when the key is absent; text that does not parse yields 0 after
		// printing the error.
		String value = prefs.getString("udpaisport", "2000");
		try {
			myNum = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			System.out.println("Could not parse " + nfe);
		}
		return myNum;
	}
	
    public static void setTcpHost(Context context, String host) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("tcpHost", host);
		editor.commit();
    }

	public static String getTcpHost(Context context) {
			String value = PreferenceManager.getDefaultSharedPreferences(context).getString("tcpHost", "");
			return value;
	}

    public static boolean getUseMaskForRotation(Context context) {
			// Falls back to false, but setInitialPrefs has normally already written a
			// device-dependent value.
			boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GreyMapSquares", false);  // default off
			return u;
	}

    public static void setUseMaskForRotation(Context context, boolean value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("GreyMapSquares", value);
		editor.commit();
    }
	
    public static boolean getCPA(Context context) {
    	// Alias for getCollisionAlarm, so it also returns the cached value.
    	return getCollisionAlarm(context);
    }
	
    public static boolean getCollisionAlarm(Context context) {
			return sCollisionAlarm;
	}
    
    public static boolean getPrefsCollisionAlarm(Context context) {
		// Reads storage directly; since only setInitialPrefs copies "collisionalarm" into
		// sCollisionAlarm, this can differ from getCollisionAlarm until that runs again.
		boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("collisionalarm", false);  // default off
		return u;
    }

    
    public static int getCollisionAlert(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int myNum = 0;
		 // Stored as text with "3" as fallback; text that does not parse yields 0.
		 String value = prefs.getString("collisionsound", "3");
		 try {
			myNum = Integer.parseInt(value);
		 } catch (NumberFormatException nfe) {
			System.out.println("Could not parse " + nfe);
		 }
		return myNum;
    }

    public static float getIconScaleForDevice(Context context)
    {
    	// Divides the density by 1.5, so on a density-1.5 display the result equals the preference
    	// factor; with factor 1 and density 3.0 it gives 2.0.
    	float screenScale = 1.5f;

    	return getIconScaleFactor(context) * context.getResources().getDisplayMetrics().density/screenScale;
    }
    
    public static float getIconScaleFactor(Context context)
    {
    	// Overwritten by every branch of the switch below.
    	float factor = 1.33f;
    	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int myNum = 0;
		String value = prefs.getString("iconscale", "0");
		try {
			// Unparseable text leaves myNum at 0 and so selects the smallest factor.
			myNum = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			System.out.println("Could not parse " + nfe);
		}

		switch (myNum)
		{
		case 0:
			factor = 0.66f;
			break;
		case 1:
			factor = 1f;
			break;
		// Any value other than 0 or 1, such as 2 or 7, gets the largest factor 1.33.
		default:
			factor = 1.33f;
		}
		return factor;
    }
    
    public static boolean getRotateMap(Context context) {
		boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("rotatemap", false);  // default off
		return u;
    }

    public static void setRotateMap(Context context, boolean value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("rotatemap", value);
		editor.commit();
    }

    public static boolean getShowCompass(Context context) {
		boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showcompass", false);  // default off
		return u;
    }

    public static void setShowCompass(Context context, boolean value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("showcompass", value);
		editor.commit();
    }

    public static boolean getSearchLocal(Context context) {
		boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("searchlocal", true);  // default on
		return u;
	}

    public static void setSearchLocal(Context context, boolean value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("searchlocal", value);
		editor.commit();
    }
    
    public static boolean getSearchPlace(Context context) {
		boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("searchplace", false);  // default off
		return u;
	}

    public static void setSearchPlace(Context context, boolean value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("searchplace", value);
		editor.commit();
    }
    
    public static boolean getAisShare(Context context) {
			boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("aisshare", true);  // default enabled
			return u;
	}

    public static void setAisShare(Context context, boolean value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("aisshare", value);
		editor.commit();
    }
    
    public static boolean getTrack(Context context) {
			boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("track", false);  // default off
			return u;
	}

    public static void setTrack(Context context, boolean value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("track", value);
		editor.commit();
    }
    

    public static boolean getSatellite(Context context) {
			boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("satellite", false);  // default off
			return u;
	}

    public static void setSatellite(Context context, boolean value) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("satellite", value);
		editor.commit();
    }
    
    public static boolean getRadarCircles(Context context) {
			boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("radarcircles", false);  // default off
			return u;
	}
    
    public static boolean getLatLongGrid(Context context) {
			boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("latlongrid", false);  // default off
			return u;
	}
    
    public static boolean getShowZoomControl(Context context) {
			boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("zoomcontrol", false);  // default off
			return u;
	}
    
    public static boolean aisSharingON(Context context) {
		// Sharing counts as on only when the aisshare flag is set and ShipProperties.isValidMMSI
		// accepts the vessel settings.
		return getAisShare(context) && ShipProperties.isValidMMSI(context);
    }
    
    // in app purchase
    
    public static boolean getSkuUpgrade(Context context) 
    {
    	if (Utils.mBuildForReview) return true;  // everything unlocked for review builds
        return getSku(context, "navlink_internet_ais_upgrade");
    }
    
    public static String getSkuUpgradePrice(Context context) 
    {
        return getSkuPrice(context, "navlink_internet_ais_upgrade");
    }
    
    public static boolean getSku(Context context, String sku) 
    {
        // Purchase state is keyed by "SKU" plus the product id and the price by "SKUPrice" plus
        // the id; an id never stored reads false and an empty price.
        return getBooleanPref(context, "SKU" + sku);
    }

    public static String getSkuPrice(Context context, String sku) 
    {
        return getStringPref(context, "SKUPrice" + sku);
    }

    public static void setSku(Context context, String sku, boolean b, String price) 
    {
        // The flag and price are written in two separate commits; a null price leaves any earlier
        // stored price in place.
        setBooleanPref(context, "SKU" + sku, b);
        if (price != null)
        {
        	setStringPref(context, "SKUPrice" + sku, price);
        }
    }
    
    // generics
    public static boolean getBooleanPref(Context context, String prefName) {
		// Shared by the SKU methods; a key holding another type makes SharedPreferences throw
		// ClassCastException.
		boolean u = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefName, false);  // default off
		return u;
    }

    public static String getStringPref(Context context, String prefName) {
		String u = PreferenceManager.getDefaultSharedPreferences(context).getString(prefName, "");  // default empty
		return u;
    }

    public static void setBooleanPref(Context context, String prefName, Boolean u) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// A null Boolean fails here when unboxed for putBoolean.
		editor.putBoolean(prefName, u);
		editor.commit();
    }

    public static void setStringPref(Context context, String prefName, String u) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prefName, u);
		editor.commit();
    }
}
