/*
 * Tests PurchaseActivity's execute commands against a fake store helper and a recording payment
 * tracker. It covers building the inventory from products given with setProduct, buying with and
 * without payment, keeping and resending the receipt in shared preferences, and the owned-item and
 * back-key cases. setUp clears engine and tracker records, builds MainActivity so its static state
 * exists, and then empties the product list.
 */
package jp.jalrito.memories.purchase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import com.android.vending.util.IabHelper;
import com.android.vending.util.Purchase;

import it.partytrack.sdk.Track;

import java.util.Arrays;
import java.util.List;

import jp.jalrito.engine.Engine;
import jp.jalrito.memories.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
	private PurchaseActivity activity;

	@Before
	public void setUp() {
		Engine.clear();
		Track.payments.clear();
		Robolectric.buildActivity(MainActivity.class).setup();
		activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		activity.execute("clearProducts", 0);
	}

	private void setProducts(int count) {
		for (int i = 0; i < count; i++) {
			// Product i gets id item i, price 100 times (i+1), a flag true for even i and other
			// values offset by i, so every pushed field can be traced back to i.
			activity.setProduct("item" + i, i + 1, 100 * (i + 1), "desc" + i, "name" + i, i % 2 == 0, 3, 1000 + i,
					50 + i, i, true, false, 2000 + i);
		}
	}

	private SharedPreferences receipt() {
		return activity.getSharedPreferences("remain_product_receipt", Context.MODE_PRIVATE);
	}

	@Test
	public void inventoryPushesEveryProductOverBatchesOfTwenty() {
		assertEquals(activity, Engine.registered.get("SetPurchaseGatewayJavaObject"));
		setProducts(25);
		// 25 products in batches of twenty give two initializeInventryData calls and then 25
		// addInventryData pushes.
		activity.execute("getInventry", 0);

		assertEquals(2, Engine.calls("initializeInventryData").size());
		List<Object[]> pushed = Engine.calls("addInventryData");
		assertEquals(25, pushed.size());
		// Product 3 is pushed with index 3 first, its fields in engine order and the last-item
		// flag false.
		assertArrayEquals(new Object[] { "addInventryData", 3, 4, 400, "desc3", "name3", false, 3, false, "item3",
				1003, 53, 3, true, false, 2003 }, pushed.get(3));
		for (int i = 0; i < 25; i++) {
			assertEquals(i, pushed.get(i)[1]);
			// Argument 8 is true only for the last pushed product, index 24.
			assertEquals(i == 24, pushed.get(i)[8]);
		}
		assertEquals(1, Engine.calls("getInventryEnd").size());
	}

	@Test
	public void unpaidBuyIsCancelledAndBuyBeforeInventoryAlerts() {
		setProducts(2);
		// Buying before getInventry shows an alert; pressing its button and idling reports
		// purchaseError.
		activity.execute("buy", 0);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Engine.calls("purchaseError").size());

		activity.execute("getInventry", 0);
		// Without payNextPurchase the store cancels, so no receipt is stored and nothing is
		// tracked.
		activity.execute("buy", 1);
		assertEquals(1, Engine.calls("purchaseCancel").size());
		assertEquals("", receipt().getString("receipt_data", ""));
		assertTrue(Track.payments.isEmpty());
	}

	@Test
	public void paidBuyKeepsConsumesAndSendsTheReceipt() {
		setProducts(2);
		activity.execute("getInventry", 0);
		// Marks the next purchase in the fake store as paid.
		IabHelper.payNextPurchase();
		activity.execute("buy", 1);

		SharedPreferences pref = receipt();
		// The engine receives the receipt data, the order id, the price as the text 200 and the
		// signature, all exactly as stored in preferences.
		assertArrayEquals(new Object[] { "sendReceiptToGameserver", pref.getString("receipt_data", "-"),
				pref.getString("order_id", "-"), "200", pref.getString("signature", "-") },
				Engine.calls("sendReceiptToGameserver").get(0));
		assertTrue(pref.getString("receipt_data", "").contains("item1"));
		// The tracker receives the item, the price 200 as a float, the currency and a quantity of
		// 1.
		assertArrayEquals(new Object[] { "item1", 200f, "JPY", 1 }, Track.payments.get(0));
		// Consumed: the store no longer holds it, so it can be bought again.
		activity.execute("getInventry", 0);
		activity.execute("buy", 1);
		// The second buy has no pending payment, so it cancels rather than failing as already
		// owned.
		assertEquals(1, Engine.calls("purchaseCancel").size());

		// checkReceipt resends the stored receipt with the same four values through a different
		// engine call.
		activity.execute("checkReceipt", 0);
		assertEquals(Arrays.asList(Engine.calls("sendReceiptToGameserver").get(0)).subList(1, 5),
				Arrays.asList(Engine.calls("sendRemainReceiptToGameserver").get(0)).subList(1, 5));
		activity.execute("deleteReceipt", 0);
		assertEquals("", receipt().getString("receipt_data", ""));
		// Once deleteReceipt has run there is nothing to resend, and checkReceipt reports
		// checkReceiptEnd.
		activity.execute("checkReceipt", 0);
		assertEquals(1, Engine.calls("checkReceiptEnd").size());
	}

	@Test
	public void buyingAnOwnedItemIsAnOwnedError() {
		setProducts(1);
		Purchase[] owned = new Purchase[1];
		// A separate helper buys item0 first, so the store already owns it when the activity tries
		// to buy it.
		IabHelper store = new IabHelper(activity, "");
		IabHelper.payNextPurchase();
		store.launchPurchaseFlow(activity, "item0", 0, (result, purchase) -> owned[0] = purchase, "payload");
		try {
			activity.execute("getInventry", 0);
			activity.execute("buy", 0);
			assertEquals(1, Engine.calls("purchaseOwnedError").size());
			assertTrue(Engine.calls("sendReceiptToGameserver").isEmpty());
		} finally {
			// Consumed in finally so the owned item does not carry into later tests.
			store.consumeAsync(owned[0], (purchase, result) -> { });
		}
	}

	@Test
	public void backKeyUpIsSwallowedAndUnknownActionsRefused() {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(down);
		// The down event reached the activity's own handling, which starts tracking the back key.
		assertTrue((down.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0);
		// The up event is consumed and the activity does not finish.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());

		// An unknown command returns false.
		assertFalse(activity.execute("refund", 0));
	}
}
