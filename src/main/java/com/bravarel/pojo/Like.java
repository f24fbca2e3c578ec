package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One like of an image: the user who liked it and that user's profile.
 */
public class Like implements Parcelable {

	public int userId;
	public Profile profile;

	/**
	 * A bad "profile" only leaves profile null; userId stays parsed.
	 */
	public Like(JSONObject likeObject) {
		try {
			if (likeObject.has("user_id")) {
				userId = likeObject.getInt("user_id");
			}

			try {
				profile = new Profile(likeObject.getJSONObject("profile"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException ignored) {
		}
	}

	@Override public int describeContents() { return 0; }

	/**
	 * The write order here must match the read order in Like(Parcel).
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.userId);
		dest.writeParcelable(this.profile, flags);
	}

	public Like(Parcel in) {
		this.userId = in.readInt();
		this.profile = in.readParcelable(Profile.class.getClassLoader());
	}

	public static final Parcelable.Creator<Like> CREATOR = new Parcelable.Creator<Like>() {
		public Like createFromParcel(Parcel source) {return new Like(source);}

		public Like[] newArray(int size) {return new Like[size];}
	};
}
