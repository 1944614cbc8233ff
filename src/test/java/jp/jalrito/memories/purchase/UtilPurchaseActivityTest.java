package jp.jalrito.memories.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.util.IabHelper;
import com.android.vending.util.Purchase;

import jp.jalrito.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilPurchaseActivityTest {
	@Test
	public void ownedPurchaseIsConsumedAndSentThenTheCheckEnds() {
		Engine.clear();
		UtilPurchaseActivity activity = Robolectric.buildActivity(UtilPurchaseActivity.class).setup().get();
		assertEquals(activity, Engine.registered.get("SetUtilPurchaseJavaObject"));
		activity.execute("clearProducts", 0);
		for (int i = 0; i < 25; i++) {
			// The price is 100 times (i + 1), so item22 costs 2300, the price that the sent
			// receipt must carry.
			activity.setProduct("item" + i, 1, 100 * (i + 1), "desc", "name", false, 0, 0, 0, 0);
		}
		Purchase[] owned = new Purchase[1];
		IabHelper.payNextPurchase();
		new IabHelper(activity, "").launchPurchaseFlow(activity, "item22", 0, (result, purchase) -> owned[0] = purchase, "p");

		activity.execute("getInventry", 0);
		Object[] sent = Engine.calls("sendRemainReceiptToGameserver").get(0);
		assertEquals(owned[0].getOriginalJson(), sent[1]);
		assertEquals(owned[0].getOrderId(), sent[2]);
		assertEquals("2300", sent[3]);
		assertEquals(owned[0].getSignature(), sent[4]);
		assertTrue(Engine.calls("checkUtilRemainReceiptEnd").isEmpty());

		// Consumed, so with the kept receipt deleted nothing is left.
		activity.execute("deleteReceipt", 0);
		activity.execute("getInventry", 0);
		// Counts run from Engine.clear, so 1 means that this second pass sent nothing new.
		assertEquals(1, Engine.calls("sendRemainReceiptToGameserver").size());
		assertEquals(1, Engine.calls("checkUtilRemainReceiptEnd").size());
	}
}
