/*
 * Bridges a Unity game to Google Play in-app billing through IabHelper. Unity calls initPay with a
 * pipe-separated product list, which sets up the helper and queries owned purchases; buy starts a
 * purchase flow and consumeOrder consumes a held purchase. The static inventory_list holds
 * purchases waiting to be consumed and is shared by all three listeners. Each pending purchase is
 * sent to the Unity object GameManager for validation, and each finished consume sends AppPayOver
 * and then forwards the next one, so purchases are handed over one at a time. initPay must run
 * before buy or consumeOrder, since both use mHelper.
 */
package com.mitario.yndslyj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.mitario.yndslyj.util.IabHelper;
import com.mitario.yndslyj.util.IabResult;
import com.mitario.yndslyj.util.Inventory;
import com.mitario.yndslyj.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MainActivity extends UnityPlayerActivity {
	
	private Activity mActivity;
	/**
	 * Set only after setup succeeds; buy refuses to start a purchase until then.
	 */
	private boolean isInitOk = false;
	
	private String[] productArr = null;
	private String base64EncodedPublicKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	// Google帳單服務
	private IabHelper mHelper;
	/**
	 * Incremented before each purchase, so the first buy uses 10002 and the second 10003.
	 */
	private int reqCode = 10001;
	/**
	 * Static, so every instance of this activity shares one list.
	 */
	public static Vector<Purchase> inventory_list = new Vector<Purchase>();
	// 查詢google play訂單完成監聽器
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				return;
			}

			// Null when initPay received a blank string; then no owned purchase is collected.
			if (productArr != null) {
				for(int i=0;i < productArr.length;i++){
					Purchase premiumPurchase = inventory.getPurchase(productArr[i]);
					if(null != premiumPurchase){
						inventory_list.addElement(premiumPurchase);
					}
				}
			}
			
			//自動為用戶驗證購買成功
			if (inventory_list.size() > 0) {
				// Only the first pending purchase is forwarded; the rest follow one by one after
				// each consume finishes.
				paySucToValidate(inventory_list.elementAt(0));
	        }
		}
	};
	// 購買的完成監聽器
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED){
					Toast.makeText(MainActivity.this,"\u5df2\u53d6\u6d88\u8cfc\u8cb7\uff01",Toast.LENGTH_SHORT).show();
				}else if(result.getResponse() == 7){
					Toast.makeText(MainActivity.this,"\u8cfc\u8cb7\u5931\u6557\uff01",Toast.LENGTH_SHORT).show();
	            }else{
				    Toast.makeText(MainActivity.this,"\u8cfc\u8cb7\u5931\u6557\uff0c\u8acb\u78ba\u5b9a\u60a8\u6240\u5728\u5730\u5340\u652f\u6301Google Play\u652f\u4ed8\u6216\u91cd\u555f\u904a\u6232\u518d\u8a66\uff01",Toast.LENGTH_SHORT).show();
			    }
				return;
			} else {
				// Stored so consumeOrder can later find this purchase by its SKU.
				inventory_list.addElement(purchase);
				//為用戶驗證購買成功
				paySucToValidate(purchase);
			}
		}
	};
	// 消耗的完成監聽器
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			// Removes only the first entry with the consumed SKU; if none matches, no AppPayOver
			// is sent, but the next pending purchase is still forwarded.
			for (int i = 0; i < inventory_list.size(); i++) {
				String pid = purchase.getSku();
				if (pid.equals(inventory_list.elementAt(i).getSku())) {//一次性消耗品再次清除購買狀態
					inventory_list.remove(i);
					//發佈消耗訊息
					UnityPlayer.UnitySendMessage("GameManager","AppPayOver",purchase.getOriginalJson());
					break;
				}
			}
			
			//自動為用戶驗證購買成功
			if (inventory_list.size() > 0) {
				paySucToValidate(inventory_list.elementAt(0));
	        }
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mActivity = this;
    }
	
	public void initPay(String productIds){
		if(!productIds.trim().equals("")){
			// The pipe is escaped because split takes a regex; "a|b" gives ["a","b"], while "a||b"
			// yields an empty entry that the setup listener skips.
			productArr = productIds.split("\\|");
		}
		//初始化googler結賬類
		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);
        //初始化googler結賬步驟
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Toast.makeText(MainActivity.this,"Google Play\u521d\u59cb\u5316\u5931\u6557\uff01",Toast.LENGTH_SHORT).show();
				}else{
					// mHelper is null here if onDestroy ran before setup finished.
					if (mHelper != null) {
						isInitOk = true;
						List<String> tempSkuList = new ArrayList<String>();
						if (productArr != null) {
							for(int i=0;i<productArr.length;i++){
								if(!productArr[i].trim().equals("")){
									tempSkuList.add(productArr[i]);
								}
							}
						}
						// The true flag asks for SKU details along with owned purchases for the
						// listed products.
						mHelper.queryInventoryAsync(true, tempSkuList,mGotInventoryListener);
			        }
				}
			}
		});
	}
	
	public void buy(final String pid,final String extraData) {
		if (!isInitOk) {
			Toast.makeText(this, "\u7576\u524d\u7121\u6cd5\u9032\u884c\u652f\u4ed8\uff0c\u8acb\u78ba\u5b9a\u60a8\u6240\u5728\u5730\u5340\u652f\u6301Google Play\u652f\u4ed8\u6216\u91cd\u555f\u904a\u6232\u518d\u8a66\uff01",Toast.LENGTH_SHORT).show();
			return;
		}
		//將當前正在進行的異步步驟取消，異步操作正常結束
		if (mHelper.mAsyncInProgress) {
			mHelper.flagEndAsync();
		}
		reqCode++;
		runOnUiThread(new Runnable()  {//運行在UI線程裡，需要調用runOnUiThread
			@Override
			public void run() {
				mHelper.launchPurchaseFlow(mActivity, pid, reqCode, mPurchaseFinishedListener, extraData);
	        }});
	}
	
	private void paySucToValidate(Purchase purchase){
		// Signature and JSON are joined with "||", so the Unity side must split on that separator.
		String mySignData = purchase.getSignature() + "||" + purchase.getOriginalJson();
		UnityPlayer.UnitySendMessage("GameManager","GooglePurchaseCallBack",mySignData);
	}
	
	public void consumeOrder(String consumeProductID){
		if(consumeProductID.trim().equals("")){
			return;
		}
		
		// Only the first matching purchase is consumed; it leaves the list in the consume
		// listener, not here.
		for (int i = 0; i < inventory_list.size(); i++) {
			if (consumeProductID.equals(inventory_list.elementAt(i).getSku())) {//一次性消耗品再次清除購買狀態
				final Purchase curp = inventory_list.elementAt(i); 
				runOnUiThread(new Runnable()  {
		            @Override
		            public void run() {
		            	mHelper.consumeAsync(curp,mConsumeFinishedListener);
		            }});
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Pass on the activity result to the helper for handling
        mHelper.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Disposing releases the billing connection, and nulling lets a late setup callback see
        // that the activity is gone.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
	}
}
