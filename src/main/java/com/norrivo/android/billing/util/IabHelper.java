/*
 * Wraps Google Play's in-app billing v3 service for one app. startSetup binds the service and
 * records the binder and whether subscriptions are supported; queryInventoryAsync,
 * launchPurchaseFlow and consumeAsync all rely on that connection, so setup must have connected
 * first. Each inventory query or consumption runs on its own new thread and posts its listener
 * call to the main looper. A purchase starts from the store's pending intent and ends when the
 * activity passes its result to handleActivityResult, which matches it by request code against the
 * single purchase kept in flight.
 */
package com.norrivo.android.billing.util;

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

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing v3 through Google Play's billing service: setup, inventory, purchase flow and
 * consumption. Queries and consumes run on a background thread and report on the main thread.
 * Every purchase is checked against the app's public key before it is reported.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	// The store's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	// IabHelper's own error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final int API_VERSION = 3;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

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

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Created on the main looper, so query and consume listeners run on the main thread whichever
	 * thread calls this class.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Stays false until setup confirms subscription support; it gates both subscription queries
	 * and subscription purchases.
	 */
	private boolean mSubscriptionsSupported = false;
	/**
	 * Null before the connection, after a disconnect and after dispose; queries, purchases and
	 * consumption call it directly, so they need a live connection.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// The purchase in flight
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so bindService and unbindService go through the same
		// context whatever Context the caller passes.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds Google Play's billing service and reports whether in-app billing v3 is supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult aResult;
				try {
					String aPackage = mContext.getPackageName();
					// A binder that does not convert to the interface is treated like a device
					// without billing (response 3).
					int aResponse = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: mService.isBillingSupported(API_VERSION, aPackage, ITEM_TYPE_INAPP);
					if (aResponse == BILLING_RESPONSE_RESULT_OK) {
						// Subscription support is asked only when in-app billing answered OK; any
						// other answer leaves it false.
						mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, aPackage, ITEM_TYPE_SUBS)
								== BILLING_RESPONSE_RESULT_OK;
						aResult = new IabResult(aResponse, "Setup successful.");
					} else {
						aResult = new IabResult(aResponse, "Error checking for billing v3 support.");
					}
				} catch (RemoteException e) {
					aResult = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				logDebug("Setup finished: " + aResult);
				// Android delivers onServiceConnected on the main thread, so the setup listener
				// runs there.
				listener.onIabSetupFinished(aResult);
			}
		};
		Intent aIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		aIntent.setPackage("com.android.vending");
		// When binding fails, the listener is called synchronously, before startSetup returns,
		// with response 3.
		if (!mContext.bindService(aIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	public void dispose() {
		logDebug("Disposing.");
		// Unbinds only when a connection exists, so dispose can be called without setup or more
		// than once.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// Clearing the listener makes a late purchase result return false from
		// handleActivityResult instead of calling a disposed caller.
		mPurchaseListener = null;
	}

	/** Owned purchases and, when asked, the details of the owned and the given SKUs. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
		// Steps run in order and the first non-null result stops the rest: in-app purchases,
		// in-app details, then subscriptions and their details only if supported.
		new Thread(new Runnable() {
			public void run() {
				final Inventory aInventory = new Inventory();
				IabResult aResult = null;
				try {
					aResult = queryPurchases(aInventory, ITEM_TYPE_INAPP);
					if (aResult == null && querySkuDetails) {
						aResult = querySkuDetails(aInventory, ITEM_TYPE_INAPP, moreItemSkus);
					}
					if (aResult == null && mSubscriptionsSupported) {
						aResult = queryPurchases(aInventory, ITEM_TYPE_SUBS);
						if (aResult == null && querySkuDetails) {
							aResult = querySkuDetails(aInventory, ITEM_TYPE_SUBS, moreSubsSkus);
						}
					}
				} catch (RemoteException e) {
					aResult = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					aResult = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// A null result means no step failed, so it becomes OK; the inventory is passed to
				// the listener only on success, otherwise null.
				final IabResult aFinal = aResult != null ? aResult
						: new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(aFinal, aFinal.isSuccess() ? aInventory : null);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through owned items until the store returns no continuation token. For example, if the
	 * first page returns token "t" and the next page returns none, there are two requests. A null
	 * return means success.
	 */
	private IabResult queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		String aContinueToken = null;
		do {
			Bundle aOwned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, aContinueToken);
			// A bundle without RESPONSE_CODE counts as OK.
			int aResponse = aOwned.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (aResponse != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(aResponse, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> aData = aOwned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> aSignatures = aOwned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Assumes the data and signature lists run in parallel, one signature per purchase at
			// the same index.
			for (int i = 0; i < aData.size(); i++) {
				if (verifyPurchase(aData.get(i), aSignatures.get(i))) {
					inv.addPurchase(new Purchase(itemType, aData.get(i), aSignatures.get(i)));
				} else {
					Log.w(TAG, "Purchase signature verification failed, not added: " + aData.get(i));
				}
			}
			aContinueToken = aOwned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(aContinueToken));
		return null;
	}

	private IabResult querySkuDetails(Inventory inv, String itemType, List<String> moreSkus)
			throws RemoteException, JSONException {
		// Asks for the owned SKUs of this type plus the extra SKUs, without duplicates, keeping
		// the order of first appearance.
		ArrayList<String> aSkus = new ArrayList<String>();
		for (Purchase aPurchase : inv.getAllPurchases()) {
			if (aPurchase.getItemType().equals(itemType)) {
				aSkus.add(aPurchase.getSku());
			}
		}
		if (moreSkus != null) {
			for (String aSku : moreSkus) {
				if (!aSkus.contains(aSku)) {
					aSkus.add(aSku);
				}
			}
		}
		// With no SKUs to ask about, the store is not called and the step counts as success.
		if (aSkus.isEmpty()) {
			return null;
		}
		Bundle aQuery = new Bundle();
		aQuery.putStringArrayList("ITEM_ID_LIST", aSkus);
		Bundle aDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, aQuery);
		// Without a details list, a non-OK store code is passed on; an OK or missing code becomes
		// IABHELPER_BAD_RESPONSE (-1002).
		if (!aDetails.containsKey("DETAILS_LIST")) {
			int aResponse = aDetails.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			return new IabResult(aResponse != BILLING_RESPONSE_RESULT_OK ? aResponse : IABHELPER_BAD_RESPONSE,
					"Error querying SKU details.");
		}
		for (String aJson : aDetails.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(new SkuDetails(aJson));
		}
		return null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	/** Asks the store for the buy intent and starts its screen; the result comes to handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Fails at once, without contacting the store, when subscriptions were not confirmed
		// during setup.
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
					"Subscriptions are not available."), null);
			return;
		}
		try {
			Bundle aBuyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int aResponse = aBuyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (aResponse != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(aResponse, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent aPendingIntent = aBuyIntentBundle.getParcelable("BUY_INTENT");
			// The in-flight state is stored before the screen starts, so handleActivityResult can
			// match the result that comes back.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
			act.startIntentSenderForResult(aPendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// The listener is cleared so a stray result for this request code is not delivered
			// after the failure has been reported.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Reads the purchase screen's result. Returns false when the request code is not the one of the
	 * purchase in flight; the listener is told otherwise.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, and results with no purchase in flight, are left for
		// the caller's own handling.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener aListener = mPurchaseListener;
		// Clearing the listener before calling it reports each purchase once; a repeated result
		// for the same code returns false.
		mPurchaseListener = null;
		// No result data means error 6; data without RESPONSE_CODE counts as OK.
		int aResponse = data == null ? BILLING_RESPONSE_RESULT_ERROR
				: data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		IabResult aResult;
		Purchase aPurchase = null;
		if (resultCode == Activity.RESULT_OK && aResponse == BILLING_RESPONSE_RESULT_OK) {
			String aData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String aSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// If the data or the signature is missing, the result is IABHELPER_BAD_RESPONSE
				// (-1002). If the signature fails, the result is -1003 and the listener still
				// receives the parsed purchase along with the failure.
				aPurchase = aData == null || aSignature == null ? null : new Purchase(mPurchasingItemType, aData, aSignature);
				aResult = aPurchase == null ? new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data or signature in the result.")
						: verifyPurchase(aData, aSignature) ? new IabResult(aResponse, "Success")
						: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + aPurchase.getSku());
			} catch (JSONException e) {
				aResult = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			aResult = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			// Any other outcome passes on a non-OK store code, or uses
			// IABHELPER_UNKNOWN_PURCHASE_RESPONSE (-1006) when the code was OK.
			aResult = new IabResult(aResponse != BILLING_RESPONSE_RESULT_OK ? aResponse : IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Problem purchasing item.");
		}
		logDebug("Purchase finished: " + aResult);
		aListener.onIabPurchaseFinished(aResult, aPurchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final IabResult aResult = consume(purchase);
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, aResult);
					}
				});
			}
		}).start();
	}

	private IabResult consume(Purchase purchase) {
		// Only in-app items that carry a token go to the store; subscriptions and purchases
		// without a token fail with -1010.
		if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
			return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
		}
		if (TextUtils.isEmpty(purchase.getToken())) {
			return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Purchase is missing its token: " + purchase.getSku());
		}
		try {
			int aResponse = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			// The store's response code is passed through unchanged, so a non-zero code reports
			// failure through isFailure.
			return new IabResult(aResponse, (aResponse == BILLING_RESPONSE_RESULT_OK ? "Consumed sku " : "Error consuming sku ")
					+ purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
		}
	}

	/** Whether the signature is the store's SHA1withRSA signature of the data under the app's public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// Decodes the key on every call. Any key, Base64 or signature error is logged and
			// counts as a failed verification rather than an exception.
			PublicKey aKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature aVerifier = Signature.getInstance("SHA1withRSA");
			aVerifier.initVerify(aKey);
			aVerifier.update(signedData.getBytes());
			return aVerifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		// Debug messages are logged only after enableDebugLogging(true).
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
