package com.norrivo.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one SKU, kept as the JSON the store gave.
 */
public class SkuDetails {
	private final String mJson;
	private final String mSku;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		mSku = new JSONObject(jsonSkuDetails).optString("productId");
	}

	public String getSku() {
		return mSku;
	}

	public String getJson() {
		return mJson;
	}
}
