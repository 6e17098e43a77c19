/*
 * Forwards each received broadcast, context and intent as given, to
 * NotificationsService.runIntentInService and does nothing further itself.
 */
package jp.co.syrirex.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * GCMのRECEIVE・REGISTRATIONを受けてNotificationsServiceに渡す
 */
public class NotificationsReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    NotificationsService.runIntentInService(context, intent);
  }
}
