package jp.co.syrirex.push;

/**
* 定数クラス
*/
public final class Const {

    /** sender id for GCM */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /** デバイス区分:Android */
    static final int DEVICE_TYPE = 2;

	/** ローカル通知用 */
	static final String LOCAL_NOTIFICATION = "jp.co.syrirex.push.launch_from_local_notification";

	/** 通知プロセスID */
	static final String NOTIFICATION_PROCESS = "jp.co.syrirex.push.notification";

	/** サーバー登録URL (system property jp.co.syrirex.push.REGIST_URL) */
    static final String REGIST_URL = System.getProperty("jp.co.syrirex.push.REGIST_URL", "http://203.0.113.10/async/async-gcm/regist-gcm");

	/** サーバー削除URL (system property jp.co.syrirex.push.UNREGISTURL) */
	static final String UNREGISTURL = System.getProperty("jp.co.syrirex.push.UNREGISTURL", "http://203.0.113.10/async/async-gcm/regist-gcm");

    /** プリファレンス名 */
    static final String CONFIG_FILE_NAME = "push_config";
}
