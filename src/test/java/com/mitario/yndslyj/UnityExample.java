/*
 * Prints a walk-through of the calls the game's Unity code makes. It registers the in-process
 * billing service as MainActivityTest does, then runs initPay, a buy whose purchase screen the
 * player cancels, and consumeOrder. Each step is printed alongside the logs.
 */
package com.mitario.yndslyj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric hosts Android, Google Play's billing service is the stand-in, and this
 * class makes the calls that the game's Unity code makes. Run it with
 * mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() {
		// Streams every log, including the "Unity" messages, to standard output, interleaved with
		// the printed steps.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService(app));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Unity: initPay(\"gold|gem\")");
		activity.initPay("gold|gem");
		// Idling delivers the posted inventory result before buy is called.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Unity: buy(\"gold\", \"order-1\")");
		activity.buy("gold", "order-1");
		ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
		System.out.println("Purchase screen opened, request code " + screen.requestCode + "; the player closes it unpaid");
		// A null Intent with RESULT_CANCELED takes IabHelper's cancel path, code -1005.
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		System.out.println("Unity: consumeOrder(\"gold\")");
		activity.consumeOrder("gold");
		shadowOf(Looper.getMainLooper()).idle();
		// inventory_list is static and is not cleared here, unlike in MainActivityTest's setUp.
		System.out.println("Queued purchases: " + MainActivity.inventory_list.size());
	}
}
