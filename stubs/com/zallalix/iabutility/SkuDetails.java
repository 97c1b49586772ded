// Stand-in for the in-app billing helper library (com.zallalix.iabutility): a product's store listing.
// There is no store here, so a product has no price.
package com.zallalix.iabutility;

public class SkuDetails {
	final String mSku;
	private final String mPrice;

	SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + mSku + " price " + mPrice;
	}
}
