/*
 * Feed entry for a "follower" activity. Besides the base fields it holds one following user and a
 * list of followers, and it builds a line of text naming them. The JSON constructor lets the base
 * parse first, then reads "following", "followers" and "follower", the last of which replaces the
 * base user. The parcel data extends the base layout with the following user and then the
 * followers list.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFollowerActivity extends NewsActivity {
    public User following;
    public ArrayList<User> followers;

    public NewsFollowerActivity(Parcel in) {
        super(in);
        // Read after super(in) so that the base fields come first, matching writeToParcel.
        this.following = in.readParcelable(User.class.getClassLoader());
        if (this.followers == null) {
            this.followers = new ArrayList<User>();
        }
        in.readList(this.followers, User.class.getClassLoader());
    }

    /**
     * Each block swallows any exception, so a bad key only leaves that field at its default:
     * following null, followers empty or partly filled, user as the base parsed it.
     */
    public NewsFollowerActivity(JSONObject jsonData) {
        super(jsonData);

        try {
            if (jsonData.has("following")) {
                JSONObject userJsonData = jsonData.getJSONObject("following");
                following = new User(userJsonData);
            }
        }
        catch (Exception e) {

        }

        followers = new ArrayList<User>();
        try {
            if (jsonData.has("followers")) {
                JSONArray usersJson = jsonData.getJSONArray("followers");
                for (int index = 0; index < usersJson.length(); index++) {
                    JSONObject userJsonData = usersJson.getJSONObject(index);
                    User user = new User(userJsonData);
                    followers.add(user);
                }
            }
        }
        catch (Exception e) {

        }

        // Whenever a "follower" object is present, this overwrites the user the base constructor
        // set from "user".
        try {
            if (jsonData.has("follower")) {
                JSONObject userJsonData = jsonData.getJSONObject("follower");
                this.user = new User(userJsonData);
            }
        }
        catch (Exception e) {

        }
    }

    // -----------------------
    // Parcelable
    // -----------------------

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.following, flags);
        dest.writeList(this.followers);
    }

    public static final Creator<NewsFollowerActivity> CREATOR = new Creator<NewsFollowerActivity>() {
        @Override
        public NewsFollowerActivity createFromParcel(Parcel source) {
            return new NewsFollowerActivity(source);
        }

        @Override
        public NewsFollowerActivity[] newArray(int size) {
            return new NewsFollowerActivity[size];
        }
    };

    public ArrayList<String> getFollowerNames() {
        if (followers == null) {
            return null;
        }

        ArrayList<String> followerNames = new ArrayList<String>();
        for (User user : followers) {
            followerNames.add("@" + user.username);
        }

        return followerNames;
    }

    public SpannableStringBuilder getText(final ClickableStringPartListener sListener) {
        SpannableStringBuilder builder = null;
        ArrayList<String> followers = getFollowerNames();

        if (followers != null) {
            String[] followersArray = followers.toArray(new String[followers.size()]);
            String namesString = TextUtils.join(", ", followersArray);
            String s = "is";
            String text = String.format("@%s %s following %s", following.username, s, namesString);
            builder = Utils.parseLinks(null, text, true, null, sListener, "users");
        }

        return builder;
    }

}
