// Stand-in for Google Play's in-app billing service (the Play app is not here), reached by binding
// com.android.vending.billing.InAppBillingService.BIND. The host fills its catalogue; nothing is
// owned and every purchase screen answers unpaid (cancelled, or 7 when the SKU is owned) unless a
// test's own call hands it a private key with payWith: purchases then go through, signed with that
// key, and stay owned until consumed.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	private final Context mContext;
	private final Map<String, String[]> mCatalogue = new LinkedHashMap<String, String[]>();
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private PrivateKey mPayingKey;
	private String mBuyPackage;
	private String mBuySku;
	private String mBuyPayload;

	public InAppBillingService(Context context) {
		mContext = context;
	}

	public synchronized void addProduct(String sku, String title, String price) {
		mCatalogue.put(sku, new String[]{ title, price });
	}

	/** Only a test calls this: from then on purchases are paid, and signed with the key. */
	public synchronized void payWith(PrivateKey key) {
		mPayingKey = key;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Unlike Play, which also supports "subs", this stub answers 3 for every type except
		// "inapp", whatever the package.
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				String[] product = mCatalogue.get(sku);
				// Details carry only productId, type, title and price. Play also returns fields
				// such as price_amount_micros and price_currency_code.
				if (product != null)
					details.add(new JSONObject().put("productId", sku).put("type", type)
							.put("title", product[0]).put("price", product[1]).toString());
			}
		} catch (JSONException e) {
			return response(6);
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// Play answers 7 here for an SKU already owned. This stub still returns a buy intent and
		// gives 7 only from answerPurchaseScreen.
		if (!mCatalogue.containsKey(sku))
			return response(4);
		mBuyPackage = packageName;
		mBuySku = sku;
		mBuyPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** What the purchase screen of the last buy intent answers, as an activity result. */
	public synchronized Instrumentation.ActivityResult answerPurchaseScreen() {
		Intent data = new Intent();
		if (mOwned.containsKey(mBuySku))
			return new Instrumentation.ActivityResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", 7));
		if (mPayingKey == null)
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
		try {
			String token = UUID.randomUUID().toString();
			String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", mBuyPackage)
					.put("productId", mBuySku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", mBuyPayload).put("purchaseToken", token).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(mPayingKey);
			signer.update(json.getBytes("UTF-8"));
			String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
			mOwned.put(mBuySku, new String[]{ json, signature, token });
			data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
			return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
		} catch (JSONException | GeneralSecurityException | java.io.UnsupportedEncodingException e) {
			return new Instrumentation.ActivityResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", 6));
		}
	}

	/**
	 * type and continuationToken are ignored, and every owned SKU comes back in one page. Play
	 * filters purchases by type and can page them.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> purchases = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			skus.add(owned.getKey());
			purchases.add(owned.getValue()[0]);
			signatures.add(owned.getValue()[1]);
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			if (owned.getValue()[2].equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return 0;
			}
		}
		return 8;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
