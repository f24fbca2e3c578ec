/*
 * Holds one purchase record, built either by parse from a signed JSON string or by its
 * constructors. parse copies known JSON keys into public fields and keeps the raw JSON and
 * signature alongside them, while the int purchase state maps back to PurchaseState through its
 * valueOf(int). Instances compare equal on all ten fields, sort by order id and print as their
 * order id.
 */
package com.bravarel.iab.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction implements Comparable {
	public static enum PurchaseState {
		PURCHASED,
		CANCELLED,
		REFUNDED,

		EXPIRED, // subscription expired
		FAILED,
		ALREADY_PURCHASED, // already own it
		WAITING;

		/**
		 * Maps a stored int back to a constant, falling back to CANCELLED for out-of-range input:
		 * 0 gives PURCHASED and 6 gives WAITING, while -1 or 7 give CANCELLED. Reordering the
		 * constants changes what stored ints mean.
		 */
		public static PurchaseState valueOf(int ordinal) {
			PurchaseState[] values = PurchaseState.values();
			return ordinal >= 0 && ordinal < values.length ? values[ordinal] : CANCELLED;
		}
	};

	static final String ORDER_ID = "orderId";
	public String mOrderId;
	static final String PACKAGE_NAME = "packageName";
	public String mPackageName;
	static final String PRODUCT_ID = "productId";
	public String mSku;
	static final String PURCHASE_TIME = "purchaseTime";
	public long mPurchaseTime;
	static final String PURCHASE_STATE = "purchaseState";
	/**
	 * Kept as an int; PurchaseState.valueOf(int) turns it into a constant.
	 */
	public int mPurchaseState;
	static final String DEVELOPER_PAYLOAD = "developerPayload";
	public String mDeveloperPayload;
	static final String TOKEN = "token";
	static final String PURCHASE_TOKEN = "purchaseToken";
	public String mToken;

	// unserialized attributes
	public String mSignature;
	public String mSignedData;
	public String mItemType;

	public static Transaction parse(String itemType, String data, String signature) throws JSONException {
		Transaction transaction = new Transaction();
		transaction.mItemType = itemType;
		transaction.mSignedData = data;

		// Malformed JSON throws JSONException here; missing keys do not, since the opt getters
		// return an empty string or 0.
		JSONObject o = new JSONObject(transaction.mSignedData);
		transaction.mOrderId = o.optString(ORDER_ID);
		transaction.mPackageName = o.optString(PACKAGE_NAME);
		transaction.mSku = o.optString(PRODUCT_ID);
		transaction.mPurchaseTime = o.optLong(PURCHASE_TIME);
		transaction.mPurchaseState = o.optInt(PURCHASE_STATE);
		transaction.mDeveloperPayload = o.optString(DEVELOPER_PAYLOAD);
		// Prefers the token key and falls back to purchaseToken; if neither exists the result is
		// an empty string.
		transaction.mToken = o.optString(TOKEN, o.optString(PURCHASE_TOKEN));
		transaction.mSignature = signature;
		return transaction;
	}

	public Transaction() {

	}

	public Transaction(String itemType, String orderId, String packageName, String productId, long purchaseTime, int purchaseState,
			String developerPayload, String token, String signature, String signedData) {
		super();
		this.mItemType = itemType;
		this.mOrderId = orderId;
		this.mPackageName = packageName;
		this.mSku = productId;
		this.mPurchaseTime = purchaseTime;
		this.mPurchaseState = purchaseState;
		this.mDeveloperPayload = developerPayload;
		this.mToken = token;
		this.mSignature = signature;
		this.mSignedData = signedData;
	}

	/**
	 * Sets every field except mSignature and mSignedData, which stay null; the originalJson
	 * argument is not stored.
	 */
	public Transaction(String itemType, String orderId, String packageName, String productId, long purchaseTime, int purchaseState,
			String developerPayload, String token, String originalJson) {
		super();
		this.mItemType = itemType;
		this.mOrderId = orderId;
		this.mPackageName = packageName;
		this.mSku = productId;
		this.mPurchaseTime = purchaseTime;
		this.mPurchaseState = purchaseState;
		this.mDeveloperPayload = developerPayload;
		this.mToken = token;
	}

	/**
	 * Copies all ten fields through the full constructor instead of Object.clone, so the class
	 * needs no Cloneable; the string fields are shared references.
	 */
	public Transaction clone() {
		return new Transaction(mItemType, mOrderId, mPackageName, mSku, mPurchaseTime, mPurchaseState, mDeveloperPayload, mToken, mSignature, mSignedData);
	}

	/**
	 * Compares all ten fields, treating two nulls as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Transaction other = (Transaction) obj;
		if (mDeveloperPayload == null) {
			if (other.mDeveloperPayload != null)
				return false;
		} else if (!mDeveloperPayload.equals(other.mDeveloperPayload))
			return false;
		if (mToken == null) {
			if (other.mToken != null)
				return false;
		} else if (!mToken.equals(other.mToken))
			return false;
		if (mItemType == null) {
			if (other.mItemType != null)
				return false;
		} else if (!mItemType.equals(other.mItemType))
			return false;
		if (mOrderId == null) {
			if (other.mOrderId != null)
				return false;
		} else if (!mOrderId.equals(other.mOrderId))
			return false;
		if (mPackageName == null) {
			if (other.mPackageName != null)
				return false;
		} else if (!mPackageName.equals(other.mPackageName))
			return false;
		if (mSku == null) {
			if (other.mSku != null)
				return false;
		} else if (!mSku.equals(other.mSku))
			return false;
		if (mPurchaseState != other.mPurchaseState)
			return false;
		if (mPurchaseTime != other.mPurchaseTime)
			return false;
		if (mSignedData == null) {
			if (other.mSignedData != null)
				return false;
		} else if (!mSignedData.equals(other.mSignedData))
			return false;
		if (mSignature == null) {
			if (other.mSignature != null)
				return false;
		} else if (!mSignature.equals(other.mSignature))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// String.valueOf prints a null order id as the text null instead of throwing.
		return String.valueOf(mOrderId);
	}

	@Override
	public int compareTo(Object another) {
		// Orders by order id alone; throws NullPointerException when this mOrderId is null and
		// ClassCastException when the argument is not a Transaction.
		return mOrderId.compareTo(((Transaction) another).mOrderId);
	}

}
