/*
 * Models one photo for the app. It is filled from a server JSON object, from a Parcel when passed
 * between Android components, or with defaults for local items such as uploads and an album-count
 * tile. The Parcel constructor and writeToParcel must read and write the same fields in the same
 * order, because a Parcel carries no field names. The fullURL, getDownloadFileTitle and
 * getMaxSizeUrl helpers choose among the stored names and URLs. The blur settings inherited from
 * SuperEffects travel with the other fields.
 */
package com.bravarel.pojo;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bravarel.app.BravaRelApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blur state such as blurSize, the circular and horizontal exclude values and rotation is
 * inherited from SuperEffects and parcelled after this class's own fields.
 */
public class Image extends SuperEffects implements Parcelable {
	private static final String JPG_EXT = ".jpg";
	/**
	 * Values for currentStatus; the JSON constructor always starts an image at STATUS_NONE.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_RELOAD = 2;
	public static final int STATUS_UPLOAD = 1;
	public static final int STATUS_UPLOADING = 3;
	public long id;
	public String title;
    /**
     * Filled from the top-level JSON "url" key; fullURL and getDownloadFileTitle build on it.
     */
    public String shortName;
	/**
	 * Filled from the "url" inside the JSON "small" object, not from the top-level "url".
	 */
	public String url;
    public String thumbURL;
    public String smallURL;
	public String mediumURL;
	/**
	 * Counts are kept as strings exactly as getString returns them, so callers must parse them
	 * before doing arithmetic.
	 */
	public String likesCount;
	public String commentsCount;
	public boolean isLiked;
	public String authorName;
	public String authorAvatar;
	public String createdAt;
	public boolean isUpload;
	public int currentStatus;
	public String uploadFilter;
	public String uploadFrame;
	public String uploadCaption;
	public double uploadLongitude;
	public double uploadLatitude;
	public String uploadStatus;
	public boolean isShareFacebook;
	public boolean isShareTwitter;
	public boolean isPromoted;
	public int userId;
	public String filterName;
	public boolean isFrameApplied;
	public int width;
	public int height;
	public String updatedAt;
	public String tagList;
	/**
	 * Read from the same "author_avatar_url" key as authorAvatar, so both hold the same value
	 * after JSON parsing.
	 */
	public String authorAvatarUrl;
	public boolean authorProUser;
	public boolean isFullLoaded;
    public ArrayList<Comment> comments;
    public ArrayList<Like> likes;
    public boolean isLikedInProcess;
    public boolean isSelectedState;
    public float brightness;
    public float contrast;
    public boolean isBrightnessLastEdit;

    public boolean isSelectedState() {
        return isSelectedState;
    }

    public void setState(boolean selectedState) {
        isSelectedState = selectedState;
    }

    //Albums
    public boolean isAlbumsCountView;
    public int albumsCount;
    public String albumTitle;
    public int albumId;

	/**
	 * Each key is read only if present, so absent keys leave Java defaults (0, false, null). A
	 * JSONException is caught and ignored. Fields read before the failing key keep their values,
	 * and later ones stay at their defaults; comments or likes may then still be null.
	 */
	public Image(JSONObject object) {
		try {
			if (object.has("id")) {
				id = object.getLong("id");
			}
			if (object.has("title")) {
				title = object.getString("title");
			}
			if (object.has("url")) {
				// The top-level "url" is stored as shortName, while url itself comes from the
				// nested "small" object below.
				shortName = object.getString("url");
			}
			if (object.has("small")) {
				JSONObject small = object.getJSONObject("small");
				url = small.getString("url");
			}
			if (object.has("medium")) {
				JSONObject medium = object.getJSONObject("medium");
				mediumURL = medium.getString("url");
			}
			if (object.has("likes_count")) {
				likesCount = object.getString("likes_count");
			}
			if (object.has("comments_count")) {
				commentsCount = object.getString("comments_count");
			}
			if (object.has("is_liked")) {
				isLiked = object.getBoolean("is_liked");
			}
			if (object.has("author_name")) {
				authorName = object.getString("author_name");
			}
			if (object.has("author_avatar_url")) {
				authorAvatar = object.getString("author_avatar_url");
			}
			if (object.has("created_at")) {
				createdAt = object.getString("created_at");
			}
			// Local-only flags are reset here because the server JSON never supplies them.
			isUpload = false;
			currentStatus = STATUS_NONE;
			isLikedInProcess = false;
			isSelectedState = false;

            isAlbumsCountView = false;
            albumsCount = 0;
			if (object.has("is_promoted")) {
				isPromoted = object.getBoolean("is_promoted");
			}
			if (object.has("user_id")) {
				userId = object.getInt("user_id");
			}
			if (object.has("applied_filter")) {
				filterName = object.getString("applied_filter");
			}
			if (object.has("frame_applied")) {
				isFrameApplied = object.getBoolean("frame_applied");
			}
			if (object.has("width")) {
				width = object.getInt("width");
			}
			if (object.has("height")) {
				height = object.getInt("height");
			}
			if (object.has("updated_at")) {
				updatedAt = object.getString("updated_at");
			}
			if (object.has("tag_list")) {
				tagList = object.getString("tag_list");
			}
			if (object.has("author_avatar_url")) {
				authorAvatarUrl = object.getString("author_avatar_url");
			}
			// The key really contains the question mark.
			if (object.has("author_pro_user?")) {
				authorProUser = object.getBoolean("author_pro_user?");
			}

			if (object.has("full")) {
				isFullLoaded = object.getBoolean("full");
			}
			// The list is created before the key check, so a parsed image has an empty, non-null
			// list when "comments" is absent.
			comments = new ArrayList<Comment>();
			if (object.has("comments")) {

				JSONArray commentsJSON = object.getJSONArray("comments");
				for(int i =0; i < commentsJSON.length(); i++){
					Comment comment = new Comment(commentsJSON.getJSONObject(i));
					comments.add(comment);
				}
			}
			// Likes follow the same rule as comments: an empty list when the key is missing or the
			// array is empty.
			likes = new ArrayList<Like>();
			if (object.has("likes")) {
				JSONArray likesJSON = object.getJSONArray("likes");
				if (likesJSON != null && likesJSON.length() > 0) {
					for(int i =0; i < likesJSON.length(); i++){
						Like like = new Like(likesJSON.getJSONObject(i));
						likes.add(like);
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a field added to one method
	 * must be added at the same position in the other, or every later value is misread. Booleans
	 * travel as one byte, where 0x1 means true.
	 */
	public Image(Parcel in) {
		id = in.readLong();
		title = in.readString();
		shortName = in.readString();
		url = in.readString();
		mediumURL = in.readString();
		likesCount = in.readString();
		commentsCount = in.readString();
		isLiked = in.readByte() == 0x1;
		authorName = in.readString();
		authorAvatar = in.readString();
		createdAt = in.readString();
		isUpload = in.readByte() == 0x1;
		currentStatus = in.readInt();
		uploadFilter = in.readString();
		uploadFrame = in.readString();
		uploadCaption = in.readString();
		uploadLongitude = in.readDouble();
		uploadLatitude = in.readDouble();
		uploadStatus = in.readString();
		isShareFacebook = in.readByte() == 0x1;
		isShareTwitter = in.readByte() == 0x1;
		isPromoted = in.readByte() == 0x1;
		userId = in.readInt();
		filterName = in.readString();
		isFrameApplied = in.readByte() == 0x1;
		width = in.readInt();
		height = in.readInt();
		updatedAt = in.readString();
		tagList = in.readString();
		authorAvatarUrl = in.readString();
		authorProUser = in.readByte() == 0x1;
		isFullLoaded = in.readByte() == 0x1;
		// readList appends into an existing list, so one is created first.
		if (comments == null) {comments = new ArrayList<Comment>();}
		in.readList(comments, Comment.class.getClassLoader());
		if (likes == null) {likes = new ArrayList<Like>();}
		in.readList(likes, Like.class.getClassLoader());
		isLikedInProcess = in.readByte() == 0x1;
		isSelectedState = in.readByte() == 0x1;
        isAlbumsCountView = in.readByte() == 0x1;
        albumsCount = in.readInt();
        albumTitle = in.readString();
        albumId = in.readInt();
        brightness = in.readFloat();
        contrast = in.readFloat();
        isBrightnessLastEdit = in.readByte() == 0x1;
        // From here on the fields belong to SuperEffects.
        isCircularBlurEnabled = in.readByte() == 0x1;
        isHorizontalBlurEnabled = in.readByte() == 0x1;
        blurSize = in.readFloat();
        horizontalExcludeAreaCenterHeight = in.readFloat();
        horizontalExcludeAreaCenterWidth = in.readFloat();
        horizontalExcludeAreaHeight = in.readFloat();
        horizontalExcludeBlurSize = in.readFloat();
        horizontalAspectRatio = in.readFloat();
        horizontalExcludeAngle = in.readFloat();
        circularExcludeCircleRadius = in.readFloat();
        circularExcludeBlurSize = in.readFloat();
        circularAspectRatio = in.readFloat();
        // A new PointF is built from the two floats written for the point's x and y.
        circularExcludeCirclePoint = new PointF();
        circularExcludeCirclePoint.x = in.readFloat();
        circularExcludeCirclePoint.y = in.readFloat();
        rotation = in.readInt();
	}

	/**
	 * Builds an empty image with only the local flags set, for callers that fill the fields
	 * themselves.
	 */
	public Image() {
		isLikedInProcess = false;
		isSelectedState = false;
        isAlbumsCountView = false;
        albumsCount = 0;
	}

	/**
	 * Builds an album-count tile; every other field keeps its Java default.
	 */
	public Image(boolean isAlbumsCountView, int count) {
		this.isAlbumsCountView = isAlbumsCountView;
		albumsCount = count;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes every field in the order the Parcel constructor reads it back.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(id);
		parcel.writeString(title);
        parcel.writeString(shortName);
		parcel.writeString(url);
		parcel.writeString(mediumURL);
		parcel.writeString(likesCount);
		parcel.writeString(commentsCount);
		parcel.writeByte((byte) (isLiked ? 0x1 : 0x0));
		parcel.writeString(authorName);
		parcel.writeString(authorAvatar);
		parcel.writeString(createdAt);
		parcel.writeByte((byte) (isUpload ? 0x1 : 0x0));
		parcel.writeInt(currentStatus);
		parcel.writeString(uploadFilter);
		parcel.writeString(uploadFrame);
		parcel.writeString(uploadCaption);
		parcel.writeDouble(uploadLongitude);
		parcel.writeDouble(uploadLatitude);
		parcel.writeString(uploadStatus);
		parcel.writeByte((byte) (isShareFacebook ? 0x1 : 0x0));
		parcel.writeByte((byte) (isShareTwitter ? 0x1 : 0x0));
		parcel.writeByte((byte) (isPromoted ? 0x1 : 0x0));
		parcel.writeInt(userId);
		parcel.writeString(filterName);
		parcel.writeByte((byte) (isFrameApplied ? 0x1 : 0x0));
        parcel.writeInt(width);
        parcel.writeInt(height);
		parcel.writeString(updatedAt);
        parcel.writeString(tagList);
		parcel.writeString(authorAvatarUrl);
		parcel.writeByte((byte) (authorProUser ? 0x1 : 0x0));
		parcel.writeByte((byte) (isFullLoaded ? 0x1 : 0x0));
		// writeList writes each Comment and Like through Parcel's generic value writing, so each
		// element must be a type Parcel supports, or the call throws at runtime.
		parcel.writeList(comments);
		parcel.writeList(likes);
		parcel.writeByte((byte) (isLikedInProcess ? 0x1 : 0x0));
		parcel.writeByte((byte) (isSelectedState ? 0x1 : 0x0));
        parcel.writeByte((byte) (isAlbumsCountView ? 0x1 : 0x0));
        parcel.writeInt(albumsCount);
        parcel.writeString(albumTitle);
        parcel.writeInt(albumId);
        parcel.writeFloat(brightness);
        parcel.writeFloat(contrast);
        parcel.writeByte((byte) (isBrightnessLastEdit ? 0x1 : 0x0));
        parcel.writeByte((byte) (isCircularBlurEnabled ? 0x1 : 0x0));
        parcel.writeByte((byte) (isHorizontalBlurEnabled ? 0x1 : 0x0));
        parcel.writeFloat(blurSize);
        parcel.writeFloat(horizontalExcludeAreaCenterHeight);
        parcel.writeFloat(horizontalExcludeAreaCenterWidth);
        parcel.writeFloat(horizontalExcludeAreaHeight);
        parcel.writeFloat(horizontalExcludeBlurSize);
        parcel.writeFloat(horizontalAspectRatio);
        parcel.writeFloat(horizontalExcludeAngle);
        parcel.writeFloat(circularExcludeCircleRadius);
        parcel.writeFloat(circularExcludeBlurSize);
        parcel.writeFloat(circularAspectRatio);
        // circularExcludeCirclePoint must be non-null here, because its coordinates are read
        // directly.
        parcel.writeFloat(circularExcludeCirclePoint.x);
        parcel.writeFloat(circularExcludeCirclePoint.y);
        parcel.writeInt(rotation);
	}
	
	/**
	 * Android finds this static field by name to rebuild Image objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
		@Override
		public Image createFromParcel(Parcel in) {
			return new Image(in);
		}

		@Override
		public Image[] newArray(int size) {
			return new Image[size];
		}
	};

    /**
     * True only when the current user, profile and username all exist and the username exactly
     * (case-sensitively) equals authorName; any missing link gives false.
     */
    public boolean isMyImage() {
		if (authorName == null ||
				BravaRelApplication.currentUser == null ||
				BravaRelApplication.currentUser.profile == null ||
				BravaRelApplication.currentUser.profile.username == null) {
			return false;
		}
    	return BravaRelApplication.currentUser.profile.username.equals(authorName);
    }

    public String emailSharingSubject() {
        return "Check out this photo on BravaRel";
    }

    /**
     * The email body is just the public link from fullURL.
     */
    public String emailSharingBody() {
        return fullURL();
    }

	/**
	 * Joins a fixed host and shortName into an http link. A null shortName becomes the text "null"
	 * in the path, because String.format prints null that way.
	 */
	public String fullURL() {
		return String.format("http://%s/%s", "photos.example", shortName);
	}

	/**
	 * Uses the first non-empty of shortName and authorName, else a fixed name, then appends
	 * ".jpg". For example, shortName "abc" gives "abc.jpg", and both empty gives "bravarel
	 * file.jpg".
	 */
	public String getDownloadFileTitle() {
		return !TextUtils.isEmpty(shortName) ? shortName + JPG_EXT :
				!TextUtils.isEmpty(authorName) ? authorName + JPG_EXT :
				"bravarel file" + JPG_EXT;
	}

	/**
	 * Prefers mediumURL, then url (the "small" size), then smallURL, skipping null and empty
	 * values. For example, mediumURL "" and url "s.jpg" give "s.jpg"; if all three are empty, it
	 * returns null.
	 */
	public String getMaxSizeUrl() {
		return !TextUtils.isEmpty(mediumURL) ? mediumURL :
				!TextUtils.isEmpty(url) ? url :
				!TextUtils.isEmpty(smallURL) ? smallURL :
				null;
	}
}
