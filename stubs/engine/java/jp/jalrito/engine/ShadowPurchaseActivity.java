/* The engine's stand-in for PurchaseActivity's native methods (see Engine). */
package jp.jalrito.engine;

import jp.jalrito.memories.purchase.PurchaseActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(PurchaseActivity.class)
public class ShadowPurchaseActivity extends ShadowActivity {
	@RealObject
	private PurchaseActivity real;

	@Implementation
	protected void SetPurchaseGatewayJavaObject() {
		Engine.register("SetPurchaseGatewayJavaObject", real);
	}

	@Implementation
	protected void fetchProductsFromGameserver() {
		Engine.call("fetchProductsFromGameserver");
	}

	@Implementation
	protected void getInventryEnd() {
		Engine.call("getInventryEnd");
	}

	@Implementation
	protected void initializeInventryData() {
		Engine.call("initializeInventryData");
	}

	@Implementation
	protected void addInventryData(int index, int loop, int price, String description, String item_name,
			boolean is_special, int is_count, boolean end, String id, int expire_at, int special_product_id,
			int packshop_priority, boolean with_login_bonus, boolean purchasable_login_bonus, int renew_start_date) {
		Engine.call("addInventryData", index, loop, price, description, item_name, is_special, is_count, end, id,
				expire_at, special_product_id, packshop_priority, with_login_bonus, purchasable_login_bonus,
				renew_start_date);
	}

	@Implementation
	protected void sendReceiptToGameserver(String receipt_data, String order_id, String price, String signature) {
		Engine.call("sendReceiptToGameserver", receipt_data, order_id, price, signature);
	}

	@Implementation
	protected void sendRemainReceiptToGameserver(String receipt_data, String order_id, String price, String signature) {
		Engine.call("sendRemainReceiptToGameserver", receipt_data, order_id, price, signature);
	}

	@Implementation
	protected void purchaseCancel() {
		Engine.call("purchaseCancel");
	}

	@Implementation
	protected void purchaseOwnedError() {
		Engine.call("purchaseOwnedError");
	}

	@Implementation
	protected void purchaseError() {
		Engine.call("purchaseError");
	}

	@Implementation
	protected void checkReceiptEnd() {
		Engine.call("checkReceiptEnd");
	}
}
