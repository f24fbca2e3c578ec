/*
 * Models a news-feed entry in which other users tagged the current user on photos, built from JSON
 * or from a Parcel. It keeps its own images list alongside users. The parcel writes the parent's
 * data, then images, then users, and the Parcel constructor must read them back in that order.
 * getText joins every tagger's name with a fixed phrase and picks "photo" or "photos" from the
 * image count.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsYourUserTaggingActivity extends NewsActivity {

	/**
	 * Declaring images here hides the list inherited from NewsActivity. The constructors,
	 * writeToParcel and getText in this class therefore all use this list.
	 */
	public ArrayList<Image> images;
	public ArrayList<User> users;
	
	public NewsYourUserTaggingActivity(Parcel in) {
		super(in);
		
		if (images == null)
			images = new ArrayList<Image>();
		in.readList(images, Image.class.getClassLoader());
		
		if (users == null)
			users = new ArrayList<User>();
		in.readList(users, User.class.getClassLoader());
	}
	
	public NewsYourUserTaggingActivity(JSONObject jsonData) {
		super(jsonData);
		
		// "image" is read both as an array and as a single object
		images = new ArrayList<Image>();
		try {
			if (jsonData.has("image")) {
				// Only one of the two reads succeeds: an array makes getJSONObject below throw,
				// and an object makes this getJSONArray throw; each failure is swallowed.
				JSONArray imageJson = jsonData.getJSONArray("image");
				for (int i = 0; i < imageJson.length(); i++) {
					Image image = new Image(imageJson.getJSONObject(i));
					images.add(image);
				}
			}
		} catch (Exception e) {}
		
		users = new ArrayList<User>();
		try {
			if (jsonData.has("users")) {
				JSONArray usersJson = jsonData.getJSONArray("users");
				for (int i = 0; i < usersJson.length(); i++) {
					User user = new User(usersJson.getJSONObject(i));
					users.add(user);
				}
			}
		} catch (Exception e) {}
		
		try {
			if (jsonData.has("image")) {
				JSONObject imageData = jsonData.getJSONObject("image");
				images.add(new Image(imageData));
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeList(images);
		dest.writeList(users);
	}
	
	public ArrayList<String> getUsersNames() {
		if (users == null)
			return null;
		
		ArrayList<String> usersNames = new ArrayList<String>();
		// Each name gets an "@" prefix, which parseLinks is given to link.
		for (User user : users) 
			usersNames.add("@" + user.username);
		
		return usersNames;
	}
	
	public SpannableStringBuilder getText(ClickableStringPartListener clickableStringPartListener) {
		ArrayList<String> users = getUsersNames();
		if (users == null)
			return null;

		String photo = "photo";
		// Two images give "@a, @b tagged you on the photos"; zero or one image keeps "photo".
		if (images.size() > 1)
			photo = "photos";
		String text = String.format("%s %s %s", TextUtils.join(", ", users.toArray(new String[users.size()])), "tagged you on the", photo);
		return Utils.parseLinks(null, text, true, null, clickableStringPartListener, "users");
	}
 	
    public static final Parcelable.Creator<NewsYourUserTaggingActivity> CREATOR = new Parcelable.Creator<NewsYourUserTaggingActivity>() {
        @Override
        public NewsYourUserTaggingActivity createFromParcel(Parcel in) {
            return new NewsYourUserTaggingActivity(in);
        }

        @Override
        public NewsYourUserTaggingActivity[] newArray(int size) {
            return new NewsYourUserTaggingActivity[size];
        }
    };
	
}
