/*
 * Robolectric tests of MainActivity's billing bridge. setUp clears the static inventory_list,
 * registers an in-process InAppBillingService for the BIND intent so that IabHelper binds to it,
 * and builds the activity. Tests mark purchases as owned in the service's map and call the
 * activity's Unity-facing methods. They idle the main looper so posted listeners run, then check
 * the queued SKUs, the messages logged under tag "Unity", the latest toast text and the recorded
 * purchase-screen requests.
 */
package com.mitario.yndslyj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.mitario.yndslyj.util.IabHelper;
import com.mitario.yndslyj.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * Toast texts are compared exactly through ShadowToast. ALREADY_OWNED and FAILED are different
	 * strings, so each assertion pins down one failure path.
	 */
	private static final String SETUP_FAILED = "Google Play\u521d\u59cb\u5316\u5931\u6557\uff01";
	private static final String NOT_READY = "\u7576\u524d\u7121\u6cd5\u9032\u884c\u652f\u4ed8\uff0c\u8acb\u78ba\u5b9a\u60a8\u6240\u5728\u5730\u5340\u652f\u6301Google Play\u652f\u4ed8\u6216\u91cd\u555f\u904a\u6232\u518d\u8a66\uff01";
	private static final String CANCELLED = "\u5df2\u53d6\u6d88\u8cfc\u8cb7\uff01";
	private static final String ALREADY_OWNED = "\u8cfc\u8cb7\u5931\u6557\uff01";
	private static final String FAILED = "\u8cfc\u8cb7\u5931\u6557\uff0c\u8acb\u78ba\u5b9a\u60a8\u6240\u5728\u5730\u5340\u652f\u6301Google Play\u652f\u4ed8\u6216\u91cd\u555f\u904a\u6232\u518d\u8a66\uff01";

	private Application app;
	private InAppBillingService service;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// inventory_list is static and outlives each activity; clearing it keeps one test's queue
		// out of the next.
		MainActivity.inventory_list.clear();
		app = RuntimeEnvironment.getApplication();
		service = new InAppBillingService(app);
		// The package-qualified intent must equal the one startSetup builds, or bindService finds
		// no service and setup fails.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), service);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private static String json(String sku, String token) {
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
	}

	/** Puts an owned purchase into the stand-in, as a player who paid for it. */
	private void own(String sku, String token) {
		// The owned map keeps insertion order, and the signature "sig-" plus token lets expected
		// messages such as "sig-t1||" plus the JSON be built.
		service.owned.put(json(sku, token), "sig-" + token);
	}

	private void initPay(String ids) {
		activity.initPay(ids);
		// Idling runs the posted inventory callback; without it the queue and messages would still
		// be empty.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private List<String> queuedSkus() {
		List<String> skus = new ArrayList<String>();
		for (Purchase p : MainActivity.inventory_list) {
			skus.add(p.getSku());
		}
		return skus;
	}

	private ShadowActivity.IntentSenderRequest buy(String sku) {
		activity.buy(sku, "payload");
		return shadowOf(activity).getLastIntentSenderRequest();
	}

	private static Intent purchaseAnswer(int responseCode, String data, String signature) {
		return new Intent().putExtra(IabHelper.RESPONSE_CODE, responseCode)
				.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, data)
				.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, signature);
	}

	@Test
	public void launcherStartsMainActivityWithBillingPermission() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.mitario.yndslyj");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity started = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertFalse(started.isFinishing());
		String[] permissions = app.getPackageManager()
				.getPackageInfo("com.mitario.yndslyj", PackageManager.GET_PERMISSIONS).requestedPermissions;
		assertTrue(Arrays.asList(permissions).contains("com.android.vending.BILLING"));
	}

	@Test
	public void initPaySendsOwnedItemForValidation() {
		own("gold", "t1");
		initPay("gold|gem");
		assertEquals(Arrays.asList("gold"), queuedSkus());
		// Only the first queued purchase is sent, as its signature, then "||", then its JSON.
		assertEquals(Arrays.asList("GameManager.GooglePurchaseCallBack: sig-t1||" + json("gold", "t1")), unityMessages());
	}

	@Test
	public void initPayDropsBlankIdsAndSkipsUnlistedItems() {
		own("other", "t0");
		own("gold", "t1");
		own("gem", "t2");
		initPay("gem|| |gold");
		// From "gem|| |gold", the empty and blank ids are dropped, and the owned "other" is not
		// queued because it is unlisted. The expected order gem, gold follows the id string, not
		// the owned order gold, gem.
		assertEquals(Arrays.asList("gem", "gold"), queuedSkus());
		assertEquals(Arrays.asList("GameManager.GooglePurchaseCallBack: sig-t2||" + json("gem", "t2")), unityMessages());
	}

	@Test
	public void initPayWithoutGooglePlayShowsSetupToast() {
		// Makes bindService return false, so startSetup reports code 3 synchronously.
		shadowOf(app).declareActionUnbindable(BIND);
		initPay("gold");
		assertEquals(SETUP_FAILED, ShadowToast.getTextOfLatestToast());
		activity.buy("gold", "payload");
		assertEquals(NOT_READY, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void buyOpensPurchaseScreenAndSendsThePurchase() {
		initPay("gold");
		ShadowActivity.IntentSenderRequest screen = buy("gold");
		// Expected request codes rise by one per buy: 10002 here and 10003 for the next.
		assertEquals(10002, screen.requestCode);
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK,
				purchaseAnswer(0, json("gold", "t9"), "sig-t9"));
		assertEquals(Arrays.asList("gold"), queuedSkus());
		assertEquals(Arrays.asList("GameManager.GooglePurchaseCallBack: sig-t9||" + json("gold", "t9")), unityMessages());
		// A second flow can start only because handleActivityResult cleared the busy flag.
		assertEquals(10003, buy("gem").requestCode);
	}

	@Test
	public void buyBeforeSetupIsRefused() {
		activity.buy("gold", "payload");
		assertEquals(NOT_READY, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void buyFailuresShowTheirToasts() {
		own("gem", "t2");
		initPay("gold");
		ShadowActivity.IntentSenderRequest screen = buy("gold");
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(CANCELLED, ShadowToast.getTextOfLatestToast());

		screen = buy("gold");
		// Response 6 with RESULT_OK reaches the listener as code 6 and should show FAILED.
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, purchaseAnswer(6, null, null));
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());

		screen = buy("gold");
		// Bad JSON becomes -1002 and should show the same FAILED text.
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, purchaseAnswer(0, "not json", "sig"));
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());

		activity.buy("gem", "payload");
		// gem is owned, so getBuyIntent answers 7 with no screen. gem was not in initPay's list,
		// so nothing was queued or sent.
		assertEquals(ALREADY_OWNED, ShadowToast.getTextOfLatestToast());
		assertTrue(queuedSkus().isEmpty());
		assertTrue(unityMessages().isEmpty());
	}

	@Test
	public void consumeOrderConsumesFirstAndSendsTheNext() {
		own("gold", "t1");
		own("gem", "t2");
		initPay("gold|gem");
		// Expected effects: token t1 leaves the owned map, AppPayOver carries gold's JSON, and the
		// next queued purchase, gem, is then sent.
		activity.consumeOrder("gold");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("gem"), queuedSkus());
		assertEquals(Arrays.asList(json("gem", "t2")), new ArrayList<String>(service.owned.keySet()));
		assertEquals(Arrays.asList(
				"GameManager.GooglePurchaseCallBack: sig-t1||" + json("gold", "t1"),
				"GameManager.AppPayOver: " + json("gold", "t1"),
				"GameManager.GooglePurchaseCallBack: sig-t2||" + json("gem", "t2")), unityMessages());
	}

	@Test
	public void consumeOrderOfBlankOrUnknownIdDoesNothing() {
		own("gold", "t1");
		initPay("gold");
		// Neither a blank id nor an unqueued SKU consumes anything or changes the queue and
		// messages.
		activity.consumeOrder(" ");
		activity.consumeOrder("gem");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("gold"), queuedSkus());
		assertEquals(1, service.owned.size());
		assertEquals(1, unityMessages().size());
	}

	@Test
	public void onDestroyUnbindsFromBillingService() {
		initPay("gold");
		// No unbind happens before destroy, and exactly one happens after it.
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
		controller.pause().stop().destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
