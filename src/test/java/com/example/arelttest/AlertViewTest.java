/*
 * Robolectric tests of AlertView's dialog, its alarm-scheduled notifications and its immediate
 * notification, run against a bare Activity. setUp turns on auto-scheduling in the shadow
 * AlarmManager, so moving the main looper's clock with pass fires each alarm whose time has come.
 * Device helpers then read what is posted back as "id:message" pairs.
 */
package com.example.arelttest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import jp.co.syrirex.sukumizu.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertViewTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		ShadowAlarmManager.setAutoSchedule(true);
	}

	/**
	 * Advances the paused main looper's clock by this many seconds, running the tasks and alarms
	 * due within that span.
	 */
	private void pass(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void showAlertShowsTitleAndMessage() {
		AlertView.ShowAlert(activity, "Stamina is full", "Sukumizu");
		Device.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sukumizu", shadowOf(dialog).getTitle());
		assertEquals("Stamina is full", shadowOf(dialog).getMessage());
		assertEquals(true, dialog.isShowing());
	}

	@Test
	public void alarmPostsItsNotificationWhenItFires() {
		// Due 5 s ahead: after 4 s nothing is posted, and by 6 s in total the notification with id
		// 7 appears.
		AlertView.Alerm(activity, 5, "ticker", "Come back", "Sukumizu", 7);
		pass(4);
		assertEquals("", Device.posted(activity));
		pass(2);
		Notification n = Device.notifications(activity)[0].getNotification();
		assertEquals("7:Come back", Device.posted(activity));
		assertEquals("Sukumizu", n.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("ticker", n.tickerText.toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(activity.getClass().getName(), tap.getComponent().getClassName());
		assertEquals("UnityCallback", tap.getStringExtra("NotificationCall"));
		assertEquals("Come back", tap.getStringExtra("NotificationMessage"));
	}

	@Test
	public void laterAlarmWithSameIdReplacesAndCancelKeepsOthers() {
		// Id 1 is scheduled twice, at 5 s and at 8 s, and the later call is expected to replace
		// the earlier one. Id 3 is cancelled. So at 6 s only id 2 shows, and id 1's "second"
		// appears by 9 s.
		AlertView.Alerm(activity, 5, "t", "first", "Sukumizu", 1);
		AlertView.Alerm(activity, 8, "t", "second", "Sukumizu", 1);
		AlertView.Alerm(activity, 5, "t", "other", "Sukumizu", 2);
		AlertView.Alerm(activity, 5, "t", "cancelled", "Sukumizu", 3);
		AlertView.AlermCancel(activity, 3);
		pass(6);
		assertEquals("2:other", Device.posted(activity));
		pass(3);
		assertEquals("1:second 2:other", Device.posted(activity));
		assertEquals("1:second 2:other", Device.tapped(activity, "NotificationMessage"));
	}

	@Test
	public void notificationPostsAtOnceAndNotificationcancelRemovesAll() {
		AlertView.notification(activity, "ticker", "Sukumizu", "now", 4);
		// The 1 s alarm fires within pass(2). notificationcancel is then expected to clear both
		// the immediate notification and the alarm-posted one.
		AlertView.Alerm(activity, 1, "t", "alarm", "Sukumizu", 5);
		pass(2);
		assertEquals("4:now 5:alarm", Device.posted(activity));
		AlertView.notificationcancel(activity);
		assertEquals("", Device.posted(activity));
	}
}
