/*
 * Stand-in for Google Play billing's IabHelper, a billing service that can't be had here. The
 * store answers at once, on the calling thread, and unpaid: a purchase is cancelled by the user
 * unless a test's own call to payNextPurchase has made the next one paid. What is bought stays
 * owned in this stand-in until it is consumed.
 */
package com.android.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
	public static final String ITEM_TYPE_INAPP = "inapp";

	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static boolean nextPurchasePaid = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** Makes the next purchase of an SKU that is not owned go through as paid. For tests only. */
	public static void payNextPurchase() {
		nextPurchasePaid = true;
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		if (querySkuDetails) {
			inventory.details.addAll(moreSkus);
		}
		inventory.purchases.putAll(owned);
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		if (owned.containsKey(sku)) {
			listener.onIabPurchaseFinished(new IabResult(7, "Item Already Owned"), null);
			return;
		}
		if (!nextPurchasePaid) {
			// A cancel gives response 1 here; the real IabHelper reports a cancel on the purchase
			// screen as its own code, -1005.
			listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
			return;
		}
		nextPurchasePaid = false;
		Purchase purchase = new Purchase(sku, developerPayload, "GPA." + UUID.randomUUID());
		owned.put(sku, purchase);
		listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		owned.remove(purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
	}

	/**
	 * This always gives false here; the real IabHelper returns true for the request code of its
	 * pending purchase and handles that result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
