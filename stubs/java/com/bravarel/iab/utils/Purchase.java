package com.bravarel.iab.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play billing service (Purchase): a purchase as the store reports it,
 * its signed JSON and the signature. The stand-in IabHelper never makes one, since nothing is paid.
 */
public class Purchase {

	private String mItemType;
	private String mOriginalJson;
	private String mSignature;
	private JSONObject mData;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mData = new JSONObject(jsonPurchaseInfo);
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mData.optString("orderId");
	}

	public String getPackageName() {
		return mData.optString("packageName");
	}

	public String getSku() {
		return mData.optString("productId");
	}

	public long getPurchaseTime() {
		return mData.optLong("purchaseTime");
	}

	public int getPurchaseState() {
		return mData.optInt("purchaseState");
	}

	public String getDeveloperPayload() {
		return mData.optString("developerPayload");
	}

	public String getToken() {
		return mData.optString("token", mData.optString("purchaseToken"));
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
