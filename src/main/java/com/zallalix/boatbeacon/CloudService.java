/*
 * Runs as a long-lived Android service that gathers position fixes from the GPS and network
 * providers, records them into a cached track, sends the position and fetches nearby ships on
 * background threads, and raises collision, SART and battery notifications. Each start intent
 * carries a "flags" bitmask that handleStartCommand decodes. A zero mask or a collision-check bit
 * re-arms a one-shot AlarmManager alarm whose period depends on speed, so the service keeps waking
 * itself while there is work. AIS sentences from a USB serial device are rebuilt into messages by
 * onDataReceived, fed to the shared LocalShips store and forwarded over UDP. setShipAnnotations
 * merges fetched ships with those local ones, checks them for alarms, and hands the result to the
 * activity held by weak reference.
 */
package com.zallalix.boatbeacon;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.velleno.LocalShips;
import com.velleno.Vdm;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens both for location updates and for preference changes. The preference listener is
 * registered in onCreate and removed in onDestroy; location registration is switched on and off by
 * registerLocationListener and unregisterLocationListener.
 */
public class CloudService extends Service implements LocationListener, SharedPreferences.OnSharedPreferenceChangeListener {
    static final long GPS_FIX_INTERVAL_MILLIS = 1 * 60 * 1000;
    static final long NETWORK_FIX_INTERVAL_MILLIS = 2 * 60 * 1000;
    /**
     * These are bit values combined into the "flags" intent extra. handleStartCommand tests each
     * one with a bitwise AND, so one start can act on several of them at once.
     */
    static final int FLAG_NONE=0;
    static final int FLAG_CLEAR_TRACK=16;
    static final int FLAG_MAP_MOVED=1;
    static final int FLAG_CURRENT_SHIPS=2;
    static final int FLAG_LOGOFF = 32;
    static final int FLAG_USB_DEVICE_ATTACHED = 64;
    static final int FLAG_USB_DEVICE_DETACHED = 128;
    static final int FLAG_SLICK_USB_DEVICE_ATTACHED = 256;
    static final int FLAG_COLLISION_CHECK = 512;
    static final int FLAG_FIRST_COLLISION_CHECK = 1024;
    /**
     * Equals 2048 | 8 = 2056. Because the test is a nonzero AND, an intent carrying only bit 2048
     * or only bit 8 also takes the after-search branch.
     */
    static final int FLAG_MAP_MOVED_AFTER_SEARCH = 2048 | 8;
    /**
     * Created when the service object is built, so it posts to that thread's looper.
     * checkLocationListener uses it to move re-registration off the Timer thread.
     */
    Handler mHandler = new Handler();
    /**
     * A notify call with one of these IDs replaces any earlier notification that used the same ID,
     * so each kind of alert is shown at most once at a time.
     */
    private static final int STATUS_NOTIFICATION_ID = 1;
    private static final int COLLISION_NOTIFICATION_ID = 2;
    private static final int ALERT_NOTIFICATION_ID = 3;
    private static final int SART_NOTIFICATION_ID = 4;
	private static final int SERVICE_LIFECYCLE_NOTIFICATION_ID = 5;
	private static final int PREVIEW_NOTIFICATION_ID = 6;
    public CachedTrack mTrack;
    public WeakReference<BoatBeaconActivity> mBoatBeaconActivityReference=null;
    Location mMapLocation=null;
    /**
     * Runs only checkLocationListener. It is cancelled and purged in onDestroy.
     */
    private final Timer timer = new Timer();
    /**
     * Holds the last merged ship set handed to the map. FLAG_CURRENT_SHIPS re-sends it without
     * fetching again.
     */
    public Map<String, ShipAnnotation> mShipAnnotationsForMap=null;
    private Map<String, ShipAnnotation> mShipAnnotationsForCollision=null;
    /**
     * Parse state is static and kept between onDataReceived calls, so a multi-part AIS message
     * split across USB reads can still be completed.
     */
    private static int aisparse_result;
    private static Vdm  vdm_message;
	Thread mGetShipsOperation = null;
	Thread mSendEmailOperation = null;
    boolean mIsBound=false;
    private final IBinder mBinder = new LocalBinder();	
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private SerialInputOutputManager mSerialIoManager;
	private UsbManager mUsbManager;
	public static String lastAISMessage;
	static long lastFakeUpdate = 0;
	static long thisFakeUpdate = 0;
	static final int UDP_PACKET_RX=1;
	static final int UDP_PACKET_ERROR=2;
	/**
	 * At most one of each client exists through these fields, because startUdp and startTcp stop
	 * the previous client before creating a new one.
	 */
	static udpClient udpClientThread;
	static tcpClient tcpClientThread;
	/**
	 * Lets static methods such as checkSettings reach the running instance without keeping it
	 * alive. It is set in onCreate and cleared in onDestroy.
	 */
	public static WeakReference<CloudService> mRunningCloudService=null;	
	/**
	 * Holds serial text not yet consumed, such as a line cut off at the end of a USB read. The
	 * next read is appended to it.
	 */
	static String vdmStringBuffer = "";
	static final int REQUEST_SHIPS_INTERVAL = 60000;
    static final String TAG = "com.zallalix.boatbeacon.CloudService";
    /**
     * A start with no extras reads as FLAG_NONE, so it takes the timer branch of
     * handleStartCommand.
     */
    public static void prod(Context context) {
        Intent i = new Intent();
        i.setClass(context, CloudService.class);
        context.startService(i);
    }    

    @Override
    public IBinder onBind(Intent intent) {
		// The unbind timer reads mIsBound to decide whether a client came back in time.
		mIsBound = true;
		EPLog.d(TAG, "onBind");
        return mBinder;
    }
    
    /**
     * Created and registered by batteryLevel() during onCreate, and unregistered on teardown.
     */
    private BroadcastReceiver batteryLevelReceiver;
    @Override
    public void onRebind(Intent intent) {
    	mIsBound = true;
    	EPLog.d(TAG, "onRebind");
    	super.onRebind(intent);
    }
    
    // With no background work left, stop the service shortly after the last client unbinds.
    @Override
    public boolean onUnbind(Intent intent) {
    	// The stop is delayed by 5000 ms rather than made at once. The task re-checks mIsBound, so
    	// a client that binds again inside that window keeps the service running.
    	mIsBound = false;
    	if (!hasbackgroundWorkToDo(this)) {
			EPLog.d(TAG, "onUnbind - stopping self via timer");
    		Timer timer = new Timer();
    		TimerTask scanTask = new TimerTask() {
    			public void run() { 
    				if (!mIsBound) {
    					EPLog.i(TAG, "Unbind timer expired, stopping self");
    					stopSelf();
    				}
    			}    			
    		};
    		timer.schedule(scanTask, 5000);
    	} else {
			EPLog.d(TAG, "onUnbind - work to do, not stopping self");
    	}
    	// Returning true asks the system to call onRebind, not onBind, when a client binds again.
    	return true;
    };
    
	/**
	 * Gives clients in the same process direct access to this instance through getService().
	 */
	public class LocalBinder extends Binder {
        CloudService getService() {
            return CloudService.this;
		}
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Published first, so static helpers can find this instance while the rest of setup runs.
		mRunningCloudService = new WeakReference<CloudService>(this);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// locationManager must be set first, because registerLocationListener returns early when
		// it is null. Location callbacks are delivered on this thread's looper, so none can arrive
		// before onCreate returns and mTrack exists.
		registerLocationListener();
		
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	prefs.registerOnSharedPreferenceChangeListener(this);     	

		// The first run comes after 5 × 60 × 1000 = 300000 ms, and later runs follow every 60000
		// ms.
		timer.schedule(checkLocationListener, 60 * 1000 * 5, 60 * 1000);
		acquireWakeLock();

   	    batteryLevel();
  	    mTrack = new CachedTrack(this);
 		// USB is only touched when the host feature was reported available. The preference then
 		// decides whether the serial link is opened or torn down.
 		if (Prefs.getUSBHostMadeavailable(this)) {
			if (Prefs.getUseUSB(this)) {
				UsbSerialForAndroidStart();
			} else {
				UsbSerialForAndroidEnd();
			}
 		}
 		if (Prefs.getUseUdp(this)) {
 			startUdp(this);
 		} else {
 			stopUdp(this);
 		}
 		if (Prefs.getUseTcp(this)) {
 			startTcp(this, mMapLocation);
 		} else {
 			stopTcp(this);
 		}
		if (Prefs.getForce3g(this)) {
			force3g(this, Prefs.getForce3g(this));
		}
    }
	
	/**
	 * Runs ForceDataOverCellular on its own thread so the caller does not wait on it.
	 */
	public static void force3g(Context context, Boolean state) {
		Thread fg = new Thread(new ForceDataOverCellular(context, state));
		fg.start();
	}  

	/**
	 * Stops the serial reader before its driver is closed. Close errors are ignored and the driver
	 * field is cleared either way. The UDP socket used to forward AIS is closed here as well.
	 */
	public void UsbSerialForAndroidEnd() {
			stopIoManager();
	        if (sDriver != null) {
	            try {
	                sDriver.close();
	            } catch (IOException e) {
	                // Ignore.
	            }
	            sDriver = null;
	        }
        	if (clientSocket != null) {
        		clientSocket.close();
        		clientSocket = null;
        	}			
	}
	
	/**
	 * Static, so only one serial driver is open across instances. Null means no USB link.
	 */
	public static UsbSerialDriver sDriver = null;
	/**
	 * Returns the opened driver, or null if none was found or opening failed. Any driver already
	 * open is closed first, so repeated calls never leave two ports open. On success it sets 38400
	 * baud, 8 data bits and 1 stop bit with parity code 0, records the USB preference as on, makes
	 * sure a forwarding socket exists, and restarts the reader.
	 */
	public UsbSerialDriver UsbSerialForAndroidStart() {
			if (Prefs.getUSBHostMadeavailable(this) ) {
		        
		        if (sDriver != null) {
		        	UsbSerialForAndroidEnd();
		        }
		        // Find a driver for an attached device.
		        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		        sDriver = UsbSerialProber.acquire(mUsbManager);
		        if (sDriver != null) {
		            try {
		                sDriver.open();
		                sDriver.setParameters(38400, 8, 1, 0);
		                Prefs.setUseUSB(this, true);		                
		            } catch (IOException e) {
		                Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
		                try {
		                    sDriver.close();
		                } catch (IOException e2) {
		                    // Ignore.
		                }
		                sDriver = null;
		                // The driver was closed and nulled above, so this returns null.
		                return sDriver;
		            }
		            try {
		            	if (clientSocket == null) {
		            		clientSocket = new DatagramSocket();  
		            	}
		        	} catch(SocketException e) {
		        	  e.printStackTrace();
		        	}          
		        }
		        if (sDriver != null) {
		            onDeviceStateChange();
		        }			
			}
			return sDriver;
	}
	
    /**
     * onNewData is called on the executor thread that runs the reader, so onDataReceived and its
     * static parse state are driven from that thread.
     */
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {

        @Override
        public void onRunError(Exception e) {
            Log.d(TAG, "Runner stopped.");
        }

        @Override
        public void onNewData(final byte[] data) {
            CloudService.this.onDataReceived(data.length, data);
        }
    };    

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * The executor has a single thread, so a newly submitted reader only starts once the stopped
     * one has returned.
     */
    private void startIoManager() {
        if (sDriver != null) {
            Log.i(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(sDriver, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Restarting the reader binds it to the current sDriver, whether that driver is new or
     * reopened.
     */
    private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

	/**
	 * An unconnected socket used by sendMessage; null turns forwarding off. It is shared by the
	 * USB start and stop paths and the preference handler.
	 */
	DatagramSocket clientSocket = null;

	/**
	 * Stops any existing client first, so only one thread owns the port. If the new client's
	 * socket could not be opened, the thread is never started and the field is left null.
	 */
	public void startUdp(Context context) {
        stopUdp(context);		
		udpClientThread = new udpClient(context, this, Prefs.getUdpPort(context));
		if (!udpClientThread.socketIsOK()){
			Log.e(TAG, "udpClientThread " + "NOT STARTED");
			udpClientThread = null;
		} else {
			udpClientThread.start();  
			Log.i(TAG, "udpClientThread " + "Started");
		}
	}

	public void stopUdp(Context context) {       
        if (udpClientThread!=null) {
        	udpClientThread.closeSocket();
        }
        udpClientThread = null;
	}

	public void startTcp(Context context, Location location) {
        stopTcp(context);		
		// The port is read from the UDP port preference, so both clients share that setting.
		tcpClientThread = new tcpClient(context, this, Prefs.getTcpHost(this), Prefs.getUdpPort(this), location, "test", "data");
		if (!tcpClientThread.socketIsOK()){
			Log.e(TAG, "tcpClientThread " + "NOT STARTED");
			tcpClientThread = null;
		} else {
			tcpClientThread.start();  
			Log.i(TAG, "tcpClientThread " + "Started");
		}
	}

	public void stopTcp(Context context) {       
        if (tcpClientThread!=null) {
        	tcpClientThread.closeSocket();
        }
        tcpClientThread = null;
	}

	/**
	 * Both entry points lead to handleStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
        handleStartCommand(intent, startId);
        return;
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStartCommand(intent, startId);
		// Because this override does not call super, the platform's forwarding to onStart is
		// skipped and each start is handled once. START_STICKY lets the system restart the service
		// with a null intent, which handleStartCommand treats as FLAG_NONE.
		return START_STICKY;
	}

	/**
	 * The minimum distance is 20 m for GPS and 10 m for network. The minimum time comes from
	 * fixInterval() as it stands at registration. Each provider is registered in its own try, so a
	 * failure for one does not stop the other.
	 */
	public void registerLocationListener() {
		if (locationManager == null) {
			Log.e(TAG, "Cloudervice: Do not have any location manager.");
			return;
		}
		Log.d(TAG, "Preparing to register location listener w/ CloudService...");
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, fixInterval(), 20.0f, this);
            mLastFixDescription = "Registered GPS location listener";
		} catch (Exception e) {
            Log.e(TAG, "Could not register GPS_PROVIDER location listener: " + e.getMessage(), e);
		}
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, fixInterval(), 10.0f, this);
            mLastFixDescription = "Registered location listeners";
            Log.d(TAG, "...location listener now registered w/ CloudService @ ");
		} catch (Exception e) {
            Log.e(TAG, "Could not register NETWORK_PROVIDER location listener: " + e.getMessage(), e);
		}
	}	
	
    public void unregisterLocationListener() {
		if (locationManager == null) {
			Log.e(TAG, "CloudService: Do not have any location manager.");
			return;
		}

	    try {
	    	locationManager.removeUpdates(this);
	    } catch (Exception e) {
	    	Log.e(TAG, "Exception from removeUpdates", e);
	    }
		mLastFixDescription = "Unregistered location listener";
		Log.d(TAG, "Location listener now unregistered w/ CloudService.");
    }
	
    /**
     * requestLocationUpdates fixes the interval when it is called, so re-registering every minute
     * applies the current speed-based fixInterval(). This only happens while isRecording is set.
     * The work is posted to mHandler so the registration runs on that looper's thread rather than
     * the Timer thread.
     */
    private TimerTask checkLocationListener = new TimerTask() {
			@Override
			public void run() {
				if (isRecording) {
					mHandler.post(new Runnable() {
							public void run() {
								// re-register the location listener
								Log.d(TAG, "Re-registering location listener with CLoudService.");
								unregisterLocationListener();
								registerLocationListener();
							}
						});
				}
			}
		};    
    
    private void handleStartCommand(Intent intent, int startId) {
    	if (intent != null && intent.getAction() != null) {
    		Log.d(TAG, "handleStartCommand: " + startId + " : " + intent.getAction());
    	} else {
    		Log.d(TAG, "handleStartCommand: " + startId + " no action ");
    	}
    	// Preference defaults are applied on every start, before any flag is acted on.
    	Prefs.setInitialPrefs(this);
    	int flags = FLAG_NONE;
    	if (intent != null) {
    		// A missing extra, or a null intent after a sticky restart, gives FLAG_NONE.
    		flags = intent.getIntExtra("flags", FLAG_NONE);
    	}
    	
    	// If both USB bits are present, attach wins and detach is ignored.
    	if ((flags & FLAG_USB_DEVICE_ATTACHED) != 0) {
    		UsbSerialForAndroidStart();
    	} else if ((flags & FLAG_USB_DEVICE_DETACHED) != 0) {
    		UsbSerialForAndroidEnd();
    	}
    	
    	if ((flags & FLAG_CLEAR_TRACK) != 0) {
    		if (mTrack != null)
    			mTrack.clearPoints();
    	}
    	
    	// Re-delivers the cached map ships without a network fetch, labelled with the
    	// FLAG_MAP_MOVED purpose.
    	if ((flags & FLAG_CURRENT_SHIPS) != 0) {
    		if (mShipAnnotationsForMap != null) {
    			setShipAnnotations(FLAG_MAP_MOVED,mShipAnnotationsForMap, null);
    		}
    	}
    	
    	if ((flags & FLAG_MAP_MOVED) != 0) {
    		// The intent is non-null here, since a nonzero mask only comes from an intent. A
    		// missing "map_location" extra gives null, and then nothing is fetched.
    		mMapLocation = intent.getParcelableExtra("map_location");
	    	// A fetch is skipped while the previous fetch thread is still alive, so map moves
	    	// never pile up overlapping requests.
	    	if ((mGetShipsOperation == null || !mGetShipsOperation.isAlive()) && mMapLocation != null) {
				Log.i(TAG, "handleStartCommand getting PURPOSE_MAP ships because FLAG_MAP_MOVED");
				doGetShipsOperation(flags, FLAG_MAP_MOVED, mMapLocation);     		
	    	}
	    	if (mMapLocation != null && Prefs.getForce3g(this)) {
	    			ForceDataOverCellular.refreshConnectionForAddress(this);
	    	}
    	}

    	if ((flags & FLAG_MAP_MOVED_AFTER_SEARCH) != 0) {
    		mMapLocation = intent.getParcelableExtra("map_location");
				// interrupt only asks the old thread to stop and it may still finish. The field is
				// dropped so the new search becomes the thread that is tracked.
				if (mGetShipsOperation != null) {
					mGetShipsOperation.interrupt();
					mGetShipsOperation = null;
				}
	    	if (mMapLocation != null) {
	    		EPLog.d(TAG, "handleStartCommand getting PURPOSE_MAP ships for FLAG_MAP_MOVED_AFTER_SEARCH");
	    		doGetShipsOperation(flags, FLAG_MAP_MOVED, mMapLocation);
    			if (Prefs.getForce3g(this)) {
    				ForceDataOverCellular.refreshConnectionForAddress(this);
    			}
	    	}
    	}    	
    	
    	if ((flags & FLAG_LOGOFF) != 0) {
    		mMapLocation = intent.getParcelableExtra("map_location");
			Log.i(TAG, "handleStartCommand sending location because ONBoard Status changed");    		
    		// Passing true marks this send as a logoff.
    		doSendLocationOperation(true);
    	}

    	// The timer branch. It runs for a zero mask (alarm, boot or prod start) or for either
    	// collision-check bit. For example, flags 512 enters it, while flags 1 goes to the else
    	// branch and does not re-arm the alarm.
    	if ((flags == FLAG_NONE) || (((flags & FLAG_COLLISION_CHECK) != 0) || ((flags & FLAG_FIRST_COLLISION_CHECK) != 0))){    
    		updatePersistenNotificationFromSettings(this);
   			// Ask for a single fresh GPS fix
    		if (locationManager != null) {
				// A null looper means the reply is delivered on this thread's looper. The fix
				// arrives later through onLocationChanged, so the work below uses the previous
				// fix.
				locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
    		}
    		
    		// If the user is on board, and we're BoatBeacon-ing their location, let's do it.
    		if (Prefs.getSendLocation(this) && Prefs.getAboard(this)) { 
				Log.i(TAG, "handleStartCommand sending PURPOSE_COLLISION position because of timer");
    			doSendLocationOperation(false);
    		}

    		// If the user is running collision detection, and it's time for an update, do it!
    		if (Prefs.getCollisionAlarm(this)) {
				Log.i(TAG, "handleStartCommand getting PURPOSE_COLLISION ships because of timer");
    			doGetShipsOperation(flags, FLAG_CURRENT_SHIPS, mLastFixLocation);            
    		}
    		if (mBoatBeaconActivityReference != null) {
    			BoatBeaconActivity bba = mBoatBeaconActivityReference.get();
    			if (bba != null) {
    				if (bba.mIsUnpaused) {
        				Log.i(TAG, "handleStartCommand getting PURPOSE_MAP ships because of timer");  				
    					// Map ships are refreshed on the timer only while the activity is
    					// unpaused. mMapLocation may still be null here.
    					doGetShipsOperation(flags, FLAG_MAP_MOVED, mMapLocation);
    				}
    			}
    		}

    		if (Prefs.getForce3g(this)) {
    			ForceDataOverCellular.refreshConnectionForAddress(this);
    		}
    		Log.i(TAG, "handleStartCommand calling updateCloudAlarm of cloud alarm");
    		// The alarm is one-shot, so re-arming it here is what keeps the cycle going. Its next
    		// firing starts the service with no extras, which comes back into this branch.
    		updateCloudAlarm(this);
    	} else {
    		Log.i(TAG, "handleStartCommand - flags not 0, not calling updateCloudAlarm");    		
    	}
    }
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "CloudService.onDestroy");
		
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	prefs.unregisterOnSharedPreferenceChangeListener(this);     	
    	
    	// Network clients and the serial link are closed before the executor that runs the reader
    	// is shut down.
    	stopUdp(this);
    	stopTcp(this);
		UsbSerialForAndroidEnd();
		mExecutor.shutdown();
		checkLocationListener.cancel();
		// checkLocationListener is nulled, so the Timer can no longer re-register location updates
		// after teardown.
		checkLocationListener = null;
		timer.cancel();
		timer.purge();
		unregisterLocationListener();
		unregisterReceiver(batteryLevelReceiver);
		locationManager = null;
		releaseWakeLock();
		// Cleared so checkSettings stops reaching this instance.
		mRunningCloudService = null;
    	super.onDestroy();
	}

	@Override
	public boolean stopService(Intent name) {
		Log.d(TAG, "CloudService.stopService");
		unregisterLocationListener();
		unregisterReceiver(batteryLevelReceiver); 		
		return  super.stopService(name);
	}

	/**
	 * Work exists only while aboard and at least one of collision alarm, location sharing or
	 * tracking is on. With aboard false this returns false whatever the other settings are.
	 */
	private static boolean hasbackgroundWorkToDo(Context context) {
		return Prefs.getAboard(context) && (Prefs.getCollisionAlarm(context) || Prefs.getSendLocation(context) || Prefs.getTrack(context));
	}
	
	/**
	 * Starts the service with FLAG_NONE so it enters the timer branch and arms the alarm.
	 */
	public static void handleBootCompleted(Context context) {
		if (hasbackgroundWorkToDo(context)) {
			Log.i(TAG, "handleBootCompleted - work to do");
			triggerStart(context, FLAG_NONE, null);
		} else {
			Log.i(TAG, "handleBootCompleted - no work to do");
		}
	}
	
    /**
     * Shows the foreground notification while there is background work and removes it otherwise.
     */
    public void updatePersistenNotificationFromSettings(Context context) {
    	EPLog.i(TAG, "settingsChanged");
    	if (hasbackgroundWorkToDo(context)) {
    		updatePersistentNotification(context, true);
    	} else {
    		updatePersistentNotification(context, false);
    	}
    }
    
	/**
	 * Callable without a running instance. It starts the service when there is work, then
	 * refreshes the notification of the running instance if one is alive.
	 */
	public static void checkSettings(Context context) {
		if (hasbackgroundWorkToDo(context)) {
			triggerStart(context, FLAG_NONE, null);
		}
		
		if (mRunningCloudService != null && mRunningCloudService.get() != null) {
			mRunningCloudService.get().updatePersistenNotificationFromSettings(context);
		}
	}

	public static void clearTrack(Context context) {
		triggerStart(context, FLAG_CLEAR_TRACK, null);		
	}
	
	/**
	 * Decides whether the wake-up cycle continues. With no background work and the UI hidden, it
	 * stops the alarm, location updates and the wake lock, and clears isRecording. The start
	 * branch does not register location updates itself; the minute timer, gated by isRecording,
	 * does that.
	 */
	public void updateCloudAlarm(Context context) {
		boolean uiVisible = false;
    	if (mBoatBeaconActivityReference != null) {
    		BoatBeaconActivity bba = mBoatBeaconActivityReference.get();
    		if (bba != null) {
    			uiVisible = bba.mIsUnpaused;
    		}
    	}

		if (!hasbackgroundWorkToDo(context) && !uiVisible) {
			stopCloudAlarm(context);
			unregisterLocationListener();
			releaseWakeLock();
			isRecording = false;
		} else {
			startCloudAlarm(context);
			acquireWakeLock();
			isRecording = true;
		}
		updatePersistenNotificationFromSettings(context);
	} 
	
	/**
	 * Cancelling before setting leaves a single pending alarm. RTC_WAKEUP wakes the device, and
	 * with no speed data the delay is 60000 ms.
	 */
	private static void startCloudAlarm(Context context) {
		AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
		PendingIntent pendingIntent = makeCloudIntent(context);
		am.cancel(pendingIntent);		
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmInterval(context), pendingIntent);
	}
	
	private static void stopCloudAlarm(Context context) {
		AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
		PendingIntent pendingIntent = makeCloudIntent(context);
		am.cancel(pendingIntent);
	}
	
	/**
	 * Request code 0 and the same component give an equal PendingIntent on every call, so
	 * stopCloudAlarm cancels exactly what startCloudAlarm set.
	 */
	private static PendingIntent makeCloudIntent(Context context) {
		Intent i = new Intent();
		i.setClass(context,  CloudService.class);
		return PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
    /**
     * map_location is only attached when non-null, so the receiver gets null for it otherwise.
     */
    public static void triggerStart(Context context, int flags, Location mapLocation) {
		Intent i = new Intent();
		i.setClass(context, CloudService.class);
		i.putExtra("flags", flags);
		if (mapLocation != null) {
			i.putExtra("map_location", mapLocation);
		}
		context.startService(i);
	}
	
	/**
	 * Refreshes the own-position fix before handing it to the thread. fix is the point to search
	 * around and mLastFixLocation is the device position. The field always tracks the newest
	 * thread, which is what the FLAG_MAP_MOVED liveness check reads.
	 */
	private void doGetShipsOperation(int flags, int code, Location fix) {
		checkLatestFix();
		mGetShipsOperation = new Thread(new GetShipsOperation(this, flags, code, fix, mLastFixLocation, Prefs.getBBUID(this)));
		mGetShipsOperation.start();
	}

    /**
     * Shared status read by statusDescription: -2 before any contact, 200 after success, 900 after
     * a failure.
     */
    static int mLastStatus = -2;
    static String mLastReason = "none";
    static long mLastStatusTimestamp = 0;
    static long mLastSuccessTimestamp = 0;
    static String mLastFixDescription = "none";
	private static long lastBatteryAlert = 0;
    private static float lastBatteryLevel = -1;

    public static Location mLastFixLocation = null;

    public void sendLocationSuccess() {
    	mLastStatusTimestamp = System.currentTimeMillis();
    	mLastSuccessTimestamp = System.currentTimeMillis();
        mLastStatus = 200;
    }

    /**
     * Besides recording the failure, it tells a live activity so it can report the reason.
     */
    public void requestFailed(String status) {
        mLastStatusTimestamp = System.currentTimeMillis();
        mLastReason = status;
        mLastStatus = 900;
		if (mBoatBeaconActivityReference != null) {
			if (mBoatBeaconActivityReference.get() != null) {
				mBoatBeaconActivityReference.get().showSearchRequestFailed(mLastReason);
			}
		}
    }

	/**
	 * The fourth argument is true when the UI is not visible. checkLatestFix runs first so the
	 * newest cached GPS position is sent.
	 */
	private void doSendLocationOperation(Boolean userlogoff) {
		boolean uiVisible = false;
    	if (mBoatBeaconActivityReference != null) {
    		BoatBeaconActivity bba = mBoatBeaconActivityReference.get();
    		if (bba != null) {
    			uiVisible = bba.mIsUnpaused;
    		}
    	}
        checkLatestFix();
        Thread sendLocationOperation = new Thread(new SendLocationOperation(this, false, mLastFixLocation, !uiVisible, userlogoff));
        sendLocationOperation.start();
        return;
	}

    /**
     * Builds text such as "Contact attempt <interval> ago - HTTP status: 900, reason: <reason>".
     * The reason is only appended for a status other than 200.
     */
    public static String statusDescription(Context context) {
        String s;
        if (mLastStatusTimestamp == 0) {
            s = "No HTTP status";
        } else {
        	s = "Contact attempt ";
            s += Utils.formatInterval(System.currentTimeMillis() - mLastStatusTimestamp);
            s += " ago - ";
        	s += "HTTP status: " + mLastStatus;
        	if (mLastStatus != 200) {
        		s += ", reason: " + mLastReason;
        	}
        }
        return s;
    }

    public static String successDescription(Context context) {
    	String s;

    	if (mLastSuccessTimestamp == 0) {
    		s = "No contact with server yet";
    	} else {
    		s = "Last contact at ";
    		s += Utils.formatDate(mLastSuccessTimestamp);
    	}
    	return s;
    }

    /**
     * 3 knots or less gives 60 s, up to 14 knots gives 45 s, and up to 23 knots gives 30 s. Above
     * 23 knots no branch matches, so the 60 s default remains. For example, 10 knots gives 45000
     * ms and 30 knots gives 60000 ms.
     */
    private static long alarmIntervalForSpeed(float speedInKnots) {
    	long interval = 60 * 1000;
    	if (speedInKnots <= 3) {
    		interval = 60 * 1000;
    	} else if (speedInKnots <= 14) {
			interval = 45 * 1000;
		} else if (speedInKnots <= 23) {
			interval = 30 * 1000;
		}
    	
    	return interval;
    }

    /**
     * Speed is only used when collision alarm or location sharing is on and the last fix has a
     * speed. m/s is divided by 0.514444 to get knots, so 5 m/s is about 9.7 knots, which gives 45
     * s. Force-3g then overrides any result with 30 s.
     */
    public static long alarmInterval(Context context) {
        long interval = 60 * 1000;

        if ((Prefs.getCollisionAlarm(context) || Prefs.getSendLocation(context)) && mLastFixLocation != null) { 
        	if (mLastFixLocation.hasSpeed()) {
        		float metersPerSecond = mLastFixLocation.getSpeed();
        		float knots = metersPerSecond / (float) 0.514444;
        		interval = alarmIntervalForSpeed(knots);
        	}
        }     

		if (Prefs.getForce3g(context)) {
				interval = 30 * 1000;
		}        
               
        return interval;
    }

    /**
     * Below 14 knots gives 30 s, 14 to just under 23 gives 15 s, and 23 or more gives 5 s. For
     * example, 25 knots gives 5000 ms.
     */
    private static long fixIntervalForSpeed(float speedInKnots) {
    	long interval = 30 * 1000;
    	if (speedInKnots < 2) {
    		interval = 30 * 1000;
    	} else if (speedInKnots < 14) {
			interval = 30 * 1000;
		} else if (speedInKnots < 23) {
			interval = 15 * 1000;
		} else {
			interval = 5 * 1000;
		}
    	return interval;
    }

    /**
     * Uses the same gating and knot conversion as alarmInterval, with a 30 s default when no speed
     * is known.
     */
    private long fixInterval() {
        long interval;

        interval = 30 * 1000;
        
        if ((Prefs.getCollisionAlarm(this) || Prefs.getSendLocation(this)) && mLastFixLocation != null) { 
        	if (mLastFixLocation.hasSpeed()) {
        		float metersPerSecond = mLastFixLocation.getSpeed();
        		float knots = metersPerSecond / (float) 0.514444;
        		interval = fixIntervalForSpeed(knots);
        	}
        }        
        return interval;
    }

    private void setLocation(Location location, Boolean logoff) {
    	// Computed before the field is overwritten, so it is true only for the first non-null fix
    	// since the last fix was null.
    	boolean firstFix = mLastFixLocation == null && location != null;
    	mLastFixLocation = location;
		// A logoff always sends. Otherwise a send needs aboard, sharing on, and a non-null fix.
		if (logoff || (Prefs.getAboard(this) && Prefs.getSendLocation(this) && mLastFixLocation != null)) {
			doSendLocationOperation(logoff);
		}

		if (Prefs.getCollisionAlarm(this)) {
			checkForCollisions(firstFix);
		}

    	onNewTrackPoint(location);
		fixInterval();
	}

	/**
	 * Only locations that Utils.isValidLocation accepts reach the track.
	 */
	public void onNewTrackPoint(Location location) {
		if (Utils.isValidLocation(location)) {
			mTrack.addLocation(location);
		}
	}

	public static long firstFakeUpdate = 0;
	/**
	 * Returns its argument unchanged. onLocationChanged routes every fix through it.
	 */
	public static Location getFakeLocation(Location location) {

		return location;
	}
	
    private void batteryLevel() {
        // Level is a percentage: raw × 100 / scale, so raw 45 with scale 50 gives 90. It stays -1
        // when either extra is missing or the scale is zero.
        batteryLevelReceiver = new BroadcastReceiver() {
          public void onReceive(Context context, Intent intent) {
            int rawlevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int status = intent.getIntExtra("status", -1);
            int plugged = intent.getIntExtra("plugged", -1);
            int level = -1;
            if (rawlevel >= 0 && scale > 0) {
              level = (rawlevel * 100) / scale;
            }
            
            // The first reading becomes the baseline that later drops are measured from.
            if (lastBatteryLevel < 0) {
            	// On first update, just note the battery level.
            	lastBatteryLevel = level;
            }

            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            // While charging or full, no alert is raised and the baseline follows the level.
            if (charging) {
        		// If charging, don't throw an alarm -- just note the battery level
        		lastBatteryLevel = level;
            } else {
            	boolean uiVisible = false;
            	if (mBoatBeaconActivityReference != null) {
            		BoatBeaconActivity bba = mBoatBeaconActivityReference.get();
            		if (bba != null) {
            			uiVisible = bba.mIsUnpaused;
            		}
            	}
            	
            	// Alerts are only raised while background work runs and the UI is hidden, and at
            	// least 15 minutes must pass between alerts.
            	if (hasbackgroundWorkToDo(context) && !uiVisible) {
            		
            		boolean waitEnough = (System.currentTimeMillis() - lastBatteryAlert) > (15 * 60 * 1000);
                
            		// Two triggers, both needing the device unplugged (plugged is 0). The first
            		// fires whenever the level is under 35%. The second fires on a drop of more
            		// than 10 points below the baseline; for example, baseline 80 and level 69
            		// alerts, and 69 becomes the new baseline.
            		if (waitEnough && lastBatteryLevel >= 0 && level < 35 && plugged == 0) {
            			lastBatteryLevel = level;
            			lastBatteryAlert = System.currentTimeMillis();
            			nonpersistentNotification(CloudService.this, "Battery level: " + level + "%.");
            		} else if (waitEnough && lastBatteryLevel >= 0 && level < lastBatteryLevel - 10 && plugged == 0) {
            			// Anytime the battery level drops 10%, rethrow the alarm
            			lastBatteryLevel = level;
            			lastBatteryAlert = System.currentTimeMillis();
            			nonpersistentNotification(CloudService.this, "Battery level: " + level + "%.");
            		}

            	}
            }
          }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the first onReceive comes right after
        // registration with the current state and sets the baseline.
        registerReceiver(batteryLevelReceiver, batteryLevelFilter);
      }

	/**
	 * Rejects a fix that is older than the last one; an equal timestamp is accepted. It also
	 * rejects a non-GPS fix while the last GPS fix is under 3 minutes old. For example, a network
	 * fix with a GPS fix 2 minutes old is dropped, but with one 4 minutes old it is accepted.
	 */
	public static boolean isFixBetterThanOldFix(Location location, Location lastLocation) {
		if (lastLocation != null && lastLocation.getTime() > location.getTime()) {
			Log.i(TAG, "OnLocationChanged ignoring older fix");
			return false;
		}
		// A recent GPS fix wins over a non-GPS one.
		if (!location.getProvider().equals(LocationManager.GPS_PROVIDER) && lastLocation != null
				&& lastLocation.getProvider().equals(LocationManager.GPS_PROVIDER)
				&& System.currentTimeMillis() - lastLocation.getTime() < 3 * 60 * 1000) {
			Log.i(TAG, "Got NETWORK or non-GPS fix but we still have a recent-ish fix, ignoring this one.");
			return false;
		}
		return true;
	}
    
	/**
	 * Receives fixes from both registered providers and from requestSingleUpdate. Only fixes that
	 * pass isFixBetterThanOldFix reach setLocation.
	 */
	public void onLocationChanged(Location location) {
		EPLog.i(TAG, "Location changed");
		if (location == null) {
			Log.w(TAG, "Location changed, but location is null.");
		} else {
			location = getFakeLocation(location);
			if (isFixBetterThanOldFix(location, mLastFixLocation)) {
				mLastFixDescription = "Fix: " + location.getLatitude() + ", " + location.getLongitude();
				if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
					mLastFixDescription += " (Network)";
				}
				Log.d(TAG, "CloudService.onLocationChanged " + mLastFixDescription);
				setLocation(location, false);
			}
		}
	}

	/**
	 * Left empty because LocationListener requires these callbacks; provider changes are handled
	 * by the minute re-registration instead.
	 */
	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private void checkForCollisions(boolean isFirst) {
		// The first fix after none is marked FLAG_FIRST_COLLISION_CHECK; later fixes use
		// FLAG_COLLISION_CHECK. Both fetch for the FLAG_CURRENT_SHIPS purpose.
		doGetShipsOperation(isFirst ? FLAG_FIRST_COLLISION_CHECK : FLAG_COLLISION_CHECK, FLAG_CURRENT_SHIPS, mLastFixLocation);
	}

	/**
	 * Set by updateCloudAlarm. It gates the minute re-registration of location updates.
	 */
	boolean isRecording;
	LocationManager locationManager;
	private PowerManager.WakeLock wakeLock;

	/**
	 * A partial wake lock keeps the CPU running with the screen off. The lock is created lazily
	 * and reused. The isHeld guard keeps its acquire count at one, so a single release frees it.
	 * Runtime exceptions such as a SecurityException are logged instead of thrown.
	 */
	private void acquireWakeLock() {
		try {
			PowerManager powerManager = (PowerManager)this.getSystemService(POWER_SERVICE);
			if (powerManager == null) {
				Log.e(TAG, "CloudService: Power manager not found!");
				return;
			}
			if (wakeLock == null) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				if (wakeLock == null) {
					Log.e(TAG, "CloudService: Could not create wake lock (null).");
					return;
				}
			}

			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
				if (!wakeLock.isHeld()) {
					Log.e(TAG, "CloudService: Could not acquire wake lock.");
				} else {
					Log.i(TAG, "CloudService: acquired wake lock.");
				}
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "CloudService: Caught unexpected exception: " + e.getMessage(), e);
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld() ) {
			wakeLock.release();
			// Nulled so the next acquire creates a new lock.
			wakeLock = null;
			Log.i(TAG, "CloudService: released wake lock.");
		}
	}

	/**
	 * Replaces the fix only with a newer last-known GPS location, and only when a fix already
	 * exists, so a cached location never seeds an empty one. It writes the field directly,
	 * bypassing setLocation, so no track point or send follows.
	 */
	void checkLatestFix() {
		if (locationManager != null) {
			Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (gpsLocation != null && mLastFixLocation != null) {
				if (gpsLocation.getTime() > mLastFixLocation.getTime()) {
					mLastFixLocation = gpsLocation;
				}
			}
		}
	}	
	
	/**
	 * Looks up the ship in the alarmed set by uid, ignoring case. It returns false if that ship
	 * was alarmed less than 5 minutes ago; for example, an alarm 3 minutes old suppresses a
	 * repeat. The time base, now minus the GlobalData offset, matches how mAlarmTime is stored in
	 * setShipAnnotations.
	 */
	boolean alarmThisShip(ShipAnnotation cpaShip) {
		boolean alarm = true;
		Iterator<HashMap.Entry<String, ShipAnnotation>> literator = mShipAnnotationsAlarmed.entrySet().iterator();
		long now = System.currentTimeMillis() - GlobalData.getTimeOffset();
		while (literator.hasNext()) {		
			HashMap.Entry<String, ShipAnnotation> pairs = literator.next();
			ShipAnnotation aShip = pairs.getValue();
			if (aShip.mUid.equalsIgnoreCase(cpaShip.mUid)) {
				if (aShip.mAlarmTime > now - 5 * 60 * 1000) {
					alarm = false;
				}
				break;
			}
		}
		return alarm;
	}
	
	/**
	 * Drops ignore entries for this ship once their mAlarmTime is more than 15 minutes old, so an
	 * ignore expires. iterator.remove avoids a ConcurrentModificationException during the loop.
	 */
	void clearCancelAlarms(ShipAnnotation aShip) {
		Iterator<HashMap.Entry<String, ShipAnnotation>> literator = sShipAnnotationsIgnore.entrySet().iterator();
		long now = System.currentTimeMillis() - GlobalData.getTimeOffset();		
		while (literator.hasNext()) {		
			HashMap.Entry<String, ShipAnnotation> pairs = literator.next();
			ShipAnnotation gShip = pairs.getValue();
			if (gShip.mUid.equalsIgnoreCase(aShip.mUid)) {
				if (gShip.mAlarmTime < now - 15 * 60 * 1000) {
					literator.remove();
				}
			}
		}			
	}

	public static long lastAISMessageTime = 0;

	/**
	 * Shared between the USB parsing path and setShipAnnotations. Its map is read under lock1.
	 */
	static public LocalShips mLocalShips = new LocalShips();
	/**
	 * A call counts as a successful contact for the status text. A null input becomes an empty
	 * map, so the merge and alarm loops always run.
	 */
	public void setShipAnnotations(int purpose, Map<String, ShipAnnotation> shipAnnotations, ServerStatus serverStatus) {

    	mLastStatusTimestamp = System.currentTimeMillis();    	
    	mLastSuccessTimestamp = System.currentTimeMillis();
        mLastStatus = 200;
        
		if (shipAnnotations == null) {
			shipAnnotations = new HashMap<String, ShipAnnotation>();
		}

		Map<String, ShipAnnotation> localShipAnnotationsForRemoval = new HashMap<String, ShipAnnotation>();
			synchronized (mLocalShips.lock1) {
			EPLog.d("setShipAnnotations", "synchronized start(mLocalShips.lock1)");
			Iterator<HashMap.Entry<String, ShipAnnotation>> literator = mLocalShips.getmShipAnnotationsForMap().entrySet().iterator();
			while (literator.hasNext()) {
				HashMap.Entry<String, ShipAnnotation> pairs = literator.next();
				ShipAnnotation aShip = pairs.getValue();


				if (aShip.mLocation != null) {
					// A local AIS ship is kept if its position time is recent: under 30 minutes,
					// or 7 minutes for NavLink. For example, a position 600 s old passes the 1800
					// s limit, and ships with a zero latitude or longitude are skipped.
					long lastSystemTime = System.currentTimeMillis() - GlobalData.getTimeOffset()*1000;
					long second_ago = -(aShip.mLocation.getTime()-lastSystemTime)/1000;
					int y_min_ago = 60 * 30;					// 30 min default
					if (Utils.isNavLink(this)) {
						y_min_ago = 60 * 7;						// 7 min for NavLink
					}
					if (second_ago < y_min_ago) {
						if (aShip.mLocation == null || aShip.mLocation.getLatitude()==0.0 || aShip.mLocation.getLongitude()==0.0) {
							continue;
						}
						if (shipAnnotations.containsKey(aShip.mUid)) {
							// When the server set already has this uid, the local entry replaces
							// it if the local timestamp plus 61 is greater than the server's. For
							// example, local 1000 and server 1050 gives 11, so the local entry
							// wins.
							long secDiff = aShip.mLocation.getTime() + 61 - shipAnnotations.get(aShip.mUid).mLocation.getTime();
							if (secDiff > 0) {
								shipAnnotations.put(aShip.mUid, aShip);
							}
						} else {
							shipAnnotations.put(aShip.mUid, aShip);
						}
					} else {
						EPLog.i("removing old ship ", aShip.mUid);
					}
					continue;
				}
			}

			if (!localShipAnnotationsForRemoval.isEmpty()) {
				Iterator<HashMap.Entry<String, ShipAnnotation>> riterator = localShipAnnotationsForRemoval.entrySet().iterator();
				while (riterator.hasNext()) {
					HashMap.Entry<String, ShipAnnotation> pairs = riterator.next();
					ShipAnnotation rShip = pairs.getValue();
					mLocalShips.getmShipAnnotationsForMap().remove(rShip.mUid);
				}
				localShipAnnotationsForRemoval.clear();
			}
		}
		EPLog.d("setShipAnnotations", "synchronized end(mLocalShips.lock1)");

		// The collision set only changes for a FLAG_CURRENT_SHIPS purpose, while the map set is
		// replaced every time.
		if ((purpose & FLAG_CURRENT_SHIPS) != 0) {
			mShipAnnotationsForCollision = shipAnnotations;
		}
		mShipAnnotationsForMap = shipAnnotations;
		
		boolean collisionPanic = false;
		ShipAnnotation cpaShip = null;
		// Ignore entries are expired before the ignore check, so a ship whose ignore has lapsed is
		// evaluated again. Only the last panicking ship in iteration order gets the single
		// collision notification after the loop. Each SART ship is notified at once. Any other
		// ship is removed from the alarmed set so a later danger alerts straight away.
		Iterator<HashMap.Entry<String, ShipAnnotation>> iterator = shipAnnotations.entrySet().iterator();
		while (iterator.hasNext()) {		
			HashMap.Entry<String, ShipAnnotation> pairs = iterator.next();
			ShipAnnotation aShip = pairs.getValue();
			clearCancelAlarms(aShip);
			if (sShipAnnotationsIgnore.containsKey(aShip.mUid))
				continue;
			if (aShip.cpaPanic(this)) {
				if (alarmThisShip(aShip)) {
					collisionPanic = true;
					cpaShip = aShip;
					aShip.mAlarmTime = System.currentTimeMillis() - GlobalData.getTimeOffset();
					mShipAnnotationsAlarmed.put(aShip.mUid, aShip);
				}
			} else if (aShip.isSART()) {
				if (alarmThisShip(aShip)) {
						aShip.mAlarmTime = System.currentTimeMillis() - GlobalData.getTimeOffset();
						mShipAnnotationsAlarmed.put(aShip.mUid, aShip);
					collisionAndSartNotification(this, aShip, SART_NOTIFICATION_ID);
				}
			} else {
				if (mShipAnnotationsAlarmed != null) {
					if (!Utils.isEmpty(aShip.mUid)) {
						mShipAnnotationsAlarmed.remove(aShip.mUid);
					}
				}
			}
		}
		if (collisionPanic && cpaShip != null)
			collisionAndSartNotification(this, cpaShip, COLLISION_NOTIFICATION_ID);

		if (mBoatBeaconActivityReference != null) {
			if (mBoatBeaconActivityReference.get() != null) {
				EPLog.i(TAG, "setShipAnnotations calling setShipAnnotations with " + shipAnnotations.size() + " ships");
				// The activity gets the merged map together with the server status passed in.
				mBoatBeaconActivityReference.get().setShipAnnotations(purpose, shipAnnotations, serverStatus);
			}
		}
	}

	/**
	 * Records when each ship last raised an alarm; alarmThisShip reads it to space out repeats.
	 */
	private static Map<String, ShipAnnotation> mShipAnnotationsAlarmed = new HashMap<String, ShipAnnotation>();
	public static Map<String, ShipAnnotation> sShipAnnotationsIgnore = new HashMap<String, ShipAnnotation>();
	/**
	 * Held weakly so the service does not keep a finished activity in memory.
	 */
	public void setWorkListener(BoatBeaconActivity boatBeaconActivity) {
		mBoatBeaconActivityReference = new WeakReference<BoatBeaconActivity>(boatBeaconActivity);
	}	

	/**
	 * Turning it on makes this a foreground service with an ongoing notification. With collision
	 * detection and sharing both on while aboard, the text reads "Collision detecting and Sharing
	 * location". stopForeground(true) also removes the notification.
	 */
	public void updatePersistentNotification(Context context, boolean on) {
		NotificationManager nm = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		if (on) {
			Notification updateNotification = new Notification(R.drawable.ais_on, null, 0);
			CharSequence contentTitle = Utils.appName(context);
			CharSequence contentText = "";
			if (Prefs.getCollisionAlarm(context) && Prefs.getAboard(context)) {
				contentText += "Collision detecting";
				if (Prefs.getSendLocation(context) && Prefs.getAboard(context)) {
					contentText += " and ";
				}
			}
			if (Prefs.getSendLocation(context) && Prefs.getAboard(context)) {
				contentText += "Sharing location";
			}
			Intent notificationIntent = new Intent(context, BoatBeaconActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);
			updateNotification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			updateNotification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			
			startForeground(STATUS_NOTIFICATION_ID, updateNotification);
		} else {
			stopForeground(true);
		}

	}
	
	public static void updateServiceLifecycleNotification(Context context, boolean on) {
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		if (on) {
			// Cancelling before notifying replaces any earlier copy.
			mNotificationManager.cancel(SERVICE_LIFECYCLE_NOTIFICATION_ID);
			Notification updateNotification = new Notification(R.drawable.ais_on, null, 0);
			CharSequence contentTitle = Utils.appName(context) + " Service";
			CharSequence contentText = "Service is running";
			Intent notificationIntent = new Intent(context, BoatBeaconActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);
			updateNotification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			updateNotification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			
			mNotificationManager.notify(SERVICE_LIFECYCLE_NOTIFICATION_ID, updateNotification);
		} else {
			mNotificationManager.cancel(SERVICE_LIFECYCLE_NOTIFICATION_ID);
		}
	}
	
	/**
	 * The collision-alert setting picks the effect. Above 0 it vibrates: a 0 ms delay, then
	 * alternating on and off periods of 100, 200 and 300 ms. Above 1 it adds sound: 2 uses the
	 * oceanbell resource, and 3 or any other larger value uses bigshiphorn.
	 */
	static void setNotificationSoundAndVibration(Context context, Notification notification) {
		// Set notification to vibrate.
		long[] vibrate = {0, 100, 200, 300};
		if (Prefs.getCollisionAlert(context) > 0) {
			notification.vibrate = vibrate;
		}
		if (Prefs.getCollisionAlert(context) > 1) {
			Uri blipUri = Uri.parse("android.resource://com.zallalix.boatbeacon/raw/bigshiphorn");
			if (Prefs.getCollisionAlert(context) == 3)
				blipUri = Uri.parse("android.resource://com.zallalix.boatbeacon/raw/bigshiphorn");
			if (Prefs.getCollisionAlert(context) == 2)
				blipUri = Uri.parse("android.resource://com.zallalix.boatbeacon/raw/oceanbell");				
			notification.sound = blipUri;
		}
	}
	
	public static void collisionAndSartNotificationPreview(Context context) {
		// Carries no icon or text; it exists only to play the chosen sound and vibration, and it
		// is auto-cancelled.
		Notification notification = new Notification();
		setNotificationSoundAndVibration(context, notification);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(PREVIEW_NOTIFICATION_ID, notification);
	}	
	
	public void collisionAndSartNotification(Context context, ShipAnnotation aShip, int whichNotification) {

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		Notification notification;
		if (whichNotification == SART_NOTIFICATION_ID) {
			notification = new Notification(icon, "SART Alarm", when);
		} else {
			notification = new Notification(icon, "Collision Alarm", when);
		}
		
			setNotificationSoundAndVibration(context, notification);

		CharSequence contentTitle = Utils.appName(this) + " - Collision Alarm";
		String cpabrg = aShip.getCPARelativeBearingStr();
		String cpadstr = aShip.getCPADistanceStr();
		// The ship name is used, or the MMSI when the name is empty, followed by distance, minutes
		// to CPA and bearing. For example, mCpaTime 150 is shown as 2.5min.
		CharSequence contentText = String.format("%s: %s, %.1fmin, %s", Utils.isEmpty(aShip.mShipName) ? aShip.mMmsi : aShip.mShipName, cpadstr, aShip.mCpaTime / 60f, cpabrg);
		if (whichNotification == SART_NOTIFICATION_ID) {
			contentTitle = Utils.appName(this) + " - SART Alarm";
			// An empty SART message is replaced with a single space before it is joined into the
			// text.
			if (aShip.isSART() && Utils.isEmpty(aShip.mMessage)) {
				aShip.mMessage = " ";
			}
			contentText = (Utils.isEmpty(aShip.mShipName) ? "SART" : aShip.mShipName) + ": " + aShip.mMessage + ": " + cpadstr + ", bearing " + aShip.mBearing + "\u00B0T"; 
		}
		Intent notificationIntent = new Intent(context, BoatBeaconActivity.class);
		notificationIntent.putExtra("search_location", aShip.mLocation);
		notificationIntent.putExtra("search_uid", aShip.mUid);
		// since we must differentiate the pending intents, we must set the requestCode
		// here -- otherwise, the contained extras data (including the lat/lon) gets
		// lost.
		int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), iUniqueId, notificationIntent, 0); 
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		
		notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(whichNotification, notification);
		
		if (!Utils.isEmpty(ShipPrefs.getEmail(this))) {        
			// SART alerts pass no own-position fix to the email; collision alerts pass the current
			// fix.
			mSendEmailOperation = new Thread(new SendEmailOperation(this, aShip.mLocation, whichNotification == SART_NOTIFICATION_ID ? null : mLastFixLocation, contentTitle.toString(), contentText.toString()));
			mSendEmailOperation.start();
		}
	}
	
	/**
	 * Always uses ALERT_NOTIFICATION_ID, so a new alert replaces the last one. Battery messages
	 * get a different sound, and an email is also sent if an address is set.
	 */
	public void nonpersistentNotification(Context context, String message) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, Utils.appName(this) + " - Alert", when);
		// Set notification to vibrate.
		long[] vibrate = {0, 100, 200, 300, 400, 500};
		notification.vibrate = vibrate;
		Uri blipUri = Uri.parse("android.resource://com.zallalix.boatbeacon/raw/oceanbell");
		if (message.contains("Battery level:"))
			blipUri = Uri.parse("android.resource://com.zallalix.boatbeacon/raw/twobelldings");
		notification.sound = blipUri;
		CharSequence contentTitle = "Boat Beacon - Alert";
		CharSequence contentText = message;
		Intent notificationIntent = new Intent(context, BoatBeaconActivity.class);
		 PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0); 
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(ALERT_NOTIFICATION_ID, notification);
		
		if (!Utils.isEmpty(ShipPrefs.getEmail(this))) {        
			mSendEmailOperation = new Thread(new SendEmailOperation(this, mLastFixLocation, null, contentTitle.toString(), message));
			mSendEmailOperation.start();
		}
	}	

	public void onDataReceived(int length, byte[] data) {
		// Bytes are decoded with the platform default charset and appended to the leftover buffer
		// before splitting.
		String s = new String(data);
		EPLog.d("serial data ", s);
		vdmStringBuffer += s;

		// Lines ending in \r and/or \n separate the AIVDM sentences
		String[] xsentences = vdmStringBuffer.split("\\r?\\n");
		// This split also drops empty lines between breaks. String.split drops trailing empty
		// strings, so a read ending in a line break has no empty last element, while a read cut
		// mid-line leaves the partial line last. xsentences is only used for the length comparison
		// logged below.
		String[] sentences = vdmStringBuffer.split("[\r\n]+");
		if (sentences.length != xsentences.length) {	//for a while to monitor 
		EPLog.i("USB rcv Err", "Found " + sentences.length + " sentences - x" + xsentences.length);
		}
		if (sentences.length > 0) {
			int first = 0;	// this chunk's first sentence of the current message
			for (int i = 0; i < sentences.length; i++) {
				String inputString = sentences[i];
				// A new Vdm is started unless the last result was INCOMPLETE. first marks the
				// sentence in this read where the current message began.
				if (aisparse_result != Vdm.INCOMPLETE) {
					//start of the complete ais message (previous one if it was not complete - had to be dropped)
					vdm_message = new Vdm();
					aisparse_result = Vdm.COMPLETE;
					first = i;
				}
				//continue parsing current message
				try {
					aisparse_result = vdm_message.add(inputString);
					if (aisparse_result == Vdm.COMPLETE) {
							mLocalShips.updateShipsFromAISMessage(vdm_message, this);
							lastAISMessageTime = System.currentTimeMillis();
							EPLog.i("USB rcv", "complete " + i + " : " + lastAISMessageTime);
						// Rejoins the message's sentences with CRLF. For a two-part message
						// arriving as "A\r\nB\r\n", A returns INCOMPLETE and B returns COMPLETE,
						// giving "A\r\nB\r\n". When the message began in an earlier read, first
						// stays 0 and only this read's lines are joined.
						lastAISMessage = TextUtils.join("\r\n", Arrays.copyOfRange(sentences, first, i + 1)) + "\r\n";
						try {
								// Only the sentences of the message just completed are forwarded,
								// as received.
								sendMessage(lastAISMessage);	//send exactly what came in
						} catch (Exception e) {
							Log.e("USB rcv", "Send packet failed: " + e);
						}
							if (i == sentences.length - 1) {
								vdmStringBuffer = "";
							}
					} else if (aisparse_result == Vdm.INCOMPLETE) {
						EPLog.i("USB rcv", "partial " + i + " : " + inputString); //still trying to complete vdm_message
							// The Vdm keeps the parts it has taken in, so the text buffer can be
							// emptied while later parts are still awaited.
							if (i == sentences.length - 1) {
								vdmStringBuffer = "";	//good case --  nothing left to accumulate
							}
					} else if (aisparse_result > Vdm.INCOMPLETE) {
						//if last sentence left - keep it 
							if (i == sentences.length - 1 && !Utils.isEmpty(sentences[i])) {
								EPLog.i("USB rcv", "prs reassigning" + i + " = " + aisparse_result + " : " + inputString );
								vdmStringBuffer = sentences[i];	//assign what is left- maybe ok if it ends correctly or something like ',D1*29'
							} else {
								vdmStringBuffer = "";
							}
						aisparse_result = vdm_message.awaitingParts() ? Vdm.INCOMPLETE : Vdm.COMPLETE;	//restart unless later parts are awaited
					}
				} catch (Exception e) {
					e.printStackTrace();
						// After a parse exception, a non-empty last sentence is likewise kept, and
						// parsing restarts with a new message.
						if (i == sentences.length - 1 && !Utils.isEmpty(sentences[i])) {
							EPLog.i("USB rcv","exc reassigning" + i + " : " + inputString);
							vdmStringBuffer = sentences[sentences.length - 1];	//assign what is left
						} else {
							vdmStringBuffer = "";
						}
						aisparse_result = Vdm.COMPLETE;	//restart from beginning
					}	
			}
		}
	}

	/**
	 * Does nothing when clientSocket is null. Otherwise it sends the text to a fixed host name and
	 * port, resolving the name on each call. It runs on the caller's thread, which is the reader's
	 * executor thread on the USB path.
	 */
	public void sendMessage(String str) throws IOException {
        if (clientSocket != null) {
            byte[] sendData = str.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName("ais-feed.example"), 5323);
            clientSocket.send(sendPacket);
            Log.i(TAG, "Sent packet: " + str);
        }
	}

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
    String key)
    {
		// Any of the three keys re-evaluates both clients. A localais value of 1 runs UDP and 2
		// runs TCP; any other value stops both. The chosen client is restarted even if its
		// settings did not change, since start stops it first.
		if (key.equalsIgnoreCase("localais") || key.equalsIgnoreCase("udpaisport") || key.equalsIgnoreCase("tcpHost")) {
			if (Prefs.getLocalAis(this) == 1) {
				startUdp(this);
			} else {
				stopUdp(this);
			}
			if (Prefs.getLocalAis(this) == 2) {
				startTcp(this, mMapLocation);
			} else {
				stopTcp(this);
			}
		} else if (key.equalsIgnoreCase("useNmeaAISData") && Prefs.getUSBHostMadeavailable(this)) {
			if (Prefs.getUseUSB(this)) {
				UsbSerialForAndroidStart();
				try {
					if (clientSocket == null) {
						clientSocket = new DatagramSocket();  
					}
            	} catch (Exception e) {
            		Log.e(TAG, "Cannot open socket" + e.getMessage());
            	}				
			} else {
	        	if (clientSocket != null) {
	        		clientSocket.close();
	        	} 
	        	clientSocket = null;	        	
				UsbSerialForAndroidEnd();
			}			
		}
   }
}
