/*
 * Keeps one process-wide billing manager that several listeners share. get builds it on first use
 * and starts IabHelper setup; on success that queries inventory for the live-view sku and stores
 * each sku's purchased flag and price through Prefs. launchPurchase sends a payload derived from
 * the sku, and the purchase callback recomputes it before recording the sku as bought and
 * notifying listeners. Wait-screen, alert and UI callbacks go to every registered listener. The
 * manager is torn down only when handleDestroy removes the last listener; a later get then builds
 * a fresh one.
 */
package com.zallalix.boatbeaconapp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tapstream.sdk.Event;
import com.tapstream.sdk.Tapstream;
import com.zallalix.boatbeacon.ErrorLogger;
import com.zallalix.boatbeacon.Prefs;
import com.zallalix.iabutility.IabHelper;
import com.zallalix.iabutility.IabResult;
import com.zallalix.iabutility.Inventory;
import com.zallalix.iabutility.Purchase;

import java.util.ArrayList;
import java.util.List;

public class BoatBeaconPurchaseManager {
    static final String TAG = "PurchaseManager";

    private Context mContext;

    public IabHelper mHelper;

    /**
     * Passed to launchPurchaseFlow; the hosting activity must hand its results to
     * mHelper.handleActivityResult, or mPurchaseFinishedListener is never called.
     */
    static final int RC_REQUEST = 10001; // request code for the purchase flow

    /**
     * Shared instance; handleDestroy sets it back to null once no listeners remain.
     */
    static BoatBeaconPurchaseManager sPurchaseManager = null;
    boolean mAllPurchased = false;
    /**
     * Set by launchPurchase and read by the purchase callback for analytics, so a second launch
     * before the first finishes overwrites it.
     */
    String mPurchaseContextTag;

    /**
     * Order matters: the listener at index 0 supplies the Context for Prefs writes.
     */
    ArrayList<PurchaseListener> mPurchaseListeners = new ArrayList<PurchaseListener>();

    /**
     * The helper keeps the first caller's context; later callers are only added as listeners.
     * contains() uses equals, so a listener is never added twice. The first listener is added
     * after handleCreate returns.
     */
    public static BoatBeaconPurchaseManager get(Context context, PurchaseListener listener) {
        if (sPurchaseManager == null) {
            sPurchaseManager = new BoatBeaconPurchaseManager();
            sPurchaseManager.handleCreate(context, listener);
        }
        if (!sPurchaseManager.mPurchaseListeners.contains(listener)) {
            sPurchaseManager.mPurchaseListeners.add(listener);
        }
        return sPurchaseManager;
    }

    /**
     * The listener argument is not used here; get registers it.
     */
    public void handleCreate(Context context, PurchaseListener listener) {
        mContext = context;

        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(mContext, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // On setup failure no inventory is queried, so Prefs keeps whatever sku state it
                // already had.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    updateUi(false);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                List<String> skus = new ArrayList<String>();
                skus.add("boat_beacon_live_view");
                // Passing true asks for sku details as well, which the callback's
                // getSkuDetails(sku).getPrice() reads.
                mHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
            }
        });
    }

    /**
     * Removing a listener that was never added still disposes everything if the list is empty
     * afterwards.
     */
    public void handleDestroy(PurchaseListener listener) {
        mPurchaseListeners.remove(listener);
        if (mPurchaseListeners.size() == 0) {
            Log.d(TAG, "Destroying helper.");
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
            sPurchaseManager = null;
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                updateUi(false);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */
            for (String sku : inventory.getAllSkus()) {
                // A sku counts as purchased only when it has a purchase whose payload verifies;
                // one with a mismatched payload is stored as not purchased.
                Purchase purchaseInfo = inventory.getPurchase(sku);
                boolean skuPurchased = false;
                if ( purchaseInfo != null ) {
                    skuPurchased = verifyDeveloperPayload(purchaseInfo);
                }
                // With no listeners there is no Context, so nothing is stored.
                if (mPurchaseListeners.size() > 0) {
                    Prefs.setSku(mPurchaseListeners.get(0).getContext(), sku, skuPurchased, inventory.getSkuDetails(sku).getPrice());
                }
            }


            // Always reports false; the per-sku state has already been written to Prefs above.
            updateUi(false);
            for(PurchaseListener listener : mPurchaseListeners) {
                listener.setWaitScreen(false);
            }
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        // Returns true only for a non-null payload equal to the one generated for the purchase's
        // own sku.
        String payload = p.getDeveloperPayload();

        /*
         * The developer payload sent with the purchase request is echoed back
         * with the purchase; it must match the payload generated for the sku.
         */

        if ( payload != null && payload.equals(generateDeveloperPayload(p.getSku()))) {
            return true;
        } else {
            return false;
        }

    }

    /** Generates the developer payload for a sku. */
    String generateDeveloperPayload(String sku) {

        // A null sku yields a null payload, which verifyDeveloperPayload treats as no match.
        if ( sku == null ) {
            return null;
        }

        // Depends only on the sku string, so the query and purchase callbacks can recompute the
        // payload without storing it.
        return String.valueOf(sku.hashCode());
    }

    // Starts the purchase flow for the given product.
    public void launchPurchase(Activity activity, String iabProductIdentifier, String purchaseContextTag) {
        // Precondition: the manager has not been destroyed, since mHelper is used below without a
        // null check.
        mPurchaseContextTag = purchaseContextTag;
        for(PurchaseListener listener : mPurchaseListeners) {
            listener.setWaitScreen(true);
        }
        // Analytics errors are caught and logged so they never stop the purchase flow from
        // launching.
        try {
            Event purchaseInitiated = new Event("bw_androidPurchaseInitiated", false);
            purchaseInitiated.addPair("upgradePoint", mPurchaseContextTag);
            Tapstream.getInstance().fireEvent(purchaseInitiated);

            // The tag becomes part of the event name; a tag of "settings" gives
            // "bb_androidPurchaseInitiated-settings".
            purchaseInitiated = new Event("bb_androidPurchaseInitiated-" + mPurchaseContextTag, false);
            Tapstream.getInstance().fireEvent(purchaseInitiated);
        } catch (Exception e) {
            ErrorLogger.logError(TAG, "Tapstream exception", e);
        }
        Log.d(TAG, "Launching purchase flow");
        String payload = generateDeveloperPayload( iabProductIdentifier );

        // Begin the purchase process for the requested item.

        mHelper.launchPurchaseFlow(activity, iabProductIdentifier, RC_REQUEST, mPurchaseFinishedListener, payload);

    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // Each failure path alerts, drops wait screens and reports not purchased, then returns
            // before anything is written to Prefs.
            if (result.isFailure()) {
                try {
                    Event purchaseUnsucessful = new Event("bb_androidPurchaseUnsuccessful", false);
                    Tapstream.getInstance().fireEvent(purchaseUnsucessful);
                } catch (Exception e) {
                    ErrorLogger.logError(TAG, "Tapstream exception", e);
                }
                complain("Error purchasing: " + result);
                for (PurchaseListener listener : mPurchaseListeners) {
                    listener.setWaitScreen(false);
                }
                updateUi(false);
                return;
            }
            // A successful result whose payload does not match the sku's generated value is
            // treated like a failure.
            if (!verifyDeveloperPayload(purchase)) {
                try {
                    Event verificationFailure = new Event("bb_androidPurchaseVerificationFailure", false);
                    Tapstream.getInstance().fireEvent(verificationFailure);
                } catch (Exception e) {
                    ErrorLogger.logError(TAG, "Tapstream exception", e);
                }
                complain("Error purchasing. Authenticity verification failed.");
                for (PurchaseListener listener : mPurchaseListeners) {
                    listener.setWaitScreen(false);
                }
                updateUi(false);
                return;
            }

            try {
                Event successfulPurchase = new Event("bw_androidPurchaseSuccess", false);
                successfulPurchase.addPair("upgradePoint", mPurchaseContextTag);
                Tapstream.getInstance().fireEvent(successfulPurchase);
                successfulPurchase = new Event("bb_androidPurchaseSuccess-" + mPurchaseContextTag, false);
                Tapstream.getInstance().fireEvent(successfulPurchase);
            } catch (Exception e) {
                ErrorLogger.logError(TAG, "Tapstream exception", e);
            }

            Log.d(TAG, "Purchase successful.");

            // Both branches yield a Context; an Activity listener is used directly instead of
            // asking it for getContext().
            Object pl = mPurchaseListeners.get(0);
            Context c;

            if (pl instanceof Activity) {
                c = (Activity) pl;
            }
            else {
                c = ((PurchaseListener) pl).getContext();
            }

            // No price is passed here, unlike the inventory path.
            Prefs.setSku( c, purchase.getSku(), true, null );
            Log.d(TAG, "sku purchased.");

            for ( PurchaseListener listener :mPurchaseListeners ) {
                listener.alert("Thank you for your purchase!");
            }
            // The sequence is thank-you alerts first, then updateUi(true), then wait screens
            // cleared.
            updateUi(true);
            for(PurchaseListener listener : mPurchaseListeners) {
                listener.setWaitScreen(false);
            }
        }

    };

    // Receives purchase state updates from the manager.
    public interface PurchaseListener {
        void setWaitScreen( boolean waiting );
        void alert( String message );
        void updateUi( boolean purchased );
        Context getContext();
    }

    // updates UI to reflect model
    public void updateUi(boolean purchased) {
        Log.d(TAG, "through BoatBeaconPurchaseManager :: updateUi");

        for ( PurchaseListener listener : mPurchaseListeners ) {
            listener.updateUi(purchased);
        }
    }

    // Reports billing problems to the listeners.
    void complain(String message) {
        // Logged as an error and also shown to every listener.
        Log.e(TAG, message);
        for (PurchaseListener listener : mPurchaseListeners) {
            listener.alert(message);
        }
    }

}
