// Stand-in for the in-app billing helper library (com.zallalix.iabutility): the listings of the
// queried products and the purchases the user owns.
package com.zallalix.iabutility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	/** Every product that has a listing in this inventory. */
	public List<String> getAllSkus() {
		return new ArrayList<String>(mSkuMap.keySet());
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/** The purchase of sku, or null when the user does not own it. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.mSku, d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
