/*
 * Base type for news feed entries. Its JSON constructor fills the shared fields, and
 * newsActivityFromJSON reads "activity_type" first to pick which subclass to build; each subclass
 * calls this constructor before parsing its own keys. stringToActivityType turns the server string
 * into a NewsActivityType and falls back to NewsActivityTypeNone. Parcel support writes the base
 * fields first and subclasses append their own after calling super, so their Parcel constructors
 * must call super(in) before reading their extra fields.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity implements Parcelable {
    public NewsActivityType activityType;
    public User user;
    /**
     * Neither constructor leaves images null. It holds the parsed images, and the comment subclass
     * may append one more after this constructor runs.
     */
    public ArrayList<Image> images;
    /**
     * Read from "total_images" separately from the images array; the image-upload and image-like
     * texts use it for the photo count.
     */
    public int totalImages;
    public String createdAt;

    public NewsActivity(Parcel in) {
        this.activityType = in.readParcelable(NewsActivityType.class.getClassLoader());
        this.user = in.readParcelable(User.class.getClassLoader());

        // The field is always null at this point because nothing has assigned it yet, so a fresh
        // list is made; readList adds into the list passed to it, so one must exist first.
        if (this.images == null) {
            this.images = new ArrayList<Image>();
        }
        in.readList(this.images, Image.class.getClassLoader());

        this.totalImages = in.readInt();
        this.createdAt = in.readString();
    }

    /**
     * Each key is read in its own try, so one bad value only skips that field; e.g. a non-numeric
     * "total_images" leaves totalImages at zero while createdAt is still read.
     */
    public NewsActivity(JSONObject jsonData) {
        if (jsonData.has("activity_type")) {
            try {
                activityType = NewsActivity.stringToActivityType(jsonData.getString("activity_type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonData.has("user")) {
            try {
                JSONObject userJsonData = jsonData.getJSONObject("user");
                user = new User(userJsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The list is created before the key check so images is empty, not null, when "images" is
        // missing; a bad entry stops the loop but keeps the images parsed before it.
        images = new ArrayList<Image>();
        if (jsonData.has("images")) {
            try {
                JSONArray imagesJson = jsonData.getJSONArray("images");
                for (int index = 0; index < imagesJson.length(); index++) {
                    JSONObject imageJsonData = imagesJson.getJSONObject(index);
                    Image image = new Image(imageJsonData);
                    images.add(image);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonData.has("total_images")) {
            try {
                totalImages = jsonData.getInt("total_images");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonData.has("created_at")) {
            try {
                createdAt = jsonData.getString("created_at");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when activity_type is missing, unreadable, or maps to NewsActivityTypeNone, so
     * callers must check the result.
     */
    public static NewsActivity newsActivityFromJSON(JSONObject jsonData) {
        NewsActivity newsActivity = null;

        NewsActivityType activityType = null;
        if (jsonData.has("activity_type")) {
            try {
                activityType = NewsActivity.stringToActivityType(jsonData.getString("activity_type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The type is parsed here and again inside the chosen subclass's constructor, through the
        // base constructor, which stores it in activityType.
        if (activityType != null) {
            switch (activityType) {
                case NewsActivityTypeImageUpload:
                    newsActivity = new NewsImageUploadActivity(jsonData);
                    break;
                case NewsActivityTypeImageLike:
                    newsActivity = new NewsImageLikeActivity(jsonData);
                    break;
                case NewsActivityTypeImageComment:
                    newsActivity = new NewsImageCommentActivity(jsonData);
                    break;
                case NewsActivityTypeFollower:
                    newsActivity = new NewsFollowerActivity(jsonData);
                    break;
                case NewsActivityTypeFollowing:
                    newsActivity = new NewsFollowingActivity(jsonData);
                    break;
                case NewsActivityTypeYourImageLike:
                    newsActivity = new NewsYourImageLikeActivity(jsonData);
                    break;
                case NewsActivityTypeYourImageComment:
                    newsActivity = new NewsYourImageCommentActivity(jsonData);
                    break;
                case NewsActivityTypeYourFollower:
                    newsActivity = new NewsYourFollowerActivity(jsonData);
                    break;
                case NewActivityTypeUserTagging:
                    newsActivity = new NewsYourUserTaggingActivity(jsonData);
                    break;

                default:
                    break;
            }
        }

        return newsActivity;
    }

    /**
     * Matching is exact and case-sensitive; e.g. "image_like" gives NewsActivityTypeImageLike,
     * while "Image_Like", null, "" or any unlisted value gives NewsActivityTypeNone.
     */
    public static NewsActivityType stringToActivityType(String string) {
        NewsActivityType type = NewsActivityType.NewsActivityTypeNone;
        if (string == null || string.isEmpty()) {
            return type;
        }

        if (string.equals("image_upload")) {
            type = NewsActivityType.NewsActivityTypeImageUpload;
        }
        else if (string.equals("image_like")) {
            type = NewsActivityType.NewsActivityTypeImageLike;
        }
        else if (string.equals("image_comment")) {
            type = NewsActivityType.NewsActivityTypeImageComment;
        }
        else if (string.equals("follower")) {
            type = NewsActivityType.NewsActivityTypeFollower;
        }
        else if (string.equals("following")) {
            type = NewsActivityType.NewsActivityTypeFollowing;
        }
        else if (string.equals("your_image_like")) {
            type = NewsActivityType.NewsActivityTypeYourImageLike;
        }
        else if (string.equals("your_image_comment")) {
            type = NewsActivityType.NewsActivityTypeYourImageComment;
        }
        else if (string.equals("your_follower")) {
            type = NewsActivityType.NewsActivityTypeYourFollower;
        }
        else if (string.equals("your_user_tagging")) {
            type = NewsActivityType.NewActivityTypeUserTagging;
        }

        return type;
    }

    // -----------------------
    // Parcelable
    // -----------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract for the Parcel constructor above; subclasses write their
        // extra fields after this call returns.
        dest.writeParcelable(this.activityType, flags);
        dest.writeParcelable(this.user, flags);

        dest.writeList(images);
        dest.writeInt(this.totalImages);
        dest.writeString(this.createdAt);
    }

    public static final Creator<NewsActivity> CREATOR = new Creator<NewsActivity>() {
        @Override
        public NewsActivity createFromParcel(Parcel source) {
            return new NewsActivity(source);
        }

        @Override
        public NewsActivity[] newArray(int size) {
            return new NewsActivity[size];
        }
    };
}
