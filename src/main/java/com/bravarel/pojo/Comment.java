/*
 * Holds one comment on an image, parsed from a server JSON object that may nest the author's
 * profile. It passes between Android components as a Parcelable whose write order matches the
 * reads in Comment(Parcel).
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable {

	public int commentId;
	public int userId;
	public int imageId;
	public String createdAt;
	public String body;
	public Profile profile;

	/**
	 * Only JSONException is caught, so a null commentObject throws out of the constructor. A badly
	 * typed value stops parsing and leaves the later fields at 0 or null.
	 */
	public Comment(JSONObject commentObject) {
		try {
			if (commentObject.has("id")) {
				commentId = commentObject.getInt("id");
			}
			if (commentObject.has("user_id")) {
				userId = commentObject.getInt("user_id");
			}
			if (commentObject.has("image_id")) {
				imageId = commentObject.getInt("image_id");
			}
			if (commentObject.has("created_at")) {
				createdAt = commentObject.getString("created_at");
			}
			if (commentObject.has("body")) {
				body = commentObject.getString("body");
			}

			try {
				// A missing or non-object profile key throws here. The exception is printed,
				// profile stays null, and the fields above stay set.
				JSONObject profileObject = commentObject.getJSONObject("profile");
				profile = new Profile(profileObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException ignored) {
		}
	}

	@Override public int describeContents() { return 0; }

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.commentId);
		dest.writeInt(this.userId);
		dest.writeInt(this.imageId);
		dest.writeString(this.createdAt);
		dest.writeString(this.body);
		// profile is written last and read last in Comment(Parcel), and a null profile travels as
		// null.
		dest.writeParcelable(this.profile, flags);
	}

	public Comment(Parcel in) {
		this.commentId = in.readInt();
		this.userId = in.readInt();
		this.imageId = in.readInt();
		this.createdAt = in.readString();
		this.body = in.readString();
		this.profile = in.readParcelable(Profile.class.getClassLoader());
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel source) {return new Comment(source);}

		public Comment[] newArray(int size) {return new Comment[size];}
	};
}
