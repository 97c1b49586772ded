package com.zallalix.boatbeaconapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.tapstream.sdk.Event;
import com.tapstream.sdk.Tapstream;
import com.zallalix.boatbeacon.ErrorLogger;
import com.zallalix.boatbeacon.R;
import com.zallalix.boatbeacon.Settings;
import com.zallalix.iabutility.IabHelper;
import com.zallalix.iabutility.IabResult;
import com.zallalix.iabutility.Purchase;

/**
 * Activity to provide purchase UI.
 *
 * Any Activity desiring to purchase functionality should implement BoatBeaconPurchaseManager.PurchaseListener,
 * create a PurchaseManager instance:
 *      mPurchaseManager = BoatBeaconPurchaseManager.get(this, this);
 * override on Destroy:
 *      mPurchaseManager.handleDestroy( this );
 * override onActivityResult:
 *      if (!(mPurchaseManager.mHelper == null || mPurchaseManager.mHelper.handleActivityResult(requestCode, resultCode, data))) {
 *          super.onActivityResult(requestCode, resultCode, data);
 *      }
 * implement updateUi:
 *      public void updateUi(boolean purchased);
 */
public class PurchaseActivity extends Activity implements BoatBeaconPurchaseManager.PurchaseListener {
    // Debug tag, for logging
    static final String TAG = "PurchaseActivity";

    BoatBeaconPurchaseManager mPurchaseManager = null;


    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if ( mPurchaseManager == null || mPurchaseManager.mHelper == null) return;

            updateUi( false );
            setWaitScreen(false);
            Log.d(TAG, "End consumption flow.");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_view_purchase_activity);

        Button purchase_button = (Button) findViewById(R.id.UpgradeButton);
        purchase_button.setOnClickListener(mUpgradeButtonListener);

        Button later_button = (Button) findViewById(R.id.LaterButton);
        later_button.setOnClickListener(mLaterButtonListener);

        Button dont_show_button = (Button) findViewById(R.id.dontShowButton);
        if ( dont_show_button != null ) {
            if (Settings.isDontShowSet(this)) {
                dont_show_button.setVisibility(View.INVISIBLE);
            } else {
                dont_show_button.setOnClickListener(mDontShowButtonListener);
            }
        }
        // create or attach to the shared purchase manager
        mPurchaseManager = BoatBeaconPurchaseManager.get(this, this);

        try {
            Event purchase_shown = new Event("bb_android_IAP_interest_shown",false );
            purchase_shown.addPair("upgradePoint",getPurchaseContextTag());
            Tapstream.getInstance().fireEvent(purchase_shown);

            purchase_shown = new Event("bb_android_IAP_interest_shown-" + getPurchaseContextTag(), false);
            Tapstream.getInstance().fireEvent(purchase_shown);
        } catch ( Exception e) {
            ErrorLogger.logError(TAG, "Tapstream exception", e);
        }
    }

    final String getPurchaseContextTag() {
        String tag = getIntent().getStringExtra("purchase_context_tag");
        Log.d(TAG, "getPurchaseContextTag - " + tag);
        return tag;
    }

    private boolean getIsLiveViewUpgrade(){
        return getIntent().getBooleanExtra("purchase_activity_for_live_view",false);
    }
    @Override
    public void updateUi( boolean purchased ) {
        Log.d(TAG, "through PurchaseActivity :: updateUi");
        if (purchased) {
            Log.d(TAG, "through PurchaseActivity - successfull purchase");
            Settings.markPurchased(this);
            finish();
        }
    }

    @Override
    public void setWaitScreen( boolean waiting ) {
            findViewById(R.id.screen_main).setVisibility(waiting ? View.GONE : View.VISIBLE);
            findViewById(R.id.screen_wait).setVisibility(waiting ? View.VISIBLE : View.GONE);
    }

    @Override
    public void alert( String message ) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    @Override
    public Context getContext() {
        return this;
    }

    // Listeners
    // User clicked the "Upgrade to Live View" button.
    View.OnClickListener mUpgradeButtonListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            mPurchaseManager.launchPurchase(PurchaseActivity.this, "boat_beacon_live_view", getPurchaseContextTag());
        }
    };

    // User clicked the "Later" button.
    View.OnClickListener mLaterButtonListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            finish();
        }
    };

    // User clicked the "Dont show again" button.
    View.OnClickListener mDontShowButtonListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            Settings.setDontShowAgain(PurchaseActivity.this, true);
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if ( mPurchaseManager.mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mPurchaseManager.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        if ( mPurchaseManager != null ) {
            mPurchaseManager.handleDestroy(this);
            mPurchaseManager = null;
        }

    }

}
