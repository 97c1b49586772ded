// Stand-in for the in-app billing helper library (com.zallalix.iabutility, a copy of Google's IabHelper
// sample code): the outcome of a billing operation.
package com.zallalix.iabutility;

public class IabResult {
	private final boolean mSuccess;
	private final String mMessage;

	public IabResult(boolean success, String message) {
		mSuccess = success;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public boolean isFailure() {
		return !mSuccess;
	}

	@Override
	public String toString() {
		return mMessage;
	}
}
