/*
 * IntentService that handles GCM registration results, incoming GCM messages and local alarms, and
 * posts status-bar notifications. runIntentInService takes a shared partial wake lock and starts
 * the service; onHandleIntent dispatches on the intent action and releases that lock in its
 * finally block. Registration results go to AsyncNotificationServer and UserPrefs, which also
 * holds the enabled flag that gates both message paths. Both paths end in sendNotification, which
 * picks the activity to launch, builds the notification, and cycles the static id between 1 and
 * the count from SdkInternal.
 */
package jp.co.syrirex.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 実行用サービスクラス.GCMからのメッセージによって各処理を振り分け
 *
 */
public class NotificationsService extends IntentService {

  private static final String TAG = "NotificationsService";

  /**
   * sWakeLock
   */
  private static PowerManager.WakeLock sWakeLock;

  /** ノーティフィケーションID */
  public static int NOTIFICATION_ID = 1;

  /**
   * Raised by incrementReferenceCount; nothing in this class reads it.
   */
  private static AtomicInteger autoInteger = new AtomicInteger(0);
  /**
   * The class object guards creation and release of the shared wake lock, so static and instance
   * code lock the same monitor.
   */
  private static final Object LOCK = NotificationsService.class;

	public NotificationsService() {
    super(TAG);
  }

  public static void incrementReferenceCount() {
    autoInteger.incrementAndGet();
  }

  /**
   * The lock is created once, lazily, under LOCK; acquire and startService run outside it.
   */
  static void runIntentInService(Context context, Intent intent) {
    synchronized(LOCK) {
      if (sWakeLock == null) {
        PowerManager pwManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sWakeLock = pwManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
      }
    }
    // Each acquire here is paired with one release in onHandleIntent; a wake lock is reference
    // counted by default, so an unpaired acquire keeps the CPU awake.
    sWakeLock.acquire();
    // Redirects the caller's intent to this service, keeping its action and extras.
    intent.setClassName(context, NotificationsService.class.getName());
    context.startService(intent);
  }

  static void unregisterReceiver(Context context, Intent intent) {
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      String action = intent.getAction();

      Log.d(TAG, "action :: " + action);

		// A null action makes equals throw NullPointerException; the finally block still runs.
		if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
        handleRegistration(intent);
        Log.i(TAG, "handleRegistration");
      } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
        // Messages are shown only when the stored enabled flag is above 0; handleRegistration sets
        // it to 1 when a registration id arrives.
        if (getNotificationEnabled() > 0) {
          handleMessage(intent);
        }
        Log.i(TAG, "handleMessage");
      } else if (action.startsWith(Const.LOCAL_NOTIFICATION)) {
        if(getNotificationEnabled() > 0){
          handleLocalMessage(intent);
        }
        Log.i(TAG, "handleLocalMessage ");
      }
    } finally {
      // Releases the lock taken in runIntentInService, even when handling throws.
      synchronized(LOCK) {
        if (sWakeLock != null) {
          sWakeLock.release();
        }
      }
    }
  }

  /**
   * 登録されている理由を分けて処理を実行
   * @param  intent インテント
   */
  private void handleRegistration(Intent intent) {
    // A registration intent may carry any mix of these three extras; each non-null one is handled
    // separately below.
    String registrationId = intent.getStringExtra("registration_id");
    String error = intent.getStringExtra("error");
    String unregistered = intent.getStringExtra("unregistered");

    SdkInternal aSdkInternal = SdkInternal.getInstance(this);
    UserPrefs aUserPrefs = new UserPrefs(this);

    // GCM Server にリクエストを送る(登録）際の処理
    if (registrationId != null) {

      AsyncNotificationServer aServer = new AsyncNotificationServer();
      // The POST runs synchronously on the service's worker thread; its boolean result is ignored,
      // so the id is stored and notifications are enabled whatever the server answers.
      aServer.registUserId(aSdkInternal.getAppId(), registrationId);

      aUserPrefs.setRegId(registrationId);
      setNotificationEnabled(1);

    }

    // GCM Server にリクエストを送る(登録解除）際の処理
    if (unregistered != null) {

      AsyncNotificationServer aServer = new AsyncNotificationServer();
      // Unregistration sends the previously stored id, then clears it to the empty string.
      aServer.unregistUserId(aSdkInternal.getAppId(), aUserPrefs.getRegId());

      aUserPrefs.setRegId("");
    }

    // エラーがある場合はログに出す
    if (error != null) {
      // SERVICE_NOT_AVAILABLE is not logged; every other error code is.
      if (!"SERVICE_NOT_AVAILABLE".equals(error)) { // サーバに接続できなかった場合はログを出さない
        Log.i(TAG, "Received error: " + error);
      }
    }
  }

  /**
   * メッセージを取得した際の処理.いったんはスリープさせる
   * @param  intent インテント
   */
  private void handleMessage(Intent intent) {
    Bundle aExtras = intent.getExtras();
    GoogleCloudMessaging aGcm = GoogleCloudMessaging.getInstance(this);
    // The getMessageType() intent parameter must be the intent you received
    // in your BroadcastReceiver.
    String messageType = aGcm.getMessageType(intent);

    // An intent with no extras shows nothing; only the receiver's wake lock is released at the
    // end.
    if (!aExtras.isEmpty()) {
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        Log.d(TAG, "messageType: " + messageType + ",body:" + aExtras.toString());
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        Log.d(TAG, "messageType: " + messageType + ",body:" + aExtras.toString());
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        // For ordinary messages, five 5-second sleeps delay the notification by about 25 seconds;
        // an interrupt only cuts the current sleep short. Send-error and deleted types are just
        // logged.
        Log.d(TAG, "messageType: " + messageType + ",body:" + aExtras.toString());
        // Post notification of received message.
        for (int i = 0; i < 5; i++) {
          Log.i(TAG, "Working... " + (i + 1) + "/5 @ " + SystemClock.elapsedRealtime());
          try {
            Thread.sleep(5000);
          } catch (InterruptedException e) {
          }
        }
        Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
        sendNotification(intent, aExtras);
        Log.i(TAG, "Received: " + aExtras.toString());
      }
    }
    // Release the wake lock provided by the WakefulBroadcastReceiver.
    NotificationsReceiver.completeWakefulIntent(intent);

  }

  /**
   * ローカル通知時のメッセージ
   * @param  intent インテント情報
   */
  private void handleLocalMessage(Intent intent) {

    UserPrefs aUserPrefs = new UserPrefs(this);
    // Content comes from the envelope saved by scheduleLocalNotification, not from the alarm
    // intent; a malformed envelope or a missing message or url key throws JSONException, and no
    // notification is shown.
    String aEnvelop = aUserPrefs.getEnvelop();
    try {
      JSONObject aJson = new JSONObject(aEnvelop);
      Bundle aExtras = new Bundle();
      // The message doubles as collapse_key; sendNotification reads only message and url.
      aExtras.putString("collapse_key", aJson.getString("message"));
      aExtras.putString("message", aJson.getString("message"));
      aExtras.putString("url", aJson.getString("url"));

      sendNotification(intent, aExtras);
      Log.i(TAG, "Received: " + aExtras.toString());

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * プッシュ通知の表示を行う。
   * @param intent インテント
   * @param extras エクストラ情報
   */
  private void sendNotification(Intent intent, Bundle extras) {

    SdkInternal aSdkInternal = SdkInternal.getInstance(this);

    String title = aSdkInternal.getNotificationTitle();
    String aMessage = extras.getString("message");
    String aUrl = extras.getString("url");

    NotificationCompat.Builder aBuilder =
        new NotificationCompat.Builder(this);
    Intent aNotificationIntent = new Intent();

    String aPackageName = aSdkInternal.getPackageName();
    String aLauncherClassName = "jp.co.syrirex.push.sdk.AppLauncherActivity";

    // SDKのランチャーActivityが組み込まれているか確認
    boolean supportLauncher = false;
    // Class.forName probes whether the SDK launcher activity is packaged in the app; if so the tap
    // opens it, otherwise it opens the host's launch activity named by SdkInternal.
    try {
      Class.forName(aLauncherClassName);
      supportLauncher = true;
    } catch (ClassNotFoundException e) {
      supportLauncher = false;
    }
    if(supportLauncher){
      aNotificationIntent.setClassName(aPackageName, aLauncherClassName);
      aNotificationIntent.putExtra("action", intent.getAction());
      aNotificationIntent.putExtra("processId", Const.NOTIFICATION_PROCESS);
      aNotificationIntent.putExtra("title", title);
      aNotificationIntent.putExtra("message", aMessage);
      aNotificationIntent.putExtra("url", aUrl);
      aNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      Log.i("sendNotification", "supportLauncher::::"+title);

    }else{
      // Package and activity name are joined with a dot, e.g. com.example.app and MainActivity
      // give com.example.app.MainActivity.
      String className = aSdkInternal.getPackageName()
          +"."+aSdkInternal.getLaunchActivityName();
      Log.i(TAG, "className:::: "+className);
      aNotificationIntent.setClassName(aPackageName
          , className);
      aNotificationIntent.setAction(Intent.ACTION_MAIN);
      aNotificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      aNotificationIntent.putExtra("processId", Const.NOTIFICATION_PROCESS);
      aNotificationIntent.putExtra("action", intent.getAction());
      aNotificationIntent.putExtra("title", title);
      aNotificationIntent.putExtra("message", aMessage);
      aNotificationIntent.putExtra("url", aUrl);
      aNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      Log.i("sendNotification", "!supportLauncher::::"+title);
    }

    // 通知IDごとのPendingIntentで、各通知のタップがそれぞれのmessage・urlを渡す
    PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID,
        aNotificationIntent , PendingIntent.FLAG_UPDATE_CURRENT);

    // Title and message are set only when non-null; a null title leaves the notification with no
    // title or ticker.
    if(title != null){
      aBuilder.setContentTitle(title)
      .setTicker(title);
      Log.i("sendNotification", "title::::"+title);
    }
    if(aMessage != null){
      aBuilder.setContentText(aMessage);
      Log.i("sendNotification", "message::::"+aMessage);
    }

    if(pendingIntent != null){
      aBuilder.setContentIntent(pendingIntent);
      Log.i("sendNotification", "pendingIntent::::"+pendingIntent);
    }else{
      //NULLの場合は空のIntentでPendingIntentを設定する
      NotificationsAPI.getInstance();
      // Uses the context stored by NotificationsAPI; getInstance only ensures the singleton exists
      // and does not set that context.
      aBuilder.setContentIntent(PendingIntent.getActivity(NotificationsAPI.getContext(), 0,
          new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
      Log.i("sendNotification", "NotificationsAPI.getInstance::::"+NotificationsAPI.getContext());
    }

    // An empty icon name selects the library's own ic_launcher; otherwise the name is looked up as
    // a drawable in this app, and getIdentifier returns 0 when no such drawable exists.
    if( "".equals(aSdkInternal.getNotificationIcon())){
      //アイコンの設定
      aBuilder.setSmallIcon(R.drawable.ic_launcher);
      Log.i("sendNotification"
          , "jp.co.syrirex.push.R.drawable.ic_launcher::::" + R.drawable.ic_launcher);
    }else{
      int aResId = getResources()
          .getIdentifier(aSdkInternal.getNotificationIcon(), "drawable", getPackageName());
      aBuilder.setSmallIcon(aResId);
      Log.i("sendNotification", "getPackageName()::::" + getPackageName());
    }

    //タップしても通知を消さない
		aBuilder.setAutoCancel(false);

    NotificationManager aManager = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    // Posting with an id already in use replaces that notification rather than adding a new one.
    aManager.notify(NOTIFICATION_ID, aBuilder.build());

    // Ids cycle through 1..count: with a count of 3 the sequence is 1, 2, 3, then 4 exceeds 3 and
    // resets to 1, so the fourth message replaces the first. The id is static, so it persists
    // across intents but starts at 1 again in a new process.
    NOTIFICATION_ID++;
    Log.i("sendNotification", "NOTIFICATION_ID::::"+NOTIFICATION_ID);
    Log.i("sendNotification", "internal.getNotificationCnt()::::"+aSdkInternal.getNotificationCnt());
    if(NOTIFICATION_ID > aSdkInternal.getNotificationCnt()){
      NOTIFICATION_ID = 1;
    }

    Log.i(TAG, "sendNotification: complete");

  }

  /**
   * 現在の通知可否を取得する
   * @return 1(可)|0(否)
   */
  private int getNotificationEnabled() {

    // Read from UserPrefs on each call, so a change made by setNotificationEnabled applies to the
    // next intent.
    UserPrefs aUserPrefs = new UserPrefs(this);
    return aUserPrefs.getEnabled();
  }

  /**
   * 通知可否を設定する
   * @param enabledFlg 1(可)|0(否)
   */
  protected void setNotificationEnabled(int enabledFlg) {
    // handleRegistration calls this with 1 whenever a registration id arrives.
    UserPrefs aUserPrefs = new UserPrefs(this);
    aUserPrefs.setEnabled(enabledFlg);
  }

}
