// Stand-in for Play Games' Snapshot (Play Games is not here): an opened copy of a stored save,
// whose written contents reach the store on commitAndClose.
package com.google.android.gms.games.snapshot;

public class Snapshot {
	final String mKey;
	private final SnapshotContents mContents;
	private final SnapshotMetadata mMetadata;

	Snapshot(String key, byte[] data, long lastModifiedTimestamp) {
		mKey = key;
		mContents = new SnapshotContents(data);
		mMetadata = new SnapshotMetadata(lastModifiedTimestamp);
	}

	public SnapshotContents getSnapshotContents() {
		return mContents;
	}

	public SnapshotMetadata getMetadata() {
		return mMetadata;
	}
}
