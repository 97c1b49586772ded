/*
 * Ties a Context-based lifecycle to the shared purchase manager: init registers this object
 * through BoatBeaconPurchaseManager.get, and handleDestroy unregisters it. updateUi passes the
 * stored context to dr.W whatever the flag. Wait-screen and alert callbacks do nothing.
 */
package com.zallalix.boatbeaconapp;

import android.content.Context;
import android.util.Log;

import com.zallalix.boatbeacon.dr;
import com.zallalix.boatbeacon.dx;

public class BoatBeaconPurchaseUpdateListener implements dx, BoatBeaconPurchaseManager.PurchaseListener {
    private static final String TAG = "BoatBeaconPurchaseUpdateListener";
    Context mContext;

    BoatBeaconPurchaseManager mPurchaseManager = null;

    @Override
    public void init( Context context ) {
        mContext = context;
        mPurchaseManager = BoatBeaconPurchaseManager.get(mContext, this);
    }

    @Override
    public void handleDestroy() {
        if (mPurchaseManager != null) {
            mPurchaseManager.handleDestroy(this);
            mPurchaseManager = null;
        }
        // getContext returns null from here on, so this listener no longer supplies a Context for
        // Prefs writes.
        mContext = null;
    }

    @Override
    public void updateUi( boolean purchased ) {
        Log.d(TAG, "through BoatBeaconPurchaseUpdateListener :: updateUi");
        dr.W(mContext);
    }

    @Override
    public void setWaitScreen( boolean waiting ) {

    }

    @Override
    public void alert(String message) {

    }


    @Override
    public Context getContext() {
        return mContext;
    }

}
