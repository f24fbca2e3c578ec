/*
 * Feed entry for a "following" activity: it keeps one follower user and the list of users they
 * follow, and renders them as one line of text. The JSON constructor lets the base parse first,
 * then reads "follower" and "followings". "follower" is also parsed a second time into the
 * inherited user, so follower and user hold separate User objects built from the same data. The
 * parcel layout appends follower and then followings after the base fields.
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

public class NewsFollowingActivity extends NewsActivity {
    public User follower;
    public ArrayList<User> followings;

    public NewsFollowingActivity(Parcel in) {
        // super(in) must run first because the base fields lead the parcel, in the order
        // writeToParcel writes them.
        super(in);
        this.follower = in.readParcelable(User.class.getClassLoader());
        if (this.followings == null) {
            this.followings = new ArrayList<User>();
        }
        in.readList(this.followings, User.class.getClassLoader());
    }

    /**
     * Exceptions are swallowed per block, so a malformed key leaves follower null or followings
     * empty or cut short without failing construction.
     */
    public NewsFollowingActivity(JSONObject jsonData) {
        super(jsonData);

        try {
            if (jsonData.has("follower")) {
                JSONObject userJsonData = jsonData.getJSONObject("follower");
                follower = new User(userJsonData);
            }
        }
        catch (Exception e) {

        }

        followings = new ArrayList<User>();
        try {
            if (jsonData.has("followings")) {
                JSONArray usersJson = jsonData.getJSONArray("followings");
                for (int index = 0; index < usersJson.length(); index++) {
                    JSONObject userJsonData = usersJson.getJSONObject(index);
                    User user = new User(userJsonData);
                    followings.add(user);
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
        dest.writeParcelable(this.follower, flags);
        dest.writeList(this.followings);
    }

    public static final Creator<NewsFollowingActivity> CREATOR = new Creator<NewsFollowingActivity>() {
        @Override
        public NewsFollowingActivity createFromParcel(Parcel source) {
            return new NewsFollowingActivity(source);
        }

        @Override
        public NewsFollowingActivity[] newArray(int size) {
            return new NewsFollowingActivity[size];
        }
    };

    /**
     * Prefixes each username with "@". Only a null followings list yields null, and neither
     * constructor leaves it null.
     */
    public ArrayList<String> getFollowingsNames() {
        if (followings == null) {
            return null;
        }

        ArrayList<String> followerNames = new ArrayList<String>();
        for (User user : followings) {
            followerNames.add("@" + user.username);
        }

        return followerNames;
    }

    public SpannableStringBuilder getText(final ClickableStringPartListener sListener) {
        SpannableStringBuilder builder = null;
        ArrayList<String> followings = getFollowingsNames();

        if (followings != null) {
            String[] followersArray = followings.toArray(new String[followings.size()]);
            String namesString = TextUtils.join(", ", followersArray);
            String text = String.format("@%s is following %s", follower.username, namesString);
            builder = Utils.parseLinks(null, text, true, null, sListener, "users");
        }

        return builder;
    }

}
