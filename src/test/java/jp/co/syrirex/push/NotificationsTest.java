/*
 * Robolectric tests of the push code: server registration, GCM broadcasts, AlarmManager-driven
 * local notifications, and SdkInternal's config reading. Registration bodies land in the static
 * RegistrationServerStandIn, which all tests share and setUp empties. setUp also points
 * NotificationsAPI at the application and resets the next notification id to 1. tearDown nulls
 * SdkInternal's static instance so no test sees another's config. deliver and local push a
 * broadcast or a due alarm through to the started service, so its notification is posted before
 * the assertions run.
 */
package jp.co.syrirex.push;

import static jp.co.syrirex.sukumizu.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.syrirex.sukumizu.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * Built once per class. Its constructor can throw a checked exception, which server wraps so a
	 * static initializer can use it.
	 */
	private static final RegistrationServerStandIn SERVER = server();
	private final Application app = RuntimeEnvironment.getApplication();
	private final UserPrefs prefs = new UserPrefs(app);

	private static RegistrationServerStandIn server() {
		try {
			return new RegistrationServerStandIn();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void setUp() {
		NotificationsAPI.setContext(app);
		// Ids restart at 1 in every test, which the wrap-around expectations depend on.
		NotificationsService.NOTIFICATION_ID = 1;
		SERVER.bodies.clear();
	}

	@After
	public void tearDown() throws Exception {
		// Reflection reaches the private static field and clears it, so the next getInstance call
		// does not return this test's object.
		Field instance = SdkInternal.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private void deliver(Intent gcmBroadcast) throws Exception {
		// Restricting the broadcast to the app's package delivers it only to the app's own
		// receivers. Device then idles the looper and runs the service that the receiver started.
		app.sendBroadcast(gcmBroadcast.setPackage(app.getPackageName()));
		Device.idle();
		Device.runStartedService(app);
	}

	/** Schedules a local notification and fires its alarm when it is due. */
	private void local(String message) throws Exception {
		NotificationsAPI.scheduleLocalNotification(60, message, "https://example.com");
		// Sends the next alarm's PendingIntent at once instead of waiting the 60 seconds.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		Device.idle();
		Device.runStartedService(app);
	}

	@Test
	public void initializeRegistersWithTheServerAndEnablesNotifications() throws Exception {
		NotificationsAPI.getInstance().initialize(Robolectric.setupActivity(Activity.class));
		// Registration happens off the test thread, so this polls until a service has been
		// started, then runs it so the registration body reaches SERVER.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Device.runStartedService(app);
		JSONObject body = new JSONObject(SERVER.bodies.get(0));
		assertTrue(prefs.getRegId().startsWith("APA91"));
		assertEquals(prefs.getRegId(), body.getString("regId"));
		assertEquals("jp.co.syrirex.sukumizu", body.getString("appId"));
		assertEquals(2, body.getInt("device_type"));
		assertEquals(1, prefs.getEnabled());
	}

	@Test
	public void unregisteredTellsTheServerAndClearsTheStoredId() throws Exception {
		prefs.setRegId("APA91old");
		// An "unregistered" extra on REGISTRATION is expected to report the stored id to the
		// server and then clear it.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "jp.co.syrirex.sukumizu"));
		assertEquals("APA91old", new JSONObject(SERVER.bodies.get(0)).getString("regId"));
		assertEquals("", prefs.getRegId());
	}

	@Test
	public void pushMessageShowsANotificationThatOpensTheLaunchActivity() throws Exception {
		prefs.setEnabled(1);
		// A deleted_messages type is not a plain message and is expected to post nothing.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages"));
		assertEquals("", Device.posted(app));
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New stage").putExtra("url", "https://example.com"));
		assertEquals("1:New stage", Device.posted(app));
		Notification n = Device.notifications(app)[0].getNotification();
		assertEquals("Sukumizu", n.extras.getCharSequence(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// Tapping opens the configured launch activity, carrying the push's url as an extra.
		assertEquals("jp.co.syrirex.sukumizu.MainActivity", tap.getComponent().getClassName());
		assertEquals("https://example.com", tap.getStringExtra("url"));
	}

	@Test
	public void localNotificationShowsOnlyWhenEnabledAndIdsWrapAfterNotificationCnt() throws Exception {
		// Notifications start disabled, so this first alarm posts nothing.
		local("disabled");
		assertEquals("", Device.posted(app));
		prefs.setEnabled(1);
		for (String message : new String[] { "a", "b", "c", "d" }) {
			local(message);
		}
		// The ids show three slots: a, b and c take 1, 2 and 3, and d wraps to 1, replacing a.
		assertEquals("1:d 2:b 3:c", Device.posted(app));
		assertEquals("1:d 2:b 3:c", Device.tapped(app, "message"));
	}

	@Test
	public void cancelLocalNotificationRemovesItsAlarm() {
		NotificationsAPI.scheduleLocalNotification(60, "later", "https://example.com");
		NotificationsAPI.cancelLocalNotification();
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
	}

	/** A config file other than the app's, for SdkInternal. */
	private Context configured(String xml) throws Exception {
		// Builds a temporary zip holding only assets/push_config.xml, with the given XML inside a
		// push_config root. The zip is then served through a private AssetManager, so config reads
		// see this file instead of the app's assets.
		File apk = File.createTempFile("config", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/push_config.xml"));
			zip.write(("<push_config>" + xml + "</push_config>").getBytes("UTF-8"));
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// Only getAssets is overridden. Every other call goes to the application.
		return new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	@Test
	public void sdkInternalStopsAtFirstMissingKeyAndCountDefaultsToOne() throws Exception {
		// This config lacks the launch activity keys. Reading is expected to stop there, so the
		// title stays null even though it is present. The second config has every key but the
		// count, which then defaults to 1.
		SdkInternal sdk = SdkInternal.getInstance(configured("<ApplicationId>app</ApplicationId><NotificationTitle>T</NotificationTitle>"));
		assertEquals("app", sdk.getAppId());
		assertNull(sdk.getNotificationTitle());
		sdk.init(configured("<ApplicationId>a</ApplicationId><NotificationLaunchActivityPackage>p</NotificationLaunchActivityPackage>"
				+ "<NotificationLaunchActivityName>n</NotificationLaunchActivityName><NotificationTitle>T</NotificationTitle>"
				+ "<NotificationIcon>app_icon</NotificationIcon>"));
		assertEquals("T", sdk.getNotificationTitle());
		assertEquals(1, sdk.getNotificationCnt());
	}
}
