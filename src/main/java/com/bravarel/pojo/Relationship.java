/*
 * Models a follow relationship between two users, with the follower's profile and a flag for an
 * approval that is under way. It is built from JSON or restored from a Parcel. The Parcel
 * constructor reads the fields in the same order writeToParcel writes them.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Relationship implements Parcelable {
	public int relationshipId;
	public int followerId;
	public int followedId;
	public String state;
	public Profile followerProfile;
	public boolean isApproveInProcess = false;
	
	public Relationship(JSONObject data) {
		// The outer catch is silent: a wrongly typed scalar stops parsing there and leaves the
		// remaining fields and the profile unset.
		try {
			if (data.has("id"))
				relationshipId = data.getInt("id");
			if (data.has("follower_id"))
				followerId = data.getInt("follower_id");
			if (data.has("followed_id"))
				followedId = data.getInt("followed_id");
			if (data.has("state"))
				state = data.getString("state");
			
			try {
				// A missing or bad "follower_profile" throws here, is logged, and leaves
				// followerProfile null.
				JSONObject profileData = data.getJSONObject("follower_profile");
				followerProfile = new Profile(profileData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {}
	}
	
	public Relationship(Parcel in) {
		relationshipId = in.readInt();
		followerId = in.readInt();
		followedId = in.readInt();
		state = in.readString();
		followerProfile = in.readParcelable(Profile.class.getClassLoader());
		// isApproveInProcess never comes from JSON and starts false; only the parcel carries a
		// changed value across.
		isApproveInProcess = in.readByte() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(relationshipId);
		dest.writeInt(followerId);
		dest.writeInt(followedId);
		dest.writeString(state);
		dest.writeParcelable(followerProfile, flags);
		dest.writeByte((byte) (isApproveInProcess ? 1 : 0));
	}
	
    public static final Parcelable.Creator<Relationship> CREATOR = new Parcelable.Creator<Relationship>() {
        @Override
        public Relationship createFromParcel(Parcel in) {
            return new Relationship(in);
        }

        @Override
        public Relationship[] newArray(int size) {
            return new Relationship[size];
        }
    };
}
