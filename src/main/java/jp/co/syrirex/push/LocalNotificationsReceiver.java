/*
 * Hands every broadcast it receives, with its context and the intent unchanged, to
 * NotificationsService.runIntentInService, doing no work of its own.
 */
package jp.co.syrirex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * scheduleLocalNotificationのアラームを受けてNotificationsServiceに渡す
 */
public class LocalNotificationsReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    NotificationsService.runIntentInService(context, intent);
  }
}
