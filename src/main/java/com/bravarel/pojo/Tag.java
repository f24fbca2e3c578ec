package com.bravarel.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A hashtag (name without '#') and the number of photos that carry it. RequestExecuter fills an
 * empty Tag in place with parse.
 */
public class Tag {

	public String name;
	public int count;

	public Tag() {
	}

	public Tag(JSONObject tagObject) {
		parse(tagObject);
	}

	/**
	 * Keys are read in order, and a value of the wrong type stops parsing at that key.
	 */
	public void parse(JSONObject tagObject) {
		try {
			if (tagObject.has("name")) {
				name = tagObject.getString("name");
			}
			if (tagObject.has("count")) {
				count = tagObject.getInt("count");
			}
		} catch (JSONException ignored) {
		}
	}

	/**
	 * True once a name has been read from the server.
	 */
	public boolean isLoaded() {
		return name != null;
	}
}
