/*
 * Stand-in for Google Play billing's Purchase. Its original JSON is the receipt; as no store key
 * can be had, the signature is the Base64 SHA-256 digest of that JSON.
 */
package com.android.vending.util;

import android.util.Base64;

import java.security.MessageDigest;

import org.json.JSONObject;

public class Purchase {
	private final String sku;
	private final String developerPayload;
	private final String orderId;
	private final String originalJson;
	private final String signature;

	/**
	 * Built from its fields, which are then written out as JSON; the real Purchase goes the other
	 * way and parses the store's JSON, which comes with its signature.
	 */
	Purchase(String sku, String developerPayload, String orderId) {
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.orderId = orderId;
		try {
			originalJson = new JSONObject().put("orderId", orderId).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("developerPayload", developerPayload)
					.toString();
			signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
					.digest(originalJson.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
