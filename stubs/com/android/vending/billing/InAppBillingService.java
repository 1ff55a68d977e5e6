/*
 * Stand-in for Google Play's billing service, which is not rebuilt here. It answers unpaid: it
 * holds the purchases it counts as owned (purchase JSON to its signature), none at start, and
 * nothing becomes owned on its own. Its purchase screen is a PendingIntent that takes no payment.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Owned purchases: purchase JSON to its signature. */
	public final Map<String, String> owned = new LinkedHashMap<String, String>();
	private final Context mContext;

	public InAppBillingService(Context context) {
		mContext = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String> e : owned.entrySet()) {
			data.add(e.getKey());
			signatures.add(e.getValue());
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		for (String json : owned.keySet()) {
			if (sku.equals(field(json, "productId"))) {
				bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
				return bundle;
			}
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE");
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String> it = owned.keySet().iterator(); it.hasNext();) {
			if (purchaseToken.equals(field(it.next(), "purchaseToken"))) {
				it.remove();
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static String field(String json, String name) {
		try {
			return new JSONObject(json).optString(name);
		} catch (JSONException e) {
			return "";
		}
	}
}
