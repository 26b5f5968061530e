/*
 * Runs the client side of Play in-app billing in a fixed order. startSetup binds the store's
 * billing service and sets mSetupDone only when in-app billing is supported, and that flag gates
 * purchases, inventory queries and consumption. launchPurchaseFlow stores a request code and
 * listener, and handleActivityResult later takes them once, verifies the returned purchase and
 * answers the listener. queryInventory and consume are synchronous and call the service directly;
 * their async wrappers run them on a new thread and post the answer to the main looper through
 * mHandler. verifyPurchase gates both the purchase result and every owned item in an inventory,
 * and dispose unbinds and clears the shared state.
 */
package com.fenrotor.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3, item type "inapp") for the game: set-up,
 * inventory queries, the purchase flow and consumption. Purchases whose signature does not verify
 * against the public key are left out. The async calls work off the UI thread and answer on it.
 */
public class IabHelper {
	static final String TAG = "IabHelper";
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Store response codes, compared against the value getResponseCode reads from a bundle.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// IabHelper's own codes, below zero so that they never meet a response code of the store
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_NOT_SET_UP = -1005;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * The query and consume listeners are posted to the main looper; the setup and purchase
	 * listeners run on the thread of whichever call completes them.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Always the application context (see the constructor), used for binding, unbinding and the
	 * package name sent with each request.
	 */
	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * True only after isBillingSupported answered 0; each of launchPurchaseFlow, queryInventory
	 * and consume refuses with -1005 while it is false.
	 */
	boolean mSetupDone = false;
	/**
	 * Set when the service connects and set to null on disconnect or dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so posted listener calls run on the UI thread whatever thread
	 * posts them.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	// The purchase flow in progress: only its request code is taken by handleActivityResult
	int mRequestCode;
	/**
	 * Null means no purchase flow is waiting; handleActivityResult ignores any result while it is
	 * null.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Holding the application context keeps the helper and its service binding from holding on
		// to a caller's activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}

	/**
	 * Binds the billing service and checks that it supports in-app items. No service, or a failed
	 * bind, is a failed set-up.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stays "billing unavailable" (3) when asInterface gives no service, so set-up
				// then fails.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null)
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					// A remote failure makes the response -1001, which leaves mSetupDone false.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				mSetupDone = (response == BILLING_RESPONSE_RESULT_OK);
				logDebug("Billing set-up response " + response);
				// The listener gets the store's actual code, so a failure reports why, e.g. 3 for
				// unsupported billing.
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing unavailable."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};

		// The explicit package makes only the Play Store's billing service answer the bind.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false no connection callback will come, so the failure is
		// reported here and the connection is dropped so that dispose does not unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
		}
	}

	/**
	 * Safe to call before set-up finishes; unbinding happens only if a bind succeeded. Clearing
	 * the listener makes a later handleActivityResult return false.
	 */
	public void dispose() {
		mSetupDone = false;
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Asks the store for a buy intent and starts its screen for result with requestCode; a failing
	 * response goes straight to the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// The listener is answered at once with -1005 and a null purchase; no service call is
		// made.
		if (!mSetupDone) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing not set up."), null);
			return;
		}
		try {
			// extraData goes to the store as the developer payload, which the store returns inside
			// the signed purchase JSON.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Both are stored before the screen starts so that handleActivityResult can match the
			// result that comes back under requestCode.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// Android returns requestCode to the activity's onActivityResult, which must pass it
			// on to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so that no later activity result is taken for a flow that never started.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/**
	 * Takes the purchase screen's result. Returns false when requestCode is not the purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the caller handle a result that belongs to something other than the
		// pending purchase.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each launch is answered once and the listener may
		// start a new flow.
		mPurchaseListener = null;

		// A null intent counts as user cancel (1); intent extras without RESPONSE_CODE count as 0
		// through getResponseCode.
		int response = (data == null) ? BILLING_RESPONSE_RESULT_USER_CANCELED : getResponseCode(data.getExtras());
		// Success needs both RESULT_OK from the screen and a 0 response in its extras.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Purchase purchase = null;
			try {
				// A bad or missing signature, or JSON that Purchase cannot parse (for example
				// without productId), leaves purchase null and is reported as -1003.
				if (verifyPurchase(purchaseData, dataSignature))
					purchase = new Purchase(purchaseData, dataSignature);
			} catch (JSONException e) {
				logDebug("Bad purchase data: " + purchaseData);
			}
			if (purchase == null)
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
			else
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
		} else {
			// A failed screen result whose extras still say 0 is reported as 1, so the listener
			// never sees a success code without a purchase. Example: RESULT_CANCELED with response
			// 0 gives response 1.
			if (response == BILLING_RESPONSE_RESULT_OK)
				response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
		}
		return true;
	}

	/**
	 * Reads the owned purchases, following the continuation token, and, when querySkuDetails is
	 * set, the details of moreSkus.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// The synchronous calls throw instead of using a listener; queryInventoryAsync turns the
		// exception back into a result.
		if (!mSetupDone)
			throw new IabException(new IabResult(IABHELPER_NOT_SET_UP, "Billing not set up."));
		try {
			Inventory inv = new Inventory();
			// A null token asks for the first page of owned items.
			String continueToken = null;
			do {
				Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(ownedItems);
				if (response != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(new IabResult(response, "Error refreshing inventory."));
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Items that fail verification are logged and left out; they do not fail the
				// query.
				for (int i = 0; i < purchaseDataList.size(); i++) {
					if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
						inv.mPurchases.add(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
					else
						logDebug("Purchase signature verification failed: " + purchaseDataList.get(i));
				}
				// The loop ends when the store sends no token or an empty one.
				continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continueToken));

			// Details are fetched only when asked for and moreSkus has at least one entry; a null
			// list skips this step.
			if (querySkuDetails && moreSkus != null && moreSkus.size() > 0) {
				Bundle querySkus = new Bundle();
				// Copied because Bundle.putStringArrayList takes an ArrayList, while the caller
				// may pass any List.
				querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
				int response = getResponseCode(skuDetails);
				if (response != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(new IabResult(response, "Error querying SKU details."));
				// Each entry is the store's JSON string, kept unparsed for
				// Inventory.getAllSkuDetails.
				inv.mSkuDetails.addAll(skuDetails.getStringArrayList("DETAILS_LIST"));
			}
			return inv;
		} catch (RemoteException e) {
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."));
		} catch (JSONException e) {
			// A verified entry whose JSON Purchase cannot parse fails the whole query with -1002.
			throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."));
		}
	}

	/**
	 * Each call starts its own thread. On failure the listener gets the exception's result and a
	 * null inventory; on success it gets the default success result.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails, moreSkus);
				} catch (IabException e) {
					result = e.getResult();
				}
				// Final copies let the posted Runnable capture values chosen inside the try.
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs consume on a new thread and posts its result to the main looper, passing back the same
	 * purchase object.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final IabResult result = consume(purchase);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	IabResult consume(Purchase purchase) {
		if (!mSetupDone)
			return new IabResult(IABHELPER_NOT_SET_UP, "Billing not set up.");
		// A purchase without a token is rejected with -1007 before any service call.
		if (TextUtils.isEmpty(purchase.getToken()))
			return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token: " + purchase.getSku());
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			// The store's response code passes through unchanged as the result code; only the
			// message depends on whether it is 0.
			return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
		}
	}

	/** The response code in a bundle from the store; an absent code means success. */
	static int getResponseCode(Bundle bundle) {
		// A null bundle or a missing key gives 0. The value is read as a Number so that either an
		// Integer or a Long is accepted.
		Object o = (bundle == null) ? null : bundle.get("RESPONSE_CODE");
		return (o == null) ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	/** Checks a SHA1withRSA signature of the purchase JSON against the X.509 public key in Base64. */
	boolean verifyPurchase(String signedData, String signature) {
		// Empty data or signature is treated as unverified, so such purchases are dropped or
		// reported as failed.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;
		try {
			// The key is decoded on every call. A bad Base64 string or key data ends up in the
			// catch and returns false, so every purchase then fails verification.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The bytes checked are the JSON exactly as received, so the string must not be
			// re-serialised before this point.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			return false;
		}
	}
}
