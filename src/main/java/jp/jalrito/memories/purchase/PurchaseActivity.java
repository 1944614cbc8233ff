/*
 * Bridges a native game layer and Google Play in-app billing through IabHelper. Native code drives
 * it by calling execute with an action name, and results go back through the native methods
 * declared at the end. Products registered with setProduct sit in two static lists: a full
 * catalogue and a queue. getInventry drains the queue in batches of up to FETCH_PRODUCT_MAX, and
 * its query listener forwards matching products to native code, then calls getInventry again until
 * the queue is empty. Each receipt is written to shared preferences before it is consumed and
 * sent, so checkReceipts can resend it later; getInventry must have created mHelper and filled
 * myInventory before buy or the receipt checks can use them.
 */
package jp.jalrito.memories.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;

import it.partytrack.sdk.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalrito.memories.DebugLog;
import jp.jalrito.memories.MainActivity;
import jp.jalrito.memories.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor calls the native SetPurchaseGatewayJavaObject, so that call runs before onCreate
 * and before any Activity lifecycle method.
 */
public class PurchaseActivity extends Activity {
	// Debug tag, for logging
	private static final String TAG = "Purchase";
   
    /**
     * Passed to enableDebugLogging on each new IabHelper created by getInventry.
     */
    private final Boolean ENABLE_DEBUG_LOGGING = false; // 課金系デバッグ状態.
    
    /**
     * Keys of the per-product HashMap built in setProduct; every value is stored as a String and
     * parsed back in pushInventryData. PRODUCT_ID also serves as a key in the receipt JSON and in
     * the receipt preferences.
     */
    private static final String PRODUCT_ID = "product_id";
    private static final String ITEM_COUNT = "itemCount";
    private static final String ITEM_PRICE = "price";
    private static final String DESCRIPTION = "description";
    private static final String ITEM_NAME = "item_name";
    private static final String IS_SPECIAL = "is_special";
    private static final String REMAIN_COUNT = "is_count";
    private static final String EXPIRE_AT = "expire_at";
    private static final String SPECIAL_PRODUCT_ID = "special_product_id";
    private static final String PRODUCT_PRIORITY = "packshop_priority";
    private static final String WITH_LOGIN_BONUS = "with_login_bonus";
    private static final String IS_ENABLE_PURCHASE = "purchasable_login_bonus";
    private static final String REPURCHASE_TIME = "renew_start_date";
    
    /** 端末に保存されるレシートデータのプリファレンス名定数 */
    private static final String REMAIN_PRODUCT_RECEIPT = "remain_product_receipt";

    /**
     * Used both as JSON keys for a receipt and as keys in the REMAIN_PRODUCT_RECEIPT preference
     * file, so the two layouts stay interchangeable.
     */
    private static final String RECEIPT_DATA_JSON_KEY = "receipt_data";
    private static final String ORDER_ID_JSON_KEY = "order_id";
    private static final String SIGNATURE_JSON_KEY = "signature";

    /**
     * Given to launchPurchaseFlow; the result returns through onActivityResult and is handed to
     * mHelper.
     */
    static final int RC_REQUEST = 10001;			// (arbitrary) request code for the purchase flow
    PurchaseActivity m_Instance;
    
    private final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Advanced by one for each SKU queued in getInventry and reset to 0 only by clearProducts.
     */
    private int getInventryIndex=0;									// 在庫取得済みの商品インデックス
    private boolean isBuyEnd = false;
    
	IabHelper mHelper;												// The helper object
	/**
	 * Holds one Inventory per batch query, in arrival order; emptied by clearInventoryList when a
	 * new "getInventry" action starts.
	 */
	ArrayList<Inventory> myInventory;
	/**
	 * Holds the UUID of the most recent buy call only; verifyDeveloperPayload compares returned
	 * purchases against it.
	 */
	private String mPayload = "";
    /**
     * Static, so shared by every instance; both lists receive the very same map objects, which
     * lets getInventry remove queued entries by looking them up from _productList.
     */
    private static ArrayList<HashMap> _productList = new ArrayList<HashMap>();    
    private static ArrayList<HashMap> _getInventryList = new ArrayList<HashMap>();  
    
    /**
     * Count and currency reported to Track.payment for every purchase.
     */
    final int productCount = 1;
    final String productCurrency = "JPY";
    /**
     * Maximum number of SKUs sent in one queryInventoryAsync call.
     */
    static final int FETCH_PRODUCT_MAX = 20;
    
    public PurchaseActivity()
    {
    	this.SetPurchaseGatewayJavaObject();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {      
		// Pass on the activity result to the helper for handling
		if (mHelper != null)
		{
			// When mHelper is null the result is dropped entirely, including results unrelated to
			// billing.
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				DebugLog.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}
	
	
    /* 端末間課金処理実行 */
	public boolean execute(String action, int index) 
	{
		// Returns false only for an unknown action. An IllegalStateException from any branch is
		// shown through alert, whose OK button issues purchaseError, and true is still returned.
		try
		{
			if ("clearProducts".equals(action)) {
				clearProducts();
			} else if ("getInventry".equals(action)) {
				// Old inventories are discarded, but the queue and getInventryIndex are left as
				// they are; only clearProducts resets them.
				clearInventoryList();
				getInventry();
			} else if ("getInventryEnd".equals(action)) {
				DebugLog.d(TAG, "execute === getInventoryEnd=====================================");
				getInventryEnd();
			} else if ("checkReceipt".equals(action)) {
				checkReceipts();
			} else if ("sendRemainReceipt".equals(action)) {
				sendRemainReceipt();
			} else if ("checkReceiptEnd".equals(action)) {
				checkReceiptEnd();
			} else if ("deleteReceipt".equals(action)) {
				deleteReceipt();
			} else if ("buy".equals(action)) {
				// index is a position in _productList, which follows the order of setProduct
				// calls. buy is posted to the UI thread, so execute returns before the purchase
				// flow starts.
				final String product_id = (String)_productList.get(index).get(PRODUCT_ID);
				runOnUiThread(new Runnable() {
					public void run() {
						buy(product_id);   
					}
				});
			} else if ("purchaseCancel".equals(action)) {
				purchaseCancel();
			} else if ("alreadyOwnd".equals(action)) {
				purchaseOwnedError();
			} else if ("purchaseError".equals(action)) {
				purchaseError();
			}
			else {
				return false;
			}
		}
		catch (IllegalStateException e) {
			alert(e.getMessage());
		}
		return true;
	}
	
	/**
	 * Call this before a new round of setProduct calls; otherwise entries from the previous round
	 * stay in both lists.
	 */
	public void clearProducts() {
		_productList.clear();
		_getInventryList.clear();
		getInventryIndex = 0;
	}  
	
	/**
     * レシートの残りチェック
     */
	public void checkReceipts() {
    	// A non-empty stored receipt means a purchase was saved but deleteReceipt has not yet
    	// cleared it; only when none is stored are the Google inventories checked.
    	boolean isRemain = false;
    	SharedPreferences pref = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);
    	if(!(pref.getString(RECEIPT_DATA_JSON_KEY, "")).equals("")) {
    		DebugLog.d("Purchase===================RECEIPT_DATA:", pref.getString(RECEIPT_DATA_JSON_KEY, ""));
        	DebugLog.d("Purchase===================ORDER_ID:", pref.getString(ORDER_ID_JSON_KEY, ""));
        	DebugLog.d("Purchase===================PRICE:", getPriceByProductId(pref.getString(PRODUCT_ID, "")));
        	DebugLog.d("Purchase===================SIGNATURE:", pref.getString(SIGNATURE_JSON_KEY, ""));
        	isRemain = true;
    		// Consumes the purchase if an inventory still holds it; otherwise the stored receipt
    		// is sent as is.
    		consumeRemainPurchase(pref.getString(PRODUCT_ID, ""));
    	}    	
        
        if (!isRemain){
        	checkGoogleRemainReceipt();
        }    	
	}
    
	/**
     * googleサーバで残っているアイテムの処理
     */
    public void checkGoogleRemainReceipt(){
		boolean isRemain = false;
		if (myInventory != null) {
			for (Inventory inventory : myInventory) {
	
				// Only the "inapp" type is examined, so other item types are not handled here.
				List<String> itemSkus = inventory.getAllOwnedSkus("inapp");
	
				// 各在庫につき先頭の所持アイテムのみ処理する
				for (String sku : itemSkus) {
					
					Purchase purchase = inventory.getPurchase(sku);
					// break leaves only the inner loop, so each inventory that has owned items
					// saves and consumes its first one in turn; every saveReceipt replaces the
					// previously stored receipt, and consumeRemainPurchase reads the SKU back from
					// those preferences.
					saveReceipt(purchase);
					consumeRemainPurchase(getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE).getString(PRODUCT_ID, ""));
					isRemain = true;
					break;
				}
			}
		}
		// Nothing owned anywhere ends the receipt check through the native checkReceiptEnd.
		if (!isRemain)
		{
			execute("checkReceiptEnd", 0);
		}
    }

	/**
     * レシート削除
     */
    public void deleteReceipt(){
    	// Removes all four receipt keys at once; commit writes synchronously, so checkReceipts
    	// sees no stored receipt afterwards.
    	SharedPreferences pref = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.clear().commit();    	
    }
	
    // 商品情報の設定
	public void setProduct(String product_id,
		           int itemCount,
		           int price,
		           String description,
		           String item_name,
		           boolean is_special,
				   int is_count,
				   int expire_at,
				   int special_product_id,
				   int packshop_priority,
				   boolean with_login_bonus,
				   boolean purchasable_login_bonus,
				   int renew_start_date) {
		
		// Booleans are stored as "true" or "false" and ints as decimal text, matching the
		// Boolean.valueOf and Integer.parseInt calls in pushInventryData.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(PRODUCT_ID, 			product_id);
		map.put(ITEM_COUNT, 			String.valueOf(itemCount));
		map.put(ITEM_PRICE, 			String.valueOf(price));
		map.put(DESCRIPTION, 			description);
		map.put(ITEM_NAME, 				item_name);
		map.put(IS_SPECIAL, 			String.valueOf(is_special));
		map.put(REMAIN_COUNT, 			String.valueOf(is_count));
		map.put(EXPIRE_AT, 				String.valueOf(expire_at));
		map.put(SPECIAL_PRODUCT_ID, 	String.valueOf(special_product_id));
		map.put(PRODUCT_PRIORITY, 		String.valueOf(packshop_priority));
		map.put(WITH_LOGIN_BONUS, 		String.valueOf(with_login_bonus));
		map.put(IS_ENABLE_PURCHASE, 	String.valueOf(purchasable_login_bonus));
		map.put(REPURCHASE_TIME, 		String.valueOf(renew_start_date));

		
		// The same map object goes into both the catalogue and the query queue.
		_productList.add(map);
		_getInventryList.add(map);
	}

	/**
     * 商品IDに対応した値段取得
     * @param product_id (商品ID)
     * @return price (価格)
     */
	public String getPriceByProductId(String product_id) {
		// Linear search that returns the first match. It yields "0" when no product matches, for
		// example for the empty product id that getPrefReceipt gives when nothing is stored.
		String price = "0";
		for(int i = 0; i < _productList.size(); i ++){
			HashMap<String, String> map = _productList.get(i);
			if (map.get(PRODUCT_ID).equals(product_id)) {
				return map.get(ITEM_PRICE);
			}
		}
		return price;
	}
	public void getInventry() {       
		// A new IabHelper is created on each call, including each batch, and replaces the previous
		// one that buy and the consume paths use.
		mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(ENABLE_DEBUG_LOGGING);


		// Created only once and kept across batches, so each batch's Inventory is appended to the
		// same list.
		if(myInventory == null){
			myInventory = new ArrayList<Inventory>();
		}
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
            	int loop = FETCH_PRODUCT_MAX;
                
        		// 3: 課金サービス利用不可
        		if (result.getResponse() == 3)
        		{
        	        execute("purchaseError", 0);
        			return;
        			
        		}
        		if (mHelper == null) {
        			DebugLog.e("The billing helper has been disposed");
        			execute("purchaseError", 0);
        		}

        		List additionalSkuList= new ArrayList();
        
        		// 一度に問い合わせる商品数はFETCH_PRODUCT_MAXまで
        		if(_getInventryList.size() < FETCH_PRODUCT_MAX)
        		{
        			loop = _getInventryList.size();
        		}
        		
        		// ind marks where this batch starts. Indices ind to getInventryIndex-1 of
        		// _productList are assumed to be the maps just taken from the front of the queue,
        		// which holds while both lists keep setProduct order.
        		int ind = getInventryIndex;
        		for(int i = 0; i < loop; i++){
        			HashMap<String, String> map = _getInventryList.get(i);
        			String product_id = map.get(PRODUCT_ID);
        			additionalSkuList.add(product_id);
        			getInventryIndex++;
        		}
        		for(int i = ind ; i < getInventryIndex; i ++){
        			// ArrayList.remove(Object) removes the first entry equal to the given map.
        			// Trace with 45 products: the first batch queues products 0 to 19, moves
        			// getInventryIndex from 0 to 20 and removes those 20 maps, leaving 25 queued.
        			_getInventryList.remove(_productList.get(i));
        		}
        		
        		
        		// true asks for item details, which pushInventryData checks with hasDetails; the
        		// reply arrives in mGotInventoryListener.
        		mHelper.queryInventoryAsync(true, additionalSkuList,
        				mGotInventoryListener);
        	}
        });
 
    }
	
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On success the inventory is kept for later receipt checks, native code is told to
        // initialise, and the batch is forwarded; on error the batch chain stops here.
        public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
            if (hasErrorsAndUpdateInventory(result, inventory)) {
            	DebugLog.e("Inventory get error");
            	return;
            }

            myInventory.add(inventory);

            initializeInventryData();
                        
            pushInventryData(inventory);

        }
    };
    
    /**
     * Returns true, and the batch chain stops, either when the query failed (an alert whose OK
     * issues purchaseError) or when mHelper is gone (purchaseError at once).
     */
    private Boolean hasErrorsAndUpdateInventory(IabResult result, Inventory inventory)
    {
    	if (result.isFailure()) {
            // Formats the purchase_error string resource with the numeric response code.
            alert(getString(R.string.purchase_error, result.getResponse()));
            return true;
        } else if (mHelper == null) {
			// The helper may be disposed asynchronously by the OS at any time
        	// (for instance, when the activity is background or destroyed).
        	// Protect null access to the helper, and reset internal data
        	// structure.
			DebugLog.e("The billing helper has been disposed");
			execute("purchaseError", 0);
			return true;
        }
        return false;
    }
    
    /**
     * Each call walks the whole _productList and forwards only the products this inventory has
     * details for. Afterwards it starts the next batch, or ends the run when the queue is empty.
     */
    private void pushInventryData(Inventory inventory)
    {
        // get inventory data
        for(int i = 0; i < _productList.size(); i ++){
			HashMap<String, String> map = _productList.get(i);
			String product_id = map.get(PRODUCT_ID);
			
			try{
				if (inventory.hasDetails(product_id)) { 
					int price = Integer.parseInt(map.get(ITEM_PRICE));
					int count = Integer.parseInt(map.get(ITEM_COUNT));
					String description = map.get(DESCRIPTION);
					String item_name = map.get(ITEM_NAME);
					String id = map.get(PRODUCT_ID);
					boolean is_special = Boolean.valueOf(map.get(IS_SPECIAL));
					int is_count = Integer.parseInt(map.get(REMAIN_COUNT));
					int expire_at = Integer.parseInt(map.get(EXPIRE_AT));
					int special_product_id = Integer.parseInt(map.get(SPECIAL_PRODUCT_ID));
					int packshop_priority = Integer.parseInt(map.get(PRODUCT_PRIORITY));
					boolean with_login_bonus = Boolean.valueOf(map.get(WITH_LOGIN_BONUS));
					// Both keep their defaults unless with_login_bonus is true, and
					// renew_start_date is parsed only when the bonus is not purchasable.
					boolean purchasable_login_bonus = false;
					int renew_start_date = 0;
					if(with_login_bonus == true){
						purchasable_login_bonus = Boolean.valueOf(map.get(IS_ENABLE_PURCHASE));
						if(purchasable_login_bonus == false){
							renew_start_date = Integer.parseInt(map.get(REPURCHASE_TIME));
						}
					}
					
					// end is true only for the last product of the whole catalogue. With 45
					// products it is set only in the batch whose inventory has details for product
					// 44.
					boolean end = false;	
					if(i == _productList.size() - 1){
						end = true;
					}
					
		        	// i is the product's position in _productList; count goes to the native
		        	// parameter named loop.
		        	addInventryData(i, count, price, description, item_name, is_special, is_count, end, id, expire_at, special_product_id, packshop_priority, with_login_bonus, purchasable_login_bonus, renew_start_date);
		        	
				}
			} catch (Exception e)
			{
				DebugLog.d(TAG, "PushInventoryData Error has occered    ====== ===== ");
			}
        }
        
        // Recursion through getInventry continues until every queued product has been queried.
        if(_getInventryList.isEmpty()){
        	execute("getInventryEnd", 0);
        }else{
        	getInventry();
        }
	}
    
    /** 購入ボタンで呼ばれるメソッド. */
    public boolean buy(String product_id) {
    	// A fresh random payload is made for each purchase, so a purchase started by an earlier
    	// buy call no longer matches mPayload.
    	mPayload = "";
		String payload = UUID.randomUUID().toString();
		mPayload = payload;

        // mHelper is null until getInventry has run at least once.
        if (mHelper == null) {
        	alert("Billing plugin was not initialized");
			return false;
        }

        // このプロダクトIDの品を購入する.
		mHelper.launchPurchaseFlow(this, product_id, RC_REQUEST,
				mPurchaseFinishedListener, payload);
		
        return true;
    }
    
    
    // Callback for when a purchase is finished
    /** 商品購入が終わった時に呼ばれるリスナー. */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Response codes 7 and 3 are both reported as alreadyOwnd. Any other result with a null
        // purchase or a payload mismatch becomes purchaseCancel.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            DebugLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);                      
            
            // a)既に購入済の場合( 7 )  b)オフライン( 3 )
            if ( result.getResponse() == 7 || result.getResponse() == 3) 
            {            	
            	execute("alreadyOwnd", 0);      	
            }
            else if (purchase != null && verifyDeveloperPayload(purchase))
            {
            	DebugLog.d(TAG, "Purchase successful.");

            	// Saved before consumeAsync so the receipt persists even if consumption or sending
            	// does not complete; sendPartyTrack also reads it back from the preferences.
            	saveReceipt(purchase);
            	
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				sendPartyTrack();
            }
            else {
            	execute("purchaseCancel", 0);
            }
        }
    };
    
    /**
     * Reads the stored receipt back rather than the Purchase object; the price comes from the
     * catalogue by SKU. The stored receipt stays until a deleteReceipt action.
     */
    private void sendReceipt() {
    	JSONObject json = getPrefReceipt();// ゲームサーバにレシートを送る
		try {
			
			sendReceiptToGameserver(json.getString(RECEIPT_DATA_JSON_KEY)
					, json.getString(ORDER_ID_JSON_KEY)
					, getPriceByProductId(json.getString(PRODUCT_ID))
					, json.getString(SIGNATURE_JSON_KEY));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /** 端末に残っているレシートをゲームサーバに送る */
    private void sendRemainReceipt(){
    	// Same fields as sendReceipt, but sent through the native entry for receipts left over
    	// from an earlier session.
    	JSONObject json = getPrefReceipt();
		try {
			sendRemainReceiptToGameserver(json.getString(RECEIPT_DATA_JSON_KEY)
					, json.getString(ORDER_ID_JSON_KEY)
					, getPriceByProductId(json.getString(PRODUCT_ID))
					, json.getString(SIGNATURE_JSON_KEY));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * レシートを端末に一時保存
     */
    private void saveReceipt(Purchase purchase){
    	// Writes all four fields in one commit; if reading the JSON throws, the error is only
    	// printed and the old values stay.
    	JSONObject json = getJsonPurchaseResult(purchase);
		try {
			SharedPreferences pref = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);
			SharedPreferences.Editor e = pref.edit();
			e.putString(RECEIPT_DATA_JSON_KEY, json.getString(RECEIPT_DATA_JSON_KEY));
			e.putString(PRODUCT_ID, json.getString(PRODUCT_ID));
			e.putString(ORDER_ID_JSON_KEY, json.getString(ORDER_ID_JSON_KEY));
			e.putString(SIGNATURE_JSON_KEY, json.getString(SIGNATURE_JSON_KEY));
			e.commit();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    }
    
    /**
     * レシート取得
     * @return
     */
    private JSONObject getPrefReceipt(){
    	// Missing preference keys become empty strings, so the JSON always carries all four keys.
    	JSONObject json = null;
    	try {
	    	SharedPreferences pref = getSharedPreferences(REMAIN_PRODUCT_RECEIPT, MODE_PRIVATE);
	    	json = new JSONObject();
		    json.put(RECEIPT_DATA_JSON_KEY, pref.getString(RECEIPT_DATA_JSON_KEY, ""));
		    json.put(PRODUCT_ID, pref.getString(PRODUCT_ID, ""));
		    json.put(ORDER_ID_JSON_KEY, pref.getString(ORDER_ID_JSON_KEY, ""));
		    json.put(SIGNATURE_JSON_KEY, pref.getString(SIGNATURE_JSON_KEY, ""));
    	} catch (JSONException e) {
    		e.printStackTrace();
    		json = null;
    	}
		return json;
    }
    
    /**
     * レシートのJSON作成
     * @param purchase
     * @return
     */
    private JSONObject getJsonPurchaseResult(Purchase purchase) {
		// Any exception while reading the purchase, for example a null purchase, makes this return
		// null instead of a partial object.
		JSONObject json = null;
    	try {
    		
    		String jsonResult = purchase.getOriginalJson();
    		String order_id = purchase.getOrderId();
    		String sku = purchase.getSku();
    		String signature = purchase.getSignature();
    		
    		json = new JSONObject();
    		json.put(PRODUCT_ID, sku);
    		json.put(RECEIPT_DATA_JSON_KEY, jsonResult);
    		json.put(ORDER_ID_JSON_KEY, order_id);
    		json.put(SIGNATURE_JSON_KEY, signature);
    		
    	} catch (Exception e) {
    		json = null;
    	}
    	return json;
	}
    
    /**
     * レシート残り処理を消費
     * @param product_id
     */
	private void consumeRemainPurchase(String product_id) {
		// Searches every fetched inventory; if several hold the product, the last one wins.
		DebugLog.d("Purchase===================preference:", "remain consume purchase");
		Purchase purchase = null;
		
		if (myInventory != null) {
			for (Inventory inventory : myInventory) {
				if (inventory.getPurchase(product_id) != null) {
					purchase = inventory.getPurchase(product_id);
				}
			}
		}
		final Purchase consumePurchase = purchase;
		// Consumption is posted to the UI thread and skipped if mHelper is gone by then. A
		// purchase no longer owned goes straight to sending, since only its receipt is
		// outstanding.
		if (purchase != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mHelper != null) {
						mHelper.consumeAsync(consumePurchase, mRemainConsumeFinishedListener);
					}
				}
			});
		}else {
			execute("sendRemainReceipt", 0);
		}
	}
	
	IabHelper.OnConsumeFinishedListener mRemainConsumeFinishedListener =
	new IabHelper.OnConsumeFinishedListener() {
        // Sends the leftover receipt whatever the consume result was; nothing happens if mHelper
        // has been cleared.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugLog.d(TAG, "Remain Consume finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null) return;

            execute("sendRemainReceipt", 0);
        }
	};
	
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
    new IabHelper.OnConsumeFinishedListener() {
        // After a normal purchase is consumed, the stored receipt is sent; the consume result
        // itself is not checked.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugLog.d(TAG, "Consume finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null) return;

            sendReceipt();
        }
    };
    
    public void sendPartyTrack()
    {
    	// Reports only when MainActivity enables it. The price is the catalogue's string parsed as
    	// an int, with count 1 and currency JPY.
    	if (MainActivity.getInstance().IsUsePartyTrack()) {
            JSONObject json = getPrefReceipt();
    		try {
				String productId = json.getString(PRODUCT_ID);
				int price = Integer.parseInt(getPriceByProductId(productId));
				Track.payment(productId, price, productCurrency, productCount);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * メンバの購入リストをリセット
     */
    void clearInventoryList() 
    {
    	// Called before a fresh inventory fetch so that stale inventories do not answer later
    	// receipt lookups.
    	if (myInventory != null)
    	{
    		myInventory.clear();
    	}
    }

    /** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		// A purchase passes only if its developer payload equals the one from the latest buy call.
		String payload = p.getDeveloperPayload();
		DebugLog.d(TAG, "payload check  mPayload ===="+mPayload);
		DebugLog.d(TAG, "payload check  payload ===="+payload);

		return mPayload.equals(payload);
	}
	
	/**
     * アラートを表示.
     * @param message
     */
    private void alert(String message) {
    	// Shown on the UI thread because callers may run on billing callback threads. Pressing OK
    	// always sends purchaseError to native code.
    	final Activity activity = this;
    	final String msg = message;
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder bld = new AlertDialog.Builder(activity);
				bld.setMessage(msg);
				bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						execute("purchaseError", 0);
					}
				});
				bld.create().show();
			}
		});
    }
    
	/**
     * stringからint分離を行う
     * @param String
     * @return int
     */
    private int toMatchInt(String str){
        // find collects each run of digits, including empty matches, and joins them; for "a12b3"
        // the result is "123", that is 123. With no digits it returns 0, and more digits than an
        // int can hold make parseInt throw.
        Pattern p = Pattern.compile("([0-9]*)");
        Matcher m = p.matcher(str);
          
        String matcheStr = "";
        while(m.find()) {
            matcheStr += m.group().toString();
        }
         
        return isEmpty(matcheStr) == false ? Integer.parseInt(matcheStr) : 0;
    }

    /**
     * 値が空かどうか
     * @param String
     * 
     * @return boolean true:空、false:空でない
     */
    public static boolean isEmpty(String value) {
        // Only null and a zero-length string count as empty; whitespace does not.
        if(null == value) {
            return true;
        }
         
        if(0 == value.length()) {
            return true;
        }
        
        return false;
    }
	//-----------------------------------------------------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// バックキーのUPイベント以外は通常通り処理する.
		int action = event.getAction();
		// Only the UP event of the back key is swallowed; its DOWN event and all other keys take
		// the default path.
		if( (action != KeyEvent.ACTION_UP) || (event.getKeyCode() != KeyEvent.KEYCODE_BACK) )
		{
			return super.dispatchKeyEvent(event);
		}
		
		return true;	// 処理終了.　イベントを最終まで渡さない.
	}
	//-----------------------------------------------------------------------------------------------------

	//課金処理関数群
    private native void fetchProductsFromGameserver();
    /**
     * Implemented in native code. execute and the billing listeners reach native code only through
     * these methods.
     */
    private native void getInventryEnd();
    private native void initializeInventryData();
    private native void addInventryData(int index, int loop, int price, String description, String item_name, boolean is_special, int is_count, boolean end, String id, int expire_at, int special_product_id, int packshop_priority, boolean with_login_bonus, boolean purchasable_login_bonus, int renew_start_date);
	private native void sendReceiptToGameserver( String receipt_data, String order_id, String price, String signature );
	private native void sendRemainReceiptToGameserver( String receipt_data, String order_id, String price, String signature );
	private native void purchaseCancel();
	private native void purchaseOwnedError();
	private native void purchaseError();
	private native void checkReceiptEnd();
	
	//androidネイティブ課金関数群
	private native void SetPurchaseGatewayJavaObject();
    
}
