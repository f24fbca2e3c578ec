/*
 * Feed entry telling the current user who followed them: the base fields plus a list of followers,
 * shown as one line ending in "following you". The JSON constructor lets the base parse, then
 * fills followers from "followers" and replaces the base user with "follower" when present. The
 * parcel data is the base layout followed by the followers list.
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

public class NewsYourFollowerActivity extends NewsActivity {
    public ArrayList<User> followers;

    public NewsYourFollowerActivity(Parcel in) {
        super(in);
        // followers is always null at this point, so a list is created for readList to add into,
        // after the base fields have been read.
        if (this.followers == null) {
            this.followers = new ArrayList<User>();
        }
        in.readList(this.followers, User.class.getClassLoader());
    }

    public NewsYourFollowerActivity(JSONObject jsonData) {
        super(jsonData);
        // Set before the key check so followers is empty, not null, when "followers" is missing; a
        // bad entry swallows the exception and keeps the users parsed before it.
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
        dest.writeList(this.followers);
    }

    public static final Creator<NewsYourFollowerActivity> CREATOR = new Creator<NewsYourFollowerActivity>() {
        @Override
        public NewsYourFollowerActivity createFromParcel(Parcel source) {
            return new NewsYourFollowerActivity(source);
        }

        @Override
        public NewsYourFollowerActivity[] newArray(int size) {
            return new NewsYourFollowerActivity[size];
        }
    };

    /**
     * Returns the usernames with "@" prepended, and null only for a null followers list.
     */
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
            // The verb follows the list size: ["@a", "@b"] gives "@a, @b are following you", one
            // name gives "@a is following you", and an empty list gives " is following you".
            String text = String.format("%s %s following you", namesString, followers.size() > 1 ? "are" : "is");
            builder = Utils.parseLinks(null, text, true, null, sListener, "users");
        }

        return builder;
    }
}
