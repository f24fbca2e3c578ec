/*
 * Feed entry for liking images. It adds no fields beyond the base, so both constructors and
 * writeToParcel only defer to NewsActivity, and getText renders the like line.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.text.SpannableStringBuilder;

import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.utils.Utils;

import org.json.JSONObject;

public class NewsImageLikeActivity extends NewsActivity {
    public NewsImageLikeActivity(Parcel in) {
        super(in);
    }

    public NewsImageLikeActivity(JSONObject jsonData) {
        super(jsonData);
    }

    // -----------------------
    // Parcelable
    // -----------------------

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nothing extra, so the parcel layout equals the base one.
        super.writeToParcel(dest, flags);
    }

    public static final Creator<NewsImageLikeActivity> CREATOR = new Creator<NewsImageLikeActivity>() {
        @Override
        public NewsImageLikeActivity createFromParcel(Parcel source) {
            return new NewsImageLikeActivity(source);
        }

        @Override
        public NewsImageLikeActivity[] newArray(int size) {
            return new NewsImageLikeActivity[size];
        }
    };

    public SpannableStringBuilder getText(final ClickableStringPartListener sListener) {
        String photosString = "a photo";
        if (totalImages > 1) {
            photosString = String.format("%d photos", totalImages);
        }

        String text = String.format("@%s likes %s", user.username, photosString);
        return Utils.parseLinks(null, text, true, null, sListener, "users");
    }
}
