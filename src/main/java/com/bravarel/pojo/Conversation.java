/*
 * Holds one message thread between a sender and a recipient, with unread counts for each side, the
 * companion's profile and the last message. It is parsed from server JSON and passed between
 * Android components as a Parcelable. parse can fill an instance from either the JSON constructor
 * or the empty one. The parcel write and read share one field order.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Conversation implements Parcelable {
	public int id;
	public int recipientId;
	public int recipientUnreadCount;
	public int senderId;
	public int senderUnreadCount;
	public Message lastMessage;
	public String createdAt;
	public String updatedAt;
	public Profile companionProfile;
	public String guid;

	public Conversation(JSONObject messagesObj) {
		parse(messagesObj);
	}

	/**
	 * Leaves every field at 0 or null until parse is called.
	 */
	public Conversation() {

	}

	/**
	 * Only keys present in messagesObj are assigned, so calling parse again on a filled instance
	 * overwrites those keys and keeps the rest. A JSONException from any scalar key ends parsing
	 * and also skips the profile and message blocks below.
	 */
	public void parse(JSONObject messagesObj) {
		try {
			if (messagesObj.has("id"))
				id = messagesObj.getInt("id");

			if (messagesObj.has("recipient_id"))
				recipientId = messagesObj.getInt("recipient_id");

			if (messagesObj.has("recipient_unread_count"))
				recipientUnreadCount = messagesObj.getInt("recipient_unread_count");

			if (messagesObj.has("sender_id"))
				senderId = messagesObj.getInt("sender_id");

			if (messagesObj.has("sender_unread_count"))
				senderUnreadCount = messagesObj.getInt("sender_unread_count");

			if (messagesObj.has("created_at"))
				createdAt = messagesObj.getString("created_at");

			if (messagesObj.has("updated_at"))
				updatedAt = messagesObj.getString("updated_at");

			if (messagesObj.has("guid"))
				guid = messagesObj.getString("guid");

			//companion_profile
			try {
				// isNull covers both a missing key and JSON null. A non-object value throws and is
				// printed, and parsing still goes on to last_message.
				if (!messagesObj.isNull("companion_profile")) {
					JSONObject companionProfileObj = messagesObj.getJSONObject("companion_profile");

					if (companionProfileObj != null)
						companionProfile = new Profile(companionProfileObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			//last_message
			try {
				if (!messagesObj.isNull("last_message")) {
					JSONObject lastMessageObject = messagesObj.getJSONObject("last_message");
					if (lastMessageObject != null)
						lastMessage = new Message(lastMessageObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException ignored) {
		}
	}

	@Override public int describeContents() { return 0; }

	/**
	 * This order differs from the field declaration order, and Conversation(Parcel) must read in
	 * exactly this sequence, with guid last.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.recipientId);
		dest.writeInt(this.recipientUnreadCount);
		dest.writeInt(this.senderId);
		dest.writeInt(this.senderUnreadCount);
		dest.writeString(this.createdAt);
		dest.writeString(this.updatedAt);
		dest.writeParcelable(this.companionProfile, flags);
		dest.writeParcelable(this.lastMessage, flags);
		dest.writeString(this.guid);
	}

	public Conversation(Parcel in) {
		this.id = in.readInt();
		this.recipientId = in.readInt();
		this.recipientUnreadCount = in.readInt();
		this.senderId = in.readInt();
		this.senderUnreadCount = in.readInt();
		this.createdAt = in.readString();
		this.updatedAt = in.readString();
		this.companionProfile = in.readParcelable(Profile.class.getClassLoader());
		this.lastMessage = in.readParcelable(Message.class.getClassLoader());
		this.guid = in.readString();
	}

	public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {
		public Conversation createFromParcel(Parcel source) {return new Conversation(source);}

		public Conversation[] newArray(int size) {return new Conversation[size];}
	};
}
