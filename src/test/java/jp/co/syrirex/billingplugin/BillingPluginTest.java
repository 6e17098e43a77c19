/*
 * Robolectric tests that drive BillingPlugin through a BillingNativeActivity whose billing service
 * binding is answered in-process by StandInBillingStore; Unity callbacks are read back through
 * Device.unityMessages. The tests that exercise billing call init first. It hands the plugin a
 * freshly generated RSA public key and three SKUs, then waits for the initMessage callback.
 * Purchases are signed with the matching private key, so signature checks can be made to pass or
 * to fail on purpose. screenAnswers plays the purchase screen by delivering a result under the
 * activity's last IntentSender request code. The last test covers BillingProxyActivity's
 * preference copy and hand-off.
 */
package jp.co.syrirex.billingplugin;

import static jp.co.syrirex.sukumizu.Device.unityMessages;
import static jp.co.syrirex.sukumizu.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.StandInBillingStore;
import com.norrivo.unity.android.activity.BillingNativeActivity;
import com.norrivo.unity.android.activity.BillingProxyActivity;
import com.unity3d.player.ShadowNativeActivity;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class BillingPluginTest {
	/**
	 * Generated once when the class loads. init passes the public half, Base64-encoded, and sign
	 * uses the private half, so signatures made here verify against the key the plugin holds.
	 */
	private static final KeyPair KEYS = keys();
	private final Application app = RuntimeEnvironment.getApplication();
	private final StandInBillingStore store = new StandInBillingStore(app);
	private final BillingPlugin plugin = new BillingPlugin();
	private BillingNativeActivity activity;

	private static KeyPair keys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void setUp() {
		// Any bindService to the com.android.vending Billing component receives the store as its
		// binder, so the plugin's billing calls run on the store object in this process.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
		activity = Robolectric.buildActivity(BillingNativeActivity.class).setup().get();
		activity.setBillingPlugin(plugin);
		// The same activity receives the purchase-screen results and the Play Store start checked
		// later.
		UnityPlayer.currentActivity = activity;
	}

	private void init() throws Exception {
		// Callback object "Shop", the Base64 X.509 public key, comma-separated in-app SKUs, the
		// subscription SKU, and a final true.
		plugin.initBilling("Shop", Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP), "coins,gems", "pass", true);
		// Setup finishes asynchronously, so this polls until the initMessage callback has been
		// logged.
		waitFor(() -> unityMessages().contains("initMessage"));
	}

	private static String purchase(String sku) {
		// purchaseToken is "token-" plus the SKU, which is the key the store's own() records and
		// consumePurchase looks up.
		return "{\"orderId\":\"GPA.1\",\"packageName\":\"jp.co.syrirex.sukumizu\",\"productId\":\"" + sku
				+ "\",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\"}";
	}

	private static String sign(String data) throws Exception {
		// SHA1withRSA over the default-charset bytes of the exact JSON string. A signature of one
		// purchase's JSON does not verify against another's, which the bad-signature test relies
		// on.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(KEYS.getPrivate());
		signer.update(data.getBytes());
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	/** The store's purchase screen answers, as the device delivers it to the activity. */
	private void screenAnswers(int resultCode, String data, String signature) {
		// RESPONSE_CODE follows the activity result: 0 (OK) for RESULT_OK, and 1 (user canceled)
		// otherwise.
		Intent result = new Intent().putExtra("RESPONSE_CODE", resultCode == Activity.RESULT_OK ? 0 : 1)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
		// The result must carry the request code of the buy intent the activity last started. A
		// different code is not treated as a purchase answer.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, result);
	}

	@Test
	public void setupAndInventoryGiveEmptyInitMessageAndDetails() throws Exception {
		init();
		assertEquals("Shop.initMessage()\n", unityMessages());
		assertEquals("Idle", plugin.getPurchaseState());
		assertTrue(plugin.getSubscriptionsSupported());
		// The store builds details from only productId and type, so coins and gems come back as
		// inapp and pass as subs. An unknown SKU gives an empty string.
		assertEquals("{\"productId\":\"gems\",\"type\":\"inapp\"}", plugin.getProductDetail("gems"));
		assertEquals("", plugin.getProductDetail("unknown"));
		assertEquals("[{\"productId\":\"coins\",\"type\":\"inapp\"},{\"productId\":\"gems\",\"type\":\"inapp\"},"
				+ "{\"productId\":\"pass\",\"type\":\"subs\"}]", plugin.getProductDetails());
	}

	@Test
	public void emptyKeyOrNoBillingServiceGivesTheFailure() throws Exception {
		// Binding now yields a null service, so the billing support check fails and initMessage
		// carries that error. An empty key is refused with its own message.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), null);
		init();
		assertEquals("Shop.initMessage(Error checking for billing v3 support.)\n", unityMessages());
		assertFalse(plugin.getSubscriptionsSupported());
		plugin.initBilling("Shop", "", "coins", null, false);
		assertTrue(unityMessages().endsWith("Shop.initMessage(iPublicKey is empty)\n"));
	}

	@Test
	public void cancelledPurchaseReportsErrorAndOnlyItsRequestCodeCounts() throws Exception {
		init();
		assertTrue(plugin.purchaseInApp("coins", true, "payload"));
		// A second purchase while one is pending is refused. A result under an unrelated request
		// code (1) is not handled and leaves the state at ConsumablePurchase.
		assertFalse(plugin.purchaseInApp("gems", true, "payload"));
		assertFalse(plugin.handleActivityResult(1, Activity.RESULT_OK, null));
		assertEquals("ConsumablePurchase", plugin.getPurchaseState());
		// A cancelled screen is reported as "User canceled." and the state returns to Idle.
		screenAnswers(Activity.RESULT_CANCELED, null, null);
		assertTrue(unityMessages().endsWith("Shop.purchaseMessage({\"errorMessage\":\"User canceled.\"})\n"));
		assertEquals("Idle", plugin.getPurchaseState());
	}

	@Test
	public void signedPurchaseIsReportedAndBadSignatureRefused() throws Exception {
		init();
		plugin.purchaseInApp("coins", false, "payload");
		screenAnswers(Activity.RESULT_OK, purchase("coins"), sign(purchase("coins")));
		// The receipt is the purchase JSON with its double quotes turned into single quotes,
		// followed by the orderId and the Base64 signature.
		assertTrue(unityMessages().endsWith("Shop.purchaseMessage({\"errorMessage\":\"\",\"productId\":\"coins\",\"receipt\":\""
				+ purchase("coins").replace('"', '\'') + "\",\"orderId\":\"GPA.1\",\"signature\":\"" + sign(purchase("coins")) + "\"})\n"));
		plugin.purchaseInApp("gems", false, "payload");
		// gems arrives with the coins signature, so verification fails and only coins stays among
		// the non-consumable purchase ids.
		screenAnswers(Activity.RESULT_OK, purchase("gems"), sign(purchase("coins")));
		assertTrue(unityMessages().endsWith("({\"errorMessage\":\"Signature verification failed for sku gems\"})\n"));
		assertEquals("coins", plugin.getPurchaseIds(false));
	}

	@Test
	public void subscriptionGoesThroughTheStore() throws Exception {
		init();
		assertTrue(plugin.purchaseSubscription("pass", "payload"));
		screenAnswers(Activity.RESULT_OK, purchase("pass"), sign(purchase("pass")));
		assertTrue(unityMessages().contains("\"productId\":\"pass\""));
	}

	@Test
	public void consumeOfOwnedPurchaseDropsItAndUnownedIsRefused() throws Exception {
		// Owned before init, so the inventory read during setup already lists coins as a
		// consumable.
		store.own("inapp", purchase("coins"), sign(purchase("coins")));
		init();
		assertEquals("coins", plugin.getPurchaseIds(true));
		// consume returns at once and reports later through consumeMessage. The store removes the
		// token, so a second consume of coins is refused.
		assertTrue(plugin.consume("coins"));
		waitFor(() -> unityMessages().contains("consumeMessage"));
		assertTrue(unityMessages().contains("consumeMessage({\"result\":\"true\""));
		assertEquals("", plugin.getPurchaseIds(true));
		assertFalse(plugin.consume("coins"));

		plugin.purchaseInApp("gems", true, "payload");
		screenAnswers(Activity.RESULT_OK, purchase("gems"), sign(purchase("gems")));
		// gems was bought through the screen but never recorded as owned in the store, so
		// consumePurchase answers ITEM_NOT_OWNED and the reported result is false.
		assertTrue(plugin.getPurchaseData("gems", true));
		waitFor(() -> unityMessages().contains("\"result\":\"false\""));
		assertEquals("Idle", plugin.getPurchaseState());
	}

	@Test
	public void playStoreOpensAndDisposeUnbinds() throws Exception {
		init();
		plugin.startPlayStore();
		// Expected to open the store's details page for the app's own package id.
		assertEquals("market://details?id=jp.co.syrirex.sukumizu", shadowOf(activity).getNextStartedActivity().getDataString());
		plugin.dispose();
		// dispose is expected to unbind the single billing service connection made during init.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void proxyCopiesPlayerPrefsAndStartsNativeActivity() {
		// Written under BillingNativeActivity's class name. The expectation is that the int, float
		// and String entries are copied into the package-named file and the boolean is not.
		app.getSharedPreferences(BillingNativeActivity.class.getName(), Context.MODE_PRIVATE).edit()
				.putInt("level", 3).putFloat("volume", 0.5f).putString("name", "mizu").putBoolean("tutorial", true).commit();
		Intent launch = new Intent(app, BillingProxyActivity.class).putExtra("from", "unity");
		Activity proxy = Robolectric.buildActivity(BillingProxyActivity.class, launch).setup().get();
		Map<String, ?> copied = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getAll();
		// Sorted through a TreeMap so the comparison does not depend on HashMap order.
		assertEquals("{level=3, name=mizu, volume=0.5}", new java.util.TreeMap<String, Object>(copied).toString());
		Intent started = shadowOf(proxy).getNextStartedActivity();
		assertEquals(BillingNativeActivity.class.getName(), started.getComponent().getClassName());
		// The proxy forwards its launch extras to the native activity and then finishes itself.
		assertEquals("unity", started.getStringExtra("from"));
		assertTrue(proxy.isFinishing());
	}
}
