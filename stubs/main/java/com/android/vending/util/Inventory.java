/*
 * Stand-in for Google Play billing's Inventory: the SKUs that have details and the purchases that
 * the store holds as owned, as IabHelper's stand-in answered them.
 */
package com.android.vending.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Inventory {
	final Set<String> details = new HashSet<String>();
	final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	public boolean hasDetails(String sku) {
		return details.contains(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** Every purchase here is an in-app item. */
	public List<String> getAllOwnedSkus(String itemType) {
		// itemType is ignored here; the real Inventory returns only the SKUs whose purchases are
		// of that type.
		return new ArrayList<String>(purchases.keySet());
	}
}
