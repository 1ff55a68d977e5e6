package com.mitario.yndslyj.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the player owns, as Google Play reported them.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** The owned purchase of this SKU, or null. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
