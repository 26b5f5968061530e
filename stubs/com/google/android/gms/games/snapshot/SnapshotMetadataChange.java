// Stand-in for Play Games' snapshot metadata change (Play Games is not here).
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
	public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();
}
