package com.zallalix.boatbeacon;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * List-screen version of CloudActivity: the service is bound while resumed and unbound on pause.
 */
public class CloudListActivity extends ListActivity {
    /**
     * Null before the connection arrives and after onPause. Callers must check it.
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
		// Unbind before super.onPause so each onResume bind has exactly one matching unbind.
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
	    // True from the moment the bind is requested, even before onServiceConnected runs.
	    mIsBound = true;
	}

	void doUnbindService() {
	    // Skips unbindService when not bound, since unbinding an unknown connection throws.
	    if (mIsBound) {
	        // Detach our existing connection.
	    	if (mConnection != null) {
	    		unbindService(mConnection);
	    	}
	        // No disconnect callback follows an explicit unbind, so drop the reference here.
	        mBoundService = null;
	        mIsBound = false;
	    }
	}
	

}
