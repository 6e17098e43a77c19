/*
 * NativeActivity that gives an attached billing plugin the first chance to handle activity
 * results. The plugin is set after construction through setBillingPlugin. A result goes to the
 * default handling only when a plugin is set and that plugin declines the result.
 */
package com.norrivo.unity.android.activity;

import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import jp.co.syrirex.billingplugin.BillingPlugin;

/**
 * BillingPluginにActivityの結果処理を渡すNativeActivity
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class BillingNativeActivity extends NativeActivity {
	/** デバッグタグ */
	private static final String TAG = "activity";

	/** Billing機能 **/
	private BillingPlugin mBillingPlugin;

	/**
	 * 引数無しコンストラクタ
	 */
	public BillingNativeActivity() {
		Log.d("asfasdfasdfasf", "BillingNativeActivity BillingNativeActivity().");
	}
	
	/**
	 * BillingPluginの設定
	 * 
	 * @param plugin
	 *            設定するBillingPluginクラス
	 */
	public void setBillingPlugin(BillingPlugin plugin) {
		// 保存
		mBillingPlugin = plugin;
	}
	
	/**
	 * If no plugin is attached, the condition is false, so the result is only logged and never
	 * reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ログ
		Log.d(TAG, "BillingActivity onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);
		// Billing処理のActivity結果処理
		if (mBillingPlugin != null
				&& !mBillingPlugin.handleActivityResult(requestCode,
						resultCode, data)) {
			// 他の処理のActivity結果処理
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			// ログ
			Log.d(TAG, "BillingNativeActivity onActivityResult handled by IABUtil.");
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ログ
		Log.d("asfasdfasdfasf", "BillingNativeActivity onCreate (Bundle savedInstanceState).");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		// finish is called after the superclass teardown, while the activity is already being
		// destroyed.
		super.onDestroy();
		// 処理終了
		finish();
		// ログ
		Log.d(TAG, "Destroying billing plugin.");
	}
}
