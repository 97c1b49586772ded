package com.zallalix.boatbeacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceActivity;

/**
 * Preference-screen version of CloudActivity, keeping CloudService bound only between onResume and
 * onPause.
 */
public class CloudPreferenceActivity extends PreferenceActivity {
    /**
     * Holds a value only between onServiceConnected and the next onPause. Check it for null first.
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
		// Unbinding on pause balances the bind done on each resume.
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
	    // Marks the bind as requested, whether or not the connection has arrived yet.
	    mIsBound = true;
	}

	void doUnbindService() {
	    // Without this guard a second unbind would throw for an unregistered connection.
	    if (mIsBound) {
	        // Detach our existing connection.
	    	if (mConnection != null) {
	    		unbindService(mConnection);
	    	}
	        // Reset by hand, because unbinding does not trigger onServiceDisconnected.
	        mBoundService = null;
	        mIsBound = false;
	    }
	}
	
}
