/* The engine's stand-in for UtilPurchaseActivity's native methods (see Engine). */
package jp.jalrito.engine;

import jp.jalrito.memories.purchase.UtilPurchaseActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(UtilPurchaseActivity.class)
public class ShadowUtilPurchaseActivity extends ShadowActivity {
	@RealObject
	private UtilPurchaseActivity real;

	@Implementation
	protected void SetUtilPurchaseJavaObject() {
		Engine.register("SetUtilPurchaseJavaObject", real);
	}

	@Implementation
	protected void checkUtilRemainReceiptEnd() {
		Engine.call("checkUtilRemainReceiptEnd");
	}

	@Implementation
	protected void sendRemainReceiptToGameserver(String receiptData, String orderId, String price, String signature) {
		Engine.call("sendRemainReceiptToGameserver", receiptData, orderId, price, signature);
	}
}
