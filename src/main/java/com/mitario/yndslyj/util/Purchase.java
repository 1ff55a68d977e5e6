/*
 * Parses the signed purchase JSON once, keeping productId as the SKU that Inventory keys on and
 * purchaseToken as the token consumeAsync sends. The raw JSON and signature are held unchanged for
 * the game.
 */
package com.mitario.yndslyj.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase: the JSON that Google Play signed, and its signature.
 */
public class Purchase {
	private final String mSku;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		// optString yields an empty string for an absent key, while text that is not JSON throws
		// JSONException.
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
