/*
 * Wraps Google Play's in-app billing service, version 3, for the activity. startSetup binds and
 * reports whether in-app items are supported. After that, queryInventoryAsync, launchPurchaseFlow
 * and consumeAsync call the bound service, and handleActivityResult finishes a purchase flow when
 * the purchase screen answers. These three operations share one busy flag: flagStartAsync throws
 * while another operation runs, and each path clears the flag with flagEndAsync before its
 * listener runs. mService is set only in onServiceConnected, so the operations need setup to have
 * connected first. Results are IabResult codes, and the helper's own codes are negative.
 */
package com.mitario.yndslyj.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3): setup, the owned items, the purchase
 * screen and consumption. Answers reach the listeners on the main thread. Signatures are not
 * checked here: they go to the game with the purchase data.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Reported when bindService refuses the binding, so no service will ever connect.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// IabHelper's own error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	/**
	 * Used when the purchase screen ends with an Activity result code other than RESULT_OK or
	 * RESULT_CANCELED.
	 */
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Keys read from the service's Bundles and from the purchase screen's Intent extras.
	 * getPurchases pages through the two list keys until INAPP_CONTINUATION_TOKEN comes back null
	 * or empty.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;
	private static final String TAG = "IabHelper";

	/** Set while an inventory query, a purchase flow or a consume runs. */
	public boolean mAsyncInProgress = false;
	/**
	 * Name of the running operation, used only in flagStartAsync's exception text and in debug
	 * logs; it is empty when idle.
	 */
	private String mAsyncOperation = "";
	private boolean mDebugLog = false;

	private final Context mContext;
	/**
	 * Inventory and consume results are posted through this main-looper Handler. Their listeners
	 * therefore run on the main thread after the calling method has returned, even when the call
	 * was made on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onServiceConnected and again after a disconnect or dispose; the operations use it
	 * without a null check, so they need a connected setup.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/**
	 * Request code of the current purchase flow, matched in handleActivityResult; it stays 0 until
	 * launchPurchaseFlow sets it.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context rather than the one passed in, so binding and unbinding go
		// through one context that outlives any single Activity.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds to Google Play's billing service and reports whether it sells in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// On connect, wraps the binder, asks isBillingSupported for "inapp", and hands the code to
		// the listener, with a RemoteException becoming -1001. IabResult counts only 0 as success.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Billing supported: " + response);
				listener.onIabSetupFinished(new IabResult(response));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Operations after this need a new setup, because mService is the only handle they
				// use.
				mService = null;
			}
		};
		// The intent names the Google Play package explicitly. If bindService returns false, the
		// listener gets code 3 at once, on the caller's thread, and mServiceConn is cleared so
		// dispose will not unbind it.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
		}
	}

	/** Lets go of the billing service. */
	public void dispose() {
		// Skips unbindService when setup never bound, or when dispose already ran.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// With the listener cleared, a later matching handleActivityResult still returns true but
		// reports nothing.
		mPurchaseListener = null;
	}

	/**
	 * Asks Google Play for the items the player owns. No caller reads SKU details, so
	 * querySkuDetails and moreSkus fetch none.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Throws IllegalStateException before any service call if another operation is still
		// flagged.
		flagStartAsync("refresh inventory");
		final Inventory inv = new Inventory();
		int response = BILLING_RESPONSE_RESULT_OK;
		try {
			String continueToken = null;
			// Within each page, purchase data i pairs with signature i. Paging ends on a null or
			// empty token, or on a page whose code is not 0. For example, if page one holds 2
			// items and token "x" and page two holds 1 item and no token, the inventory gets 3
			// purchases. Inventory is keyed by SKU, though, so a repeated SKU keeps the later
			// purchase.
			do {
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				response = owned.getInt(RESPONSE_CODE);
				// Purchases already added from earlier pages stay in inv and are delivered
				// together with the failing result.
				if (response != BILLING_RESPONSE_RESULT_OK) {
					break;
				}
				ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				for (int i = 0; i < data.size(); i++) {
					inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
				}
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (continueToken != null && continueToken.length() > 0);
		} catch (RemoteException e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		} catch (JSONException e) {
			// A purchase JSON that does not parse stops the query at that item and reports -1002.
			response = IABHELPER_BAD_RESPONSE;
		}
		final IabResult result = new IabResult(response);
		// The service calls above ran on the caller's thread; only delivery is posted. The busy
		// flag stays set until this runnable runs, so starting another operation before the main
		// looper gets to it throws.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/** Opens Google Play's purchase screen; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// On a non-zero code, for example 7 from the in-process test service for an SKU it
			// counts as owned, the flag is cleared and the listener is called directly with a null
			// purchase.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logDebug("Unable to buy " + sku + ": " + response);
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the screen starts so that handleActivityResult can match the answer.
			// The busy flag stays set until that answer arrives.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION), null);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED), null);
		}
	}

	/**
	 * Takes the purchase screen's answer. Returns false when the request code is not the purchase
	 * flow's; else reports the purchase to the flow's listener and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes belong to the activity's own work and leave the busy flag untouched.
		if (requestCode != mRequestCode) {
			return false;
		}
		// Cleared before the listener check and the callback, so the flag drops even with no
		// listener and the listener may start a new operation.
		flagEndAsync();
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (listener == null) {
			return true;
		}
		// Checks run in this order: cancel gives -1005, any other non-OK result gives -1006, a
		// missing Intent gives -1002, and only then the service's own RESPONSE_CODE extra is read.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
		} else if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE), null);
		} else if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE), null);
		} else {
			// A missing RESPONSE_CODE extra counts as 0, success.
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response), null);
				return true;
			}
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			Purchase purchase = null;
			try {
				// Both extras are required. If either is missing, or the data is not JSON (for
				// example "not json", which throws JSONException), purchase stays null and the
				// listener gets -1002.
				if (purchaseData != null && dataSignature != null) {
					purchase = new Purchase(purchaseData, dataSignature);
				}
			} catch (JSONException e) {
				// reported below as a bad response
			}
			listener.onIabPurchaseFinished(new IabResult(purchase != null ? BILLING_RESPONSE_RESULT_OK : IABHELPER_BAD_RESPONSE), purchase);
		}
		return true;
	}

	/** Consumes the purchase, so that its item can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// The consume call runs synchronously on the caller's thread; only the report is posted to
		// the main thread.
		flagStartAsync("consume");
		int response;
		try {
			// Consumes by token, not SKU. The in-process test service answers 8 when no owned
			// purchase carries the token.
			response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
		} catch (RemoteException e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		final IabResult result = new IabResult(response);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * Public so that a caller can clear the flag that launchPurchaseFlow leaves set until
	 * handleActivityResult runs.
	 */
	public void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void flagStartAsync(String operation) {
		// The check and the set are plain field accesses, so every operation is expected to start
		// from one thread.
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
