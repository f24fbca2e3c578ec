/*
 * Feed entry for a comment on an image: the base fields plus one Comment, with the commented image
 * added to the inherited images list. It builds one line naming the commenter and, separately, the
 * comment body, both through Utils.parseLinks.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.text.SpannableStringBuilder;

import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.utils.Utils;

import org.json.JSONObject;

public class NewsImageCommentActivity extends NewsActivity {
    public Comment comment;

    public NewsImageCommentActivity(Parcel in) {
        super(in);
        // Read after the base fields, matching writeToParcel's order; the extra image is already
        // inside the parcelled images list.
        this.comment = in.readParcelable(Comment.class.getClassLoader());
    }

    public NewsImageCommentActivity(JSONObject jsonData) {
        super(jsonData);

        if (jsonData.has("comment")) {
            try {
                JSONObject commentJsonData = jsonData.getJSONObject("comment");
                comment = new Comment(commentJsonData);
            }
            catch (Exception e) {

            }
        }

        // The single "image" object is appended after any images the base parsed from "images", so
        // the list can hold both.
        if (jsonData.has("image")) {
            try {
                JSONObject imageJsonData = jsonData.getJSONObject("image");
                Image image = new Image(imageJsonData);
                images.add(image);
            }
            catch (Exception e) {

            }
        }
    }

    // -----------------------
    // Parcelable
    // -----------------------

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.comment, flags);
    }

    public static final Creator<NewsImageCommentActivity> CREATOR = new Creator<NewsImageCommentActivity>() {
        @Override
        public NewsImageCommentActivity createFromParcel(Parcel source) {
            return new NewsImageCommentActivity(source);
        }

        @Override
        public NewsImageCommentActivity[] newArray(int size) {
            return new NewsImageCommentActivity[size];
        }
    };

    public SpannableStringBuilder getText(final ClickableStringPartListener sListener) {
        // Takes the username from the comment's profile, not from the base user, giving "@x added
        // a comment".
        String text = String.format("@%s added a comment", comment.profile.username);
        return Utils.parseLinks(null, text, true, null, sListener, "users");
    }

    /**
     * Returns the spanned comment text with links linked
     */
    public SpannableStringBuilder getCommentText(final ClickableStringPartListener sListener) {
        // Passes "both" rather than "users" as the last argument to parseLinks, unlike the other
        // texts in these classes.
        return Utils.parseLinks(null, comment.body, true, null, sListener, "both");
    }
}
