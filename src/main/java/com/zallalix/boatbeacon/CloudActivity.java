package com.zallalix.boatbeacon;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Base activity that keeps CloudService bound only while resumed and exposes it as mBoundService.
 */
public class CloudActivity extends Activity {
    /**
     * Null until onServiceConnected runs and again after onPause. Check it before every use.
     */
    public CloudService mBoundService = null;
	    boolean mIsBound = false;

	private ServiceConnection mConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established, giving us the service object we can use to
	        // interact with the service.  Because we have bound to a explicit
	        // service that we know is running in our own process, we can
	        // cast its IBinder to a concrete class and directly access it.
	        mBoundService = ((CloudService.LocalBinder)service).getService();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        // Because it is running in our same process, we should never
	        // see this happen.
	        mBoundService = null;
	    }
	};

	@Override
	protected void onPause() {
		// Unbinding in onPause pairs with the bind in onResume, one binding per visible period.
		doUnbindService();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		doBindService();
	}

	void doBindService() {
	    // Establish a connection with the service.  We use an explicit
	    // class name because we want a specific service implementation that
	    // we know will be running in our own process (and thus won't be
	    // supporting component replacement by other applications).
	    bindService(new Intent(this, 
	            CloudService.class), mConnection, Context.BIND_AUTO_CREATE);
	    // Set when the bind is requested, not when it connects.
	    mIsBound = true;
	}

	void doUnbindService() {
	    // The guard skips unbindService when nothing is bound, because unbinding an unregistered
	    // connection throws.
	    if (mIsBound) {
	        // Detach our existing connection.
	    	if (mConnection != null) {
	    		unbindService(mConnection);
	    	}
	        // Clear now, because onServiceDisconnected is not called for a deliberate unbind.
	        mBoundService = null;
	        mIsBound = false;
	    }
	}
	
}
