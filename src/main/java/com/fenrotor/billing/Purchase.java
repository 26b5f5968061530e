package com.fenrotor.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store sent it: the purchase JSON and its signature. toString gives the JSON
 * unchanged, as the store signed it.
 */
public class Purchase {
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mDeveloperPayload;
	String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return mOriginalJson;
	}
}
