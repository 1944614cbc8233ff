/*
 * Stand-in for the PartyTrack SDK, an ad-measurement service that can't be had here: it keeps
 * each payment that it is told of, and sends nothing.
 */
package it.partytrack.sdk;

import java.util.ArrayList;
import java.util.List;

public class Track {
	/** Each payment as { item name, price, currency, quantity }, in order. */
	public static final List<Object[]> payments = new ArrayList<Object[]>();

	public static void payment(String itemName, float itemPrice, String currency, int quantity) {
		payments.add(new Object[] { itemName, itemPrice, currency, quantity });
	}
}
