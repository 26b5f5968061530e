// Stand-in for Play Games' snapshot metadata (Play Games is not here).
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
	private final long mLastModifiedTimestamp;

	SnapshotMetadata(long lastModifiedTimestamp) {
		mLastModifiedTimestamp = lastModifiedTimestamp;
	}

	public long getLastModifiedTimestamp() {
		return mLastModifiedTimestamp;
	}
}
