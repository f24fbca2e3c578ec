package com.bravarel.pojo;

import org.json.JSONObject;

/**
 * A user tagged on an image: the tagged user's profile and the rectangle x1,y1 - x2,y2 in pixels
 * of the original image.
 */
public class UserTagging {

	private int id;
	private int userId;
	private int x1;
	private int y1;
	private int x2;
	private int y2;
	private Profile profile;

	/**
	 * Callers pass optJSONObject results, so json may be null; any failure (that one included)
	 * stops parsing and leaves the remaining fields at their defaults.
	 */
	public UserTagging(JSONObject json) {
		try {
			if (json.has("id"))
				id = json.getInt("id");
			if (json.has("user_id"))
				userId = json.getInt("user_id");
			if (json.has("x1"))
				x1 = json.getInt("x1");
			if (json.has("y1"))
				y1 = json.getInt("y1");
			if (json.has("x2"))
				x2 = json.getInt("x2");
			if (json.has("y2"))
				y2 = json.getInt("y2");
			if (!json.isNull("profile"))
				profile = new Profile(json.getJSONObject("profile"));
		} catch (Exception ignored) {
		}
	}

	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public Profile getProfile() {
		return profile;
	}

	public int getX1() {
		return x1;
	}

	public int getY1() {
		return y1;
	}

	public int getX2() {
		return x2;
	}

	public int getY2() {
		return y2;
	}
}
