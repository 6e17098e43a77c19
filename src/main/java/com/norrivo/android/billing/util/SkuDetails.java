package com.norrivo.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one SKU, kept as the JSON the store gave.
 */
public class SkuDetails {
	private final String mItemType;
	private final String mJson;
	private final String mSku;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mItemType = itemType;
		mJson = jsonSkuDetails;
		mSku = new JSONObject(jsonSkuDetails).optString("productId");
	}

	public String getSku() {
		return mSku;
	}

	public String getJson() {
		return mJson;
	}

	@Override
	public String toString() {
		return "SkuDetails(type:" + mItemType + "):" + mJson;
	}
}
