/*
 * Holds the backend's records in memory, mostly in insertion-ordered maps and lists, and turns
 * each record into the JSON the app reads. Look-ups scan a whole collection, and the newest-first
 * lists come from inserting at index 0 while walking that insertion order. signIn maps a fresh
 * random token of 32 hex characters to the user id, which is how the HTTP and chat handlers later
 * find the caller. obj drops null values, so the serializers pass null to leave a key out.
 */
package com.bravarel.server;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, its data: everything in memory, and the JSON of each record in
 * the shape the app's pojos (com.bravarel.pojo) parse. Int and boolean keys with no value are left
 * out, never sent as null. Callers hold the Store's lock.
 */
class Store {

	static final String[] SETTINGS = { "notify_email_new_comment", "notify_email_like", "notify_email_new_follower",
			"notify_email_friend_requests", "notify_push_new_message", "notify_push_new_comment", "notify_push_like",
			"notify_push_new_follower", "notify_push_friend_requests", "default_share_via_facebook",
			"default_share_via_twitter", "default_share_via_tumblr" };

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
			.withZone(ZoneOffset.UTC);
	private static final SecureRandom RANDOM = new SecureRandom();

	static class User {
		int id;
		String username, email, password, avatar;
		String name = "", title = "", location = "", web = "", bio = "";
		boolean isPrivate;
		int unreadLikes, unreadComments, unreadRelationships;
		final Map<String, Boolean> settings = new HashMap<>();
	}

	static class Image {
		int id, userId, width, height;
		String shortName, file, title;
		long createdAt;
		List<String> tags = new ArrayList<>();
		/** Liker id to like time, oldest first. */
		final LinkedHashMap<Integer, Long> likes = new LinkedHashMap<>();
	}

	static class Comment {
		int id, userId, imageId;
		String body;
		long createdAt;
	}

	/** A follow; not active while a private user has not accepted it (the pending relationship). */
	static class Follow {
		int id, followerId, followedId;
		boolean active;
	}

	static class Album {
		int id, userId, coverImageId = -1;
		String title;
		/** Newest added first. */
		final List<Integer> imageIds = new ArrayList<>();
	}

	static class Tagging {
		int id, imageId, userId, x1, y1, x2, y2;
		String guid;
	}

	static class Conversation {
		int id, senderId, recipientId, senderUnread, recipientUnread;
		String guid;
		long createdAt, updatedAt;
		final List<Message> messages = new ArrayList<>();
	}

	static class Message {
		int id, userId, conversationId;
		String body;
		long createdAt;
	}

	/** A Facebook or Twitter account; userId 0 until it belongs to a user of ours. */
	static class Identity {
		String provider, uid, token, secret, screenName, pending;
		int userId;
	}

	/** What a user did, for the news: upload, like, comment, follow, tagging. */
	static class Event {
		String kind;
		int actor, target, imageId, objectId;
		long at;
	}

	static class StoredFile {
		byte[] data;
		String type;
	}

	static final String DEFAULT_AVATAR = "avatar.png";

	final String mBaseUrl;
	private int mNextId = 1;
	final Map<Integer, User> mUsers = new LinkedHashMap<>();
	final Map<String, Integer> mTokens = new HashMap<>();
	final Map<Integer, Image> mImages = new LinkedHashMap<>();
	final Map<Integer, Comment> mComments = new LinkedHashMap<>();
	final Map<Integer, Follow> mFollows = new LinkedHashMap<>();
	/** "blocker:blocked" */
	final Set<String> mBlocks = new HashSet<>();
	final Map<Integer, Album> mAlbums = new LinkedHashMap<>();
	final Map<Integer, Tagging> mTaggings = new LinkedHashMap<>();
	final Map<Integer, Conversation> mConversations = new LinkedHashMap<>();
	final List<Identity> mIdentities = new ArrayList<>();
	final List<Event> mEvents = new ArrayList<>();
	final Map<String, StoredFile> mFiles = new HashMap<>();
	/** GCM registration id to user id. */
	final Map<String, Integer> mDevices = new HashMap<>();
	/** "user:provider:uid" */
	final Set<String> mInvites = new HashSet<>();
	final List<JSONObject> mReports = new ArrayList<>();
	final List<JSONObject> mShares = new ArrayList<>();
	/** Open chat sockets: {conversation id, user id}. */
	final List<int[]> mSockets = new ArrayList<>();
	/** Twitter stand-in: request token to {secret, verifier, screen name}. */
	final Map<String, String[]> mTwitterRequests = new HashMap<>();

	Store(String baseUrl) {
		mBaseUrl = baseUrl;
		// The backend's default avatar (one grey pixel), for accounts without a picture of their own.
		StoredFile avatar = new StoredFile();
		avatar.type = "image/png";
		avatar.data = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");
		mFiles.put(DEFAULT_AVATAR, avatar);
	}

	int nextId() {
		return mNextId++;
	}

	static long now() {
		return Instant.now().toEpochMilli();
	}

	static String time(long millis) {
		return TIME.format(Instant.ofEpochMilli(millis));
	}

	static String random(int bytes) {
		byte[] data = new byte[bytes];
		RANDOM.nextBytes(data);
		StringBuilder builder = new StringBuilder();
		for (byte b : data) {
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}

	// ============================================================ look-ups

	/** By username or email, ignoring case. */
	User byLogin(String login) {
		for (User user : mUsers.values()) {
			if (user.username.equalsIgnoreCase(login) || user.email.equalsIgnoreCase(login))
				return user;
		}
		return null;
	}

	Image image(String shortName) {
		for (Image image : mImages.values()) {
			if (image.shortName.equals(shortName))
				return image;
		}
		return null;
	}

	Follow follow(int followerId, int followedId) {
		for (Follow follow : mFollows.values()) {
			if (follow.followerId == followerId && follow.followedId == followedId)
				return follow;
		}
		return null;
	}

	boolean follows(int followerId, int followedId) {
		Follow follow = follow(followerId, followedId);
		return follow != null && follow.active;
	}

	boolean blocked(int blockerId, int blockedId) {
		return mBlocks.contains(blockerId + ":" + blockedId);
	}

	/** A private user's photos show only to the user and followers; nothing shows to a user blocked by the author. */
	boolean canSee(User viewer, User author) {
		if (viewer != null && viewer.id == author.id)
			return true;
		if (viewer != null && blocked(author.id, viewer.id))
			return false;
		return !author.isPrivate || viewer != null && follows(viewer.id, author.id);
	}

	boolean canSee(User viewer, Image image) {
		return canSee(viewer, mUsers.get(image.userId));
	}

	List<User> followers(User user) {
		List<User> list = new ArrayList<>();
		for (Follow follow : mFollows.values()) {
			if (follow.active && follow.followedId == user.id)
				list.add(mUsers.get(follow.followerId));
		}
		return list;
	}

	List<User> followings(User user) {
		List<User> list = new ArrayList<>();
		for (Follow follow : mFollows.values()) {
			if (follow.active && follow.followerId == user.id)
				list.add(mUsers.get(follow.followedId));
		}
		return list;
	}

	/** Newest first. */
	List<Image> imagesOf(User user) {
		List<Image> list = new ArrayList<>();
		for (Image image : mImages.values()) {
			if (image.userId == user.id)
				list.add(0, image);
		}
		return list;
	}

	/** Newest like first. */
	List<Image> likedBy(User user) {
		List<Image> list = new ArrayList<>(mImages.values());
		list.removeIf(image -> !image.likes.containsKey(user.id));
		list.sort((a, b) -> Long.compare(b.likes.get(user.id), a.likes.get(user.id)));
		return list;
	}

	/** Newest first. */
	List<Comment> commentsOf(Image image) {
		List<Comment> list = new ArrayList<>();
		for (Comment comment : mComments.values()) {
			if (comment.imageId == image.id)
				list.add(0, comment);
		}
		return list;
	}

	List<Album> albumsOf(User user) {
		List<Album> list = new ArrayList<>();
		for (Album album : mAlbums.values()) {
			if (album.userId == user.id)
				list.add(0, album);
		}
		return list;
	}

	List<Identity> identitiesOf(User user, String provider) {
		List<Identity> list = new ArrayList<>();
		for (Identity identity : mIdentities) {
			if (identity.userId == user.id && (provider == null || identity.provider.equals(provider)))
				list.add(identity);
		}
		return list;
	}

	Identity identityByToken(String provider, String token) {
		for (Identity identity : mIdentities) {
			if (identity.provider.equals(provider) && identity.token.equals(token))
				return identity;
		}
		return null;
	}

	int unreadMessages(User user) {
		int count = 0;
		for (Conversation conversation : mConversations.values()) {
			count += conversation.senderId == user.id ? conversation.senderUnread
					: conversation.recipientId == user.id ? conversation.recipientUnread : 0;
		}
		return count;
	}

	boolean online(int userId) {
		for (int[] socket : mSockets) {
			if (socket[1] == userId)
				return true;
		}
		return false;
	}

	boolean watching(int conversationId, int userId) {
		for (int[] socket : mSockets) {
			if (socket[0] == conversationId && socket[1] == userId)
				return true;
		}
		return false;
	}

	String fileUrl(String name) {
		return name == null ? null : mBaseUrl + "files/" + name;
	}

	// ============================================================ changes

	/** A new session: the token/secret pair the app keeps. */
	JSONObject signIn(User user) {
		String token = random(16);
		mTokens.put(token, user.id);
		return obj("oauth_token", token, "oauth_token_secret", random(16));
	}

	Event event(String kind, int actor, int target, int imageId, int objectId) {
		Event event = new Event();
		event.kind = kind;
		event.actor = actor;
		event.target = target;
		event.imageId = imageId;
		event.objectId = objectId;
		event.at = now();
		mEvents.add(event);
		return event;
	}

	void deleteImage(Image image) {
		mImages.remove(image.id);
		mComments.values().removeIf(comment -> comment.imageId == image.id);
		mTaggings.values().removeIf(tagging -> tagging.imageId == image.id);
		for (Album album : mAlbums.values()) {
			album.imageIds.remove(Integer.valueOf(image.id));
		}
		mFiles.remove(image.file);
	}

	// ============================================================ JSON

	static JSONObject obj(Object... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				if (keysAndValues[i + 1] != null)
					json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	static <T> JSONArray arr(Collection<T> items, Function<T, Object> mapper) {
		JSONArray array = new JSONArray();
		for (T item : items) {
			array.put(mapper.apply(item));
		}
		return array;
	}

	static JSONArray arr(Object... items) {
		return arr(Arrays.asList(items), item -> item);
	}

	JSONObject profile(User user) {
		String avatar = fileUrl(user.avatar == null ? DEFAULT_AVATAR : user.avatar);
		return obj("user_id", user.id, "name", user.name, "username", user.username, "screen_name",
				user.name == null || user.name.isEmpty() ? user.username : user.name, "title", user.title,
				"location", user.location, "web", user.web, "bio", user.bio,
				"default_share_via_facebook", user.settings.get("default_share_via_facebook"),
				"default_share_via_twitter", user.settings.get("default_share_via_twitter"),
				"default_share_via_tumblr", user.settings.get("default_share_via_tumblr"),
				"avatar_url", avatar, "large_avatar_url", avatar, "online?", online(user.id));
	}

	JSONObject settings(User user) {
		JSONObject json = obj("user_id", user.id);
		for (String key : SETTINGS) {
			put(json, key, user.settings.get(key));
		}
		return json;
	}

	static JSONObject put(JSONObject json, String key, Object value) {
		try {
			return json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The signed-in user seen fully (users/me) also gets the private keys: settings, follow ids, unread counts. */
	JSONObject user(User user, User viewer, boolean full) {
		JSONObject json = obj("id", user.id, "full", full, "username", user.username, "is_private", user.isPrivate,
				"is_verified", false, "pro_user?", false, "images_count", imagesOf(user).size(),
				"likes_count", likedBy(user).size(), "followings_count", followings(user).size(),
				"followers_count", followers(user).size(), "albums_count", albumsOf(user).size(),
				"profile", profile(user));
		if (full && viewer != null && viewer.id == user.id) {
			List<Integer> requested = new ArrayList<>();
			int pending = 0;
			for (Follow follow : mFollows.values()) {
				if (!follow.active && follow.followerId == user.id)
					requested.add(follow.followedId);
				if (!follow.active && follow.followedId == user.id)
					pending++;
			}
			put(json, "email", user.email);
			put(json, "has_password_account?", user.password != null);
			put(json, "has_facebook_account?", !identitiesOf(user, "facebook").isEmpty());
			put(json, "has_twitter_account?", !identitiesOf(user, "twitter").isEmpty());
			put(json, "has_tumblr_account?", false);
			put(json, "unread_apn_likes", user.unreadLikes);
			put(json, "unread_apn_comments", user.unreadComments);
			put(json, "unread_apn_relationships", user.unreadRelationships);
			put(json, "pending_followers_count", pending);
			put(json, "unread_apn_messages", unreadMessages(user));
			put(json, "user_settings", settings(user));
			put(json, "following_ids", arr(followings(user), u -> u.id));
			put(json, "requested_ids", arr(requested, id -> id));
			put(json, "promoted_image_ids", new JSONArray());
			put(json, "available_filters", new JSONArray());
		}
		return json;
	}

	/** In lists: the 2 newest comments and 10 newest likes; full (images/show, likes): all of them. */
	JSONObject image(Image image, User viewer, boolean full) {
		User author = mUsers.get(image.userId);
		String url = fileUrl(image.file);
		List<Comment> comments = commentsOf(image);
		List<Integer> likers = new ArrayList<>(image.likes.keySet());
		Collections.reverse(likers);
		String updated = time(image.createdAt);
		return obj("id", image.id, "title", image.title, "url", image.shortName, "small", obj("url", url),
				"medium", obj("url", url), "likes_count", image.likes.size(), "comments_count", comments.size(),
				"is_liked", viewer != null && image.likes.containsKey(viewer.id), "author_name", author.username,
				"author_avatar_url", fileUrl(author.avatar == null ? DEFAULT_AVATAR : author.avatar), "created_at", updated, "is_promoted", false,
				"user_id", image.userId, "width", image.width > 0 ? image.width : null,
				"height", image.height > 0 ? image.height : null, "updated_at", updated,
				"tag_list", String.join(", ", image.tags), "author_pro_user?", false, "full", full,
				"comments", arr(full ? comments : comments.subList(0, Math.min(2, comments.size())), this::comment),
				"likes", arr(full ? likers : likers.subList(0, Math.min(10, likers.size())), id -> like(image, id)));
	}

	JSONObject comment(Comment comment) {
		return obj("id", comment.id, "user_id", comment.userId, "image_id", comment.imageId, "created_at",
				time(comment.createdAt), "body", comment.body, "profile", profile(mUsers.get(comment.userId)));
	}

	JSONObject like(Image image, int userId) {
		return obj("user_id", userId, "image_id", image.id, "created_at", time(image.likes.get(userId)), "profile",
				profile(mUsers.get(userId)));
	}

	/** The cover is the chosen image while it is in the album, else the newest added one. */
	JSONObject album(Album album, User viewer) {
		Integer cover = album.imageIds.contains(album.coverImageId) ? Integer.valueOf(album.coverImageId)
				: album.imageIds.isEmpty() ? null : album.imageIds.get(0);
		return obj("id", album.id, "user_id", album.userId, "title", album.title, "images_count",
				album.imageIds.size(), "cover_image_id", cover, "cover_image",
				cover == null ? null : image(mImages.get(cover), viewer, false));
	}

	JSONObject relationship(Follow follow) {
		return obj("id", follow.id, "follower_id", follow.followerId, "followed_id", follow.followedId, "state",
				follow.active ? "active" : "pending", "follower_profile", profile(mUsers.get(follow.followerId)));
	}

	JSONObject tagging(Tagging tagging) {
		return obj("id", tagging.id, "image_id", tagging.imageId, "user_id", tagging.userId, "x1", tagging.x1, "y1",
				tagging.y1, "x2", tagging.x2, "y2", tagging.y2, "guid", tagging.guid, "profile",
				profile(mUsers.get(tagging.userId)));
	}

	/** companion_profile is the other participant, seen from the viewer's side. */
	JSONObject conversation(Conversation conversation, User viewer) {
		int companion = conversation.senderId == viewer.id ? conversation.recipientId : conversation.senderId;
		List<Message> messages = conversation.messages;
		return obj("id", conversation.id, "recipient_id", conversation.recipientId, "recipient_unread_count",
				conversation.recipientUnread, "sender_id", conversation.senderId, "sender_unread_count",
				conversation.senderUnread, "created_at", time(conversation.createdAt), "updated_at",
				time(conversation.updatedAt), "guid", conversation.guid, "companion_profile",
				profile(mUsers.get(companion)), "last_message",
				messages.isEmpty() ? null : message(messages.get(messages.size() - 1)));
	}

	JSONObject message(Message message) {
		return obj("id", message.id, "user_id", message.userId, "conversation_id", message.conversationId, "body",
				message.body, "created_at", time(message.createdAt), "updated_at", time(message.createdAt),
				"profile", profile(mUsers.get(message.userId)));
	}
}
