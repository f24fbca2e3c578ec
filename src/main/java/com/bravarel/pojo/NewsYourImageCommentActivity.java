/*
 * Models a news-feed entry about comments on the user's photo, built either from server JSON or
 * from a Parcel. The JSON constructor fills the comments, users and a single image in separate try
 * blocks. A malformed section therefore leaves only that list empty or partly filled, and the
 * other sections still load. The Parcel constructor must read the parent's data, then comments,
 * then users, in the order writeToParcel writes them. getText and getCommentText use only the
 * first comment and return null when there is none.
 */
package com.bravarel.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsYourImageCommentActivity extends NewsActivity {

	public ArrayList<Comment> comments;
	public ArrayList<User> users;
	
	public NewsYourImageCommentActivity(Parcel in) {
		super(in);
		
		// The fields have no initializer, so they are still null after super(in); the list is
		// created here so readList has a target to fill.
		if (comments == null)
			comments = new ArrayList<Comment>();
		in.readList(comments, Comment.class.getClassLoader());
		
		if (users == null)
			users = new ArrayList<User>();
		in.readList(users, User.class.getClassLoader());
	}
	
	public NewsYourImageCommentActivity(JSONObject jsonData) {
		super(jsonData);
		
		comments = new ArrayList<Comment>();
		try {
			if (jsonData.has("comments")) {
				JSONArray commentsJson = jsonData.getJSONArray("comments");
				// If one element fails to parse, the exception is swallowed below and the comments
				// added before it are kept.
				for (int i = 0; i < commentsJson.length(); i++) {
					Comment comment = new Comment(commentsJson.getJSONObject(i));
					comments.add(comment);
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
				// Adds to the images list inherited from NewsActivity, so the image follows the
				// parent's own parcel handling.
				images.add(new Image(imageData));
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeList(comments);
		dest.writeList(users);
	}
	
	public ArrayList<String> getUserNames() {
		if (comments == null)
			return null;
		
		ArrayList<String> userNames = new ArrayList<String>();
		for (Comment comment : comments) 
			userNames.add(comment.profile.username);
		
		return userNames;
	}
	
	public SpannableStringBuilder getText(ClickableStringPartListener clickableStringPartListener) {
		if (comments == null || comments.size() == 0)
			return null;

		Comment comment = comments.get(0);
		// For example, a first commenter "ann" gives "@ann commented on your photo", which
		// parseLinks then turns into clickable text.
		String text = String.format("@%s commented on your photo", comment.profile.username);
		return Utils.parseLinks(null, text, true, null, clickableStringPartListener, "users");
	}
	
	public SpannableStringBuilder getCommentText(ClickableStringPartListener clickableStringPartListener) {
		if (comments == null || comments.size() == 0)
			return null;

		Comment comment = comments.get(0);
		// Passes the comment body through the same helper as getText, but with the mode string
		// "both" instead of "users".
		return Utils.parseLinks(null, comment.body, true, null, clickableStringPartListener, "both");
	}
	
    public static final Parcelable.Creator<NewsYourImageCommentActivity> CREATOR = new Parcelable.Creator<NewsYourImageCommentActivity>() {
        @Override
        public NewsYourImageCommentActivity createFromParcel(Parcel in) {
            return new NewsYourImageCommentActivity(in);
        }

        @Override
        public NewsYourImageCommentActivity[] newArray(int size) {
            return new NewsYourImageCommentActivity[size];
        }
    };
	
}
