package com.zallalix.boatbeacon;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens, the service and the AIS parsers.
 */
public class Utils {
	/** Review builds would unlock every purchase (see Prefs.getSkuUpgrade); this build is not one. */
	public static final boolean mBuildForReview = false;

	static final double EARTH_RADIUS_METERS = 6371000.0;

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String appName(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	public static boolean isNavLink(Context context) {
		return false;
	}

	public static boolean isBoatBeacon(Context context) {
		return true;
	}

	public static boolean isDebugBuild(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void keepScreenOn(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Distance in metres along the rhumb line (constant course) from one fix to the other.
	 */
	public static float distanceOnRhumbLine(Location from, Location to) {
		double lat1 = Math.toRadians(from.getLatitude());
		double lat2 = Math.toRadians(to.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = shortestLongitudeDelta(from, to);
		double dPsi = stretchedLatitudeDelta(lat1, lat2);
		// On an east-west line dPsi is 0 and the latitude scale is just cos(lat).
		double q = Math.abs(dPsi) > 1e-12 ? dLat / dPsi : Math.cos(lat1);
		return (float) (Math.sqrt(dLat * dLat + q * q * dLon * dLon) * EARTH_RADIUS_METERS);
	}

	/**
	 * Course in degrees true (-180..180) of the rhumb line from one fix to the other.
	 */
	public static float initialBearingOnRhumbLine(Location from, Location to) {
		double lat1 = Math.toRadians(from.getLatitude());
		double lat2 = Math.toRadians(to.getLatitude());
		return (float) Math.toDegrees(Math.atan2(shortestLongitudeDelta(from, to), stretchedLatitudeDelta(lat1, lat2)));
	}

	private static double stretchedLatitudeDelta(double lat1, double lat2) {
		return Math.log(Math.tan(Math.PI / 4 + lat2 / 2) / Math.tan(Math.PI / 4 + lat1 / 2));
	}

	// Longitude difference in radians, taking the short way across the antimeridian.
	private static double shortestLongitudeDelta(Location from, Location to) {
		double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
		if (dLon > Math.PI) dLon -= 2 * Math.PI;
		if (dLon < -Math.PI) dLon += 2 * Math.PI;
		return dLon;
	}

	public static GeoPoint geoPointfromLocation(Location location) {
		return new GeoPoint((int) Math.round(location.getLatitude() * 1E6), (int) Math.round(location.getLongitude() * 1E6));
	}

	public static GeoPoint getGeoPoint(Location location) {
		return geoPointfromLocation(location);
	}

	public static Location locationFromGeoPoint(GeoPoint point) {
		Location location = new Location("geopoint");
		location.setLatitude(point.getLatitudeE6() / 1E6);
		location.setLongitude(point.getLongitudeE6() / 1E6);
		return location;
	}

	/**
	 * False for null, out-of-range (AIS sends 91/181 for "not available") and 0,0 fixes.
	 */
	public static boolean isValidLocation(Location location) {
		if (location == null) return false;
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		return lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180 && !(lat == 0 && lon == 0);
	}

	public static boolean isShipStatusStationary(int status) {
		return ShipAnnotation.isShipStatusStationary(status);
	}

	/** Latitude and longitude in degrees and decimal minutes, one per line. */
	public static String positionText(Location location) {
		return degreesMinutes(location.getLatitude(), 2, 'N', 'S') + "\n" + degreesMinutes(location.getLongitude(), 3, 'E', 'W');
	}

	public static String singleLinePositionText(Location location) {
		return degreesMinutes(location.getLatitude(), 2, 'N', 'S') + " " + degreesMinutes(location.getLongitude(), 3, 'E', 'W');
	}

	private static String degreesMinutes(double value, int degreeDigits, char positive, char negative) {
		double abs = Math.abs(value);
		int degrees = (int) abs;
		double minutes = (abs - degrees) * 60;
		// 59.9996 minutes would print as 60.000
		if (minutes >= 59.9995) {
			degrees++;
			minutes = 0;
		}
		return String.format(Locale.US, "%0" + degreeDigits + "d\u00b0%06.3f'%c", degrees, minutes, value < 0 ? negative : positive);
	}

	/** A time span in milliseconds as e.g. "45 sec", "12 min", "3 hr 5 min" or "2 days". */
	public static String formatInterval(long millis) {
		long s = Math.max(0, millis / 1000);
		if (s < 60) return s + " sec";
		if (s < 3600) return (s / 60) + " min";
		if (s < 86400) return (s / 3600) + " hr " + (s % 3600 / 60) + " min";
		return (s / 86400) + ((s < 2 * 86400) ? " day" : " days");
	}

	public static String formatDate(long millis) {
		return new SimpleDateFormat("d MMM yyyy HH:mm", Locale.US).format(new Date(millis));
	}

	/** AIS ETAs carry no year. */
	public static String formatDateNoYear(Date date) {
		return new SimpleDateFormat("d MMM HH:mm", Locale.US).format(date);
	}

	public static String getVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? "" : info.versionName;
	}

	public static int getBuildNumber(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/** The whole file; plain java.io, as java.nio.file is missing below Android 8. */
	public static byte[] readFile(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}
}
