/*
 * Finds Google Play in-app purchases that are still owned, or a receipt already saved on the
 * device, and hands them to native code. Products registered with setProduct are queried from the
 * store in batches of up to FETCH_PRODUCT_MAX through chained asynchronous IabHelper callbacks,
 * and the last inventory is kept in myInventory. A receipt saved in the remain_product_receipt
 * preferences takes priority; otherwise the first owned in-app SKU is saved there. The purchase is
 * consumed if the inventory still holds it, then the saved receipt and its looked-up price go to
 * sendRemainReceiptToGameserver. When nothing remains, a query fails or an error dialog is
 * dismissed, native checkUtilRemainReceiptEnd ends the flow.
 */
package jp.jalrito.memories.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;

import it.partytrack.sdk.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.jalrito.memories.DebugLog;
import jp.jalrito.memories.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilPurchaseActivity extends Activity {
	/**
	 * These three keys, together with PRODUCT_ID, name the fields both in the receipt JSON objects
	 * and in the remain_product_receipt preferences, so saveReceipt and getPrefReceipt stay
	 * symmetric.
	 */
	private static final String SIGNATURE_JSON_KEY = "signature";
	private static final String RECEIPT_DATA_JSON_KEY = "receipt_data";
	private static final String ORDER_ID_JSON_KEY = "order_id";

	private static final String TAG = "Purchase";
	private final Boolean ENABLE_DEBUG_LOGGING = false;

	/**
	 * Keys of the per-product string maps built by setProduct; every value is stored as a String,
	 * so prices come back as text.
	 */
	private static final String DESCRIPTION = "description";
	private static final String ITEM_PRICE = "price";
	private static final String ITEM_COUNT = "itemCount";

	private static final String PRODUCT_NAME = "product_name";
	private static final String REMAIN_PRODUCT_RECEIPT = "remain_product_receipt";

	private static final String PRODUCT_ID = "product_id";
	private static final String IS_SPECIAL = "is_special";
	private static final String REMAIN_COUNT = "remain_count";
	private static final String EXPIRE_AT = "expire_at";
	private static final String SPECIAL_PRODUCT_ID = "special_product_id";
	private static final String PRODUCT_PRIORITY = "packshop_priority";

	/**
	 * Maximum number of SKUs sent in one inventory query; larger product lists are split across
	 * repeated getInventry calls.
	 */
	static final int FETCH_PRODUCT_MAX = 20;

	/**
	 * Static, so both lists outlive a single activity instance; _productList keeps every
	 * registered product for price lookup and index-based removal, while _getInventryList is the
	 * queue of products not yet queried.
	 */
	private static ArrayList<HashMap> _productList = new ArrayList<HashMap>();
	private static ArrayList<HashMap> _getInventryList = new ArrayList<HashMap>();

	private final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	IabHelper mHelper;
	Inventory myInventory;
	UtilPurchaseActivity m_Instance;
	/**
	 * Running count of products queried since the last clearProducts; it indexes into _productList
	 * to find which entries to drop from the queue.
	 */
	private int getInventryIndex = 0;
	private String mPayload = "";

	/**
	 * Count and currency reported to PartyTrack by sendPartyTrack.
	 */
	final int productCount = 1;
	final String productCurrency = "JPY";

	/**
	 * The native method runs during construction, so the native library that implements it must
	 * already be loaded, or the JNI call throws UnsatisfiedLinkError.
	 */
	public UtilPurchaseActivity() {
		SetUtilPurchaseJavaObject();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_Instance = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Nulling the helper is the signal every asynchronous callback checks before acting.
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Without a helper there is nothing to forward the billing result to.
		if (mHelper == null) {
			return;
		}

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			DebugLog.d("Purchase", "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Dispatches one of six action names; any other name returns false and does nothing, and
	 * callbackId is not read. An IllegalStateException from an action is shown in a dialog whose
	 * OK button ends the flow.
	 */
	public boolean execute(String action, int callbackId) {
		Boolean isValidAction = true;
		try {
			if ("clearProducts".equals(action)) {
				clearProducts();
			} else if ("getInventry".equals(action)) {
				getInventry();
			} else if ("checkRemainReceipts".equals(action)) {
				checkRemainReceipts();
			} else if ("sendRemainReceipt".equals(action)) {
				sendRemainReceipt();
			} else if ("checkUtilRemainReceiptEnd".equals(action)) {
				checkUtilRemainReceiptEnd();
			} else if ("deleteReceipt".equals(action)) {
				deleteReceipt();
			} else {
				isValidAction = false;
			}
		} catch (IllegalStateException e) {
			showDialog(e.getMessage());
		}
		return isValidAction;
	}

	/**
	 * Must run before a new set of setProduct calls, because getInventry relies on
	 * getInventryIndex starting at zero in step with both lists.
	 */
	public void clearProducts() {
		_productList.clear();
		_getInventryList.clear();

		getInventryIndex = 0;
	}

	/**
	 * A new helper is built on every batch, so each batch repeats setup before querying.
	 */
	public void getInventry() {

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(ENABLE_DEBUG_LOGGING);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// 3: billing unavailable
				if (result.getResponse() == 3) {
					execute("purchaseError", 0);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					showDialog("The billing helper has been disposed");
					return;
				}

				int product_max = FETCH_PRODUCT_MAX;
				List<String> additionalSkuList = new ArrayList<String>();

				// Caps the batch at the queue length, for example 7 queued products give a batch
				// of 7 and 25 give 20.
				if (_getInventryList.size() < FETCH_PRODUCT_MAX) {
					product_max = _getInventryList.size();
				}

				int getInventryStart = getInventryIndex;
				// Always reads from the front of the queue, since earlier batches were already
				// removed from it.
				for (int i = 0; i < product_max; i++) {
					HashMap p = _getInventryList.get(i);
					String productId = (String) p.get("product_id");
					additionalSkuList.add(productId);
					getInventryIndex++;
				}

				// Both lists hold the same maps in the same order, so _productList entries
				// getInventryStart to getInventryIndex-1 are exactly this batch; with 25 products
				// the first pass removes entries 0 to 19, leaving 5 queued, and the second removes
				// 20 to 24.
				for (int i = getInventryStart; i < getInventryIndex; i++) {
					_getInventryList.remove(_productList.get(i));
				}

				// Queries details for the collected SKUs; the listener decides whether another
				// batch or the receipt check follows.
				mHelper.queryInventoryAsync(true, additionalSkuList,
						mGotInventoryListener);
			}
		});
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			// A failed query or a disposed helper skips the receipt check entirely and ends the
			// flow.
			if (hasErrorsAndUpdateInventory(result, inventory)) {
				DebugLog.e("Inventory get error");
				execute("checkUtilRemainReceiptEnd", 0);
				return;
			}

			myInventory = inventory;

			// Only after the queue is drained does the receipt check run, against the inventory of
			// the final batch.
			if (_getInventryList.isEmpty()) {
				execute("checkRemainReceipts", 0);
			} else {
				execute("getInventry", 0);
			}
		}
	};

	/**
	 * A locally saved receipt wins over the store inventory, so an earlier receipt is resent
	 * before any new owned SKU is looked at.
	 */
	public void checkRemainReceipts() {

		// check remain receipts
		Boolean isRemain = false;

		SharedPreferences pref = getSharedPreferences(REMAIN_PRODUCT_RECEIPT,
				Activity.MODE_PRIVATE);
		String _s = pref.getString(RECEIPT_DATA_JSON_KEY, "");
		if (!_s.equals("")) {
			isRemain = true;
			DebugLog.d("Purchase===================RECEIPT_DATA:",
					pref.getString(RECEIPT_DATA_JSON_KEY, ""));
			DebugLog.d("Purchase===================ORDER_ID:",
					pref.getString(ORDER_ID_JSON_KEY, ""));
			DebugLog.d("Purchase===================PRICE:",
					getPriceByProductId(pref.getString(PRODUCT_ID, "")));
			DebugLog.d("Purchase===================SIGNATURE:",
					pref.getString(SIGNATURE_JSON_KEY, ""));
			// If the stored product is no longer in the inventory, consumeRemainPurchase goes
			// straight to sending the receipt.
			consumeRemainPurchase(pref.getString(PRODUCT_ID, ""));
		}

		if (!isRemain) {
			checkGoogleRemainReceipts();
		}
	}

	/**
	 * Requires myInventory from a successful query; the stored receipt is overwritten with the
	 * first owned SKU.
	 */
	public void checkGoogleRemainReceipts() {
		Boolean isRemain = false;

		// get all already bought skus
		List<String> mySkus = myInventory.getAllOwnedSkus(IabHelper.ITEM_TYPE_INAPP);
		Iterator<String> iterator = mySkus.iterator();
		while (iterator.hasNext()) {
			String productId = iterator.next();
			Purchase purchase = myInventory.getPurchase(productId);
			saveReceipt(purchase);
			isRemain = true;

            SharedPreferences pref = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, Activity.MODE_PRIVATE);
            // Reads back the product id that saveReceipt just wrote, so consumption uses the same
            // id as the stored receipt.
            consumeRemainPurchase(pref.getString(PRODUCT_ID, ""));
            break; //Remain receipt is only One.
		}

		// No owned SKU means nothing is left to recover, so the helper is released before the
		// native end call.
		if (!isRemain) {
			// end
			if (mHelper != null)
				mHelper.dispose();
			mHelper = null;

			execute("checkUtilRemainReceiptEnd", 0);
			return;
		}
	}

	/**
	 * Clears every key of the receipt preferences, so the next checkRemainReceipts finds no stored
	 * receipt and falls back to the store inventory.
	 */
	public void deleteReceipt() {
		SharedPreferences pref = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Adds the same map object to both lists; getInventry depends on that shared identity and
	 * order.
	 */
	public void setProduct(String product_id, int itemCount, int price,
			String description, String itemName, boolean is_special,
			int remain_count, int expire_at, int special_product_id,
			int packshop_priority) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(PRODUCT_ID, product_id);
		map.put(ITEM_COUNT, String.valueOf(itemCount));
		map.put(ITEM_PRICE, String.valueOf(price));
		map.put(DESCRIPTION, description);
		map.put(PRODUCT_NAME, itemName);
		map.put(IS_SPECIAL, String.valueOf(is_special));
		map.put(REMAIN_COUNT, String.valueOf(remain_count));
		map.put(EXPIRE_AT, String.valueOf(expire_at));
		map.put(SPECIAL_PRODUCT_ID, String.valueOf(special_product_id));
		map.put(PRODUCT_PRIORITY, String.valueOf(packshop_priority));

		_productList.add(map);
		_getInventryList.add(map);
	}

	/**
	 * Linear search returning the first matching product's price, or "0" when the id is not
	 * registered.
	 */
	public String getPriceByProductId(String product_id) {
		String price = "0";

		for (int i = 0; i < _productList.size(); i++) {
			HashMap<String, String> p = _productList.get(i);
			if (p.get(PRODUCT_ID).equals(product_id)) {
				price = p.get(ITEM_PRICE);
				break;
			}
		}

		return price;
	}

	/**
	 * Fields missing from the preferences arrive as empty strings rather than causing an
	 * exception.
	 */
	private void sendRemainReceipt() {

		JSONObject jsonData = getPrefReceipt();
		try {
			String receiptData = jsonData.getString(RECEIPT_DATA_JSON_KEY);
			String productId = jsonData.getString(PRODUCT_ID);
			String orderId = jsonData.getString(ORDER_ID_JSON_KEY);
			String signature = jsonData.getString(SIGNATURE_JSON_KEY);

			sendRemainReceiptToGameserver(receiptData, orderId, getPriceByProductId(productId), signature);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Overwrites all four receipt keys in one commit, so a later read sees one consistent receipt.
	 */
	private void saveReceipt(Purchase purchase) {
		JSONObject jsonData = getJsonPurchaseResult(purchase);
		try {
			SharedPreferences pref = getSharedPreferences(
					REMAIN_PRODUCT_RECEIPT, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(RECEIPT_DATA_JSON_KEY,
					jsonData.getString(RECEIPT_DATA_JSON_KEY));
			editor.putString(PRODUCT_ID, jsonData.getString(PRODUCT_ID));
			editor.putString(ORDER_ID_JSON_KEY,
					jsonData.getString(ORDER_ID_JSON_KEY));
			editor.putString(SIGNATURE_JSON_KEY,
					jsonData.getString(SIGNATURE_JSON_KEY));
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null only if building the JSON object throws.
	 */
	private JSONObject getPrefReceipt() {

		try {
			SharedPreferences pref = getSharedPreferences(
					REMAIN_PRODUCT_RECEIPT, Activity.MODE_PRIVATE);
			JSONObject ret = new JSONObject();
		    ret.put(RECEIPT_DATA_JSON_KEY, pref.getString(RECEIPT_DATA_JSON_KEY, ""));
		    ret.put(PRODUCT_ID, pref.getString(PRODUCT_ID, ""));
		    ret.put(ORDER_ID_JSON_KEY, pref.getString(ORDER_ID_JSON_KEY, ""));
		    ret.put(SIGNATURE_JSON_KEY, pref.getString(SIGNATURE_JSON_KEY, ""));
			return ret;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Any exception, including one from a null purchase, makes the result null.
	 */
	private JSONObject getJsonPurchaseResult(Purchase purchase) {
		String json = null;
		String order_id = null;
		String product_id = null;
		String signature = null;

		JSONObject objRet = null;
		try {
			json = purchase.getOriginalJson();
			order_id = purchase.getOrderId();
			product_id = purchase.getSku();
			signature = purchase.getSignature();

			objRet = new JSONObject();
            objRet.put(PRODUCT_ID, product_id);
			objRet.put(RECEIPT_DATA_JSON_KEY, json);
			objRet.put(ORDER_ID_JSON_KEY, order_id);
			objRet.put(SIGNATURE_JSON_KEY, signature);

		} catch (Exception e) {
			return null;
		}

		return objRet;
	}

	/**
	 * Consumption runs on the UI thread, and is skipped if the helper was disposed before the
	 * runnable executes.
	 */
	private void consumeRemainPurchase(String product_id) {
		final Purchase purchase = myInventory.getPurchase(product_id);

		if (purchase != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mHelper != null) {
						mHelper.consumeAsync(purchase,
								mRemainConsumeFinishedListener);
					}
				}
			});
		} else {
			execute("sendRemainReceipt", 0);
		}
	}

	/**
	 * Reports the stored receipt's product as a payment; Integer.parseInt turns the looked-up
	 * price text into an int, so an unregistered product reports 0.
	 */
	public void sendPartyTrack()
	{
		if (MainActivity.getInstance().IsUsePartyTrack())
		{
			JSONObject jsonData = getPrefReceipt();
			try
			{
				String productId = jsonData.getString(PRODUCT_ID);
				String targetPrice = getPriceByProductId(productId);

				Track.payment(productId, Integer.parseInt(targetPrice), productCurrency, productCount);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

	}

	// Listener that's called when a purchase has been consumed;
	// the stored receipt is then sent to the game server
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// The receipt is sent whatever the consume result was; only a disposed helper stops it.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			DebugLog.d(TAG, "Consume finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			execute("sendRemainReceipt", 0);
		}
	};

	// Listener that's called when a remaining purchase has been consumed;
	// the stored receipt is then sent to the game server
	IabHelper.OnConsumeFinishedListener mRemainConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Same as the listener above, but this one is the listener consumeRemainPurchase passes to
		// consumeAsync.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			DebugLog.d(TAG, "Remain Consume finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			execute("sendRemainReceipt", 0);
		}
	};

	// ---------------------------------------------------------------------

	private Boolean hasErrorsAndUpdateInventory(IabResult result,
			Inventory inventory) {
		// Is it a failure?
		if (result.isFailure()) {
			return true;
		}

		if (mHelper == null) {
			return true;
		}

		return false;
	}

	/**
	 * True only when the purchase's payload equals mPayload exactly; a null payload gives false.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		DebugLog.d(TAG, "payload check  mPayload ====" + mPayload);
		DebugLog.d(TAG, "payload check  payload ====" + payload);

		if (mPayload.equals(payload)) {
			return true;
		}

		return false;
	}

	private native void SetUtilPurchaseJavaObject();

	/**
	 * Implemented in native code; execute reaches it through the action name
	 * checkUtilRemainReceiptEnd.
	 */
	private native void checkUtilRemainReceiptEnd();
	private native void sendRemainReceiptToGameserver(String receiptData, String orderId, String price, String signature);


	/**
	 * Every error dialog ends the flow through its OK button, so dismissing it is what lets native
	 * code continue.
	 */
	private void showDialog(final String message) {
		DebugLog.d(TAG, "showDialog ====" + message);

        UtilPurchaseActivity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder bld = new AlertDialog.Builder((android.app.Activity)activity);

				bld.setMessage(message);
				bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						execute("checkUtilRemainReceiptEnd", 0);
					}
				});
				bld.create().show();
			}
		});
	}

}
