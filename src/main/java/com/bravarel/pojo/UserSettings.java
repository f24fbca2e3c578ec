/*
 * Holds per-account notification and default-sharing preferences, parsed from the "user_settings"
 * JSON object or rebuilt from a Parcel. Keys missing from the JSON leave their flags false and the
 * id 0. The Parcel constructor and writeToParcel mirror each other field by field, so their orders
 * must stay in step.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSettings implements Parcelable{
    public int userId;
    public boolean notifyEmailNewComment;
    public boolean notifyEmailLike;
    public boolean notifyEmailNewFollower;
    public boolean notifyEmailFriendRequests;
    /**
     * Push-notification preferences; the field names say Apn, but the JSON keys they come from use
     * the notify_push_ prefix.
     */
    public boolean notifyApnNewComment;
    public boolean notifyApnLike;
    public boolean notifyApnNewFollower;
    public boolean notifyApnFriendRequests;
    public boolean notifyApnNewMessage;
    /**
     * Default on/off state for sharing to each external network.
     */
    public boolean defaultShareViaFacebook;
    public boolean defaultShareViaTwitter;
    public boolean defaultShareViaTumblr;


    /**
     * The id and notification keys need values of the right type: a non-boolean value there throws
     * JSONException to the caller, and User catches it, leaving its userSettings null.
     */
    public UserSettings(JSONObject dataJson) throws JSONException{
        if(dataJson.has("user_id"))
            userId = dataJson.getInt("user_id");
        if(dataJson.has("notify_email_new_comment"))
            notifyEmailNewComment = dataJson.getBoolean("notify_email_new_comment");
        if(dataJson.has("notify_email_like"))
            notifyEmailLike = dataJson.getBoolean("notify_email_like");
        if(dataJson.has("notify_email_new_follower"))
            notifyEmailNewFollower = dataJson.getBoolean("notify_email_new_follower");
        if(dataJson.has("notify_email_friend_requests"))
            notifyEmailFriendRequests = dataJson.getBoolean("notify_email_friend_requests");
        if(dataJson.has("notify_push_new_message"))
            notifyApnNewMessage = dataJson.getBoolean("notify_push_new_message");
        if(dataJson.has("notify_push_new_comment"))
            notifyApnNewComment = dataJson.getBoolean("notify_push_new_comment");
        if(dataJson.has("notify_push_like"))
            notifyApnLike = dataJson.getBoolean("notify_push_like");
        if(dataJson.has("notify_push_new_follower"))
            notifyApnNewFollower = dataJson.getBoolean("notify_push_new_follower");
        if(dataJson.has("notify_push_friend_requests"))
            notifyApnFriendRequests = dataJson.getBoolean("notify_push_friend_requests");
        // The share defaults swallow any exception, so a value that is not a boolean, such as a
        // JSON null, just leaves the flag false instead of failing the whole object.
        if(dataJson.has("default_share_via_facebook"))
            try {
                defaultShareViaFacebook = dataJson.getBoolean("default_share_via_facebook");
            }catch (Exception ex){
            }
        if(dataJson.has("default_share_via_twitter"))
            try {
                defaultShareViaTwitter = dataJson.getBoolean("default_share_via_twitter");
            }catch (Exception ex){
            }
        if(dataJson.has("default_share_via_tumblr"))
            try {
                defaultShareViaTumblr = dataJson.getBoolean("default_share_via_tumblr");
            }catch (Exception ex){
            }
    }

    /**
     * Used by User when the JSON has no settings object, giving every flag false and userId 0.
     */
    public UserSettings(){
        //Empty constructor
    }

    /**
     * Lets Android rebuild UserSettings through the Parcel constructor, including when User reads
     * it as a nested parcelable.
     */
    public static final Parcelable.Creator<UserSettings> CREATOR = new Parcelable.Creator<UserSettings>() {

        @Override
        public UserSettings createFromParcel(Parcel in) {
            return new UserSettings(in);
        }

        @Override
        public UserSettings[] newArray(int size) {
            return new UserSettings[size];
        }
    };

    /**
     * Reads thirteen values in the same order writeToParcel writes them: the id as an int, then
     * twelve flags as bytes, where 1 means true.
     */
    public UserSettings(Parcel in){
        this.userId = in.readInt();
        this.notifyEmailNewComment = in.readByte() == 1;
        this.notifyEmailLike = in.readByte() == 1;
        this.notifyEmailNewFollower = in.readByte() == 1;
        this.notifyEmailFriendRequests = in.readByte() == 1;
        this.notifyApnNewComment = in.readByte() == 1;
        this.notifyApnLike = in.readByte() == 1;
        this.notifyApnNewFollower = in.readByte() == 1;
        this.notifyApnFriendRequests = in.readByte() == 1;
        this.notifyApnNewMessage = in.readByte() == 1;
        this.defaultShareViaFacebook = in.readByte() == 1;
        this.defaultShareViaTwitter = in.readByte() == 1;
        this.defaultShareViaTumblr = in.readByte() == 1;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Changing the order here without the same change in the Parcel constructor makes every later
     * flag read the wrong byte.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeByte((byte) (this.notifyEmailNewComment ? 1 : 0));
        dest.writeByte((byte) (this.notifyEmailLike ? 1 : 0));
        dest.writeByte((byte) (this.notifyEmailNewFollower ? 1 : 0));
        dest.writeByte((byte) (this.notifyEmailFriendRequests ? 1 : 0));
        dest.writeByte((byte) (this.notifyApnNewComment ? 1 : 0));
        dest.writeByte((byte) (this.notifyApnLike ? 1 : 0));
        dest.writeByte((byte) (this.notifyApnNewFollower ? 1 : 0));
        dest.writeByte((byte) (this.notifyApnFriendRequests ? 1 : 0));
        dest.writeByte((byte) (this.notifyApnNewMessage ? 1 : 0));
        dest.writeByte((byte) (this.defaultShareViaFacebook ? 1 : 0));
        dest.writeByte((byte) (this.defaultShareViaTwitter ? 1 : 0));
        dest.writeByte((byte) (this.defaultShareViaTumblr ? 1 : 0));
    }
}
