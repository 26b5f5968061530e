// Stand-in for Play Games' snapshot contents (Play Games is not here): bytes in memory.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
	private byte[] mData;

	SnapshotContents(byte[] data) {
		mData = data.clone();
	}

	public byte[] readFully() throws IOException {
		return mData.clone();
	}

	public boolean writeBytes(byte[] content) {
		mData = content.clone();
		return true;
	}
}
