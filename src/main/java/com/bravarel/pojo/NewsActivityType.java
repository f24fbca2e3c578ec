/*
 * Lists the kinds of news feed activity, with NewsActivityTypeNone as the fallback for unknown
 * strings, and parcels each constant as its ordinal.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public enum NewsActivityType implements Parcelable {
    NewsActivityTypeNone,
    NewsActivityTypeImageUpload,
    NewsActivityTypeImageLike,
    NewsActivityTypeImageComment,
    NewsActivityTypeFollower,
    NewsActivityTypeFollowing,
    NewsActivityTypeYourImageLike,
    NewsActivityTypeYourImageComment,
    NewsActivityTypeYourFollower,
    NewActivityTypeUserTagging;

    // -----------------------
    // Parcelable
    // -----------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reordering or inserting constants changes which value an
        // already written parcel decodes to.
        dest.writeInt(this.ordinal());
    }

    public static final Creator<NewsActivityType> CREATOR = new Creator<NewsActivityType>() {
        @Override
        public NewsActivityType createFromParcel(Parcel source) {
            // An int outside 0..9 throws ArrayIndexOutOfBoundsException.
            return values()[source.readInt()];
        }

        @Override
        public NewsActivityType[] newArray(int size) {
            return new NewsActivityType[size];
        }
    };
}
