// Stand-in for Play services' PendingResult (Play services are not here): the stand-ins answer at
// once, so await() returns the result that was computed.
package com.google.android.gms.common.api;

public class PendingResult<R> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public R await() {
		return mResult;
	}
}
