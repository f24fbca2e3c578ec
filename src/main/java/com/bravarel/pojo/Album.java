/*
 * Holds one album's data, filled from a server JSON object or from a Parcel, and passes it between
 * Android components. The JSON constructor sets only the keys that are present and leaves the
 * pending imagesToAdd and imagesToRemove lists empty. The parcel write and the Album(Parcel) read
 * handle every field, lists included, in one fixed order.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Album implements Parcelable {

	public int albumId;
	public int userId;
	public String title;
	public int imagesCount;
	public int coverImageId;

	public Image coverImage;
	public ArrayList<Image> imagesToAdd = new ArrayList<>();
	public ArrayList<Image> imagesToRemove = new ArrayList<>();

	/**
	 * A missing key leaves its field at 0 or null. The outer catch takes any exception, even one
	 * from a null dataObj, and keeps the fields already set.
	 */
	public Album(JSONObject dataObj) {
		try {
			if (dataObj.has("id")) {
				albumId = dataObj.getInt("id");
			}

			if (dataObj.has("user_id")) {
				userId = dataObj.getInt("user_id");
			}

			if (dataObj.has("title")) {
				title = dataObj.getString("title");
			}

			if (dataObj.has("images_count")) {
				imagesCount = dataObj.getInt("images_count");
			}

			if (dataObj.has("cover_image_id")) {
				coverImageId = dataObj.getInt("cover_image_id");
			}

			try {
				// isNull is true both for a missing key and for JSON null, so either case leaves
				// coverImage null.
				if (!dataObj.isNull("cover_image")) {
					JSONObject image_data = dataObj.getJSONObject("cover_image");

					if (image_data != null) {
						coverImage = new Image(image_data);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception ignored) {
		}
	}

	@Override public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the reads in Album(Parcel), or every later field shifts.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.albumId);
		dest.writeInt(this.userId);
		dest.writeString(this.title);
		dest.writeInt(this.imagesCount);
		dest.writeInt(this.coverImageId);
		dest.writeParcelable(this.coverImage, flags);
		dest.writeList(this.imagesToAdd);
		dest.writeList(this.imagesToRemove);
	}

	public Album(Parcel in) {
		this.albumId = in.readInt();
		this.userId = in.readInt();
		this.title = in.readString();
		this.imagesCount = in.readInt();
		this.coverImageId = in.readInt();
		this.coverImage = in.readParcelable(Image.class.getClassLoader());
		if(this.imagesToAdd == null)
			this.imagesToAdd = new ArrayList<Image>();
		// readList appends to the list it is given, so these reads fill the freshly initialised
		// lists in place.
		in.readList(this.imagesToAdd, Image.class.getClassLoader());
		if(this.imagesToRemove == null)
			this.imagesToRemove = new ArrayList<Image>();
		in.readList(this.imagesToRemove, Image.class.getClassLoader());
	}

	public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
		public Album createFromParcel(Parcel source) {return new Album(source);}

		public Album[] newArray(int size) {return new Album[size];}
	};
}
