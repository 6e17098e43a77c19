/*
 * Parses one purchase's JSON once, at construction, into read-only fields. It keeps the raw JSON
 * and the signature unchanged so IabHelper can verify them. The item type comes from the caller,
 * not from the JSON. Malformed JSON throws JSONException.
 */
package com.norrivo.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON (kept as received, since the signature covers
 * it), the signature and the item type ("inapp" or "subs").
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mOrderId;
	private final String mPackageName;
	private final String mSku;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// optString and optInt give an empty string or 0 for a missing key, so a purchase without
		// purchaseToken has an empty token, which IabHelper's consume rejects.
		JSONObject aJson = new JSONObject(jsonPurchaseInfo);
		mOrderId = aJson.optString("orderId");
		mPackageName = aJson.optString("packageName");
		mSku = aJson.optString("productId");
		mPurchaseState = aJson.optInt("purchaseState");
		mDeveloperPayload = aJson.optString("developerPayload");
		mToken = aJson.optString("purchaseToken");
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
