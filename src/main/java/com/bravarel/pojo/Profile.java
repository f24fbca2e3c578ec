/*
 * Holds a user's public profile and sharing defaults, filled from server JSON or copied through a
 * Parcel. The JSON constructor sets only the keys that are present, so absent keys keep Java
 * defaults. online keeps its false initializer when "online?" is absent. avatarImage is never set
 * from JSON and only travels through the Parcel. The Parcel constructor and writeToParcel must
 * handle the fields in exactly the same order and types, or every later field is misread.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Parcelable {

	public int userId;
	public String name;
	public String username;
	public String screenName;
	public String title;
	public String location;
	public String web;
	public String bio;
	public boolean defaultShareViaFacebook;
	public boolean defaultShareViaTwitter;
	public boolean defaultShareViaTumblr;
	public String avatarURL;
	public String largeAvatarURL;
	public Image avatarImage;
	public boolean online = false;

	public Profile() {
	}

	public Profile(JSONObject dataJson) throws JSONException {
		// A present key with the wrong type makes getInt, getString or getBoolean throw
		// JSONException. That exception leaves the constructor, and the fields after it are never
		// set.
		if (dataJson.has("user_id"))
			userId = dataJson.getInt("user_id");
		if (dataJson.has("name"))
			name = dataJson.getString("name");
		if (dataJson.has("username"))
			username = dataJson.getString("username");
		if (dataJson.has("screen_name"))
			screenName = dataJson.getString("screen_name");
		if (dataJson.has("title"))
			title = dataJson.getString("title");
		if (dataJson.has("location"))
			location = dataJson.getString("location");
		if (dataJson.has("web"))
			web = dataJson.getString("web");
		if (dataJson.has("bio"))
			bio = dataJson.getString("bio");
		if (dataJson.has("default_share_via_facebook"))
			defaultShareViaFacebook = dataJson.getBoolean("default_share_via_facebook");
		if (dataJson.has("default_share_via_twitter"))
			defaultShareViaTwitter = dataJson.getBoolean("default_share_via_twitter");
		if (dataJson.has("default_share_via_tumblr"))
			defaultShareViaTumblr = dataJson.getBoolean("default_share_via_tumblr");
		if (dataJson.has("avatar_url"))
			avatarURL = dataJson.getString("avatar_url");
		if (dataJson.has("large_avatar_url"))
			largeAvatarURL = dataJson.getString("large_avatar_url");
		// The key includes a trailing question mark and must match it exactly.
		if (dataJson.has("online?"))
			online = dataJson.getBoolean("online?");
	}

	public Profile(Parcel in) {
		// The read order puts both avatar URLs right after userId, unlike the field declarations,
		// because it mirrors writeToParcel.
		userId = in.readInt();
		avatarURL = in.readString();
		largeAvatarURL = in.readString();
		name = in.readString();
		username = in.readString();
		screenName = in.readString();
		title = in.readString();
		location = in.readString();
		web = in.readString();
		bio = in.readString();
		// Booleans travel as one byte each, 1 for true and 0 for false, matching the writes below.
		defaultShareViaFacebook = in.readByte() == 1;
		defaultShareViaTwitter = in.readByte() == 1;
		defaultShareViaTumblr = in.readByte() == 1;
		// Uses Image's class loader so the nested Parcelable can be rebuilt.
		avatarImage = in.readParcelable(Image.class.getClassLoader());
		online = in.readByte() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(userId);
		dest.writeString(avatarURL);
		dest.writeString(largeAvatarURL);
		dest.writeString(name);
		dest.writeString(username);
		dest.writeString(screenName);
		dest.writeString(title);
		dest.writeString(location);
		dest.writeString(web);
		dest.writeString(bio);
		dest.writeByte((byte) (defaultShareViaFacebook ? 1 : 0));
		dest.writeByte((byte) (defaultShareViaTwitter ? 1 : 0));
		dest.writeByte((byte) (defaultShareViaTumblr ? 1 : 0));
		dest.writeParcelable(avatarImage, flags);
		dest.writeByte((byte) (online ? 1 : 0));
	}

	public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
		@Override
		public Profile createFromParcel(Parcel in) {
			return new Profile(in);
		}

		@Override
		public Profile[] newArray(int size) {
			return new Profile[size];
		}
	};
}
