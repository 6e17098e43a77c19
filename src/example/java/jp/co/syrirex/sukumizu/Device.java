package jp.co.syrirex.sukumizu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.function.BooleanSupplier;

import jp.co.syrirex.push.NotificationsService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The device's part under Robolectric, for the example and the tests: what Android does by itself
 * (running the main looper, started services) and what it shows (notifications, Unity's messages).
 */
public final class Device {
	private Device() {
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background threads work and the main looper run their results, for up to a minute. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 3000) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}

	/** Runs the service last started, as Android would, and waits until it has handled its intent. */
	public static Intent runStartedService(Application app) throws InterruptedException {
		Intent intent = shadowOf(app).getNextStartedService();
		NotificationsService service = Robolectric.buildService(NotificationsService.class, intent).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf()); // IntentService works on its own thread
		return intent;
	}

	/** Installs an app's activity that handles the filter's intents. */
	public static void install(Context context, ComponentName component, IntentFilter filter) {
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	public static StatusBarNotification[] notifications(Context context) {
		return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
	}

	/** The posted notifications as "id:text", in the order Robolectric lists them. */
	public static String posted(Context context) {
		StringBuilder posted = new StringBuilder();
		for (StatusBarNotification n : notifications(context)) {
			posted.append(n.getId()).append(':').append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append(' ');
		}
		return posted.toString().trim();
	}

	/** What each posted notification's tap carries in that extra, as "id:extra" in posted()'s order. */
	public static String tapped(Context context, String extra) {
		StringBuilder tapped = new StringBuilder();
		for (StatusBarNotification n : notifications(context)) {
			tapped.append(n.getId()).append(':').append(shadowOf(n.getNotification().contentIntent).getSavedIntent().getStringExtra(extra)).append(' ');
		}
		return tapped.toString().trim();
	}

	/** The messages Unity received so far, one per line. */
	public static String unityMessages() {
		StringBuilder messages = new StringBuilder();
		ShadowLog.getLogsForTag("UnityPlayer").forEach(log -> messages.append(log.msg).append('\n'));
		return messages.toString();
	}
}
