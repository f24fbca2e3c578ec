/*
 * Holds one account's data, built either from a server JSON object or from an Android Parcel, and
 * writes itself back to a Parcel so it can pass between components. The JSON constructor copies
 * each key only when it is present, builds nested Profile and UserSettings objects, and turns id
 * arrays into integer lists. The Parcel constructor and writeToParcel must keep the same field
 * order. The relationship helpers compare ids against the application-wide static current user, so
 * their answers depend on that field having been set.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bravarel.app.BravaRelApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable{
    public int unreadEventsCount;
    public Profile profile;
    public UserSettings userSettings;
    public int userId;
    public boolean fullLoaded;
    public String username;
    public String email;
    public boolean isPrivate;
    public boolean hasPasswordAccount;
    public boolean hasFacebookAccount;
    public boolean hasTwitterAccount;
    public boolean hasTumblrAccount;
    /**
     * Counts of unread push notifications by kind; they start at 0 and keep that value when the
     * JSON omits the key.
     */
    public int unreadApnLikes=0;
    public int unreadApnComments=0;
    public int unreadApnRelationships=0;
    public String fullURL;
    public boolean proUser;
    public boolean isVerified;
    public int imagesCount;
    public int likesCount;
    public int followingsCount;
    public int followersCount;
    public int pendingFollowersCount;
    public int unreadMessages;
    public int albumsCount;

    /**
     * Ids of accounts this user follows and ids with a pending follow request; isNeedFollow and
     * isFollower look values up in these lists, and both constructors always create them.
     */
    public List<Integer> followingIds;
    public List<Integer> requestedIds;
    public List<Integer> promotedImageIds;

    /**
     * Client-side state flags; the Parcel carries both, while the JSON constructor leaves them
     * false.
     */
    public boolean isBlockedByCurrentUser=false;
    public boolean isFollowInProcess=false;

    public List<String> availableFilters ;

    /**
     * Carried only through the Parcel; the JSON constructor never sets it.
     */
    public String tempAvatarPath;

    @Override
    public String toString() {
        return String.format("[%s, %s]", username, email);
    }

    /**
     * Every key is optional: a missing key leaves the field at its Java default or its
     * initializer, so a partial server object yields a partly filled User. A scalar of the wrong
     * type throws JSONException out of the constructor, whereas the nested sections further down
     * catch their own errors.
     */
    public User(JSONObject dataJson) throws JSONException{
        if(dataJson.has("id"))
            userId = dataJson.getInt("id");
        if(dataJson.has("full"))
            fullLoaded = dataJson.getBoolean("full");
        if(dataJson.has("username"))
            username = dataJson.getString("username");
        if(dataJson.has("email"))
            email = dataJson.getString("email");
        if(dataJson.has("is_private"))
            isPrivate = dataJson.getBoolean("is_private");
        // The server keys end in a question mark, so the literal must include it to match.
        if(dataJson.has("has_password_account?"))
            hasPasswordAccount = dataJson.getBoolean("has_password_account?");
        if(dataJson.has("has_facebook_account?"))
            hasFacebookAccount = dataJson.getBoolean("has_facebook_account?");
        if(dataJson.has("has_twitter_account?"))
            hasTwitterAccount = dataJson.getBoolean("has_twitter_account?");
        if(dataJson.has("has_tumblr_account?"))
            hasTumblrAccount = dataJson.getBoolean("has_tumblr_account?");
        if(dataJson.has("unread_apn_likes"))
            unreadApnLikes = dataJson.getInt("unread_apn_likes");
        if(dataJson.has("unread_apn_comments"))
            unreadApnComments = dataJson.getInt("unread_apn_comments");
        if(dataJson.has("unread_apn_relationships"))
            unreadApnRelationships = dataJson.getInt("unread_apn_relationships");
        if(dataJson.has("pro_user?"))
            proUser = dataJson.getBoolean("pro_user?");
        if(dataJson.has("is_verified"))
            isVerified = dataJson.getBoolean("is_verified");
        if(dataJson.has("images_count"))
            imagesCount = dataJson.getInt("images_count");
        if(dataJson.has("likes_count"))
            likesCount = dataJson.getInt("likes_count");
        if(dataJson.has("followings_count"))
            followingsCount = dataJson.getInt("followings_count");
        if(dataJson.has("followers_count"))
            followersCount = dataJson.getInt("followers_count");
        if(dataJson.has("pending_followers_count")){
            pendingFollowersCount = dataJson.getInt("pending_followers_count");
        }
        // Side effect on shared state: a server count of zero also clears the message count held
        // by the application's notification receiver, so just parsing a User can reset that
        // counter.
        if(dataJson.has("unread_apn_messages")){
            unreadMessages = dataJson.getInt("unread_apn_messages");
            if(unreadMessages==0){
                BravaRelApplication.notificationReceiver.messageCount = 0;
            }
        }
        if(dataJson.has("albums_count")){
            albumsCount = dataJson.getInt("albums_count");
        }

        // If "profile" is present but is not an object, the exception is only printed and profile
        // stays null; when the key is absent, an empty Profile is made instead.
        try {
            if(dataJson.has("profile")){
                JSONObject profileData = dataJson.getJSONObject("profile");
                this.profile = new Profile(profileData);
            }else{
                this.profile = new Profile();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same handling as profile: absent gives empty settings, while a malformed object or a
        // wrongly typed setting leaves userSettings null.
        try {
            if(dataJson.has("user_settings")){
                JSONObject userSettingsData = dataJson.getJSONObject("user_settings");
                this.userSettings = new UserSettings(userSettingsData);
            }else{
                this.userSettings = new UserSettings();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The list is created before any parsing, so it is never null even if the array is
            // malformed; entries added before an exception are kept.
            followingIds = new ArrayList<Integer>();
            if(dataJson.has("following_ids")){
                JSONArray followingIdsData = dataJson.getJSONArray("following_ids");

                if(followingIdsData != null && followingIdsData.length() > 0){

                    for(int i=0; i<followingIdsData.length(); i++){
                        // getString also renders numeric entries as text, so both 12 and "12"
                        // become the Integer 12; an empty string is stored as 0, e.g. ["12", ""]
                        // gives [12, 0].
                        String followingIdData = followingIdsData.getString(i);
                        int Id = 0;
                        if(!TextUtils.isEmpty(followingIdData)){
                            Id = Integer.valueOf(followingIdData);
                        }
                        followingIds.add(Id);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            // Same conversion as followingIds: blank entries become 0.
            requestedIds = new ArrayList<Integer>();
            if(dataJson.has("requested_ids")){
                JSONArray requestedIdsData = dataJson.getJSONArray("requested_ids");

                if(requestedIdsData != null && requestedIdsData.length() > 0){

                    for(int i=0; i<requestedIdsData.length(); i++){
                        String requestedIdData = requestedIdsData.getString(i);
                        int Id = 0;
                        if(!TextUtils.isEmpty(requestedIdData)){
                            Id = Integer.valueOf(requestedIdData);
                        }
                        requestedIds.add(Id);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            promotedImageIds = new ArrayList<Integer>();
            if(dataJson.has("promoted_image_ids")){
                JSONArray promotedImageIdsData = dataJson.getJSONArray("promoted_image_ids");

                if(promotedImageIdsData != null && promotedImageIdsData.length() > 0){

                    for(int i=0; i<promotedImageIdsData.length(); i++){
                        // Each entry is parsed with Integer.valueOf, e.g. "305" becomes 305.
                        String promotedImageIdData = promotedImageIdsData.getString(i);
                        promotedImageIds.add(Integer.valueOf(promotedImageIdData));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }




        try {
            // Filter names are kept as given, in server order.
            availableFilters = new ArrayList<String>();
            if(dataJson.has("available_filters")){
                JSONArray availableFiltersData = dataJson.getJSONArray("available_filters");

                if(availableFiltersData != null && availableFiltersData.length() > 0){

                    for(int i=0; i<availableFiltersData.length(); i++){
                        String availableFilter = availableFiltersData.getString(i);
                        availableFilters.add(availableFilter);

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Lets Android rebuild a User from a Parcel through the Parcel constructor, for example when
     * it travels inside an Intent or Bundle.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel data carries no keys, so
     * adding or moving a field on one side without the other shifts every later read. Booleans
     * travel as single bytes, with 1 meaning true.
     */
    public User(Parcel in){
        this.userId = in.readInt();
        this.fullLoaded = in.readByte() == 1;
        this.username = in.readString();
        this.email = in.readString();
        this.isPrivate = in.readByte() == 1;
        this.hasPasswordAccount = in.readByte() == 1;
        this.hasFacebookAccount = in.readByte() == 1;
        this.hasTwitterAccount = in.readByte() == 1;
        this.hasTumblrAccount = in.readByte() == 1;
        this.isBlockedByCurrentUser = in.readByte() == 1;

        this.unreadApnLikes = in.readInt();
        this.unreadApnComments = in.readInt();
        this.unreadApnRelationships = in.readInt();

        this.imagesCount = in.readInt();
        this.likesCount = in.readInt();
        this.followingsCount = in.readInt();
        this.followersCount = in.readInt();
        this.pendingFollowersCount = in.readInt();
        this.unreadMessages = in.readInt();

        // Nested parcelables need their class loader to be recreated; a null written on the other
        // side comes back as null.
        this.profile = in.readParcelable(Profile.class.getClassLoader());
        this.userSettings = in.readParcelable(UserSettings.class.getClassLoader());

        this.fullURL = in.readString();
        this.proUser = in.readByte() == 1;
        this.isVerified = in.readByte() == 1;

        // The three id lists are created empty first because readList fills an existing list
        // rather than returning one.
        this.availableFilters = in.createStringArrayList();
        this.followingIds = new ArrayList<Integer>();
        in.readList(this.followingIds, Integer.class.getClassLoader());

        this.requestedIds = new ArrayList<Integer>();
        in.readList(this.requestedIds, Integer.class.getClassLoader());

        this.promotedImageIds = new ArrayList<Integer>();
        in.readList(this.promotedImageIds, Integer.class.getClassLoader());

        this.isFollowInProcess = in.readByte() == 1;
        this.tempAvatarPath = in.readString();
        this.albumsCount = in.readInt();
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added to User must be written here and read at the same position in the Parcel
     * constructor. unreadEventsCount is not written, so it is 0 after a round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeByte((byte) (this.fullLoaded ? 1 : 0));
        dest.writeString(this.username);
        dest.writeString(this.email);
        dest.writeByte((byte) (this.isPrivate ? 1 : 0));
        dest.writeByte((byte) (this.hasPasswordAccount ? 1 : 0));
        dest.writeByte((byte) (this.hasFacebookAccount ? 1 : 0));
        dest.writeByte((byte) (this.hasTwitterAccount ? 1 : 0));
        dest.writeByte((byte) (this.hasTumblrAccount ? 1 : 0));
        dest.writeByte((byte) (this.isBlockedByCurrentUser ? 1 : 0));

        dest.writeInt(this.unreadApnLikes);
        dest.writeInt(this.unreadApnComments);
        dest.writeInt(this.unreadApnRelationships);

        dest.writeInt(this.imagesCount);
        dest.writeInt(this.likesCount);
        dest.writeInt(this.followingsCount);
        dest.writeInt(this.followersCount);
        dest.writeInt(this.pendingFollowersCount);
        dest.writeInt(this.unreadMessages);

        dest.writeParcelable(this.profile, flags);
        dest.writeParcelable(this.userSettings, flags);

        dest.writeString(this.fullURL);
        dest.writeByte((byte) (this.proUser ? 1 : 0));
        dest.writeByte((byte) (this.isVerified ? 1 : 0));

        dest.writeStringList(this.availableFilters);
        dest.writeList(this.followingIds);
        dest.writeList(this.requestedIds);
        dest.writeList(this.promotedImageIds);
        dest.writeByte((byte) (this.isFollowInProcess ? 1 : 0));
        dest.writeString(this.tempAvatarPath);
        dest.writeInt(this.albumsCount);
    }

    /**
     * True when this object represents the signed-in user, found by comparing ids with the
     * application's static currentUser; false when no current user is set.
     */
    public boolean isMain(){
        return BravaRelApplication.currentUser != null && BravaRelApplication.currentUser.userId == this.userId;
    }

    /**
     * True when the current user's following list contains this user's id, that is, the current
     * user follows this user; false when no current user is set.
     */
    public boolean isFollower(){
        return BravaRelApplication.currentUser != null && BravaRelApplication.currentUser.followingIds.contains(this.userId);
    }

    /**
     * True when userId is in neither this user's following list nor its pending-request list, e.g.
     * with followingIds [3] and requestedIds [7] it gives false for 3 and 7 and true for 9.
     */
    public boolean isNeedFollow(int userId){
        return !(this.followingIds.contains(userId))
                        && !(this.requestedIds.contains(userId));
    }

}
