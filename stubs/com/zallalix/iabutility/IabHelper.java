// Stand-in for the in-app billing helper library (com.zallalix.iabutility, a copy of Google's IabHelper
// sample code that talks to the Play Store's billing service). There is no store in this build, so it
// answers UNPAID: setup succeeds, the inventory lists the queried products with no price and no purchase,
// and every purchase flow fails with "billing unavailable". Only a test's own call to setTestPurchases(true)
// lets a purchase flow succeed (the app never calls it); purchases made so are owned until it is turned off.
package com.zallalix.iabutility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	private static final String TAG = "IabHelper";

	private static boolean sTestPurchases = false;
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	private boolean mDisposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** For tests only: true lets purchase flows succeed; false (the default) also forgets what was bought. */
	public static synchronized void setTestPurchases(boolean allowed) {
		sTestPurchases = allowed;
		if (!allowed) {
			sOwned.clear();
		}
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Setup finishes later on the main thread, as binding to the billing service does. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDisposed) return;
				mSetupDone = true;
				logDebug("Setup finished.");
				listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDisposed) return;
				if (!mSetupDone) {
					listener.onQueryInventoryFinished(new IabResult(false, "IAB helper is not set up."), null);
					return;
				}
				Inventory inv = new Inventory();
				synchronized (IabHelper.class) {
					for (Purchase p : sOwned.values()) {
						inv.addPurchase(p);
					}
				}
				if (querySkuDetails && moreSkus != null) {
					for (String sku : moreSkus) {
						inv.addSkuDetails(new SkuDetails(sku, null));
					}
				}
				listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		Purchase purchase = null;
		synchronized (IabHelper.class) {
			if (mDisposed || !mSetupDone) {
				result = new IabResult(false, "In-app billing is not set up.");
			} else if (!sTestPurchases) {
				result = new IabResult(false, "Billing unavailable: there is no store to buy from in this build.");
			} else {
				purchase = new Purchase(sku, extraData);
				sOwned.put(sku, purchase);
				result = new IabResult(true, "Purchase successful.");
			}
		}
		logDebug("Purchase flow for " + sku + ": " + result);
		listener.onIabPurchaseFinished(result, purchase);
	}

	/** No store activity is ever started, so no result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mDisposed = true;
		mSetupDone = false;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
