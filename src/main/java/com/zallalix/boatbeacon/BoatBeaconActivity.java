package com.zallalix.boatbeacon;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.readystatesoftware.maps.TapControlledMapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main map screen: ships, own boat, own track, ruler and the tool bar. CloudService is bound
 * while the screen lives and reports to it through setShipAnnotations, AddNewShip and
 * showSearchRequestFailed, which may arrive on any thread.
 */
public class BoatBeaconActivity extends MapActivity {
	static final String TAG = "BoatBeaconActivity";
	static final String MY_BOAT_UID = "MyBoat";
	static final int TRACK_COLOUR = 0xFFCC0000;
	static final long TICK_MILLIS = 1000;
	// My location button: off, centred once, compass mode.
	static final int GOTO_OFF = 0;
	static final int GOTO_CENTRED = 1;
	static final int GOTO_COMPASS = 2;
	static final int REQUEST_LOCATION = 1;

	/**
	 * Read by CloudService and LocalShips from their own threads: true only between onResume and
	 * onPause.
	 */
	public volatile boolean mIsUnpaused = false;
	CloudService mBoundService = null;
	boolean mIsBound = false;

	RotateView mRotateView;
	TapControlledMapView mMapView;
	WaylinesView mWaylinesView;
	SimpleItemizedOverlay mShipsOverlay;
	RulerOverlay mRulerOverlay = null;
	int mGotoState = GOTO_OFF;
	SensorManager mSensorManager;
	Handler mHandler = new Handler();
	// Map watch: the centre and zoom seen on the last tick, and whether they changed since.
	int mLastLatE6, mLastLongE6, mLastZoom;
	boolean mMapMoving = false;
	Location mShownFix = null;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((CloudService.LocalBinder)service).getService();
			mBoundService.setWorkListener(BoatBeaconActivity.this);
			if (mBoundService.mShipAnnotationsForMap != null)
				setShipAnnotations(CloudService.FLAG_MAP_MOVED, mBoundService.mShipAnnotationsForMap, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	private SensorEventListener mCompassListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			mRotateView.setBearing(event.values[0]);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Each tick: when the map has stopped moving it is saved and the service asked for its ships;
	 * the own boat is redrawn at a new fix, and in compass mode the map follows it.
	 */
	private Runnable mTicker = new Runnable() {
		public void run() {
			GeoPoint centre = mMapView.getMapCenter();
			int zoom = mMapView.getZoomLevel();
			boolean still = centre.getLatitudeE6() == mLastLatE6 && centre.getLongitudeE6() == mLastLongE6 && zoom == mLastZoom;
			if (!still) {
				mMapMoving = true;
				rememberMapPosition();
			} else if (mMapMoving) {
				mMapMoving = false;
				mapStopped();
			}
			Location fix = CloudService.mLastFixLocation;
			if (fix != mShownFix) {
				putMyBoat();
				mShipsOverlay.populateOverlay();
				if (mGotoState == GOTO_COMPASS && fix != null)
					mMapView.getController().animateTo(Utils.geoPointfromLocation(fix));
			}
			// Ships move between fixes and colliding ones flash, so the map is redrawn every tick.
			mMapView.invalidate();
			mHandler.postDelayed(this, TICK_MILLIS);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Prefs.setInitialPrefs(this);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		mRotateView = RotateView.build(this, false);
		mMapView = new TapControlledMapView(this, "");
		mMapView.setClickable(true);
		mMapView.setEnabled(true);
		mMapView.setBuiltInZoomControls(Prefs.getShowZoomControl(this));
		mRotateView.addView(mMapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Shows the ruler's lines while one of its ends is dragged.
		mWaylinesView = new WaylinesView(this);
		mWaylinesView.setVisibility(View.GONE);
		mRotateView.addView(mWaylinesView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (mRotateView instanceof RotateViewMasked)
			mRotateView.addView(new CompassMask(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Behind the tool bar, the ruler bar and the drag image, in the same parent as the drag
		// image, which RulerOverlay places in this parent's coordinates.
		((RelativeLayout) findViewById(R.id.main_layout)).addView(mRotateView, 0,
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		Location saved = Prefs.getSavedLocation(this);
		mMapView.getController().setCenter(Utils.geoPointfromLocation(saved));
		mMapView.getController().setZoom(Prefs.getSavedZoom(this));
		rememberMapPosition();

		mMapView.getOverlays().add(new TrackOverlay());
		mShipsOverlay = new SimpleItemizedOverlay(getResources().getDrawable(R.drawable.bluedot), mMapView, this);
		mMapView.getOverlays().add(mShipsOverlay);

		if (Prefs.getShowCompass(this))
			mGotoState = GOTO_COMPASS;
		setupButtons();

		bindService(new Intent(this, CloudService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		// The system grants the location permission at run time; without it no fix arrives.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			PermissionHelper.requestPermission(this, REQUEST_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, null);
		handleSearchIntent(getIntent());
		// The host starts this screen when a USB receiver is plugged in (the manifest's filter).
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getIntent().getAction()))
			CloudService.triggerStart(this, CloudService.FLAG_USB_DEVICE_ATTACHED, null);
	}

	/**
	 * The service's location listeners were refused until the permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_LOCATION && mBoundService != null
				&& PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION))
			mBoundService.registerLocationListener();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleSearchIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsUnpaused = true;
		updateCompass();
		mHandler.post(mTicker);
		// Posted so the map has its size, and with it its spans, when the service is asked.
		mMapView.post(new Runnable() {
			public void run() {
				CloudService.triggerStart(BoatBeaconActivity.this, CloudService.FLAG_MAP_MOVED, mapLocation());
			}
		});
	}

	@Override
	protected void onPause() {
		mIsUnpaused = false;
		mHandler.removeCallbacks(mTicker);
		mSensorManager.unregisterListener(mCompassListener);
		saveMapPosition();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
			mBoundService = null;
		}
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * The last fix as CloudService described it.
	 */
	public static String locationStatusDescription() {
		return CloudService.mLastFixDescription;
	}

	/**
	 * A map fetch replaces the ships on the map with this set; any other purpose (the collision
	 * fetch round the own fix) only adds and updates. Called by CloudService off the UI thread.
	 */
	public void setShipAnnotations(int purpose, Map<String, ShipAnnotation> shipAnnotations, ServerStatus serverStatus) {
		if (shipAnnotations == null)
			return;
		final Map<String, ShipAnnotation> ships = new HashMap<String, ShipAnnotation>(shipAnnotations);
		runOnUiThread(new Runnable() {
			public void run() {
				for (String uid : new ArrayList<String>(mShipsOverlay.getOverlayMap().keySet())) {
					if ((purpose & CloudService.FLAG_MAP_MOVED) != 0 && !ships.containsKey(uid) && !MY_BOAT_UID.equals(uid)) {
						mShipsOverlay.getItem(uid).recycleBitmap();
						mShipsOverlay.removeOverlayItem(uid);
					}
				}
				for (ShipAnnotation ship : ships.values())
					putShip(ship);
				putMyBoat();
				mShipsOverlay.populateOverlay();
				mMapView.invalidate();
			}
		});
	}

	/**
	 * Adds this ship to the map or replaces its old marker. Called off the UI thread.
	 */
	public void AddNewShip(final ShipAnnotation ship) {
		runOnUiThread(new Runnable() {
			public void run() {
				putShip(ship);
				mShipsOverlay.populateOverlay();
				mMapView.invalidate();
			}
		});
	}

	public void showSearchRequestFailed(final String reason) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mIsUnpaused)
					Utils.showToast(BoatBeaconActivity.this, reason);
			}
		});
	}

	private void putShip(ShipAnnotation ship) {
		if (ship == null || ship.mLocation == null || Utils.isEmpty(ship.mUid))
			return;
		String title = Utils.isEmpty(ship.mShipName) ? ship.mMmsi : ship.mShipName;
		String snippet = MY_BOAT_UID.equalsIgnoreCase(ship.mUid) ? "" : ship.getShipTypeString();
		ShipOverlayItem old = mShipsOverlay.getItem(ship.mUid);
		if (old != null)
			old.recycleBitmap();
		mShipsOverlay.replaceOverlayItem(new ShipOverlayItem(this, Utils.geoPointfromLocation(ship.mLocation), title, snippet, ship, mMapView.getProjection()));
	}

	/**
	 * The own boat at the service's last fix, with its accuracy circle. The caller populates.
	 */
	private void putMyBoat() {
		Location fix = CloudService.mLastFixLocation;
		mShownFix = fix;
		mShipsOverlay.setLocation(fix);
		if (fix == null)
			return;
		ShipAnnotation me = new ShipAnnotation();
		me.mUid = MY_BOAT_UID;
		me.mLocation = fix;
		me.mShipName = Utils.singleLinePositionText(fix);
		putShip(me);
	}

	/**
	 * Centres the map on a position from SearchActivity or an alarm notification, with the span
	 * in its extras, and asks the service for the ships there.
	 */
	private void handleSearchIntent(Intent intent) {
		final Location searchLocation = intent == null ? null : (Location) intent.getParcelableExtra("search_location");
		if (searchLocation == null)
			return;
		setIntent(new Intent(this, BoatBeaconActivity.class));
		mMapView.post(new Runnable() {
			public void run() {
				mMapView.getController().setCenter(Utils.geoPointfromLocation(searchLocation));
				Bundle span = searchLocation.getExtras();
				if (span != null && span.getDouble("latSpan") > 0 && span.getDouble("longSpan") > 0)
					mMapView.getController().zoomToSpan((int) (span.getDouble("latSpan") * 1E6), (int) (span.getDouble("longSpan") * 1E6));
				rememberMapPosition();
				saveMapPosition();
				CloudService.triggerStart(BoatBeaconActivity.this, CloudService.FLAG_MAP_MOVED_AFTER_SEARCH, mapLocation());
			}
		});
	}

	/**
	 * The map centre, with the spans in degrees under "latSpan" and "longSpan".
	 */
	Location mapLocation() {
		Location location = Utils.locationFromGeoPoint(mMapView.getMapCenter());
		Bundle span = new Bundle();
		span.putDouble("latSpan", mMapView.getLatitudeSpan() / 1E6);
		span.putDouble("longSpan", mMapView.getLongitudeSpan() / 1E6);
		location.setExtras(span);
		return location;
	}

	private void rememberMapPosition() {
		GeoPoint centre = mMapView.getMapCenter();
		mLastLatE6 = centre.getLatitudeE6();
		mLastLongE6 = centre.getLongitudeE6();
		mLastZoom = mMapView.getZoomLevel();
	}

	private void saveMapPosition() {
		Prefs.setSavedLocation(this, mapLocation());
		Prefs.setSavedZoom(this, mMapView.getZoomLevel());
	}

	private void mapStopped() {
		saveMapPosition();
		CloudService.triggerStart(this, CloudService.FLAG_MAP_MOVED, mapLocation());
	}

	private void setupButtons() {
		findViewById(R.id.onboard_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Prefs.setPrefAboard(BoatBeaconActivity.this, !Prefs.getPrefAboard(BoatBeaconActivity.this));
				// The service tells the server straight away that the boat came aboard or left.
				CloudService.triggerStart(BoatBeaconActivity.this, CloudService.FLAG_LOGOFF, mapLocation());
				CloudService.checkSettings(BoatBeaconActivity.this);
				// The own boat's icon depends on being aboard.
				putMyBoat();
				mShipsOverlay.populateOverlay();
				updateButtons();
			}
		});
		findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CloudService.triggerStart(BoatBeaconActivity.this, CloudService.FLAG_MAP_MOVED, mapLocation());
			}
		});
		findViewById(R.id.goto_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mGotoState = (mGotoState + 1) % 3;
				Location fix = CloudService.mLastFixLocation;
				if (mGotoState != GOTO_OFF && fix != null)
					mMapView.getController().animateTo(Utils.geoPointfromLocation(fix));
				Prefs.setShowCompass(BoatBeaconActivity.this, mGotoState == GOTO_COMPASS);
				updateCompass();
			}
		});
		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Context ctx = BoatBeaconActivity.this;
				Intent i = new Intent(ctx, SearchActivity.class);
				i.putExtra("map_location", mapLocation());
				i.putExtra("local_ships", Prefs.getUseUdp(ctx) || Prefs.getUseTcp(ctx) || (Prefs.getUSBHostMadeavailable(ctx) && Prefs.getUseUSB(ctx)));
				startActivity(i);
			}
		});
		findViewById(R.id.ruler_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mRulerOverlay == null)
					openRuler();
				else
					closeRuler();
			}
		});
		findViewById(R.id.ruler_close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeRuler();
			}
		});
		findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(BoatBeaconActivity.this, PreferencesActivity.class));
			}
		});
	}

	private void updateButtons() {
		((ImageButton) findViewById(R.id.onboard_button)).setImageResource(Prefs.getPrefAboard(this) ? R.drawable.ais_on : R.drawable.ais_off);
		ImageButton gotoButton = (ImageButton) findViewById(R.id.goto_button);
		gotoButton.setImageResource(mGotoState == GOTO_COMPASS ? R.drawable.compass_on : R.drawable.goto_on);
		// Off shows the same icon dimmed.
		gotoButton.setImageAlpha(mGotoState == GOTO_OFF ? 128 : 255);
	}

	/**
	 * In compass mode with "rotatemap" on, the map turns with the orientation sensor while the
	 * screen is shown; otherwise it stays north up.
	 */
	private void updateCompass() {
		mSensorManager.unregisterListener(mCompassListener);
		Sensor orientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (mGotoState == GOTO_COMPASS && mIsUnpaused && Prefs.getRotateMap(this) && orientation != null)
			mSensorManager.registerListener(mCompassListener, orientation, SensorManager.SENSOR_DELAY_UI);
		else
			mRotateView.setBearing(0);
		// RotateView sizes its children by the compass and rotate settings.
		mRotateView.requestLayout();
		updateButtons();
	}

	private void openRuler() {
		GeoPoint start = Prefs.getLastRulerStartPosition(this);
		GeoPoint end = Prefs.getLastRulerEndPosition(this);
		if (start == null || end == null) {
			GeoPoint centre = mMapView.getMapCenter();
			int quarterSpan = mMapView.getLongitudeSpan() / 4;
			start = new GeoPoint(centre.getLatitudeE6(), centre.getLongitudeE6() - quarterSpan);
			end = new GeoPoint(centre.getLatitudeE6(), centre.getLongitudeE6() + quarterSpan);
		}
		findViewById(R.id.ruler_bar).setVisibility(View.VISIBLE);
		mRulerOverlay = new RulerOverlay(this, mRotateView, mMapView, mWaylinesView, getResources().getDrawable(R.drawable.ruler_marker_start), start, end);
		mMapView.getOverlays().add(mRulerOverlay);
		mMapView.invalidate();
	}

	private void closeRuler() {
		if (mRulerOverlay == null)
			return;
		Prefs.setLastRulerPositions(this, mRulerOverlay.getRulerStartPoint(), mRulerOverlay.getRulerEndPoint());
		mMapView.getOverlays().remove(mRulerOverlay);
		mRulerOverlay = null;
		findViewById(R.id.ruler_bar).setVisibility(View.GONE);
		mMapView.invalidate();
	}

	/**
	 * Draws CloudService's track while the "track" setting is on.
	 */
	class TrackOverlay extends Overlay {
		final TrackPathPainter mPainter = new SimpleTrackPathPainter();

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			if (shadow || mBoundService == null || mBoundService.mTrack == null || !Prefs.getTrack(BoatBeaconActivity.this))
				return;
			CachedTrack track = mBoundService.mTrack;
			boolean dirty = track.getNewLocations() > 0;
			List<CachedLocation> points = track.getPoints();
			synchronized (points) {
				mPainter.updatePath(mapView.getProjection(), new Rect(0, 0, mapView.getWidth(), mapView.getHeight()), TRACK_COLOUR, dirty, points, canvas);
			}
			mPainter.drawTrack(canvas);
		}
	}
}
