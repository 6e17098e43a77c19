/*
 * Public entry point for push setup and local notifications. initialize stores the application
 * context in a static field and checks GCM support. It clears the server-registered mark when the
 * version code has risen, records the new version, and registers with GCM on a background thread,
 * saving the id in UserPrefs. The local-notification methods share that static context and one
 * broadcast PendingIntent (request code 1, LOCAL_NOTIFICATION action), so a new schedule replaces
 * the earlier alarm. The last payload is kept as a JSON envelope in UserPrefs, and initialize or
 * setContext must run before these methods.
 */
package jp.co.syrirex.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * パブリックな入口クラス.
 *
 */
public class NotificationsAPI {

  private static final String TAG = "NotificationsAPI";

  private static NotificationsAPI sInstance = null;

  /**
   * Application context used by every static method here; null until initialize or setContext
   * runs.
   */
  private static Context mContext;

  /**
   * Lazily creates the singleton on first call; the instance has no fields of its own, since all
   * state here is static.
   */
  public static NotificationsAPI getInstance() {
    if (sInstance == null) {
      sInstance = new NotificationsAPI();
    }
    return sInstance;
  }

  /**
   * 該当アクションのAlarm用PendingIntentを取り消す
   * @param  iContext コンテキスト
   * @param  iAction  アクション
   */
  protected static void setAction(Context iContext, String iAction) {

    // Rebuilds a broadcast intent like the one cancelLocalNotification uses, but with the caller's
    // action; PendingIntent matching compares action and request code and ignores extras, so only
    // a pending intent created with this action is cancelled.
    Intent aMsgIntent = new Intent(iContext, LocalNotificationsReceiver.class);

    aMsgIntent.setAction(iAction);

    // With FLAG_UPDATE_CURRENT this returns the matching PendingIntent if one exists, otherwise a
    // new one; cancelling it leaves none registered either way.
    PendingIntent aPendingIntent = PendingIntent.getBroadcast(iContext, 1,
        aMsgIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    if (aPendingIntent != null) {
      aPendingIntent.cancel();
    }
  }

  /**
   * SDKの初期処理 GCMサービスを呼び出す初期処理
   *
   * @param  iActivity launcherActivityのクラス情報
   */
  public void initialize(Activity iActivity) {
    Log.v(TAG, TAG + "::::init:" + iActivity.toString());
    Log.v(TAG, TAG + "::::sdk int:" + Build.VERSION.SDK_INT);
		// Setup runs only on API level 8 or later; on older devices the method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      // 登録実行
      String aMsg = "";
      try {
        // context取得
        setContext(iActivity.getApplicationContext());

        // The application context, not the activity, is stored first. These checks throw when the
        // device lacks GCM support or the manifest lacks required entries; the catch below turns
        // that into a log line and skips registration.
        GCMRegistrar.checkDevice(mContext);
        GCMRegistrar.checkManifest(mContext);

        UserPrefs aUserPrefs = new UserPrefs(mContext);

        // バージョン情報を取得
        int aCurrentVersionCode = getCurrentVersionCode(mContext);
        // バージョン情報をチェック
        if (isNewVersion(aUserPrefs, aCurrentVersionCode)) {
          // setRegisteredOnServerをfalseに
          Log.d(TAG, "setRegisteredOnServer::::" + mContext);
          // After an upgrade, GCMRegistrar reports the device as not registered on the server
          // until the background task sets the mark again.
          GCMRegistrar.setRegisteredOnServer(mContext, false);
        }
        // バージョン情報を設定.
        setVersionCode(aUserPrefs, aCurrentVersionCode);

        //バックグランドで登録を実施
        registerInBackground(mContext);

        Log.d(TAG, TAG + "::::" + aMsg);
      } catch (Exception e) {
        // Any exception from setup, including the GCM checks, is reduced to this log message;
        // nothing is rethrown to the activity.
        aMsg = "Error :" + e.getMessage();
        Log.d(TAG, TAG + "::::" + aMsg);
      }
    }
  }

  /**
   * GCMにレジストレーションIDを非同期で登録する
   *
   * @param iContext コンテキスト情報
   */
  private static void registerInBackground(final Context iContext) {
    Log.d(TAG, "registerInBackground::::");

    // ＧＣＭサービス登録
    new AsyncTask<Void, Void, String>() {

      @Override
      protected String doInBackground(Void... params) {

        String aMsg = null;
        UserPrefs aUserPrefs = new UserPrefs(iContext);
        // The returned SdkInternal instance is not used in this method.
        SdkInternal.getInstance(iContext);

        try {
          GoogleCloudMessaging gcm = GoogleCloudMessaging.
              getInstance(iContext);
          // register blocks on network I/O, which is why it runs in doInBackground; an IOException
          // leaves the prefs and the registered mark unchanged.
          String aRegistrationId = gcm.register(Const.SENDER_ID);

          // An empty id counts as failure and nothing is stored; any other id marks the device as
          // registered and is saved in UserPrefs.
          if ("".equals(aRegistrationId)) {
            aMsg = "RegistrationId null::" + aRegistrationId;
          }else{
            // The lifespan below is 1000*60*60*24*7 = 604,800,000 ms, one week, which still fits
            // in an int.
            aMsg = "RegistrationId true::" + aRegistrationId;

            // サーバー登録済みに設定
            GCMRegistrar.setRegisteredOnServer(iContext, true);
            // １週間付与
            GCMRegistrar.setRegisterOnServerLifespan(iContext,
                1000 * 60 * 60 * 24 * 7);

            aUserPrefs.setRegId(aRegistrationId);
          }

        } catch (IOException ex) {
          aMsg = "Error :" + ex.getMessage();
        }
        Log.d(TAG, "doInBackground::::" + aMsg);
        return aMsg;
      }

      // The result string is ignored here; it is only logged in doInBackground.
      @Override
      protected void onPostExecute(String msg) {
      }

    }.execute();
  }

  /**
   * 現在のバージョンをコードで返却する
   *
   * @param  context コンテキスト情報
   * @return 数値化したバージョンコード
   */
  private static int getCurrentVersionCode(final Context context) {
    PackageInfo packageInfo = null;
    try {
      // Reads versionCode from the manifest of the app's own package.
      packageInfo =
          context.getPackageManager().getPackageInfo(
              context.getPackageName(),
              PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return packageInfo.versionCode;
  }

  /**
   * バージョン情報を数値に設定する
   *
   * @param  prefs          プリファレンス
   * @param  currentVersion 現在のバージョン情報
   */
  private static void setVersionCode(
      final UserPrefs prefs, final int currentVersion) {
    // Stored as a string; isNewVersion parses it back with Integer.parseInt.
    prefs.setVersion(String.valueOf(currentVersion));
  }

  /**
   * バージョンが新しいかチェックする
   * @param  prefs          プリファレンス
   * @param  currentVersion 現在のバージョン情報
   * @return boolean        新しければtrue
   */
  private static boolean isNewVersion(
      final UserPrefs prefs, final int currentVersion) {
    boolean aIsNew = false;
    String prevVersionStr = prefs.getVersion();
    int    prevVersion = 0;
    // An empty stored value counts as version 0; for example current 5 against "" gives 5 > 0,
    // true, while against "5" it gives false.
    if ("".equals(prevVersionStr)) {
      prevVersion = 0;
    } else {
      prevVersion = Integer.parseInt(prevVersionStr);
    }
    Log.d(TAG, "now::" + currentVersion + ", old::" + prevVersion);
    if (currentVersion > prevVersion) {
      aIsNew = true;
    }
    return aIsNew;
  }

  /**
   *
   * 現在の時刻からスケジュールした時刻にmessageとurlの情報とともにプッシュ通知を配信する
   *
   * @param  iTime    現在時刻からの秒数
   * @param  iMessage 通知するメッセージ
   * @param  iUrl     通知するURL
   */
  public static void scheduleLocalNotification(int iTime, String iMessage, String iUrl) {

    // Fire time is now plus iTime seconds; for example iTime 60 at 12:00:00 gives 12:01:00.
    Calendar aCalendar = addSecond(iTime);

    Date dateTime = aCalendar.getTime();
    Log.v(TAG, dateTime.toString());

    Context aContext = getContext();

    AlarmManager aAlarmManager = (AlarmManager) aContext.getSystemService(
        Context.ALARM_SERVICE);

    JSONObject aJParams = new JSONObject();
    SdkInternal aSdkInternal = SdkInternal.getInstance(aContext);
    try {
      // The envelope stores the time in epoch seconds (milliseconds / 1000), while the alarm below
      // uses milliseconds.
      aJParams.put("scheduled_at", dateTime.getTime() / 1000);
      // create local notification request id
      aJParams.put("schedule_id", UUID.randomUUID().toString());
      // Cancelling first removes the earlier alarm and its PendingIntent, so a new schedule
      // replaces the previous one.
      cancelLocalNotification();

      // aJson is a copy tagged with action "schedule", used only for the log line; it is built
      // before message and url are added, so they do not appear in it.
      JSONObject aJson = new JSONObject(aJParams.toString());
      aJson.put("action", "schedule");
      Log.d(TAG, "scheduleLocalNotification :: " + aJson.toString());

      // message and url go into the stored envelope; NotificationsService.handleLocalMessage reads
      // them back from UserPrefs, not from the intent extras.
      aJParams.put("message", iMessage);
      aJParams.put("url", iUrl);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    Intent aMsgIntent = new Intent(aContext, LocalNotificationsReceiver.class);

    aMsgIntent.setAction(Const.LOCAL_NOTIFICATION);
    aMsgIntent.putExtra("processId", Const.NOTIFICATION_PROCESS);
    aMsgIntent.putExtra("title", aSdkInternal.getNotificationTitle());//プッシュ通知に使用するタイトル情報
    aMsgIntent.putExtra("message", iMessage);
    aMsgIntent.putExtra("url", iUrl);
    String envelop = aJParams.toString();
    aMsgIntent.putExtra("envelop", envelop);

    // Same request code and action as cancelLocalNotification, so that method can find this alarm;
    // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent.
    PendingIntent aPendingIntent = PendingIntent.getBroadcast(aContext, 1,
        aMsgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
    aAlarmManager.set(AlarmManager.RTC_WAKEUP, dateTime.getTime(), aPendingIntent);

    UserPrefs aUserPrefs = new UserPrefs(aContext);
    // The envelope is saved after the alarm is set, and the service reads it when the alarm fires.
    aUserPrefs.setEnvelop(envelop);
  }

  /**
   * 最後にスケジュールしたローカル通知を削除する。
   */
  public static void cancelLocalNotification() {

    Context aContext = getContext();

    AlarmManager aAlarmManager = (AlarmManager) aContext.getSystemService(
        Context.ALARM_SERVICE);

    Intent aMsgIntent = new Intent(aContext, LocalNotificationsReceiver.class);

    aMsgIntent.setAction(Const.LOCAL_NOTIFICATION);

    // With FLAG_UPDATE_CURRENT a PendingIntent is returned even when nothing was scheduled, so the
    // cancel steps below still run in that case.
    PendingIntent aPendingIntent = PendingIntent.getBroadcast(aContext, 1, aMsgIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);

    if (aPendingIntent != null) {
      aPendingIntent.cancel();
      // Both the PendingIntent and the alarm holding it are cancelled; matching ignores extras, so
      // this extras-free intent matches the one scheduled with message, url and envelope.
      aAlarmManager.cancel(aPendingIntent);
      try {
        UserPrefs aUserPrefs = new UserPrefs(aContext);
        String envelop = aUserPrefs.getEnvelop();
        // The "cancel" tag is added to a local copy only; the envelope stored in UserPrefs is left
        // unchanged.
        if (envelop != null) {
          JSONObject aJson = new JSONObject(envelop);
          aJson.put("action", "cancel");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * アプリのContext
   * @return コンテキスト
   */
  public static Context getContext() {
    return mContext;
  }

  /**
   * コンテキスト設定
   * @param _context コンテキスト
   */
  public static void setContext(final Context _context) {
    mContext = _context;
  }

  /**
   * 現在時刻から秒分の情報をプラス
   * @param  addSecond 秒分の情報
   * @return カレンダー情報
   */
  private static Calendar addSecond(int addSecond) {
    // Every field except seconds is zero, so this is now plus addSecond seconds; a negative value
    // moves the time back.
    return add(null, 0, 0, 0, 0, 0, addSecond, 0);
  }

  /**
   * カレンダー情報をプラスする
   * @param  cal カレンダー情報
   * @param  addYear カレンダー情報(年)
   * @param  addMonth カレンダー情報(月)
   * @param  addDate カレンダー情報(日)
   * @param  addHour カレンダー情報(時)
   * @param  addMinute カレンダー情報(分)
   * @param  addSecond カレンダー情報(秒)
   * @param  addMillisecond カレンダー情報(ミリ秒)
   * @return カレンダー情報
   */
  private static Calendar add(
      Calendar cal,
      int addYear,
      int addMonth,
      int addDate,
      int addHour,
      int addMinute,
      int addSecond,
      int addMillisecond) {
    // A null cal starts from the current time in the default time zone and locale.
    if (cal == null) {
      cal = Calendar.getInstance();
    }
    // Calendar.add carries overflow into larger fields; for example adding 90 seconds to 12:00:45
    // gives 12:02:15.
    cal.add(Calendar.YEAR, addYear);
    cal.add(Calendar.MONTH, addMonth);
    cal.add(Calendar.DATE, addDate);
    cal.add(Calendar.HOUR_OF_DAY, addHour);
    cal.add(Calendar.MINUTE, addMinute);
    cal.add(Calendar.SECOND, addSecond);
    cal.add(Calendar.MILLISECOND, addMillisecond);
    return cal;
  }

}
