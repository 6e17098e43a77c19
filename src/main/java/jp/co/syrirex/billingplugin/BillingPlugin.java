/*
 * Connects a Unity game to in-app billing through an IabHelper instance. The game calls
 * initBilling, then the purchase, consume and query methods on this object. Results come back
 * later as UnitySendMessage calls to the named receiver object, using "initMessage",
 * "purchaseMessage" or "consumeMessage" with a JSON-like string. A state field gates work:
 * purchaseInApp, purchaseSubscription and consume(Purchase) start only from Idle, and every
 * listener sets the state back to Idle through initState before reporting. The cached inventory is
 * filled by the query that follows setup, and is then updated locally as purchases are made and
 * consumed.
 */
package jp.co.syrirex.billingplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.norrivo.android.billing.util.IabHelper;
import com.norrivo.android.billing.util.IabResult;
import com.norrivo.android.billing.util.Inventory;
import com.norrivo.android.billing.util.Purchase;
import com.norrivo.android.billing.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

public class BillingPlugin
{
	private static final	String					TAG						= BillingPlugin.class.getSimpleName();

	// request code for the purchase flow
	static final int RC_REQUEST = 10001;

	/**
	 * Initialize lasts until initState first runs, Idle means ready, and each other value marks an
	 * operation in flight.
	 */
	private enum PurchaseState
	{
		Initialize,				// 初期状態
		Idle,					// アイドリング状態
		ConsumablePurchase,		// 消耗型購入中
		NoConSumablePurchase,	// 非消耗型購入中
		SubscriptionPurchase,	// サブスクリプション購入中
		ConsumeRestorePurchaseData,		// 消費中
		UpdateInventory			// アップデート中
	};
	/**
	 * Starting at Initialize makes getSubscriptionsSupported return false until setup fails or the
	 * first inventory query finishes.
	 */
	private PurchaseState mPurchaseState = PurchaseState.Initialize;

	/**
	 * Read by debugLog and reassigned on each initBilling call.
	 */
	private boolean						mDebugLogging;

	// The helper object
	private IabHelper							mHelper;
	/**
	 * Stays null until the first successful inventory query. The methods that read it dereference
	 * it directly, so they can only be called after initMessage has reported success.
	 */
	private Inventory							mInventory = null;

	/**
	 * Taken from UnityPlayer.currentActivity in initBilling, and used to launch flows, post
	 * consumes to the UI thread and open the store.
	 */
	public Activity							mMyActivity = null;
	/**
	 * Name of the Unity game object that receives every UnitySendMessage callback from this class.
	 */
	private String							mResumeObject;
	/**
	 * SKU of the purchase in flight, used for logging when a failed purchase returns no Purchase;
	 * initState clears it.
	 */
	private String							mProductId;

	/**
	 * Holds the most recently constructed instance, because each constructor call overwrites it.
	 */
	private static		BillingPlugin				sInstance				= null;

	public BillingPlugin()
	{
		Log.d("BillingPluginTag", "BillingPlugin Construct ARTATATATA");
	    sInstance = this;
	}
	public static BillingPlugin getInstance()
	{
		return sInstance;
	}

	/**
	 * Returns the enum constant's name, for example "Idle" or "UpdateInventory".
	 */
	public String getPurchaseState()
	{
		return mPurchaseState.toString();
	}

	//--------------------------------------------------------------------------------------
	// 初期化
	public void initBilling( String iResumeObject, String iPublicKey, final String iInappSkus, final String iSubsSkus, boolean iDebugLogging )
	{
		mDebugLogging = iDebugLogging;
		debugLog( TAG, "Called initBilling " + iInappSkus + " " + iSubsSkus + iResumeObject );
		// Create the helper, passing it our context and the public key to verify signatures with
		dispose();
		mMyActivity = UnityPlayer.currentActivity;
		if( mMyActivity == null ) debugLog( TAG, "mMyActivity == null" );
		debugLog( TAG, "mMyActivity != null =>" + mMyActivity.getLocalClassName() );
		mResumeObject = iResumeObject;
		// The helper is created before the key is checked, so dispose() has something to release
		// even when setup is skipped.
		mHelper = new IabHelper( mMyActivity, iPublicKey );
		mHelper.enableDebugLogging( iDebugLogging );
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		if ( iPublicKey != null && !iPublicKey.equals( "" ) )
		{
			// Setup is asynchronous, and on success it chains straight into updateInventory. The
			// game therefore gets no success initMessage until the inventory query has also
			// finished.
			mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if ( !result.isSuccess() ) {
						debugLog("onIabSetupFinished failer : "+ result.getMessage());
						// On failure the state still moves to Idle, so later calls are not held at
						// Initialize, and the failure text goes to the game as initMessage.
						initState();
						UnityPlayer.UnitySendMessage( mResumeObject, "initMessage", result.getMessage() );
						return;
					}
					updateInventory(iInappSkus, iSubsSkus);
				}
			});
		}
		else {
			debugLog( "initBilling public key is empty" );
			// An empty key skips setup entirely but still reports through initMessage, so the game
			// always gets an answer.
			initState();
			UnityPlayer.UnitySendMessage( mResumeObject, "initMessage", "iPublicKey is empty");
		}
	}
	/**
	 * Splits comma-separated SKU lists, so "a,b" becomes ["a","b"] and a null list is passed on as
	 * null. Values are not trimmed, so "a, b" gives " b".
	 */
	public void updateInventory(String iInappSkus,String iSubsSkus)
	{
		debugLog( TAG, "updateInventory ");
		List<String> aInappArray = null;
		if( iInappSkus != null )
		{
			String aInappStr[] = iInappSkus.split(",");
			aInappArray = Arrays.asList( aInappStr );
		}
		List<String> aSubsArray = null;
		if( iSubsSkus != null )
		{
			String aSubsStr[] = iSubsSkus.split(",");
			aSubsArray = Arrays.asList( aSubsStr );
		}
		// The inventory listener moves the state back to Idle, whether the query succeeds or
		// fails.
		mPurchaseState = PurchaseState.UpdateInventory;
		mHelper.queryInventoryAsync( true, aInappArray, aSubsArray, mGotInventoryListener );
	}
	/**
	 * Joins the SKUs of all cached purchases and drops the trailing comma, so cached purchases a
	 * and b give "a,b".
	 */
	public String getPurchaseIds( boolean iConsumable )
	{
		String aProductIds = "";
		for( Purchase aPurchase : mInventory.getAllPurchases() ) {
			aProductIds += aPurchase.getSku();
			aProductIds += ",";
		}
		if( aProductIds != "" ) {
			aProductIds = aProductIds.substring( 0, aProductIds.length() - 1 ); // カンマ消す
		}

		return aProductIds;
	}
	/**
	 * Returns true when the SKU has a cached purchase. For a consumable it also starts a consume,
	 * whose result arrives as consumeMessage; unlike consume(Purchase), there is no Idle check
	 * here.
	 */
	public boolean getPurchaseData( String iProductId, boolean iConsumable )
	{
		boolean result = false;
		final Purchase aPurchase = mInventory.getPurchase(iProductId);
		if( aPurchase != null ) {
			result = true;
			if( iConsumable == true ) {
				// The consume is posted to the UI thread, so it runs after this method has already
				// returned.
				mMyActivity.runOnUiThread( new Runnable() { public void run() {
					mHelper.consumeAsync( aPurchase, mConsumeFinishedListener );
				}} );
				mPurchaseState = PurchaseState.ConsumeRestorePurchaseData;
			}
		}
		return result;
	}

	//--------------------------------------------------------------------------------------
	// アプリ内アイテムの購入
	public boolean purchaseInApp( final String iProductId, boolean iConsumable, String iPayload)
	{
		debugLog( TAG, "Called purchase : " + iProductId + "  consumable : " +  iConsumable );
		boolean aResult = false;

		// Outside Idle the method returns false and leaves the state alone, so a call made during
		// init, a query, a purchase or a consume is refused.
		if( !mPurchaseState.equals(PurchaseState.Idle) )
		{
			debugLog( TAG, "purchase state idle : " + mPurchaseState );
			// Busy
		}
		else
		{
			// 購入フラグ
			if( iConsumable )
			{
				// The state records the kind of purchase in flight until mPurchaseFinishedListener
				// calls initState.
				mPurchaseState = PurchaseState.ConsumablePurchase;
			}
			else
			{
				mPurchaseState = PurchaseState.NoConSumablePurchase;
			}
			// 購入処理開始
			mProductId = iProductId;
			// The outcome is reported to mPurchaseFinishedListener, which depends on
			// handleActivityResult being forwarded for RC_REQUEST.
			mHelper.launchPurchaseFlow( mMyActivity, iProductId, RC_REQUEST,
				mPurchaseFinishedListener, iPayload);

			// True means only that the flow was launched, not that anything was bought.
			aResult = true;
		}

		return aResult;
	}

	//--------------------------------------------------------------------------------------
	// 消費が終わっていない消費型の購入を消費する
	public boolean consume( String iProductId )
	{
		boolean aResult = false;

		// An SKU with no cached purchase returns false. Otherwise the overload applies the Idle
		// check.
		if( !mInventory.hasPurchase( iProductId ) == true ) {
			debugLog( "mInventory.hasPurchase(iProductId) == false" );
		}
		else {
			aResult = consume( mInventory.getPurchase( iProductId ) );
		}
		return aResult;
	}

	// 消費が終わっていない購入を消費する
	public boolean consume( final Purchase iPurchase )
	{
		boolean aResult = false;

		if( !mPurchaseState.equals( PurchaseState.Idle ) ) {
			debugLog( "consume purchase state = " + mPurchaseState );
		}
		else {
			debugLog( TAG, "### consume(final Purchase iPurchase)" + iPurchase );
			// The state is set before posting, so a second call made before the consume runs
			// already returns false.
			mPurchaseState = PurchaseState.ConsumeRestorePurchaseData;
			mMyActivity.runOnUiThread( new Runnable() { public void run() {
					mHelper.consumeAsync( iPurchase, mConsumeFinishedListener );
				}} );
			aResult = true;
		}

		return aResult;
	}

	//--------------------------------------------------------------------------------------
	// サブスクリプションがサポートされているかを確認
	public boolean getSubscriptionsSupported()
	{
		// While the state is Initialize the helper is not asked, and the method returns false.
		return ( mPurchaseState.equals( PurchaseState.Initialize ) ) ? false : mHelper.subscriptionsSupported();
	}
	// サブスクリプションをする
	public boolean purchaseSubscription( String iProductId, String iPayload )
	{
		boolean aResult = false;
		// Requires both Idle and helper support, and launches the flow with the "subs" item type.
		if( mPurchaseState.equals( PurchaseState.Idle ) && mHelper.subscriptionsSupported() )
		{
			mPurchaseState = PurchaseState.SubscriptionPurchase;
			mProductId = iProductId;
			mHelper.launchPurchaseFlow( mMyActivity,
				iProductId, "subs", RC_REQUEST, mPurchaseFinishedListener, iPayload );

			aResult = true;
		}
		return aResult;
	}

	//--------------------------------------------------------------------------------------
	// 商品情報の取得
	public String getProductDetail( String iProductId )
	{
		// Returns the JSON of one SKU's details, or "" when the inventory has no details for it.
		return mInventory.hasDetails(iProductId) ? mInventory.getSkuDetails(iProductId).getJson() : "";
	}
	//--------------------------------------------------------------------------------------
	// 商品情報の取得（EnableSku）
	public String getProductDetails( )
	{
		// The JSON of every SKU the inventory holds, as one array.
		String aDetails = "";
		for( SkuDetails aSkuDetails : mInventory.getAllSkuDetails() ) {
			// A comma is added before every entry except the first, so details {a} and {b} give
			// "[{a},{b}]", and no details give "[]".
			aDetails += ( aDetails.equals( "" ) ? "" : "," ) + aSkuDetails.getJson();
		}
		return "[" + aDetails + "]";
	}
	//--------------------------------------------------------------------------------------
	// ストア画面へ
	public void startPlayStore()
	{
		// Opens this app's own store listing through the market URI. If no activity can handle it,
		// the exception is only logged.
		final String appPackageName = mMyActivity.getPackageName();

		Intent intent = new Intent(Intent.ACTION_VIEW,
						 Uri.parse("market://details?id=" + appPackageName));
		try {
			mMyActivity.startActivity(intent);
		}
		catch (ActivityNotFoundException anfe) {
			debugLog( TAG, anfe.toString() );
		}
	}

	//--------------------------------------------------------------------------------------
	// アクティビティの結果を購入処理に渡す
	public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
	{
		debugLog( TAG, "### handleActivityResult() = " + requestCode );
		// Returns the helper's verdict on whether this activity result belonged to it.
		return mHelper.handleActivityResult( requestCode, resultCode, data );
	}
	// ヘルパーの破棄
	public void dispose()
	{
		debugLog( TAG, "### dispose() = " + (mHelper != null) );
		// The null check makes repeated calls do nothing, and clearing the field lets initBilling
		// build a fresh helper.
		if( mHelper != null )
		{
			mHelper.dispose();
			mHelper = null;
		}
	}

	//--------------------------------------------------------------------------------------
	// リスナ
	//--------------------------------------------------------------------------------------

	// リスナ：restore 商品データの読込
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		// Handles the inventory query started by updateInventory and reports the outcome to the
		// game as initMessage.
		@Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			if ( ! result.isFailure() )
			{
				// The new inventory replaces the old cache, including purchases that were added or
				// erased locally.
				mInventory = inventory;

				debugLog("QueryInventoryFinishedListener result suceed");
				List<Purchase> aPurchaseList = inventory.getAllPurchases();
				for(Purchase aPurchase : aPurchaseList) {
					// When debug logging is on, this writes every purchase field to the log,
					// including the token and signature.
					debugLog(" \n sku : " + aPurchase.getSku()
							+ " \n ItemType : " + aPurchase.getItemType()
							+ " \n OrderID :" + aPurchase.getOrderId()
							+ " \n PackageName :" + aPurchase.getPackageName()
							+ " \n PurchaseState : " + aPurchase.getPurchaseState()
							+ " \n Payload : " + aPurchase.getDeveloperPayload()
							+ " \n Token : " + aPurchase.getToken()
							+ " \n OriginalJson : " + aPurchase.getOriginalJson()
							+ " \n Signature : " + aPurchase.getSignature()
							);
				}

				initState();
				// initState has just set Idle, so this test holds and an empty initMessage,
				// meaning success, is sent after every successful query.
				if( mPurchaseState.equals(PurchaseState.UpdateInventory) == false )
				{
					UnityPlayer.UnitySendMessage( mResumeObject, "initMessage", "" );
				}
				return;
			}
			debugLog( "onQueryInventoryFinished result failer : "+ result.getMessage() );
			initState();
			UnityPlayer.UnitySendMessage( mResumeObject, "initMessage", result.getMessage() );
		}
	};
	// リスナ：パーチェス終了
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		// Finishes both in-app and subscription flows and reports the result as purchaseMessage.
		public void onIabPurchaseFinished( IabResult result, Purchase purchase )
		{
			debugLog( TAG, "### onIabPurchaseFinished mPurchaseFinishedListerner" + result.getMessage() );

			if( result.isFailure() )
			{
				String aSku = "";
				// When the failed result carries no Purchase, the SKU saved in purchaseInApp is
				// used for the log.
				if(purchase == null )
				{
					aSku = mProductId;
				}
				else
				{
					aSku = purchase.getSku();
				}
				debugLog( TAG, "### onIabPurchaseFinished Error : aSku = " + aSku
							+ " errormessage : " + result.getMessage());

				// Produces, for example, {"errorMessage":"<text>"}; the SKU is only logged.
				String aReturnMessage = returnMessageToJson(
						"errorMessage:" + result.getMessage()
								);
				debugLog("aReturnMessage = " + aReturnMessage);

				initState();
			    UnityPlayer.UnitySendMessage( mResumeObject, "purchaseMessage", aReturnMessage );
				return;
			}
			else
			{
				// 購入をキャッシュする
				mInventory.addPurchase( purchase );

				debugLog( TAG, "### onIabPurchaseFinished Succeeed : " + purchase.getOriginalJson() );
				// Each argument is split only at its first colon, so colons inside the receipt
				// JSON stay in the value. An empty errorMessage tells the game the purchase
				// succeeded.
				String aReturnMessage = returnMessageToJson(
								"errorMessage:",
								"productId:" + purchase.getSku(),
								// JSONの中身にすでに""があるので'にする
								"receipt:" + purchase.getOriginalJson().replace( '\"', '\'' ),
								"orderId:" + purchase.getOrderId(),
								"signature:" + purchase.getSignature()
								);
				debugLog("aReturnMessage = " + aReturnMessage);
				initState();
			    UnityPlayer.UnitySendMessage( mResumeObject, "purchaseMessage", aReturnMessage );
			}
			return;
        }
	};
	// リスナ：消費終了
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		// Reports the result of consumes started by consume(Purchase) or getPurchaseData as
		// consumeMessage.
		public void onConsumeFinished( Purchase purchase, IabResult result )
		{
			debugLog( TAG, "### IabHelper.OnConsumeFinishedListener() state:" + String.valueOf( mPurchaseState ) );
			String aResult;
			String aReceipt;
			String aOrderId;
			String aSignature;
			String aErrorMessage;

			if( result.isFailure() )
			{
				debugLog( TAG, "### OnConsumeFinishedListener Error : " + result.getMessage() );
				aResult = "false";
				aReceipt = "";
				// The failure path still calls getOrderId on the purchase the helper passes back.
				aOrderId = purchase.getOrderId();
				aSignature = "";
				aErrorMessage = result.getMessage();

				String aReturnMessage = purchaseMessageToJson(
								aResult, aReceipt, aOrderId, aSignature, aErrorMessage  );
				initState();
			    UnityPlayer.UnitySendMessage( mResumeObject, "consumeMessage", aReturnMessage );
			}
			else
			{
				aResult = "true";
				aReceipt = purchase.getOriginalJson().replace( '\"', '\'' );
				aOrderId = purchase.getOrderId();
				aSignature = purchase.getSignature();
				// The success message also carries this fixed text, so the game must tell success
				// from failure by result being "true".
				aErrorMessage = "Purchase Consume Error";

				String aProductId = purchase.getSku();
				debugLog( TAG, "### aProductId = " + aProductId );

				// キャッシュを削除
				mInventory.erasePurchase( aProductId );

				String aReturnMessage = purchaseMessageToJson(
								aResult, aReceipt, aOrderId, aSignature, aErrorMessage  );

				initState();
			    UnityPlayer.UnitySendMessage( mResumeObject, "consumeMessage", aReturnMessage );
			}
		}
	};

	//--------------------------------------------------------------------------------------
	// 内部処理
	//--------------------------------------------------------------------------------------

	// 内部状態を初期化して、IDLE状態へ
	private void initState()
	{
		// Every listener calls this before sending its message, so Idle is already set when the
		// game reacts and can start the next operation.
		mPurchaseState = PurchaseState.Idle;
		mProductId = null;
	}
	/**
	 * Turns each "key:value" argument into a quoted pair, so "productId:gem" becomes
	 * "productId":"gem". Every argument must contain a colon, or index 1 does not exist and
	 * ArrayIndexOutOfBoundsException is thrown; values are not escaped.
	 */
	private String returnMessageToJson(String ... params)
	{
		StringBuilder message = new StringBuilder();

		String prefix = "";
    	message.append("{");
		for (String nKeyValue : params) {
			message.append(prefix);
			prefix = ",";

			String[] nKeyValueArray = nKeyValue.split(":", 2);
			message.append("\"" + nKeyValueArray[0] + "\":\"" + nKeyValueArray[1] + "\"");
	    }
		message.append("}");
		return message.toString();
	}
	// パーチェス時とコンシューム時のメッセージを作る
	private String purchaseMessageToJson( String iResult, String iReceipt, String iOrderId, String iSignature, String iErrorMessage )
	{
		// Values are inserted without escaping, which is why callers replace double quotes in the
		// receipt with single quotes.
		String aResult = "\"result\":\"" + iResult + "\"";
		String aReceipt = "\"receipt\":\"" + iReceipt + "\"";
		String aOrderId = "\"orderId\":\"" + iOrderId + "\"";
		String aSignature = "\"signature\":\"" + iSignature + "\"";
		String aErrorMessage = "\"errorMessage\":\"" + iErrorMessage + "\"";
		return "{"
			+ aResult
			+ "," + aReceipt
			+ "," + aOrderId
			+ "," + aSignature
			+ "," + aErrorMessage
			+ "}";
	}
	//----------------------------------------------------------------------
	// デバッグモード対応のログ出力
	//----------------------------------------------------------------------
	private void debugLog( String iDebugLog )
	{
		debugLog( TAG, iDebugLog );
	}
	/**
	 * Writes to the log only when initBilling enabled debug logging.
	 */
	private void debugLog( String iTag, String iDebugLog )
	{
		// デバッグしている時は表示
		if( mDebugLogging )
		{
			Log.d( iTag, iDebugLog );
		}
	}
}
