/*
 * Feed entry for an image upload. It adds no fields, so its parsing and parcelling are the base's,
 * and getText builds the upload line.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.text.SpannableStringBuilder;

import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.utils.Utils;

import org.json.JSONObject;

public class NewsImageUploadActivity extends NewsActivity {
    public NewsImageUploadActivity(Parcel in) {
        super(in);
    }

    public NewsImageUploadActivity(JSONObject jsonData) {
        super(jsonData);
    }

    // -----------------------
    // Parcelable
    // -----------------------

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // No extra fields, so the parcel holds exactly the base layout that super(in) reads back.
        super.writeToParcel(dest, flags);
    }

    public static final Creator<NewsImageUploadActivity> CREATOR = new Creator<NewsImageUploadActivity>() {
        @Override
        public NewsImageUploadActivity createFromParcel(Parcel source) {
            return new NewsImageUploadActivity(source);
        }

        @Override
        public NewsImageUploadActivity[] newArray(int size) {
            return new NewsImageUploadActivity[size];
        }
    };

    public SpannableStringBuilder getText(final ClickableStringPartListener sListener) {
        String photosString = "a photo";
        if (totalImages > 1) {
            photosString = String.format("%d photos", totalImages);
        }

        String text = String.format("@%s added %s", user.username, photosString);
        return Utils.parseLinks(null, text, true, null, sListener, "users");
    }
}
