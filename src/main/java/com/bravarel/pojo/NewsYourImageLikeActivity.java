/*
 * Models a news-feed entry about likes on the user's photos, built from JSON or restored from a
 * Parcel. The JSON constructor reads users and one image in separate try blocks, so a failure in
 * one still lets the other load. writeToParcel writes the parent's data first, then users, and the
 * Parcel constructor reads them back in that order. getText builds one sentence from every liker's
 * name and the count of images.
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

public class NewsYourImageLikeActivity extends NewsActivity {

	public ArrayList<User> users;
	
	public NewsYourImageLikeActivity(Parcel in) {
		super(in);
		
		// The field has no initializer, so it is null after super(in) and must be created before
		// readList.
		if (users == null)
			users = new ArrayList<User>();
		in.readList(users, User.class.getClassLoader());
	}
	
	public NewsYourImageLikeActivity(JSONObject jsonData) {
		super(jsonData);
		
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
				// Appends to the images list inherited from NewsActivity, which getText counts.
				images.add(new Image(imageData));
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeList(users);
	}
	
	public ArrayList<String> getUsersNames() {
		if (users == null)
			return null;
		
		ArrayList<String> usersNames = new ArrayList<String>();
		for (User user : users) 
			usersNames.add("@" + user.username);
		
		return usersNames;
	}
	
	public SpannableStringBuilder getText(ClickableStringPartListener clickableStringPartListener) {
		ArrayList<String> users = getUsersNames();
		if (users == null)
			return null;

		// With "@a" and "@b" and three images the text is "@a, @b like 3 your photos"; one user
		// and one image give "@a likes your photo".
		String verb = users.size() > 1 ? "like" : "likes";
		String photos = "your photo";
		if (images.size() > 1)
			photos = String.format("%d your photos", images.size());
		String text = String.format("%s %s %s", TextUtils.join(", ", users.toArray(new String[users.size()])), verb, photos);
		return Utils.parseLinks(null, text, true, null, clickableStringPartListener, "users");
	}
	
    public static final Parcelable.Creator<NewsYourImageLikeActivity> CREATOR = new Parcelable.Creator<NewsYourImageLikeActivity>() {
        @Override
        public NewsYourImageLikeActivity createFromParcel(Parcel in) {
            return new NewsYourImageLikeActivity(in);
        }

        @Override
        public NewsYourImageLikeActivity[] newArray(int size) {
            return new NewsYourImageLikeActivity[size];
        }
    };
	
}
