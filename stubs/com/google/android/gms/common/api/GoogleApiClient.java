// Stand-in for Play services' GoogleApiClient (Play services are not here). connect() signs in the
// device's first Google account and posts onConnected on the main looper; with no such account it
// posts onConnectionFailed with SIGN_IN_REQUIRED, resolved by an account-choosing screen.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public static final String ACCOUNT_TYPE = "com.google";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient mClient;

		public Builder(Context context) {
			mClient = new GoogleApiClient(context);
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mClient.mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mClient.mFailedListeners.add(listener);
			return this;
		}

		/**
		 * Ignores the Api it is given, unlike Play services, whose builder registers each API for
		 * the client.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		/**
		 * Ignores the scope, unlike Play services, which asks for each added scope at sign-in.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return mClient;
		}
	}

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile Account mAccount;

	private GoogleApiClient(Context context) {
		mContext = context;
	}

	public void connect() {
		if (mAccount != null)
			return;
		Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length > 0) {
			// isConnected turns true here, before onConnected runs, whereas Play services reports
			// connected only once connecting succeeds.
			mAccount = accounts[0];
			mHandler.post(new Runnable() {
				public void run() {
					for (ConnectionCallbacks callbacks : mCallbacks)
						callbacks.onConnected(null);
				}
			});
		} else {
			final ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
					AccountManager.newChooseAccountIntent(null, null, new String[]{ ACCOUNT_TYPE }, null, null, null, null));
			mHandler.post(new Runnable() {
				public void run() {
					for (OnConnectionFailedListener listener : mFailedListeners)
						listener.onConnectionFailed(result);
				}
			});
		}
	}

	public void disconnect() {
		mAccount = null;
	}

	public boolean isConnected() {
		return mAccount != null;
	}

	/** The signed-in account, or null: what the games stand-ins key their records by. */
	public Account getAccount() {
		return mAccount;
	}
}
