/*
 * Loads push notification settings from the key/value map that XmlConfigLoader.parsXML returns for
 * the names push_config and xml, and keeps them in one process-wide instance that other code reads
 * through getters. getInstance creates and initialises that instance on its first call, and later
 * calls return the same object whatever context they pass. init reads the keys in a fixed order
 * and stops at the first one that is missing or empty, so every later field stays null and
 * notificationCnt stays at 1.
 */
package jp.co.syrirex.push;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * ライブラリのコア部分のクラス
 * 設定ファイルの読込
 *
 */
public class SdkInternal {
	
    private String appId;                   // 取得した通知用ｱﾌﾟﾘｹｰｼｮﾝID
	private String packageName;				// 実ｱﾌﾟﾘのﾊﾟｯｹｰｼﾞ名
    private String launchActivityName;      // 通知から起動する画面
    private String notificationTitle;       // 通知時に表示するアプリ名
    private String notificationIcon;        // 通知時に表示するアイコン
    /**
     * Defaults to 1 and keeps that value when NotificationCnt is missing or empty, or when init
     * returned early at an earlier key.
     */
    private int notificationCnt = 1;

	private static final String TAG = "SdkInternal";
	private static SdkInternal instance = null;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private SdkInternal(){
		instance = null;
	}
	
	/*
	 * シングルトンクラスのインスタンス生成
	 */
	public static SdkInternal getInstance(Context context){
		
		// Only the first call loads the config; the context passed on any later call is ignored.
		if ( instance == null ){
			instance = new SdkInternal();
			instance.init(context);
		}
		return instance;
	}
	
	/*
	 * 内部変数の初期化
	 */
	public void init(Context context){
		// get is called on the result directly, so parsXML must return a map, even an empty one,
		// rather than null.
		Map<String, String> configMap = XmlConfigLoader.parsXML(context, "push_config", "xml");
		
		String applicationId = configMap.get("ApplicationId");
		// The keys are checked in this order, and a missing or empty one ends init. For example, a
		// missing NotificationLaunchActivityPackage leaves the package, activity, title and icon
		// null and the count at 1.
		if(applicationId != null && !applicationId.equals("")){
			setAppId(applicationId);
		}
		else{
			Log.d(TAG, "Can not get config(ApplicationId)");
			return;
		}

		String notificationLaunchActivityPackage = configMap.get("NotificationLaunchActivityPackage");
		if(notificationLaunchActivityPackage != null && !notificationLaunchActivityPackage.equals("")){
			setPackageName(notificationLaunchActivityPackage);
		}
		else{
			Log.d(TAG, "Can not get config(NotificationLaunchActivityPackage)");
			return;
		}
		
		String notificationLaunchActivityName = configMap.get("NotificationLaunchActivityName");
		if(notificationLaunchActivityName != null && !notificationLaunchActivityName.equals("")){
			setLaunchActivityName(notificationLaunchActivityName);
		}
		else{
			Log.d(TAG, "Can not get config(NotificationLaunchActivityName)");
			return;
		}
		String notificationTitle = configMap.get("NotificationTitle");
		if(notificationTitle != null && !notificationTitle.equals("")){
			setNotificationTitle(notificationTitle);
		}
		else{
			Log.d(TAG, "Can not get config(NotificationTitle)");
			return;
		}
		String notificationIconKey = configMap.get("NotificationIcon");
		if(notificationIconKey != null && !notificationIconKey.equals("")){
			setNotificationIcon(notificationIconKey);
		}
		else{
			Log.d(TAG, "Can not get config(NotificationIcon)");
			return;
		}
		
		String notificationCntKey = configMap.get("NotificationCnt");
		if(notificationCntKey != null && !notificationCntKey.equals("")){
			// A non-numeric value such as "abc" makes Integer.parseInt throw
			// NumberFormatException, which propagates out of init and getInstance.
			setNotificationCnt(Integer.parseInt(notificationCntKey));
		}
		else{
			// Unlike the earlier keys, a missing count is only logged, since this is the last step
			// and nothing follows it.
			Log.d(TAG, "Can not get config(NotificationCnt)");
		}
		
	}

	/*
	 * 各内部変数のゲッター/セッター
	 */
    public String getAppId() {
    
        return appId;
    }
    
    /**
     * The setters are public, so values loaded by init can be replaced at runtime for every caller
     * sharing the instance.
     */
    public void setAppId(String newAppId) {
        appId = newAppId;
    }

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String newPackageName) {
		this.packageName = newPackageName;
	}
    
    public String getLaunchActivityName() {
		
		return launchActivityName;
	}

	public void setLaunchActivityName(String newLaunchActivityName) {
		this.launchActivityName = newLaunchActivityName;
	}

	public String getNotificationTitle() {

		return notificationTitle;
	}
	
	public void setNotificationTitle(String newNotificationTitle) {
		notificationTitle = newNotificationTitle;
	}
	
	public String getNotificationIcon() {

		return notificationIcon;
	}
	
	public void setNotificationIcon(String newNotificationIcon) {
		notificationIcon = newNotificationIcon;
	}
	
	public int getNotificationCnt() {
		
		return notificationCnt;
	}
	
	public void setNotificationCnt(int newNotificationCnt) {
		notificationCnt = newNotificationCnt;
	}
	
}
