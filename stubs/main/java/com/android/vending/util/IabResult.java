/*
 * Stand-in for Google Play billing's IabResult: a response code (0 is OK) and its message.
 */
package com.android.vending.util;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isFailure() {
		return response != 0;
	}

	@Override
	public String toString() {
		// The response shows as a bare number here; the real IabResult shows its text description.
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
