// Stand-in for Google Play's billing service (not rebuilt): a store where nothing is paid. Billing
// is supported, each SKU asked has details holding only what the request gives, nothing is owned,
// the buy screen answers RESULT_CANCELED (delivered by whoever plays the device), and consuming an
// unowned token is refused. Only a test's own call to own() adds a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingStore extends IInAppBillingService.Stub {
	private static final int OK = 0;
	private static final int ITEM_NOT_OWNED = 8;

	private final Context mContext;
	// purchase token -> {type, purchase JSON, signature}
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	public StandInBillingStore(Context context) {
		mContext = context;
	}

	/** For tests: the user owns this purchase, signed by the test's own key. */
	public void own(String type, String purchaseJson, String signature) throws JSONException {
		mOwned.put(new JSONObject(purchaseJson).getString("purchaseToken"), new String[] { type, purchaseJson, signature });
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> aDetails = new ArrayList<String>();
		for (String aSku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			try {
				aDetails.add(new JSONObject().put("productId", aSku).put("type", type).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle aBundle = new Bundle();
		aBundle.putInt("RESPONSE_CODE", OK);
		aBundle.putStringArrayList("DETAILS_LIST", aDetails);
		return aBundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent aScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
		Bundle aBundle = new Bundle();
		aBundle.putInt("RESPONSE_CODE", OK);
		aBundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, aScreen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return aBundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> aData = new ArrayList<String>();
		ArrayList<String> aSignatures = new ArrayList<String>();
		for (String[] aPurchase : mOwned.values()) {
			if (aPurchase[0].equals(type)) {
				aData.add(aPurchase[1]);
				aSignatures.add(aPurchase[2]);
			}
		}
		Bundle aBundle = new Bundle();
		aBundle.putInt("RESPONSE_CODE", OK);
		aBundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", aData);
		aBundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", aSignatures);
		return aBundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}
}
