/*
 * Receives the broadcast that AlertView.Alerm schedules, unpacks the Date extra and turns it into
 * a status-bar notification. Tapping the notification opens the activity named by the stored
 * package and class name, and the list text goes along as an extra. The ID extra is both the
 * notification id and the PendingIntent request code, so alarms with different ids keep separate
 * notifications and separate tap targets.
 */
package com.example.arelttest;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.syrirex.sukumizu.R;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
	/**
	 * These fields are static, so the values from the latest broadcast are shared by every
	 * receiver instance and are overwritten on each broadcast.
	 */
	static String title ;
	static String list ;
	static String msg ;
	String _class;
    String _package;
	Activity activity;
	static String Test;
	
    @Override 
    public void onReceive(Context context, Intent intent) {
		Log.d("LogSample","alerm");
		
        // The Date extra must be present, because each getter call below dereferences it.
        Date _date = (Date)intent.getSerializableExtra("Date");
        msg = _date.getMessage();
        title = _date.getTitle();
        list = _date.getList();
        _class = _date.ClassGet();
        _package = _date.PackageGet();
       
        NotificationManager manager = 
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Notification notification = new Notification(); //この中で通知データを定義
        notification.icon = R.drawable.app_icon;	//アイコン
        notification.tickerText = msg;	//一行目
        // This is the same id that Alerm stored with putExtra. getInt returns 0 if the key is
        // absent.
        notification.number = intent.getExtras().getInt("ID");  //通知のID
        // Auto-cancel removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL; 
        
        //自分のアプリを起動するIntentを作成
        Intent _intent = new Intent();
        //起動するActivityを指定
		_intent.setClassName(_package, _class);
		_intent.putExtra("NotificationCall","UnityCallback");
		_intent.putExtra("NotificationMessage", list);
        // One PendingIntent per ID, so each notification's tap carries its own message.
        PendingIntent pending =
                PendingIntent.getActivity(context, notification.number, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
       
        //notificationに各情報を追加
        notification.setLatestEventInfo(context.getApplicationContext(), title, list, pending);
        //通知を実行
        manager.cancel(notification.number); 
        // The notification is cancelled and then posted again under the same id, so it replaces
        // any earlier one with that id instead of adding another.
        manager.notify(notification.number, notification);
        
       }
}
