/*
 * Static entry points that native code calls by name, passing its Activity: a dialog, scheduling
 * and cancelling a delayed notification alarm, an immediate notification, and clearing
 * notifications. Alerm packs the texts and the caller's package and class name into a Date. It
 * then asks AlarmManager to deliver that Date to AlarmBroadcastReceiver after the given number of
 * seconds. Each alarm is keyed by id through both the request code and the intent type, so
 * AlermCancel must get the same id to reach the scheduled alarm.
 */
package com.example.arelttest;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import jp.co.syrirex.sukumizu.R;

/**
 * このクラスのメソッドがUnityから呼び出される。 呼び出し名を間違えるとエラーになる。
 */


public class AlertView {

	
	
	/**
	 * Unityから呼び出されるメソッド
	 * 
	 * @param msg
	 *            Unityから渡される引数
	 * @param title
	 *            Unityから渡される引数
	 */
	public static void ShowAlert(Activity activity, String msg, String title) {

		// The dialog work is handed to the UI thread, where views must be created, so this method
		// returns before the dialog appears.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						activity);
				

				alertDialogBuilder.setTitle(title);

				alertDialogBuilder.setMessage(msg);

				// A null listener means OK only dismisses the dialog.
				alertDialogBuilder.setPositiveButton("OK", null);

				alertDialogBuilder.setCancelable(true);

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();

			}
		});

	}	
	
	public static void AlermCancel(Activity activity,int id) {
		
		// This builds an intent that matches the one Alerm scheduled, with the same target class,
		// type and request code. Extras take no part in PendingIntent matching, so they can be
		// left out here.
		Intent intent = new Intent(activity,AlarmBroadcastReceiver.class);
		intent.setType(Integer.toString(id));
		
		PendingIntent pi = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
		
	}
	
	
	
    /**
     * time is in seconds, and the alarm fires that long after this call.
     */
    public static void Alerm(Activity activity ,int time ,String msg,String list,String title,int id)
    {
    	Log.d("LogSample","alerm");
    			
    	String clsName = activity.getClass().getName();
    	
    	Log.d("LogClass",""+clsName);
    	
    	/*メッセージ*/
    	Date _date = new Date();
    	
    	_date.SetActivity(activity.getPackageName(),activity.getClass().getName());
    	_date.SetMessage(title,list,msg); 
    
        /*実行させるためのインテントを生成*/
        Intent intent = new Intent(activity,AlarmBroadcastReceiver.class);
        
        /*インテントに使用情報の追加*/
        intent.putExtra("Date",_date);
        intent.putExtra("ID",id);
        // Using the id as the type makes the intents for different ids unequal, so each id gets
        // its own PendingIntent instead of sharing one.
        intent.setType(Integer.toString(id));
        
        /*既に同じものがある場合は取り消して作り直す*/
        PendingIntent pi = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        //アラームのタイミング
        long firstTime = SystemClock.elapsedRealtime();
        /*発火までの秒数を加算*/
        firstTime += time*1000L;
        
        /*アラームを設定*/
        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        // The elapsed clock counts time since boot, including sleep, so wall-clock changes don't
        // move the alarm, and WAKEUP wakes the device. For example, time = 90 fires 90,000 ms from
        // now.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, pi);

    	Log.d("LogSample","alerm");
    }
	
    /**
     * 即座にアラーム通知を出す
     * @param activity 出力元アクティビティ
     * @param message ステータスバーに流れるメッセージ
     * @param title 大見出し 
     * @param list  中見出し
     * @param id ステータスのID カブらなければリセットされない
     */
	public static void notification(Activity activity ,String message,String title,String list,int id)
	{
		Log.d("LogSample","alerm");
		
    	NotificationManager manager = 
                (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	Notification notification = new Notification(); //この中で通知データを定義
        notification.icon = R.drawable.app_icon;	//アイコン
        notification.tickerText = message;	//一行目
        notification.number = id;  //通知のID
        
        //自分のアプリを起動するIntentを作成
        Intent _intent = new Intent(activity.getApplicationContext(), activity.getClass());
        // Request code 0 and flags 0 make every call reuse one PendingIntent for this activity,
        // unlike the per-id intents in the receiver.
        PendingIntent pending =
                PendingIntent.getActivity(activity, 0, _intent, 0);
       
        //notificationに各情報を追加
        notification.setLatestEventInfo(activity.getApplicationContext(), title, list, pending);
        //通知を実行
        manager.cancel(notification.number); 
        // The notification is cancelled and then posted under the same id, which replaces an
        // earlier notification with that id. Different ids pile up.
        manager.notify(notification.number, notification);
	}	
	
	public static void notificationcancel(Activity activity)
	{
    	NotificationManager manager = 
                (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

    	// This clears every notification the app has posted, including those from the alarm
    	// receiver.
    	manager.cancelAll();
	}
}
