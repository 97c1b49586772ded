package com.zallalix.boatbeacon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

/**
 * While the force3g setting is on, the app's traffic goes over mobile data even when WiFi is up:
 * a cellular network is requested and the process bound to it.
 */
public class ForceDataOverCellular implements Runnable {
	private static ConnectivityManager.NetworkCallback sCallback = null;
	private final Context mContext;
	private final Boolean mState;

	public ForceDataOverCellular(Context context, Boolean state) {
		mContext = context.getApplicationContext();
		mState = state;
	}

	@Override
	public void run() {
		apply(mContext, mState);
	}

	/** Applies the force3g setting as it stands now. */
	public static void refreshConnectionForAddress(Context context) {
		apply(context.getApplicationContext(), Prefs.getForce3g(context));
	}

	private static synchronized void apply(Context context, boolean cellularOnly) {
		// Binding the process to a network came with Android 6; before it the setting has no effect.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cellularOnly) {
			// Already requested: the callback binds again whenever the network comes back.
			if (sCallback != null) return;
			sCallback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					cm.bindProcessToNetwork(network);
				}

				@Override
				public void onLost(Network network) {
					cm.bindProcessToNetwork(null);
				}
			};
			cm.requestNetwork(new NetworkRequest.Builder()
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
					.build(), sCallback);
		} else {
			cm.bindProcessToNetwork(null);
			if (sCallback != null) {
				cm.unregisterNetworkCallback(sCallback);
				sCallback = null;
			}
		}
	}
}
