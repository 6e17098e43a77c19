/*
 * Robolectric tests of the AndroidUnity share activity, which reads a post text, an optional image
 * path, web-post fields and a Unity callback from its launch intent. With activity checking on,
 * only components registered through Device.install can be started. An https browser is always
 * registered, while the com.twitter.android composer is registered only by the tweet helper. With
 * the composer, the post goes to it as an ACTION_SEND for a result that is passed on to Unity.
 * Without it, a web intent link opens in the browser.
 */
package plugin.androidunity;

import static jp.co.syrirex.sukumizu.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import jp.co.syrirex.sukumizu.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUnityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared launch intent. A test may add or replace extras before the activity is built, as the
	 * image and web-message tests do.
	 */
	private final Intent share = new Intent(app, AndroidUnity.class).putExtra("postMessage", "Stage 3 cleared")
			.putExtra("browserPostMessage", "Stage3").putExtra("browserPostHash", "sukumizu")
			.putExtra("browserPostURL", "https://example.com").putExtra("callBackObject", "Share")
			.putExtra("callBackFinishMethod", "onFinish");

	@Before
	public void setUp() throws Exception {
		// startActivity now fails for intents that no registered component resolves, so the set of
		// installed apps decides which path the sharer takes.
		shadowOf(app).checkActivities(true);
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addDataScheme("https");
		Device.install(app, new ComponentName("com.android.browser", "Browser"), browser);
	}

	/** Shares with the Twitter app installed; the app answers resultCode. */
	private Intent tweet(int resultCode) throws Exception {
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("*/*");
		Device.install(app, new ComponentName("com.twitter.android", "Composer"), send);
		Activity sharer = Robolectric.buildActivity(AndroidUnity.class, share).setup().get();
		// The send starts asynchronously, so this polls for the started-for-result intent.
		waitFor(() -> shadowOf(sharer).peekNextStartedActivityForResult() != null);
		Intent tweet = shadowOf(sharer).getNextStartedActivityForResult().intent;
		// Delivers the composer's result code. The sharer is expected to report it to Unity and
		// finish.
		shadowOf(sharer).receiveResult(tweet, resultCode, null);
		assertTrue(sharer.isFinishing());
		return tweet;
	}

	@Test
	public void twitterAppGetsThePostAndUnityItsResult() throws Exception {
		Intent tweet = tweet(Activity.RESULT_OK);
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals("text/plain", tweet.getType());
		assertEquals("Stage 3 cleared", tweet.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Share.onFinish(RESULT_OK)\n", Device.unityMessages());
	}

	@Test
	public void cancelledImagePostTellsUnityCancelled() throws Exception {
		share.putExtra("imagePath", "/sdcard/shot.png");
		Intent tweet = tweet(Activity.RESULT_CANCELED);
		assertEquals("image/png", tweet.getType());
		// The image path arrives as a file Uri in EXTRA_STREAM, and the send type changes to
		// image/png.
		assertEquals(Uri.parse("file:///sdcard/shot.png"), tweet.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Share.onFinish(RESULT_CANCELED)\n", Device.unityMessages());
	}

	@Test
	public void withoutTwitterAppABrowserOpensTheWebIntentAndFinishes() throws Exception {
		share.putExtra("browserPostMessage", "Stage 3 & 4 + #1");
		Activity sharer = Robolectric.buildActivity(AndroidUnity.class, share).setup().get();
		waitFor(() -> shadowOf(sharer).peekNextStartedActivity() != null);
		Uri web = shadowOf(sharer).getNextStartedActivity().getData();
		// Each query value is percent-encoded, with spaces as %20 and &, + and # escaped, so the
		// text parameter decodes back to the original message. The browser path reports RESULT_OK
		// to Unity.
		assertEquals("https://twitter.com/intent/tweet?text=Stage%203%20%26%204%20%2B%20%231&hashtags=sukumizu&url=https%3A%2F%2Fexample.com",
				web.toString());
		assertEquals("Stage 3 & 4 + #1", web.getQueryParameter("text"));
		assertEquals("Share.onFinish(RESULT_OK)\n", Device.unityMessages());
		assertTrue(sharer.isFinishing());
	}
}
