package com.bravarel.server;

import static com.bravarel.server.Store.arr;
import static com.bravarel.server.Store.obj;

import com.bravarel.server.BackendServer.Call;
import com.bravarel.server.BackendServer.Handler;
import com.bravarel.server.BackendServer.Refusal;
import com.bravarel.server.BackendServer.Reply;
import com.bravarel.server.Store.Album;
import com.bravarel.server.Store.Comment;
import com.bravarel.server.Store.Conversation;
import com.bravarel.server.Store.Event;
import com.bravarel.server.Store.Follow;
import com.bravarel.server.Store.Identity;
import com.bravarel.server.Store.Image;
import com.bravarel.server.Store.Message;
import com.bravarel.server.Store.StoredFile;
import com.bravarel.server.Store.Tagging;
import com.bravarel.server.Store.User;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, its operations: one handler per "METHOD path" that
 * RequestExecuter (and the Twitter sign-in of AuthManager) calls, on the Store's data.
 */
class Api {

	/** As the app's Utils.parseLinks finds tags. */
	private static final Pattern HASHTAG = Pattern.compile("#([^#\\s.,?!\\\\/=+&]+)");
	private static final long WEEK = 7L * 24 * 3600 * 1000;

	private final Store mStore;
	private final BackendServer mServer;

	Api(Store store, BackendServer server) {
		mStore = store;
		mServer = server;
	}

	void routes(Map<String, Handler> r) {
		r.put("POST oauth/access_token", this::xAuth);
		r.put("POST users", this::signUp);
		r.put("POST users/clarify", this::clarify);
		r.put("POST passwords/reset", this::resetPassword);
		r.put("POST auth/facebook", c -> socialSignIn(c, facebook(c.required("access_token", "Facebook sign-in failed"))));
		r.put("POST auth/twitter", c -> socialSignIn(c, twitter(c)));
		r.put("POST twitter/oauth/request_token", this::twitterRequestToken);
		r.put("GET twitter/oauth/authorize", this::twitterAuthorize);
		r.put("POST twitter/oauth/access_token", this::twitterAccessToken);

		r.put("GET users/me", c -> obj("user", mStore.user(c.me(), c.me(), true)));
		r.put("PUT users/me", this::updateProfile);
		r.put("GET users/show", this::showUser);
		r.put("GET blocks/show", c -> obj("is_blocked", mStore.blocked(c.me().id, target(c, "id").id)));
		r.put("POST blocks", this::block);
		r.put("DELETE blocks", c -> ok(mStore.mBlocks.remove(c.me().id + ":" + target(c, "id").id)));
		r.put("POST follows", this::follow);
		r.put("DELETE follows", this::unfollow);
		r.put("GET users/followers", c -> users(mStore.followers(target(c, "id")), c));
		r.put("GET users/following", c -> users(mStore.followings(target(c, "id")), c));
		r.put("GET users/trending", this::trendingUsers);
		r.put("GET users/search", this::searchUsers);
		r.put("GET users/friends", this::friendsToTag);
		r.put("GET relationships/pending", this::pending);
		r.put("POST relationships/accept", this::accept);
		r.put("POST relationships/ignore", c -> ok(mStore.mFollows.remove(pendingFollow(c).id)));
		r.put("PUT passwords", this::changePassword);
		r.put("PUT users/privacy", this::privacy);
		r.put("PUT users/settings", this::settings);

		r.put("GET images/feed", this::feed);
		r.put("GET images/popular", this::popular);
		r.put("GET images/trending", this::trendingImages);
		r.put("GET images/user", this::userImages);
		r.put("GET images/liked", this::likedImages);
		r.put("GET images/tagged", this::taggedImages);
		r.put("GET images/search", this::searchImages);
		r.put("GET images/show", c -> obj("image", mStore.image(visibleImage(c), c.mUser, true)));
		r.put("DELETE images", c -> {
			mStore.deleteImage(ownImage(c));
			return ok(null);
		});
		r.put("POST images/report", this::report);
		r.put("POST images", this::upload);
		r.put("POST images/share", this::share);
		r.put("GET tags/trending", this::trendingTags);
		r.put("GET tags/show", this::showTag);
		r.put("GET comments", c -> obj("comments", arr(page(mStore.commentsOf(visibleImage(c)), c), mStore::comment)));
		r.put("POST comments", this::comment);
		r.put("DELETE comments", this::deleteComment);
		r.put("GET likes", this::likes);
		r.put("POST likes", c -> like(c, true));
		r.put("DELETE likes", c -> like(c, false));

		r.put("GET albums", this::albums);
		r.put("POST albums", c -> saveAlbum(c, new Album()));
		r.put("PUT albums", c -> saveAlbum(c, ownAlbum(c)));
		r.put("DELETE albums", c -> ok(mStore.mAlbums.remove(ownAlbum(c).id)));
		r.put("GET albums/images", this::albumImages);
		r.put("GET albums/candidates", this::albumCandidates);
		r.put("POST albums/images", c -> albumImagesChange(c, true));
		r.put("DELETE albums/images", c -> albumImagesChange(c, false));

		r.put("GET conversations", this::conversations);
		r.put("POST conversations", this::createConversation);
		r.put("GET conversations/show", c -> obj("conversation", mStore.conversation(conversation(c, "id"), c.me())));
		r.put("DELETE conversations", c -> ok(mStore.mConversations.remove(conversation(c, "id").id)));
		r.put("GET messages", this::messages);
		r.put("POST messages", c -> obj("message", mStore.message(post(conversation(c, "conversation_id"), c.me(),
				c.str("body")))));
		r.put("DELETE messages", this::deleteMessage);

		r.put("POST social", this::connect);
		r.put("DELETE social", c -> {
			for (Identity identity : mStore.identitiesOf(c.me(), c.str("provider")))
				identity.userId = 0;
			return ok(null);
		});
		r.put("GET social/friends", this::socialFriends);
		r.put("POST social/invite", c -> ok(mStore.mInvites.add(c.me().id + ":" + provider(c) + ":"
				+ c.required("uid", "Choose a friend to invite"))));

		r.put("GET taggings", c -> obj("user_taggings", arr(taggingsOf(visibleImage(c)), mStore::tagging)));
		r.put("POST taggings", this::tag);
		r.put("PUT taggings", c -> obj("user_tagging", mStore.tagging(place(ownTagging(c), c))));
		r.put("DELETE taggings", c -> ok(mStore.mTaggings.remove(ownTagging(c).id)));

		r.put("GET news", this::news);
		r.put("POST notifications/read", c -> {
			c.me().unreadLikes = c.me().unreadComments = c.me().unreadRelationships = 0;
			return ok(null);
		});
		r.put("POST devices", c -> ok(mStore.mDevices.put(c.required("registration_id", "No device id"), c.me().id)));
		r.put("DELETE devices", c -> ok(mStore.mDevices.remove(c.str("registration_id"))));
		r.put("POST purchases", this::purchase);
	}

	// ============================================================ helpers

	private static Refusal refuse(String text) {
		return new Refusal(200, text);
	}

	/** The plain success reply; the argument lets a one-line handler make its change in the call. */
	private static JSONObject ok(Object ignored) {
		return new JSONObject();
	}

	private static boolean empty(String value) {
		return value == null || value.trim().isEmpty();
	}

	/** offset/limit (limit -1: all), or page: 1-based, 10 a page. */
	private static <T> List<T> page(List<T> list, Call c) {
		int offset = c.str("page") != null ? (Math.max(1, c.num("page")) - 1) * 10 : Math.max(0, c.num("offset", 0));
		int limit = c.str("page") != null ? 10 : c.num("limit", 20);
		int from = Math.min(offset, list.size());
		return list.subList(from, limit < 0 ? list.size() : (int) Math.min(list.size(), (long) from + limit));
	}

	private JSONObject users(List<User> users, Call c) {
		User me = c.me();
		return obj("users", arr(page(users, c), user -> mStore.user(user, me, false)));
	}

	private JSONObject images(List<Image> images, Call c) {
		User me = c.mUser;
		images.removeIf(image -> !mStore.canSee(me, image));
		return obj("images", arr(page(images, c), image -> mStore.image(image, me, false)));
	}

	private User target(Call c, String key) {
		User user = mStore.mUsers.get(c.num(key));
		if (user == null)
			throw refuse("User not found");
		return user;
	}

	private Image image(Call c) {
		Image image = mStore.image(c.str("image"));
		if (image == null)
			throw refuse("Photo not found");
		return image;
	}

	private Image visibleImage(Call c) {
		Image image = image(c);
		if (!mStore.canSee(c.mUser, image))
			throw refuse("This photo is private");
		return image;
	}

	private Image ownImage(Call c) {
		Image image = image(c);
		if (image.userId != c.me().id)
			throw refuse("You can only change your own photos");
		return image;
	}

	private StoredFile store(String name, byte[] data) {
		StoredFile file = new StoredFile();
		file.data = data;
		file.type = data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 ? "image/jpeg" : "image/png";
		mStore.mFiles.put(name, file);
		return file;
	}

	// ============================================================ accounts

	private JSONObject xAuth(Call c) {
		User user = mStore.byLogin(c.required("x_auth_username", "Invalid login or password"));
		if (user == null || user.password == null || !user.password.equals(c.str("x_auth_password")))
			throw refuse("Invalid login or password");
		return mStore.signIn(user);
	}

	private JSONObject signUp(Call c) {
		c.required("password", "Password can't be blank");
		return mStore.signIn(newUser(c, c.str("password")));
	}

	/** A new account; password null makes one without a password (social sign-up). */
	private User newUser(Call c, String password) {
		String username = c.required("username", "Username can't be blank");
		String email = c.required("email", "Email can't be blank");
		if (!username.matches("\\w+"))
			throw refuse("Username can contain only letters, digits and _");
		if (mStore.byLogin(username) != null)
			throw refuse("Username has already been taken");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw refuse("Email is invalid");
		if (mStore.byLogin(email) != null)
			throw refuse("Email has already been taken");
		User user = new User();
		user.id = mStore.nextId();
		user.username = username;
		user.email = email;
		user.password = password;
		for (String key : Store.SETTINGS) {
			user.settings.put(key, key.startsWith("notify_"));
		}
		mStore.mUsers.put(user.id, user);
		return user;
	}

	private JSONObject clarify(Call c) {
		Identity identity = null;
		for (Identity each : mStore.mIdentities) {
			if (c.mCookie != null && c.mCookie.equals(each.pending))
				identity = each;
		}
		if (identity == null || identity.userId != 0)
			throw refuse("Please sign in with Facebook or Twitter again");
		String password = c.str("password");
		User user = newUser(c, empty(password) ? null : password);
		identity.userId = user.id;
		identity.pending = null;
		return mStore.signIn(user);
	}

	/** No mail leaves this stand-in; a known account is all it takes. */
	private JSONObject resetPassword(Call c) {
		if (mStore.byLogin(c.required("username", "Enter your username")) == null)
			throw refuse("No account with this username");
		return ok(null);
	}

	private Identity identity(String provider, String token, String screenName) {
		Identity identity = new Identity();
		identity.provider = provider;
		identity.uid = String.valueOf(1000000 + mStore.nextId());
		identity.token = token;
		identity.secret = Store.random(16);
		identity.screenName = screenName;
		mStore.mIdentities.add(identity);
		return identity;
	}

	/** The app's Facebook stand-in keeps one token per device: the token names the identity. */
	private Identity facebook(String token) {
		Identity identity = mStore.identityByToken("facebook", token);
		return identity != null ? identity : identity("facebook", token, null);
	}

	/** A Twitter access token handed out by this server's Twitter stand-in. */
	private Identity twitter(Call c) {
		Identity identity = mStore.identityByToken("twitter", String.valueOf(c.str("token")));
		if (identity == null || !identity.secret.equals(c.str("secret")))
			throw refuse("Twitter sign-in failed");
		return identity;
	}

	/** A known identity signs in; an unknown one must finish sign-up at users/clarify, named by a cookie. */
	private JSONObject socialSignIn(Call c, Identity identity) {
		if (identity.userId != 0)
			return mStore.signIn(mStore.mUsers.get(identity.userId));
		identity.pending = Store.random(16);
		c.mSetCookie = "pending_identity=" + identity.pending + "; Path=/";
		String username = identity.screenName == null || mStore.byLogin(identity.screenName) != null ? ""
				: identity.screenName;
		return obj("status", "error", "errors", arr("Choose a username to finish signing up"), "need_clarify", true,
				"email", "", "username", username);
	}

	// ============================================================ Twitter sign-in stand-in

	private static Reply form(String... keysAndValues) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			builder.append(i > 0 ? "&" : "").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
		}
		Reply reply = new Reply();
		reply.mType = "application/x-www-form-urlencoded";
		reply.mBody = builder.toString().getBytes(StandardCharsets.UTF_8);
		return reply;
	}

	/** Request token entry: {secret, callback, verifier, screen name}. */
	private Reply twitterRequestToken(Call c) {
		String token = Store.random(12);
		String callback = c.mOAuth.getOrDefault("oauth_callback", "oob");
		mStore.mTwitterRequests.put(token, new String[] { Store.random(16), callback, null, null });
		return form("oauth_token", token, "oauth_token_secret", mStore.mTwitterRequests.get(token)[0],
				"oauth_callback_confirmed", "true");
	}

	/**
	 * The sign-in page asks for a Twitter screen name; sending it redirects to the app's callback
	 * with the verifier.
	 */
	private Reply twitterAuthorize(Call c) {
		String token = String.valueOf(c.str("oauth_token"));
		String[] request = mStore.mTwitterRequests.get(token);
		Reply reply = new Reply();
		reply.mType = "text/html; charset=utf-8";
		String screenName = c.str("screen_name");
		if (request != null && screenName != null && screenName.trim().matches("\\w+")) {
			request[2] = Store.random(8);
			request[3] = screenName.trim();
			reply.mCode = 302;
			reply.mLocation = request[1] + "?oauth_token=" + token + "&oauth_verifier=" + request[2];
			reply.mBody = ("<html><body><a href=\"" + reply.mLocation + "\">Continue</a></body></html>")
					.getBytes(StandardCharsets.UTF_8);
			return reply;
		}
		reply.mCode = request == null ? 404 : 200;
		reply.mBody = (request == null ? "<html><body>This sign-in request has expired.</body></html>"
				: "<html><body><form method=\"get\" action=\"authorize\">"
						+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
						+ "Twitter screen name <input type=\"text\" name=\"screen_name\">"
						+ "<input type=\"submit\" value=\"Sign in\"></form></body></html>").getBytes(StandardCharsets.UTF_8);
		return reply;
	}

	/** The same screen name always gets the same access token. */
	private Reply twitterAccessToken(Call c) {
		String[] request = mStore.mTwitterRequests.get(c.mOAuth.get("oauth_token"));
		if (request == null || request[2] == null || !request[2].equals(c.mOAuth.get("oauth_verifier"))) {
			Reply reply = form("error", "Invalid request token or verifier");
			reply.mCode = 401;
			return reply;
		}
		mStore.mTwitterRequests.remove(c.mOAuth.get("oauth_token"));
		Identity identity = null;
		for (Identity each : mStore.mIdentities) {
			if (each.provider.equals("twitter") && each.screenName.equalsIgnoreCase(request[3]))
				identity = each;
		}
		if (identity == null)
			identity = identity("twitter", Store.random(16), request[3]);
		return form("oauth_token", identity.token, "oauth_token_secret", identity.secret, "user_id", identity.uid,
				"screen_name", identity.screenName);
	}

	// ============================================================ users and follow graph

	private JSONObject updateProfile(Call c) {
		User me = c.me();
		if (c.str("name") != null)
			me.name = c.str("name");
		if (c.str("title") != null)
			me.title = c.str("title");
		if (c.str("location") != null)
			me.location = c.str("location");
		if (c.str("web") != null)
			me.web = c.str("web");
		if (c.str("bio") != null)
			me.bio = c.str("bio");
		byte[] avatar = c.mFiles.get("avatar");
		if (avatar != null && avatar.length > 0) {
			mStore.mFiles.remove(me.avatar);
			me.avatar = "avatar-" + me.id + "-" + Store.random(4) + ".png";
			store(me.avatar, avatar);
		}
		return obj("profile", mStore.profile(me));
	}

	private JSONObject showUser(Call c) {
		User user = c.str("username") == null ? target(c, "id") : mStore.byLogin(c.str("username"));
		if (user == null || c.str("username") != null && !user.username.equalsIgnoreCase(c.str("username")))
			throw refuse("User not found");
		return obj("user", mStore.user(user, c.me(), true));
	}

	private JSONObject block(Call c) {
		User me = c.me();
		User user = target(c, "id");
		if (user.id == me.id)
			throw refuse("You can't block yourself");
		mStore.mBlocks.add(me.id + ":" + user.id);
		mStore.mFollows.values().removeIf(follow -> follow.followerId == me.id && follow.followedId == user.id
				|| follow.followerId == user.id && follow.followedId == me.id);
		return ok(null);
	}

	/** A private user gets a pending request, anyone else a follower. */
	private JSONObject follow(Call c) {
		User me = c.me();
		User user = target(c, "id");
		if (user.id == me.id)
			throw refuse("You can't follow yourself");
		if (mStore.blocked(user.id, me.id) || mStore.blocked(me.id, user.id))
			throw refuse("You can't follow this user");
		Follow follow = mStore.follow(me.id, user.id);
		if (follow == null) {
			follow = new Follow();
			follow.id = mStore.nextId();
			follow.followerId = me.id;
			follow.followedId = user.id;
			follow.active = !user.isPrivate;
			mStore.mFollows.put(follow.id, follow);
			user.unreadRelationships++;
			if (follow.active)
				mStore.event("follow", me.id, user.id, 0, follow.id);
		}
		return obj("state", follow.active ? "following" : "requested");
	}

	private JSONObject unfollow(Call c) {
		Follow follow = mStore.follow(c.me().id, target(c, "id").id);
		if (follow != null)
			mStore.mFollows.remove(follow.id);
		return obj("state", "none");
	}

	private JSONObject trendingUsers(Call c) {
		User me = c.me();
		List<User> users = new ArrayList<>(mStore.mUsers.values());
		users.removeIf(user -> user.id == me.id || mStore.blocked(user.id, me.id));
		users.sort(Comparator.comparingInt((User user) -> -mStore.followers(user).size()).thenComparingInt(user -> -user.id));
		return obj("users", arr(users.subList(0, Math.min(20, users.size())), user -> mStore.user(user, me, false)));
	}

	private static boolean matches(User user, String query) {
		String q = query.trim().toLowerCase(Locale.ROOT);
		return user.username.toLowerCase(Locale.ROOT).contains(q)
				|| user.name != null && user.name.toLowerCase(Locale.ROOT).contains(q);
	}

	private JSONObject searchUsers(Call c) {
		List<User> users = new ArrayList<>();
		String query = c.str("q");
		for (User user : mStore.mUsers.values()) {
			if (!empty(query) && matches(user, query))
				users.add(user);
		}
		return users(users, c);
	}

	/** The people one may tag in a photo: the ones followed and the followers. */
	private JSONObject friendsToTag(Call c) {
		User me = c.me();
		Set<User> users = new LinkedHashSet<>(mStore.followings(me));
		users.addAll(mStore.followers(me));
		String query = c.str("q");
		users.removeIf(user -> !empty(query) && !matches(user, query));
		return users(new ArrayList<>(users), c);
	}

	private JSONObject pending(Call c) {
		User me = c.me();
		List<Follow> follows = new ArrayList<>();
		for (Follow follow : mStore.mFollows.values()) {
			if (!follow.active && follow.followedId == me.id)
				follows.add(0, follow);
		}
		return obj("relationships", arr(page(follows, c), mStore::relationship));
	}

	private Follow pendingFollow(Call c) {
		Follow follow = mStore.mFollows.get(c.num("id"));
		if (follow == null || follow.active || follow.followedId != c.me().id)
			throw refuse("This request is no longer pending");
		return follow;
	}

	private JSONObject accept(Call c) {
		Follow follow = pendingFollow(c);
		follow.active = true;
		mStore.event("follow", follow.followerId, follow.followedId, 0, follow.id);
		return ok(null);
	}

	private JSONObject changePassword(Call c) {
		User me = c.me();
		if (me.password != null && !me.password.equals(c.str("current_password")))
			throw refuse("Current password is wrong");
		c.required("password", "Password can't be blank");
		if (!c.str("password").equals(c.str("password_confirmation")))
			throw refuse("Password and confirmation don't match");
		me.password = c.str("password");
		return ok(null);
	}

	/** Going public lets the pending requests in. */
	private JSONObject privacy(Call c) {
		User me = c.me();
		me.isPrivate = Boolean.TRUE.equals(c.bool("is_private"));
		if (!me.isPrivate) {
			for (Follow follow : mStore.mFollows.values()) {
				if (!follow.active && follow.followedId == me.id) {
					follow.active = true;
					mStore.event("follow", follow.followerId, me.id, 0, follow.id);
				}
			}
		}
		return obj("user", mStore.user(me, me, true));
	}

	private JSONObject settings(Call c) {
		User me = c.me();
		for (String key : Store.SETTINGS) {
			if (c.bool(key) != null)
				me.settings.put(key, c.bool(key));
		}
		return obj("user_settings", mStore.settings(me));
	}

	// ============================================================ images

	private JSONObject feed(Call c) {
		User me = c.me();
		List<Image> images = new ArrayList<>();
		for (Image image : mStore.mImages.values()) {
			if (image.userId == me.id || mStore.follows(me.id, image.userId))
				images.add(0, image);
		}
		return images(images, c);
	}

	private JSONObject popular(Call c) {
		c.me();
		List<Image> images = new ArrayList<>(mStore.mImages.values());
		images.sort(Comparator.comparingInt((Image image) -> -image.likes.size()).thenComparingInt(image -> -image.id));
		return images(new ArrayList<>(images.subList(0, Math.min(60, images.size()))), c);
	}

	/** No token needed: public photos by likes of the last week. */
	private JSONObject trendingImages(Call c) {
		long since = Store.now() - WEEK;
		List<Image> images = new ArrayList<>(mStore.mImages.values());
		images.removeIf(image -> mStore.mUsers.get(image.userId).isPrivate);
		images.sort(Comparator.comparingLong((Image image) -> -image.likes.values().stream().filter(t -> t > since).count())
				.thenComparingInt(image -> -image.id));
		return images(new ArrayList<>(images.subList(0, Math.min(60, images.size()))), c);
	}

	private User visibleUser(Call c) {
		User user = target(c, "id");
		if (!mStore.canSee(c.me(), user))
			throw refuse("This account is private");
		return user;
	}

	private JSONObject userImages(Call c) {
		return images(mStore.imagesOf(visibleUser(c)), c);
	}

	private JSONObject likedImages(Call c) {
		return images(mStore.likedBy(visibleUser(c)), c);
	}

	private JSONObject taggedImages(Call c) {
		c.me();
		String tag = c.required("tag", "Tag not found").replace("#", "").toLowerCase(Locale.ROOT);
		List<Image> images = new ArrayList<>();
		for (Image image : mStore.mImages.values()) {
			if (image.tags.contains(tag))
				images.add(0, image);
		}
		return images(images, c);
	}

	private JSONObject searchImages(Call c) {
		c.me();
		String query = c.str("q") == null ? "" : c.str("q").trim().toLowerCase(Locale.ROOT);
		List<Image> images = new ArrayList<>();
		for (Image image : mStore.mImages.values()) {
			if (!query.isEmpty() && (image.title != null && image.title.toLowerCase(Locale.ROOT).contains(query)
					|| image.tags.contains(query.replace("#", ""))))
				images.add(0, image);
		}
		return images(images, c);
	}

	private JSONObject report(Call c) {
		Image image = visibleImage(c);
		String reason = c.required("reason", "Choose a reason");
		mStore.mReports.add(obj("image_id", image.id, "user_id", c.me().id, "reason", reason, "text", c.str("text"),
				"created_at", Store.time(Store.now())));
		return ok(null);
	}

	/** Tags come from the caption's #words and the tags parameter, lower case. */
	private JSONObject upload(Call c) throws Exception {
		User me = c.me();
		byte[] data = c.mFiles.get("file");
		if (data == null || data.length == 0)
			throw refuse("Choose a photo to upload");
		Image image = new Image();
		image.id = mStore.nextId();
		image.userId = me.id;
		do {
			image.shortName = Store.random(5);
		} while (mStore.image(image.shortName) != null);
		image.file = image.shortName + ".png";
		image.createdAt = Store.now();
		store(image.file, data);
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(data));
		if (picture != null) {
			image.width = picture.getWidth();
			image.height = picture.getHeight();
		}
		image.title = !empty(c.str("title")) ? c.str("title") : empty(c.str("caption")) ? null : c.str("caption");
		Set<String> tags = new LinkedHashSet<>();
		Matcher matcher = HASHTAG.matcher(image.title == null ? "" : image.title);
		while (matcher.find()) {
			tags.add(matcher.group(1).toLowerCase(Locale.ROOT));
		}
		for (String tag : (c.str("tags") == null ? "" : c.str("tags")).split("[\\s,#]+")) {
			if (!tag.isEmpty())
				tags.add(tag.toLowerCase(Locale.ROOT));
		}
		image.tags.addAll(tags);
		mStore.mImages.put(image.id, image);

		Album album = mStore.mAlbums.get(c.num("album_id", 0));
		if ((album == null || album.userId != me.id) && !empty(c.str("album_title"))) {
			album = new Album();
			album.id = mStore.nextId();
			album.userId = me.id;
			album.title = c.str("album_title").trim();
			mStore.mAlbums.put(album.id, album);
		}
		if (album != null && album.userId == me.id)
			album.imageIds.add(0, image.id);
		for (String provider : new String[] { "facebook", "twitter" }) {
			if (Boolean.TRUE.equals(c.bool("share_" + provider)) && !mStore.identitiesOf(me, provider).isEmpty())
				mStore.mShares.add(obj("image_id", image.id, "provider", provider));
		}
		mStore.event("upload", me.id, me.id, image.id, image.id);
		return obj("image", mStore.image(image, me, true));
	}

	private String provider(Call c) {
		String provider = String.valueOf(c.str("provider"));
		if (!provider.equals("facebook") && !provider.equals("twitter"))
			throw refuse("Unknown network");
		return provider;
	}

	private static String network(String provider) {
		return provider.equals("facebook") ? "Facebook" : "Twitter";
	}

	private JSONObject share(Call c) {
		Image image = visibleImage(c);
		String provider = provider(c);
		if (mStore.identitiesOf(c.me(), provider).isEmpty())
			throw refuse("Connect your " + network(provider) + " account first");
		mStore.mShares.add(obj("image_id", image.id, "provider", provider, "user_id", c.me().id));
		return ok(null);
	}

	private Map<String, Integer> tagCounts() {
		Map<String, Integer> counts = new TreeMap<>();
		for (Image image : mStore.mImages.values()) {
			for (String tag : image.tags) {
				counts.merge(tag, 1, Integer::sum);
			}
		}
		return counts;
	}

	private JSONObject trendingTags(Call c) {
		c.me();
		List<Map.Entry<String, Integer>> tags = new ArrayList<>(tagCounts().entrySet());
		tags.sort((a, b) -> b.getValue() - a.getValue());
		return obj("tags", arr(tags.subList(0, Math.min(20, tags.size())),
				tag -> obj("name", tag.getKey(), "count", tag.getValue())));
	}

	private JSONObject showTag(Call c) {
		c.me();
		String name = c.required("name", "Tag not found").replace("#", "").toLowerCase(Locale.ROOT);
		return obj("tag", obj("name", name, "count", tagCounts().getOrDefault(name, 0)));
	}

	private JSONObject comment(Call c) {
		User me = c.me();
		Image image = visibleImage(c);
		Comment comment = new Comment();
		comment.body = c.required("body", "Comment can't be blank");
		comment.id = mStore.nextId();
		comment.userId = me.id;
		comment.imageId = image.id;
		comment.createdAt = Store.now();
		mStore.mComments.put(comment.id, comment);
		mStore.event("comment", me.id, image.userId, image.id, comment.id);
		if (image.userId != me.id)
			mStore.mUsers.get(image.userId).unreadComments++;
		return obj("comment", mStore.comment(comment));
	}

	private JSONObject deleteComment(Call c) {
		Comment comment = mStore.mComments.get(c.num("id"));
		if (comment == null || comment.userId != c.me().id)
			throw refuse("You can only delete your own comments");
		mStore.mComments.remove(comment.id);
		return ok(null);
	}

	private JSONObject likes(Call c) {
		Image image = visibleImage(c);
		List<Integer> likers = new ArrayList<>(image.likes.keySet());
		Collections.reverse(likers);
		return obj("likes", arr(page(likers, c), id -> mStore.like(image, id)));
	}

	private JSONObject like(Call c, boolean like) {
		User me = c.me();
		Image image = visibleImage(c);
		if (like && !image.likes.containsKey(me.id)) {
			image.likes.put(me.id, mStore.event("like", me.id, image.userId, image.id, image.id).at);
			if (image.userId != me.id)
				mStore.mUsers.get(image.userId).unreadLikes++;
		} else if (!like) {
			image.likes.remove(me.id);
		}
		return obj("image", mStore.image(image, me, true));
	}

	// ============================================================ albums

	private JSONObject albums(Call c) {
		User me = c.me();
		User user = c.str("user_id") == null ? me : target(c, "user_id");
		if (!mStore.canSee(me, user))
			throw refuse("This account is private");
		return obj("albums", arr(mStore.albumsOf(user), album -> mStore.album(album, me)));
	}

	private Album ownAlbum(Call c) {
		Album album = mStore.mAlbums.get(c.num("id"));
		if (album == null || album.userId != c.me().id)
			throw refuse("Album not found");
		return album;
	}

	/** cover_image_id -1: no chosen cover. */
	private JSONObject saveAlbum(Call c, Album album) {
		User me = c.me();
		album.title = c.required("title", "Album title can't be blank");
		Image cover = mStore.mImages.get(c.num("cover_image_id", -1));
		album.coverImageId = cover != null && cover.userId == me.id ? cover.id : -1;
		if (album.id == 0) {
			album.id = mStore.nextId();
			album.userId = me.id;
			mStore.mAlbums.put(album.id, album);
		}
		if (cover != null && cover.userId == me.id && !album.imageIds.contains(cover.id))
			album.imageIds.add(0, cover.id);
		return obj("album", mStore.album(album, me));
	}

	private JSONObject albumImages(Call c) {
		Album album = mStore.mAlbums.get(c.num("id"));
		if (album == null)
			throw refuse("Album not found");
		if (!mStore.canSee(c.me(), mStore.mUsers.get(album.userId)))
			throw refuse("This account is private");
		List<Image> images = new ArrayList<>();
		for (Integer id : album.imageIds) {
			images.add(mStore.mImages.get(id));
		}
		return images(images, c);
	}

	private JSONObject albumCandidates(Call c) {
		Album album = ownAlbum(c);
		List<Image> images = mStore.imagesOf(c.me());
		images.removeIf(image -> album.imageIds.contains(image.id));
		return images(images, c);
	}

	private JSONObject albumImagesChange(Call c, boolean add) {
		Album album = ownAlbum(c);
		for (String id : String.valueOf(c.str("image_ids")).split(",")) {
			Image image = id.trim().matches("\\d+") ? mStore.mImages.get(Integer.valueOf(id.trim())) : null;
			if (image == null || image.userId != album.userId)
				continue;
			album.imageIds.remove(Integer.valueOf(image.id));
			if (add)
				album.imageIds.add(0, image.id);
		}
		return obj("album", mStore.album(album, c.me()));
	}

	// ============================================================ conversations and messages

	private Conversation conversation(Call c, String key) {
		Conversation conversation = mStore.mConversations.get(c.num(key));
		if (conversation == null || conversation.senderId != c.me().id && conversation.recipientId != c.me().id)
			throw refuse("Conversation not found");
		return conversation;
	}

	/** Latest activity first. */
	private JSONObject conversations(Call c) {
		User me = c.me();
		List<Conversation> list = new ArrayList<>();
		for (Conversation conversation : mStore.mConversations.values()) {
			if (conversation.senderId == me.id || conversation.recipientId == me.id)
				list.add(conversation);
		}
		list.sort(Comparator.comparingLong((Conversation each) -> -each.updatedAt).thenComparingInt(each -> -each.id));
		return obj("conversations", arr(page(list, c), conversation -> mStore.conversation(conversation, me)));
	}

	/** The two users' conversation, made on first use. */
	private JSONObject createConversation(Call c) {
		User me = c.me();
		User user = target(c, "recipient_id");
		if (user.id == me.id)
			throw refuse("You can't write to yourself");
		if (mStore.blocked(user.id, me.id))
			throw refuse("You can't write to this user");
		for (Conversation conversation : mStore.mConversations.values()) {
			if (conversation.senderId == me.id && conversation.recipientId == user.id
					|| conversation.senderId == user.id && conversation.recipientId == me.id)
				return obj("conversation", mStore.conversation(conversation, me));
		}
		Conversation conversation = new Conversation();
		conversation.id = mStore.nextId();
		conversation.senderId = me.id;
		conversation.recipientId = user.id;
		conversation.guid = UUID.randomUUID().toString();
		conversation.createdAt = conversation.updatedAt = Store.now();
		mStore.mConversations.put(conversation.id, conversation);
		return obj("conversation", mStore.conversation(conversation, me));
	}

	/** Newest first; reading clears the reader's unread count. */
	private JSONObject messages(Call c) {
		User me = c.me();
		Conversation conversation = conversation(c, "conversation_id");
		if (conversation.senderId == me.id)
			conversation.senderUnread = 0;
		else
			conversation.recipientUnread = 0;
		List<Message> list = new ArrayList<>(conversation.messages);
		Collections.reverse(list);
		return obj("messages", arr(page(list, c), mStore::message));
	}

	/**
	 * A new message, over HTTP or the chat socket: stored, sent to the sockets open on the
	 * conversation, and unread for the other participant unless that one has the chat open.
	 */
	Message post(Conversation conversation, User author, String body) {
		if (empty(body))
			throw refuse("Message can't be blank");
		Message message = new Message();
		message.id = mStore.nextId();
		message.userId = author.id;
		message.conversationId = conversation.id;
		message.body = body;
		message.createdAt = conversation.updatedAt = Store.now();
		conversation.messages.add(message);
		int other = conversation.senderId == author.id ? conversation.recipientId : conversation.senderId;
		if (!mStore.watching(conversation.id, other)) {
			if (other == conversation.senderId)
				conversation.senderUnread++;
			else
				conversation.recipientUnread++;
		}
		mServer.deliver(message);
		return message;
	}

	private JSONObject deleteMessage(Call c) {
		Conversation conversation = conversation(c, "conversation_id");
		int id = c.num("id");
		if (!conversation.messages.removeIf(message -> message.id == id && message.userId == c.me().id))
			throw refuse("You can only delete your own messages");
		return ok(null);
	}

	// ============================================================ social networks

	/** Links a Facebook token or a Twitter token/secret to the signed-in user, in place of an earlier one. */
	private JSONObject connect(Call c) {
		User me = c.me();
		String provider = provider(c);
		Identity identity = provider.equals("facebook") ? facebook(c.required("token", "Facebook sign-in failed"))
				: twitter(c);
		if (identity.userId != 0 && identity.userId != me.id)
			throw refuse("This " + network(provider) + " account belongs to another user");
		for (Identity each : mStore.identitiesOf(me, provider)) {
			each.userId = 0;
		}
		identity.userId = me.id;
		return ok(null);
	}

	/** The other accounts on the same network this server knows: users to follow, the rest to invite. */
	private JSONObject socialFriends(Call c) {
		User me = c.me();
		String provider = provider(c);
		if (mStore.identitiesOf(me, provider).isEmpty())
			throw refuse("Connect your " + network(provider) + " account first");
		List<Identity> friends = new ArrayList<>();
		for (Identity identity : mStore.mIdentities) {
			if (identity.provider.equals(provider) && identity.userId != me.id)
				friends.add(identity);
		}
		return obj("friends", arr(page(friends, c), identity -> {
			User user = mStore.mUsers.get(identity.userId);
			if (user == null) { // not one of our users: one to invite, under the name its sign-in gave
				String name = identity.screenName != null ? identity.screenName : identity.uid;
				return obj("source_type", provider, "name", name, "screen_name", name,
						"uid", identity.uid, "invited", mStore.mInvites.contains(me.id + ":" + provider + ":" + identity.uid));
			}
			return obj("source_type", provider, "name", empty(user.name) ? user.username : user.name, "screen_name",
					identity.screenName != null ? identity.screenName : user.username, "uid", identity.uid,
					"userpic_url", mStore.fileUrl(user.avatar), "existing_user_id", user.id, "followed",
					mStore.follows(me.id, user.id), "invited", mStore.mInvites.contains(me.id + ":" + provider + ":" + identity.uid));
		}));
	}

	// ============================================================ taggings

	private List<Tagging> taggingsOf(Image image) {
		List<Tagging> list = new ArrayList<>(mStore.mTaggings.values());
		list.removeIf(tagging -> tagging.imageId != image.id);
		return list;
	}

	private Tagging ownTagging(Call c) {
		Tagging tagging = mStore.mTaggings.get(c.num("id"));
		Image image = tagging == null ? null : mStore.mImages.get(tagging.imageId);
		if (image == null || image.userId != c.me().id)
			throw refuse("You can only tag people in your own photos");
		return tagging;
	}

	private Tagging place(Tagging tagging, Call c) {
		tagging.x1 = c.num("x1");
		tagging.y1 = c.num("y1");
		tagging.x2 = c.num("x2");
		tagging.y2 = c.num("y2");
		return tagging;
	}

	private JSONObject tag(Call c) {
		User me = c.me();
		Image image = ownImage(c);
		User user = target(c, "user_id");
		Tagging tagging = place(new Tagging(), c);
		tagging.id = mStore.nextId();
		tagging.imageId = image.id;
		tagging.userId = user.id;
		tagging.guid = c.str("guid");
		mStore.mTaggings.put(tagging.id, tagging);
		mStore.event("tagging", me.id, user.id, image.id, tagging.id);
		return obj("user_tagging", mStore.tagging(tagging));
	}

	// ============================================================ news, purchases

	/** "following": what the followed users did; "you": what others did to the user. Newest first. */
	private JSONObject news(Call c) {
		User me = c.me();
		boolean you = "you".equals(c.str("type"));
		List<JSONObject> items = new ArrayList<>();
		for (int i = mStore.mEvents.size() - 1; i >= 0; i--) {
			Event event = mStore.mEvents.get(i);
			JSONObject item = null;
			if (event.actor != me.id && (you ? event.target == me.id : mStore.follows(me.id, event.actor)))
				item = newsItem(event, me, you);
			if (item != null)
				items.add(item);
		}
		return obj("activities", new JSONArray(page(items, c)));
	}

	/** The item of an event whose things still exist (the same like, follow, comment, tagging), or null. */
	private JSONObject newsItem(Event event, User me, boolean you) {
		JSONObject actor = mStore.user(mStore.mUsers.get(event.actor), me, false);
		Image image = mStore.mImages.get(event.imageId);
		JSONObject picture = image == null || !mStore.canSee(me, image) ? null : mStore.image(image, me, false);
		String at = Store.time(event.at);
		switch (event.kind) {
		case "upload":
			return you || picture == null ? null : obj("activity_type", "image_upload", "user", actor, "images",
					arr(picture), "total_images", 1, "created_at", at);
		case "like":
			if (picture == null || !Long.valueOf(event.at).equals(image.likes.get(event.actor)))
				return null;
			return you ? obj("activity_type", "your_image_like", "user", actor, "users", arr(actor), "image", picture,
					"total_images", 1, "created_at", at)
					: obj("activity_type", "image_like", "user", actor, "images", arr(picture), "total_images", 1,
							"created_at", at);
		case "comment":
			Comment comment = mStore.mComments.get(event.objectId);
			if (picture == null || comment == null)
				return null;
			return you ? obj("activity_type", "your_image_comment", "user", actor, "comments", arr(mStore.comment(comment)),
					"users", arr(actor), "image", picture, "total_images", 1, "created_at", at)
					: obj("activity_type", "image_comment", "user", actor, "comment", mStore.comment(comment), "image",
							picture, "total_images", 1, "created_at", at);
		case "follow":
			Follow follow = mStore.mFollows.get(event.objectId);
			if (follow == null || !follow.active)
				return null;
			return you ? obj("activity_type", "your_follower", "user", actor, "followers", arr(actor), "follower", actor,
					"created_at", at)
					: obj("activity_type", "following", "user", actor, "follower", actor, "followings",
							arr(mStore.user(mStore.mUsers.get(event.target), me, false)), "created_at", at);
		case "tagging":
			return !you || picture == null || !mStore.mTaggings.containsKey(event.objectId) ? null
					: obj("activity_type", "your_user_tagging", "user", actor, "users", arr(actor), "image", picture,
							"total_images", 1, "created_at", at);
		default:
			return null;
		}
	}

	/** The stand-in can't ask the store whether a purchase is real: it refuses each one and keeps nothing. */
	private JSONObject purchase(Call c) {
		throw refuse("This purchase can't be checked");
	}
}
