package com.mitario.yndslyj.util;

/**
 * The outcome of a billing operation: a Google Play response code (0 is success) or one of
 * IabHelper's own negative codes.
 */
public class IabResult {
	private final int mResponse;

	public IabResult(int response) {
		mResponse = response;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
