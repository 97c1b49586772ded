/*
 * Shows an upgrade offer chosen by boolean intent extras for live view, NOAA charts or UK charts,
 * and starts the matching in-app purchase through the purchase manager. The activity registers
 * itself as the manager's listener, so the manager calls back into updateUi, setWaitScreen and
 * alert. Purchase results arriving in onActivityResult go to the manager's helper first. A
 * reported purchase is recorded in Settings and the screen closes. The later and don't-show
 * buttons also close it, and don't-show first stores its flag.
 */
package com.zallalix.boatbeacon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.zallalix.boatbeaconapp.BoatBeaconPurchaseManager;

public class PurchaseActivity extends Activity implements BoatBeaconPurchaseManager.PurchaseListener {
	BoatBeaconPurchaseManager billingHelper = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        // Extras are tested in this fixed order, so if several are true the first wins;
        // upgradeClickListener uses the same order, keeping the layout and the product id in step.
        if( isLiveViewPurchase() ) {
        	setContentView(R.layout.live_view_purchase_activity);
        	setTitle("Live View Upgrade");
        }
        else if( isNoaaPurchase() ) {
        	setTitle("NOAA Charts Upgrade");
        	setContentView(R.layout.noaa_tiles_purchase_activity);
        }
        else if( isUkiePurchase() ) {
        	setTitle("UK Charts Upgrade");
        	setContentView(R.layout.ukie_tiles_purchase_activity);        	
        }

    	((Button) findViewById(R.id.UpgradeButton)).setOnClickListener(upgradeClickListener);
    	((Button) findViewById(R.id.LaterButton)).setOnClickListener(laterClickListener);

    	Button dontShowButton = (Button) findViewById(R.id.dontShowButton);
    	// Not every layout has this button, hence the null check; once the flag is set it is made
    	// INVISIBLE, so it keeps its space instead of collapsing as GONE would.
    	if( dontShowButton != null ) {
    		if( Settings.isDontShowSet( this ) ) {
    			dontShowButton.setVisibility( View.INVISIBLE );
    		}
    		else {
    			dontShowButton.setOnClickListener(dontShowClickListener);
    		}
    	}
    	
    	// Passing this as the listener is what lets the manager drive updateUi, setWaitScreen and
    	// alert on this screen.
    	billingHelper = BoatBeaconPurchaseManager.get( this, this );
    	
    	
    	// Analytics failures are logged and swallowed so they cannot stop the offer screen from
    	// opening.
    	try {
	    	com.tapstream.sdk.Event liveViewEvent = new com.tapstream.sdk.Event( "bb_android_IAP_interest_shown", false );
	    	// With no tag extra, getStringExtra returns null, so the pair carries null and the
	    	// second event name ends in "-null".
	    	liveViewEvent.addPair("upgradePoint", getPurchaseContextTag() );
	    	com.tapstream.sdk.Tapstream.getInstance().fireEvent(liveViewEvent);
	    	
	    	// Also fire event with the tag in it.
	    	liveViewEvent = new com.tapstream.sdk.Event( "bb_android_IAP_interest_shown-" + getPurchaseContextTag(), false );
	    	com.tapstream.sdk.Tapstream.getInstance().fireEvent(liveViewEvent);
    	}
    	catch( Exception e ) {
    		ErrorLogger.logError("PurchaseActivity", "Tapstream exception", e );
    	}
    }

	private String getPurchaseContextTag() {
		String tag =  getIntent().getStringExtra("purchase_context_tag");
		Log.d("PurchaseActivity", "getPurchaseContextTag - " + tag );
		
		return tag;
	}

	private boolean isLiveViewPurchase() {
		return getIntent().getBooleanExtra("purchase_activity_for_live_view", false);
	}

	@Override
	public Context getContext() {
		return this;
	}	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("PurchaseActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Without a helper the result is dropped entirely, not even passed to super.
        if (billingHelper.mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!billingHelper.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("PurchaseActivity", "onActivityResult handled by IABUtil.");
        }
    }
	
    /**
     * The product id is picked from the same extras as the layout, and the context tag travels
     * with the purchase.
     */
    OnClickListener upgradeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if( isLiveViewPurchase() ) {
				billingHelper.launchPurchase(PurchaseActivity.this, "boat_beacon_live_view", getPurchaseContextTag() );
			}
			else if( isNoaaPurchase() ) {
				billingHelper.launchPurchase(PurchaseActivity.this, "boat_beacon_noaa_tiles", getPurchaseContextTag() );				
			}
			else if( isUkiePurchase() ) {
				billingHelper.launchPurchase(PurchaseActivity.this, "boat_beacon_ukie_tiles", getPurchaseContextTag() );				
			}
		}
		
	};

    OnClickListener laterClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
    	
    };

    OnClickListener dontShowClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stored before finishing, so a later onCreate hides this button.
			Settings.setDontShowAgain( PurchaseActivity.this, true );
			finish();
		}
    	
    };
    

	@Override
	public void onDestroy() {
		super.onDestroy();
        Log.d("PurchaseActivity", "Destroying helper.");
        // Nulling the field after handleDestroy keeps the manager from being released twice.
        if (billingHelper != null) {
            billingHelper.handleDestroy(this);
            billingHelper = null;
        }
    }	
	
	@Override
    public void updateUi(boolean purchaseStatusChanged ) {
	    Log.d("PurchaseActivity", "through PurchaseActivity :: updateUi" );
	    // Only true counts as a purchase; false just logs and leaves the offer open.
	    if( purchaseStatusChanged ) {
			Log.d("PurchaseActivity", "through PurchaseActivity - successfull purchase" );
			// Remember from here on out that the purchase was made.
			Settings.markPurchased( this );

			// Assume successful purchase.
			finish();
	    }
    }
	
	@Override
	public void setWaitScreen(boolean show) {
       // The two views swap: show true hides screen_main with GONE and reveals screen_wait, false
       // does the reverse.
       findViewById(R.id.screen_main).setVisibility( show ? View.GONE : View.VISIBLE);
       findViewById(R.id.screen_wait).setVisibility( show ? View.VISIBLE : View.GONE);		
	}	

	@Override
	public void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        // A null listener means OK only dismisses the dialog.
        bld.setNeutralButton("OK", null);
        Log.d("PurchaseActivity", "Showing alert dialog: " + message);
        bld.create().show();
    }

	private boolean isNoaaPurchase() {
		return getIntent().getBooleanExtra("purchase_activity_for_noaa_tiles", false);
	}

	private boolean isUkiePurchase() {
		return getIntent().getBooleanExtra("purchase_activity_for_ukie_tiles", false);
	}
	
}
