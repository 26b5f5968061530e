// Stand-in for Play Games' saved games (Play Games is not here): a store in memory of named
// snapshots per account. A second device's write of a name (only a test's own call makes one)
// waits as a conflicting version until resolveConflict settles it.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Snapshots {
	public static class OpenSnapshotResult {
		private final Status mStatus;
		private final Snapshot mSnapshot;
		private final Snapshot mConflictingSnapshot;
		private final String mConflictId;

		OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
			mStatus = new Status(statusCode);
			mSnapshot = snapshot;
			mConflictingSnapshot = conflictingSnapshot;
			mConflictId = conflictId;
		}

		public Status getStatus() {
			return mStatus;
		}

		public Snapshot getSnapshot() {
			return mSnapshot;
		}

		public Snapshot getConflictingSnapshot() {
			return mConflictingSnapshot;
		}

		public String getConflictId() {
			return mConflictId;
		}
	}

	public static class CommitSnapshotResult {
		private final Status mStatus;

		CommitSnapshotResult(int statusCode) {
			mStatus = new Status(statusCode);
		}

		public Status getStatus() {
			return mStatus;
		}
	}

	private static class Stored {
		byte[] mData;
		long mLastModified;
		final LinkedList<Snapshot> mConflicts = new LinkedList<Snapshot>();
	}

	/**
	 * Held in memory for the process only, unlike Play Games, which keeps saves on its servers.
	 */
	private static final Map<String, Stored> sStore = new HashMap<String, Stored>();

	private static String key(GoogleApiClient client, String name) {
		return client.getAccount().name + "/" + name;
	}

	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
		if (!client.isConnected())
			return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null, null, null));
		// Answers at once, while Play Games completes an open later.
		return new PendingResult<OpenSnapshotResult>(open(key(client, name), createIfNotFound));
	}

	private static synchronized OpenSnapshotResult open(String key, boolean createIfNotFound) {
		Stored stored = sStore.get(key);
		if (stored == null) {
			if (!createIfNotFound)
				return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
			stored = new Stored();
			stored.mData = new byte[0];
			stored.mLastModified = System.currentTimeMillis();
			sStore.put(key, stored);
		}
		Snapshot snapshot = new Snapshot(key, stored.mData, stored.mLastModified);
		if (stored.mConflicts.isEmpty())
			return new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, snapshot, null, null);
		Snapshot other = stored.mConflicts.getFirst();
		// The conflict id is the store key, account name and save name joined by "/".
		return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, snapshot, new Snapshot(key, read(other), other.getMetadata().getLastModifiedTimestamp()), key);
	}

	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
		if (!client.isConnected())
			return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED));
		// The metadata change is ignored and the modified time is set to now, where Play Games
		// would apply the change.
		store(snapshot.mKey, read(snapshot), System.currentTimeMillis(), false);
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(GamesStatusCodes.STATUS_OK));
	}

	/** Keeps the given snapshot's contents as the stored version and answers as open does. */
	public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
		if (!client.isConnected())
			return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null, null, null));
		synchronized (Snapshots.class) {
			Stored stored = sStore.get(conflictId);
			if (stored == null || stored.mConflicts.isEmpty())
				return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING, null, null, null));
			store(conflictId, read(snapshot), snapshot.getMetadata().getLastModifiedTimestamp(), true);
			return new PendingResult<OpenSnapshotResult>(open(conflictId, true));
		}
	}

	/** What a second device's save of the name does: it waits as a conflicting version. */
	public void writeFromOtherDevice(GoogleApiClient client, String name, byte[] data, long lastModifiedTimestamp) {
		synchronized (Snapshots.class) {
			String key = key(client, name);
			open(key, true);
			sStore.get(key).mConflicts.add(new Snapshot(key, data, lastModifiedTimestamp));
		}
	}

	private static synchronized void store(String key, byte[] data, long lastModifiedTimestamp, boolean bResolved) {
		Stored stored = sStore.get(key);
		stored.mData = data;
		stored.mLastModified = lastModifiedTimestamp;
		if (bResolved)
			stored.mConflicts.removeFirst();
	}

	private static byte[] read(Snapshot snapshot) {
		try {
			return snapshot.getSnapshotContents().readFully();
		} catch (IOException e) {
			return new byte[0];
		}
	}
}
