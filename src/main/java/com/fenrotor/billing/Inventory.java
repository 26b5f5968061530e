package com.fenrotor.billing;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What one inventory query found: the owned purchases that passed the signature check, and the
 * details JSON of each queried SKU as the store sent it.
 */
public class Inventory {
	List<Purchase> mPurchases = new ArrayList<Purchase>();
	List<String> mSkuDetails = new ArrayList<String>();

	/** A new list each call, so a caller may remove from it. */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}

	/** Each SKU's details JSON, joined with "|". */
	public String getAllSkuDetails() {
		return TextUtils.join("|", mSkuDetails);
	}
}
