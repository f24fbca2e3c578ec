/*
 * Holds one message of a conversation, filled either from a JSON object through parse or from a
 * Parcel through the Parcelable constructor. writeToParcel writes the fields back in the same
 * order that constructor reads them. parse only sets fields whose keys are present, so missing
 * keys leave the ints at zero and the strings and profile at null. isMain compares userId with
 * BravaRelApplication.currentUser to tell whether the current user posted the message.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravarel.app.BravaRelApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable {
    public int id;
    public int userId;
    public int conversationId;
    public String body;
    public String createdAt;
    public String updatedAt;
    public Profile profile;

    public Message(JSONObject jsonData) {
        parse(jsonData);
    }

    public Message() {

    }

    /**
     * A JSONException from any typed getter ends the parse silently and leaves the later fields
     * unset; e.g. a non-numeric "user_id" stops before conversation_id and everything after it.
     */
    public void parse(JSONObject jsonData) {
        try {
            if (jsonData.has("id")) {
                this.id = jsonData.getInt("id");
            }

            if (jsonData.has("user_id")) {
                this.userId = jsonData.getInt("user_id");
            }

            if (jsonData.has("conversation_id")) {
                this.conversationId = jsonData.getInt("conversation_id");
            }

            if (jsonData.has("body")) {
                this.body = jsonData.getString("body");
            }

            if (jsonData.has("created_at")) {
                this.createdAt = jsonData.getString("created_at");
            }

            if (jsonData.has("updated_at")) {
                this.updatedAt = jsonData.getString("updated_at");
            }

            // parse profile
            try {
                // isNull is true both when "profile" is absent and when it holds JSON null, so
                // either case leaves profile null. A failure while parsing the profile is caught
                // here, so it does not reach the outer handler.
                if (!jsonData.isNull("profile")) {
                    JSONObject profileJsonData = jsonData.getJSONObject("profile");
                    if (profileJsonData != null) {

                        this.profile = new Profile(profileJsonData);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {

        }
    }

    // -----------------------
    // Parcelable
    // -----------------------

    public Message(Parcel in) {
        // Reads must follow the exact order writeToParcel writes: three ints, then three strings,
        // then the nested Profile.
        this.id = in.readInt();
        this.userId = in.readInt();
        this.conversationId = in.readInt();
        this.body = in.readString();
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.profile = in.readParcelable(Profile.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.userId);
        dest.writeInt(this.conversationId);
        dest.writeString(this.body);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        dest.writeParcelable(this.profile, flags);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Returns whether the message was posted by the current user
     */
    public boolean isMain() {
        // A userId of zero, as left when "user_id" was missing, never counts as the current
        // user's, and a null currentUser also yields false.
        if (userId > 0 && BravaRelApplication.currentUser != null) {
            if (BravaRelApplication.currentUser.userId == userId) {
                return true;
            }
        }

        return false;
    }
}
