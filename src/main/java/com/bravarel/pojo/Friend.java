/*
 * Holds one friend entry with its source type, identifiers, avatar URL, matching app user id, and
 * follow and invite flags. It is parsed from server JSON or rebuilt from a Parcel.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend implements Parcelable {

	public String sourceType;
	public String name;
	public String screenName;
	public String uid;
	public String URL;
	public String avatarURL;
	public int existingUserID;
	public boolean isFollowed;
	/**
	 * It is not read from JSON, so it starts false and changes only by direct assignment, but it
	 * is still carried through the parcel.
	 */
	public boolean isFollowInProcess = false;
	public boolean isInvited;

	/**
	 * Failures are not swallowed here. A JSONException, or a NumberFormatException from a
	 * non-numeric existing_user_id, propagates and no Friend is built.
	 */
	public Friend(JSONObject dataJson) throws JSONException {
		if (dataJson.has("source_type")) {
			sourceType = dataJson.getString("source_type");
		}
		if (dataJson.has("name")) {
			name = dataJson.getString("name");
		}
		if (dataJson.has("screen_name")) {
			screenName = dataJson.getString("screen_name");
		}
		if (dataJson.has("uid")) {
			uid = dataJson.getString("uid");
		}
		if (dataJson.has("url")) {
			URL = dataJson.getString("url");
		}
		if (dataJson.has("userpic_url")) {
			avatarURL = dataJson.getString("userpic_url");
		}
		if (dataJson.has("existing_user_id")) {
			String user_id = dataJson.getString("existing_user_id");
			// An empty value or the text null maps to 0, the same value an absent key leaves.
			if(!(TextUtils.isEmpty(user_id) || user_id.equals("null")))
				existingUserID = Integer.valueOf(dataJson.getString("existing_user_id"));
			else
				existingUserID = 0;
		}
		if (dataJson.has("followed")) {
			isFollowed = dataJson.getBoolean("followed");
		}
		if (dataJson.has("invited")) {
			isInvited = dataJson.getBoolean("invited");
		}
	}

	/**
	 * Leaves every field null, 0 or false for callers that fill it by hand.
	 */
	public Friend() {

	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.sourceType);
		dest.writeString(this.name);
		dest.writeString(this.screenName);
		dest.writeString(this.uid);
		dest.writeString(this.URL);
		dest.writeString(this.avatarURL);
		dest.writeInt(this.existingUserID);
		// Booleans travel as bytes 1 or 0 and are read back by comparing with 1, in the same order
		// as Friend(Parcel).
		dest.writeByte(this.isFollowed ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isFollowInProcess ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isInvited ? (byte) 1 : (byte) 0);
	}

	public Friend(Parcel in) {
		this.sourceType = in.readString();
		this.name = in.readString();
		this.screenName = in.readString();
		this.uid = in.readString();
		this.URL = in.readString();
		this.avatarURL = in.readString();
		this.existingUserID = in.readInt();
		this.isFollowed = in.readByte() == 1;
		this.isFollowInProcess = in.readByte() == 1;
		this.isInvited = in.readByte() == 1;
	}

	public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
		public Friend createFromParcel(Parcel source) {return new Friend(source);}

		public Friend[] newArray(int size) {return new Friend[size];}
	};
}
