/*
 * Drives the plugins end to end in one Robolectric test. It launches the proxy activity into the
 * billing activity, then calls the alert, billing, push and share entry points the way Unity's
 * scripts would. Between calls it stands in for the device: idling the main looper, firing alarms,
 * running started services and answering started activities. Each step prints what it saw through
 * say, so the output reads as a transcript. The steps share the application, the activity,
 * installed components and logs, so their order matters.
 */
package jp.co.syrirex.sukumizu;

import static jp.co.syrirex.sukumizu.Device.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.android.vending.billing.StandInBillingStore;
import com.example.arelttest.AlertView;
import com.norrivo.unity.android.activity.BillingNativeActivity;
import com.norrivo.unity.android.activity.BillingProxyActivity;
import com.unity3d.player.ShadowNativeActivity;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPairGenerator;
import java.time.Duration;

import jp.co.syrirex.billingplugin.BillingPlugin;
import jp.co.syrirex.push.NotificationsAPI;
import jp.co.syrirex.push.RegistrationServerStandIn;
import jp.co.syrirex.push.UserPrefs;

import plugin.androidunity.AndroidUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: plays Unity's part (the calls its C# makes) and the device's part (installed apps,
 * passing time, started services, the store's screen) under Robolectric, and prints what each call did.
 * Run it with: mvn -q test -Dtest=PluginsExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class PluginsExample {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		// Auto-scheduled alarms fire once the looper clock reaches their trigger time, which lets
		// idleFor below deliver the Alerm alarms without firing them by hand.
		ShadowAlarmManager.setAutoSchedule(true);
		// Unity kept a PlayerPref for its activity; the launcher copies it into the package prefs.
		app.getSharedPreferences(BillingNativeActivity.class.getName(), Context.MODE_PRIVATE).edit().putInt("highScore", 42).commit();
		// The launcher intent resolves to BillingProxyActivity; the intent the proxy starts is
		// read back and used to build the billing activity.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity proxy = Robolectric.buildActivity(BillingProxyActivity.class, launcher).setup().get();
		Intent started = shadowOf(proxy).getNextStartedActivity();
		say("Launcher started " + started.getComponent().getClassName() + ", package prefs " + app.getSharedPreferences(app.getPackageName(), 0).getAll());
		BillingNativeActivity activity = Robolectric.buildActivity(BillingNativeActivity.class, started).setup().get();
		// Plugin code that reads UnityPlayer.currentActivity gets this activity from here on.
		UnityPlayer.currentActivity = activity;

		// AlertView
		AlertView.ShowAlert(activity, "Hello from Unity", "Greeting");
		// Runs what is queued on the main looper, so a dialog shown from a posted task exists
		// before getLatestAlertDialog reads it.
		Device.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		say("ShowAlert: dialog '" + shadowOf(dialog).getTitle() + "': " + shadowOf(dialog).getMessage() + ", showing " + dialog.isShowing());
		AlertView.Alerm(activity, 5, "Stamina is full", "Come back and play", "Sukumizu", 1);
		AlertView.Alerm(activity, 10, "Daily bonus", "Your bonus is waiting", "Sukumizu", 2);
		AlertView.AlermCancel(activity, 1);
		// Advancing the clock 11 seconds lets every auto-scheduled alarm due by then fire; alarm 1
		// was cancelled first, so it should not appear in the listing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		sayNotifications("After Alerm 1 and 2, AlermCancel 1 and 11 s");
		AlertView.notification(activity, "Right now", "Sukumizu", "A notification at once", 3);
		sayNotifications("After notification 3");
		AlertView.notificationcancel(activity);
		sayNotifications("After notificationcancel");

		// Billing: Unity's C# creates the plugin and hands it to the activity; the device hands over the store.
		BillingPlugin billing = new BillingPlugin();
		activity.setBillingPlugin(billing);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new StandInBillingStore(app));
		// A fresh RSA public key, X.509-encoded and Base64 without line breaks, which is the form
		// IabHelper.verifyPurchase decodes.
		KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
		keys.initialize(1024);
		String publicKey = Base64.encodeToString(keys.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		billing.initBilling("BillingObject", publicKey, "coin_pack,gem_pack", "monthly_pass", false);
		// Setup completes through the service connection and a background inventory thread, so the
		// test polls the Unity log instead of idling once.
		waitFor(() -> Device.unityMessages().contains("initMessage"));
		say("getPurchaseState " + billing.getPurchaseState() + ", getSubscriptionsSupported " + billing.getSubscriptionsSupported());
		say("purchaseInApp(coin_pack) " + billing.purchaseInApp("coin_pack", true, "payload-1"));
		// The purchase flow started the store screen with startIntentSenderForResult, which
		// Robolectric records here along with its request code.
		ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
		say("Store screen started for request code " + screen.requestCode + "; it answers cancelled");
		// The screen answers RESULT_CANCELED with RESPONSE_CODE 1; IabHelper checks the cancelled
		// result code before the response code, so the purchase ends as user cancelled (-1005).
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		say("getPurchaseState " + billing.getPurchaseState() + ", getPurchaseIds '" + billing.getPurchaseIds(true) + "'");
		say("getProductDetail(gem_pack) " + billing.getProductDetail("gem_pack"));
		say("getProductDetails() " + billing.getProductDetails());
		billing.startPlayStore();
		say("startPlayStore opened " + shadowOf(activity).getNextStartedActivity().getData());
		billing.dispose();
		shadowOf(app).clearStartedServices(); // the billing service's bind

		// Push, with the registration server on loopback
		RegistrationServerStandIn server = new RegistrationServerStandIn();
		NotificationsAPI.getInstance().initialize(activity);
		// The push service is started only after initialize returns, so the test waits until its
		// start is queued.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runStartedService();
		say("Stored registration id " + new UserPrefs(app).getRegId() + ", notifications enabled " + new UserPrefs(app).getEnabled());
		NotificationsAPI.scheduleLocalNotification(5, "Your garden has grown", "https://example.com/garden");
		// Its alarm is set on the wall clock, which Robolectric's clock does not reach: fire it when it is due.
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm local = shadowOf(alarms).peekNextScheduledAlarm();
		// Rounds the remaining milliseconds to seconds; for example, 4 987 ms left gives 4.987,
		// which prints as 5 s.
		say("Local notification alarm due in " + Math.round((local.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s");
		// Firing the alarm delivers its intent to LocalNotificationsReceiver. Idling then lets the
		// receiver's service start be recorded before it is run.
		shadowOf(alarms).fireAlarm(local);
		Device.idle();
		runStartedService();
		sayNotifications("After the local notification's alarm");
		say("A GCM push arrives (the service works 25 s before it shows it)");
		// setPackage limits the broadcast to this app, so it reaches the app's GCM receiver with
		// the message and url extras.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "New stage released").putExtra("url", "https://example.com/stage"));
		Device.idle();
		// Device.runStartedService polls up to 3000 times at 20 ms, about a minute, which covers
		// the 25 s the service spends before posting.
		runStartedService();
		sayNotifications("After the push");
		server.stop();

		// AndroidUnity, with a browser installed, once with the Twitter app and once without
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.PostActivity");
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addDataScheme("https");
		Device.install(app, new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), browser);
		Device.install(app, twitter, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
		// With checking on, starting an activity that no installed component resolves throws, so
		// the share activity must pick a target that is actually installed.
		shadowOf(app).checkActivities(true);
		Intent share = new Intent(app, AndroidUnity.class).putExtra("postMessage", "I cleared stage 3!")
				.putExtra("browserPostMessage", "I cleared stage 3!").putExtra("browserPostHash", "sukumizu")
				.putExtra("browserPostURL", "https://example.com").putExtra("callBackObject", "ShareObject")
				.putExtra("callBackFinishMethod", "onShareFinished");
		Activity sharer = Robolectric.buildActivity(AndroidUnity.class, share).setup().get();
		// The share activity starts its target asynchronously, so the test polls for the
		// started-for-result intent.
		waitFor(() -> shadowOf(sharer).peekNextStartedActivityForResult() != null);
		Intent tweet = shadowOf(sharer).getNextStartedActivityForResult().intent;
		say("With Twitter: started " + tweet.getAction() + " to " + tweet.getPackage() + " (" + tweet.getType() + "): " + tweet.getStringExtra(Intent.EXTRA_TEXT));
		// Returning RESULT_OK to the share activity for the share app's intent should make it
		// report to Unity and finish.
		shadowOf(sharer).receiveResult(tweet, Activity.RESULT_OK, null);
		say("Share activity finishing: " + sharer.isFinishing());
		// Without the share app, a second share activity built from the same intent has to fall
		// back to the browser, and the test waits for both the callback and the browser start.
		shadowOf(app.getPackageManager()).removeActivity(twitter);
		Activity sharer2 = Robolectric.buildActivity(AndroidUnity.class, share).setup().get();
		waitFor(() -> Device.unityMessages().contains("onShareFinished(RESULT_OK)") && shadowOf(sharer2).peekNextStartedActivity() != null);
		say("Without Twitter: browser opened " + shadowOf(sharer2).getNextStartedActivity().getData() + ", share activity finishing: " + sharer2.isFinishing());
	}

	/**
	 * Runs the next started service and prints its short class name and the action it handled.
	 */
	private void runStartedService() throws InterruptedException {
		Intent intent = Device.runStartedService(app);
		say("Android ran " + intent.getComponent().getShortClassName() + " for " + intent.getAction());
	}

	/**
	 * Prints the count of active notifications, then the id, title, text and ticker of each one.
	 */
	private void sayNotifications(String when) {
		StatusBarNotification[] posted = Device.notifications(app);
		say(when + ": " + posted.length + " notification(s)");
		for (StatusBarNotification posting : posted) {
			Notification n = posting.getNotification();
			say("  #" + posting.getId() + " '" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "': "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (ticker " + n.tickerText + ")");
		}
	}

	private static void say(String line) {
		System.out.println(line);
	}
}
