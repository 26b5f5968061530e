package com.fenrotor.billing;

/**
 * Thrown by IabHelper's synchronous calls, carrying the failed result.
 */
public class IabException extends Exception {
	IabResult mResult;

	public IabException(IabResult result) {
		super(result.getMessage());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
