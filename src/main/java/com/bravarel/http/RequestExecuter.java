/*
 * Turns the app's backend calls into HTTP requests: each method names a path under mServerUrl and
 * passes alternating names and values. get and delete put the pairs in the query string, while
 * post and put send them as a form body. These four go through execute and send, which use a fresh
 * DefaultHttpClient per call, attach BravaRelApplication.regUserCookie when set, and turn an
 * IOException into a null reply. Sign-in replies go through signIn and checkLogin, list replies
 * through fill or list. For social sign-up, checkFacebookToken or checkTwitterToken must open the
 * cookie jar before parseCheckTokenResponse or clarifyUser, which clear it after a successful
 * sign-in.
 */
package com.bravarel.http;

import android.content.Context;
import android.content.Intent;

import com.bravarel.activity.CreateAccountActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.auth.AuthManager;
import com.bravarel.exception.LoginException;
import com.bravarel.iab.model.Transaction;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.Comment;
import com.bravarel.pojo.Conversation;
import com.bravarel.pojo.Friend;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.Like;
import com.bravarel.pojo.Message;
import com.bravarel.pojo.NewsActivity;
import com.bravarel.pojo.Relationship;
import com.bravarel.pojo.Tag;
import com.bravarel.pojo.User;
import com.bravarel.pojo.UserSettings;
import com.bravarel.task.LoginHelperTask;
import com.bravarel.task.ServerRequestHelperTask;
import com.bravarel.view.UserIdentifyView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Token;

/**
 * Blocking calls to the backend at R.string.server_url, made off the UI thread. Every request is
 * OAuth-signed by the Signed* classes. String methods return the raw JSON reply ("status" and
 * "errors" plus the payload), or null when the request failed. List methods add the parsed items of
 * a successful reply to the caller's list and still return the raw reply.
 */
public class RequestExecuter {

	/**
	 * Provider values sent as the provider parameter of the share, social and friend-search calls.
	 */
	private static final String FACEBOOK = "facebook";
	private static final String TWITTER = "twitter";

	private Context mContext;
	/**
	 * Paths carry no leading slash and are joined directly to this value, as in mServerUrl +
	 * "users/me".
	 */
	private String mServerUrl;

	public RequestExecuter(Context context) {
		// Holds the application context, which lives as long as the process, for resource lookups
		// and AuthManager.
		mContext = BravaRelApplication.getContext();
		// Read once here and reused by every request this instance builds.
		mServerUrl = mContext.getString(R.string.server_url);
	}

	// ============================================================ sign-in and accounts

	public Integer loginWithXAuth(String login, String password) throws LoginException {
		// xAuth exchange: the username and password are traded directly for an access token, which
		// signIn stores; a refusal surfaces as LoginException.
		return signIn(post("oauth/access_token", "x_auth_username", login, "x_auth_password", password,
				"x_auth_mode", "client_auth"));
	}

	public Integer createNewAccount(String username, String email, String password) throws LoginException {
		// The reply goes through signIn like a login, so a successful creation stores the token it
		// carries.
		return signIn(post("users", "username", username, "email", email, "password", password));
	}

	/**
	 * Completes a Facebook or Twitter sign-up. The pending social identity travels in the cookie
	 * the token check left in regUserCookie.
	 */
	public Integer clarifyUser(String username, String email, String password) throws LoginException {
		// Sent through post, so send attaches the cookie jar opened by the token check; a
		// LoginException from signIn skips the next line and leaves the jar in place.
		Integer result = signIn(post("users/clarify", "username", username, "email", email, "password", password));
		BravaRelApplication.regUserCookie = null;
		return result;
	}

	public Integer restorePassword(String username) throws LoginException {
		String response = post("passwords/reset", "username", username);
		if (response == null)
			return LoginHelperTask.RESULT_TASK_EXCEPTION;
		// Only validates the reply, throwing LoginException with the server's first error; the
		// parsed reply is discarded, so no token is stored.
		checkLogin(response);
		return LoginHelperTask.RESULT_TASK_SUCCESS;
	}

	public String checkFacebookToken(String facebookAccessToken) throws LoginException {
		// A fresh jar per check, so send keeps the server's cookies for this social identity and
		// replays them on the following clarify or sign-in request.
		BravaRelApplication.regUserCookie = new BasicCookieStore();
		return post("auth/facebook", "access_token", facebookAccessToken);
	}

	public String checkTwitterToken(Token token) throws LoginException {
		BravaRelApplication.regUserCookie = new BasicCookieStore();
		// Both halves of the Twitter token go to the server.
		return post("auth/twitter", "token", token.getToken(), "secret", token.getSecret());
	}

	/**
	 * A known social account signs in. An unknown one fills the create-account intent from the
	 * reply and answers RESULT_TASK_ERROR, so the caller opens the sign-up form in clarify mode.
	 */
	public Integer parseCheckTokenResponse(String json, Intent createAccountIntent) throws LoginException {
		try {
			JSONObject object = new JSONObject(json);
			// optBoolean gives false when the key is absent, so a reply without need_clarify goes
			// straight to signIn.
			if (object.optBoolean("need_clarify")) {
				createAccountIntent.putExtra(CreateAccountActivity.EXTRA_EMAIL, object.optString("email"));
				createAccountIntent.putExtra(CreateAccountActivity.EXTRA_USERNAME, object.optString("username"));
				createAccountIntent.putExtra(CreateAccountActivity.EXTRA_CLARIFY, true);
				// The cookie jar stays open on this path because clarifyUser still needs it.
				return LoginHelperTask.RESULT_TASK_ERROR;
			}
		} catch (Exception e) {
			// A null or unparseable json lands here without touching the intent or the cookie jar.
			return LoginHelperTask.RESULT_TASK_EXCEPTION;
		}
		// Known account: the reply itself holds the token, and the jar is cleared only when signIn
		// returns normally.
		Integer result = signIn(json);
		BravaRelApplication.regUserCookie = null;
		return result;
	}

	// ============================================================ users and follow graph

	public User getCurrentUser() {
		// Any failure, including a null reply or a missing user object, is printed and gives null.
		try {
			JSONObject json = new JSONObject(get("users/me"));
			if (isSuccess(json))
				return new User(json.getJSONObject("user"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String loadWithId(int userId) {
		return get("users/show", "id", userId);
	}

	public String loadWithUsername(String username) {
		return get("users/show", "username", username);
	}

	public String checkIfBlocked(int userId) {
		return get("blocks/show", "id", userId);
	}

	public String blockUser(int userId) {
		return post("blocks", "id", userId);
	}

	public String unblockUser(int userId) {
		return delete("blocks", "id", userId);
	}

	public Integer follow(int userId) {
		// The raw reply is reduced to a follow-state code by followState.
		return followState(post("follows", "id", userId));
	}

	public Integer unfollow(int userId) {
		return followState(delete("follows", "id", userId));
	}

	public String loadFollowersForUser(int userId, int page, ArrayList<User> out) {
		// Paged by page number, while most other list calls take offset and limit.
		return fill(get("users/followers", "id", userId, "page", page), "users", out, User.class);
	}

	public String loadFollowingForUser(int userId, int page, ArrayList<User> out) {
		return fill(get("users/following", "id", userId, "page", page), "users", out, User.class);
	}

	public String loadPendingRelationships(int offset, int limit, ArrayList<Relationship> out) {
		return fill(get("relationships/pending", "offset", offset, "limit", limit), "relationships", out,
				Relationship.class);
	}

	public String acceptRelationship(int relationshipId) {
		return post("relationships/accept", "id", relationshipId);
	}

	public String ignoreRelationship(int relationshipId) {
		return post("relationships/ignore", "id", relationshipId);
	}

	public JSONObject getTrendingUsers(ArrayList<User> out) {
		// Returns the parsed reply instead of the string, or null when it does not parse.
		return parsed(fill(get("users/trending"), "users", out, User.class));
	}

	public String searchUsers(String query, int offset, int limit, ArrayList<User> out) {
		return fill(get("users/search", "q", query, "offset", offset, "limit", limit), "users", out, User.class);
	}

	public String searchFriends(String query, int offset, int limit, ArrayList<User> out) {
		return fill(get("users/friends", "q", query, "offset", offset, "limit", limit), "users", out, User.class);
	}

	// ============================================================ images, tags, comments, likes

	public ArrayList<Image> getFeedImages(int offset, int limit) {
		return list(get("images/feed", "offset", offset, "limit", limit), "images", Image.class);
	}

	public ArrayList<Image> getPopularImages() {
		return list(get("images/popular"), "images", Image.class);
	}

	public ArrayList<Image> getTrendingImages() {
		return list(get("images/trending"), "images", Image.class);
	}

	public String loadForUserId(int userId, int offset, int limit, ArrayList<Image> out) {
		return fill(get("images/user", "id", userId, "offset", offset, "limit", limit), "images", out, Image.class);
	}

	public String loadLikedImagesForUserId(int userId, int offset, int limit, ArrayList<Image> out) {
		return fill(get("images/liked", "id", userId, "offset", offset, "limit", limit), "images", out, Image.class);
	}

	/**
	 * The tag screen passes its title with the leading '#', the detail pager passes the bare name.
	 */
	public String loadImagesWithTag(String tagName, int offset, int limit, ArrayList<Image> out) {
		// With offset 0 and limit 20, "#sunset" produces
		// images/tagged?tag=sunset&offset=0&limit=20.
		if (tagName != null && tagName.startsWith("#"))
			tagName = tagName.substring(1);
		return fill(get("images/tagged", "tag", tagName, "offset", offset, "limit", limit), "images", out, Image.class);
	}

	public String searchImages(String query, int offset, int limit, ArrayList<Image> out) {
		return fill(get("images/search", "q", query, "offset", offset, "limit", limit), "images", out, Image.class);
	}

	public String loadPhotoInfo(String imageShortName) {
		return get("images/show", "image", imageShortName);
	}

	public String deleteImage(String imageShortName) {
		return delete("images", "image", imageShortName);
	}

	public String markAbusiveImage(String imageShortName, String reason, String text) {
		return post("images/report", "image", imageShortName, "reason", reason, "text", text);
	}

	/**
	 * A refused upload throws, since the caller only looks at exceptions.
	 */
	public String sendImageUpload(File image, String title, String caption, String tags, boolean shareTwitter,
			boolean shareFacebook, boolean shareTumblr, double latitude, double longitude, String albumTitle,
			int albumId) throws LoginException, IOException, JSONException {
		// Booleans and numbers go out through String.valueOf, e.g. true as "true" and a latitude
		// of 48.85 as "48.85"; a null title, caption, tags or album title leaves that part out,
		// while albumId is always sent.
		List<FormBodyPart> parts = parts("title", title, "caption", caption, "tags", tags, "share_twitter",
				shareTwitter, "share_facebook", shareFacebook, "share_tumblr", shareTumblr, "latitude", latitude,
				"longitude", longitude, "album_title", albumTitle, "album_id", albumId);
		// The file part is sent with the image/png content type.
		parts.add(new FormBodyPart("file", new FileBody(image, "image/png")));
		// sendMultipart throws LoginException on HTTP 401 before the body is read.
		String response = sendMultipart(new SignedMultipartHttpPost(mServerUrl + "images", parts));
		JSONObject json = new JSONObject(response);
		// Any reply whose status is not success throws IOException whose message is the first
		// server error, or null when the reply lists none; a reply that is not JSON throws
		// JSONException one line earlier.
		if (!isSuccess(json))
			throw new IOException(firstError(json));
		return response;
	}

	public String shareInFacebook(String imageShortName) {
		return post("images/share", "image", imageShortName, "provider", FACEBOOK);
	}

	public String shareInTwitter(String imageShortName) {
		return post("images/share", "image", imageShortName, "provider", TWITTER);
	}

	public JSONObject getTrendingTags(ArrayList<Tag> out) {
		return parsed(fill(get("tags/trending"), "tags", out, Tag.class));
	}

	public String loadTagWithName(String tagName, Tag tag) {
		// Fills the caller's Tag in place on success; the raw reply is returned even when parsing
		// failed.
		String response = get("tags/show", "name", tagName);
		try {
			JSONObject json = new JSONObject(response);
			if (isSuccess(json))
				tag.parse(json.getJSONObject("tag"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public ArrayList<Comment> getComments(String imageShortName, int offset, int limit) {
		return list(get("comments", "image", imageShortName, "offset", offset, "limit", limit), "comments",
				Comment.class);
	}

	public String sendNewComment(String imageShortName, String body) {
		return post("comments", "image", imageShortName, "body", body);
	}

	public String deleteComment(int commentId) {
		return delete("comments", "id", commentId);
	}

	public ArrayList<Like> getImageLikes(String imageShortName, int offset, int limit) {
		return list(get("likes", "image", imageShortName, "offset", offset, "limit", limit), "likes", Like.class);
	}

	public String likeImage(String imageShortName) {
		return post("likes", "image", imageShortName);
	}

	public String unlikeImage(String imageShortName) {
		return delete("likes", "image", imageShortName);
	}

	// ============================================================ profile and settings

	public String sendProfileUpdate(File avatar, String name, String title, String location, String web, String bio)
			throws LoginException, IOException, JSONException {
		List<FormBodyPart> parts = parts("name", name, "title", title, "location", location, "web", web, "bio", bio);
		// Without an avatar the profile fields are sent alone.
		if (avatar != null)
			parts.add(new FormBodyPart("avatar", new FileBody(avatar, "image/png")));
		// The profile update is a multipart PUT to users/me, built like the upload but without the
		// status check.
		return sendMultipart(new SignedMultipartHttpPut(mServerUrl + "users/me", parts));
	}

	public String changePassword(String current, String password, String confirm) {
		return put("passwords", "current_password", current, "password", password, "password_confirmation", confirm);
	}

	public String putPrivacyUser(boolean isPrivate) {
		// is_private goes out as "true" or "false".
		return put("users/privacy", "is_private", isPrivate);
	}

	public String putSettingsUser(UserSettings settings) {
		// Each flag is sent as "true" or "false"; the notify_push_* parameters carry the
		// notifyApn* fields.
		return put("users/settings",
				"notify_email_new_comment", settings.notifyEmailNewComment,
				"notify_email_like", settings.notifyEmailLike,
				"notify_email_new_follower", settings.notifyEmailNewFollower,
				"notify_email_friend_requests", settings.notifyEmailFriendRequests,
				"notify_push_new_message", settings.notifyApnNewMessage,
				"notify_push_new_comment", settings.notifyApnNewComment,
				"notify_push_like", settings.notifyApnLike,
				"notify_push_new_follower", settings.notifyApnNewFollower,
				"notify_push_friend_requests", settings.notifyApnFriendRequests,
				"default_share_via_facebook", settings.defaultShareViaFacebook,
				"default_share_via_twitter", settings.defaultShareViaTwitter,
				"default_share_via_tumblr", settings.defaultShareViaTumblr);
	}

	// ============================================================ albums

	/**
	 * Integer.MIN_VALUE stands for the current user and sends no user_id.
	 */
	public String loadAlbums(int userId, ArrayList<Album> out) {
		// With userId 7 the URL ends in albums?user_id=7; with Integer.MIN_VALUE the value is
		// null, pairs drops it, and the URL is just albums.
		return fill(get("albums", "user_id", userId == Integer.MIN_VALUE ? null : userId), "albums", out, Album.class);
	}

	public String createAlbum(String title, int coverImageId) {
		return post("albums", "title", title, "cover_image_id", coverImageId);
	}

	public String updateAlbum(String albumId, String title, int coverImageId) {
		return put("albums", "id", albumId, "title", title, "cover_image_id", coverImageId);
	}

	public String removeAlbum(int albumId) {
		return delete("albums", "id", albumId);
	}

	public String loadImagesAlbum(int albumId, int offset, int limit, ArrayList<Image> out) {
		return fill(get("albums/images", "id", albumId, "offset", offset, "limit", limit), "images", out, Image.class);
	}

	public String loadImagesNoInAlbum(int albumId, int offset, int limit, ArrayList<Image> out) {
		return fill(get("albums/candidates", "id", albumId, "offset", offset, "limit", limit), "images", out,
				Image.class);
	}

	public String addImagesToAlbum(int albumId, ArrayList<Long> imageIds) {
		// image_ids is one comma-separated value, e.g. ids 3, 8 and 15 become "3,8,15".
		return post("albums/images", "id", albumId, "image_ids", join(imageIds));
	}

	public String removeImagesFromAlbum(int albumId, ArrayList<Long> imageIds) {
		// Same list format, but carried in the query string of a DELETE.
		return delete("albums/images", "id", albumId, "image_ids", join(imageIds));
	}

	// ============================================================ conversations and messages

	public String getAllConversations(int offset, int limit, ArrayList<Conversation> out) {
		return fill(get("conversations", "offset", offset, "limit", limit), "conversations", out, Conversation.class);
	}

	public String createConversation(String recipientUserId) {
		return post("conversations", "recipient_id", recipientUserId);
	}

	public String loadConversation(int conversationId) {
		return get("conversations/show", "id", conversationId);
	}

	public String deleteConversation(int conversationId) {
		return delete("conversations", "id", conversationId);
	}

	/**
	 * Newest first; offset counts back from the newest message.
	 */
	public String getAllMessages(String conversationId, int offset, int limit, ArrayList<Message> out) {
		return fill(get("messages", "conversation_id", conversationId, "offset", offset, "limit", limit), "messages",
				out, Message.class);
	}

	public String createNewMessage(String conversationId, String body) {
		return post("messages", "conversation_id", conversationId, "body", body);
	}

	public String deleteMessage(int conversationId, int messageId) {
		return delete("messages", "conversation_id", conversationId, "id", messageId);
	}

	// ============================================================ social networks

	public String sendWithFbToken(String facebookAccessToken) {
		return post("social", "provider", FACEBOOK, "token", facebookAccessToken);
	}

	public String sendWithTwitterTokenKey(String token, String secret) {
		return post("social", "provider", TWITTER, "token", token, "secret", secret);
	}

	public String deleteSocialToken(String provider) {
		return delete("social", "provider", provider);
	}

	public String findFriendsFacebook(int offset, int limit, ArrayList<Friend> out) {
		return findFriends(FACEBOOK, offset, limit, out);
	}

	public String findFriendsTwitter(int offset, int limit, ArrayList<Friend> out) {
		return findFriends(TWITTER, offset, limit, out);
	}

	/**
	 * Shared by the two provider-specific entry points; only the provider value differs.
	 */
	private String findFriends(String provider, int offset, int limit, ArrayList<Friend> out) {
		return fill(get("social/friends", "provider", provider, "offset", offset, "limit", limit), "friends", out,
				Friend.class);
	}

	public String inviteFriend(String type, String uid, String message) {
		return post("social/invite", "provider", type, "uid", uid, "message", message);
	}

	// ============================================================ people tagged in a photo

	/**
	 * The caller builds its views from the reply itself.
	 */
	public String taggingGetTags(Context context, ArrayList<UserIdentifyView> list, Image image) {
		return get("taggings", "image", image.shortName);
	}

	public String taggingNewUser(UserIdentifyView view, Image image) {
		// Creates a tagging for the view's user; the four corner values come from the view's
		// getPositionForServer* methods.
		return post("taggings", "image", image.shortName, "user_id", view.getUser().userId,
				"x1", view.getPositionForServerX1(), "y1", view.getPositionForServerY1(),
				"x2", view.getPositionForServerX2(), "y2", view.getPositionForServerY2(), "guid", view.getGuid());
	}

	public String taggingUpdateUser(UserIdentifyView view, Image image) {
		// Identified by the id of the view's UserTagging rather than by image, so only the box
		// corners are resent.
		return put("taggings", "id", view.getUserTagging().getId(),
				"x1", view.getPositionForServerX1(), "y1", view.getPositionForServerY1(),
				"x2", view.getPositionForServerX2(), "y2", view.getPositionForServerY2());
	}

	public String taggingDestroyUser(UserIdentifyView view, Image image) {
		return delete("taggings", "id", view.getUserTagging().getId());
	}

	// ============================================================ news, notifications, purchases

	/**
	 * type 0 is the "Following" tab, 1 the "You" tab.
	 */
	public String loadNews(int type, int offset, int limit, ArrayList<NewsActivity> out) {
		// Any type other than 0 asks for the "you" feed, e.g. type 1 sends type=you.
		return fill(get("news", "type", type == 0 ? "following" : "you", "offset", offset, "limit", limit),
				"activities", out, NewsActivity.class);
	}

	public String reedNotification() {
		// Takes no parameters, so the form body is empty.
		return post("notifications/read");
	}

	public Boolean registerNotifications(String registrationId) {
		// A null or unparseable reply gives false, just like a refusal.
		return isSuccess(post("devices", "registration_id", registrationId));
	}

	public Boolean unregisterNotifications(String registrationId) {
		return isSuccess(delete("devices", "registration_id", registrationId));
	}

	public String sendPurchase(Transaction transaction, Image image) {
		// Each Transaction field is forwarded as is; a null field or a null image drops that
		// parameter.
		return post("purchases", "sku", transaction.mSku, "order_id", transaction.mOrderId,
				"package_name", transaction.mPackageName, "purchase_time", transaction.mPurchaseTime,
				"purchase_state", transaction.mPurchaseState, "developer_payload", transaction.mDeveloperPayload,
				"token", transaction.mToken, "signature", transaction.mSignature,
				"signed_data", transaction.mSignedData, "item_type", transaction.mItemType,
				"image", image == null ? null : image.shortName);
	}

	// ============================================================ helpers

	/**
	 * Name/value pairs; a null value leaves its parameter out.
	 */
	private List<BasicNameValuePair> pairs(Object... params) {
		// params alternate name and value: each even index must hold a String name, and each value
		// is turned into text by String.valueOf. For ("id", 42, "q", null) the list holds only
		// id=42.
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null)
				list.add(new BasicNameValuePair((String) params[i], String.valueOf(params[i + 1])));
		}
		return list;
	}

	private List<FormBodyPart> parts(Object... params) throws IOException {
		List<FormBodyPart> list = new ArrayList<FormBodyPart>();
		for (BasicNameValuePair pair : pairs(params)) {
			// Each remaining pair becomes a UTF-8 text part, so parts follows the same
			// null-dropping rule as pairs.
			list.add(new FormBodyPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName(HTTP.UTF_8))));
		}
		return list;
	}

	/**
	 * GET and DELETE parameters go in the query string, which the signature covers.
	 */
	private String url(String path, Object... params) {
		List<BasicNameValuePair> list = pairs(params);
		// With no pairs left the bare path is used; otherwise the pairs are form-encoded in UTF-8,
		// e.g. ("q", "a b") becomes ?q=a+b.
		return mServerUrl + path + (list.isEmpty() ? "" : "?" + URLEncodedUtils.format(list, HTTP.UTF_8));
	}

	private String get(String path, Object... params) {
		return execute(new SignedHttpGet(url(path, params)));
	}

	private String delete(String path, Object... params) {
		return execute(new SignedHttpDelete(url(path, params)));
	}

	private String post(String path, Object... params) {
		// POST and PUT keep the pairs out of the URL and hand them to the request as its form
		// body.
		return execute(new SignedHttpPost(mServerUrl + path, pairs(params)));
	}

	private String put(String path, Object... params) {
		return execute(new SignedHttpPut(mServerUrl + path, pairs(params)));
	}

	private String execute(HttpUriRequest request) {
		try {
			// The body is read as UTF-8 whatever the status code, so an error status with a JSON
			// body still reaches the caller; only an IOException gives null.
			return EntityUtils.toString(send(request).getEntity(), HTTP.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The social sign-up cookie jar, when one is open, rides along with the request.
	 */
	private HttpResponse send(HttpUriRequest request) throws IOException {
		// A new client per call, so no cookies or connections carry over between requests except
		// through the shared sign-up jar.
		DefaultHttpClient client = new DefaultHttpClient();
		if (BravaRelApplication.regUserCookie != null)
			client.setCookieStore(BravaRelApplication.regUserCookie);
		try {
			HttpResponse response = client.execute(request);
			// The entity is buffered into memory before the finally block shuts the connection
			// manager down, which would otherwise leave the body unreadable.
			if (response.getEntity() != null)
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			return response;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private String sendMultipart(HttpUriRequest request) throws LoginException, IOException {
		HttpResponse response = send(request);
		// Only 401 becomes an exception here; any other status returns its body for the caller to
		// inspect.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			throw new LoginException(mContext.getString(R.string.invalid_login_password));
		return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
	}

	/**
	 * Keeps the token of a successful sign-in reply. A refusal throws with the server's text.
	 */
	private Integer signIn(String response) throws LoginException {
		if (response == null)
			return LoginHelperTask.RESULT_TASK_EXCEPTION;
		JSONObject json = checkLogin(response);
		// optString yields an empty string for a missing field, so a success reply without token
		// fields stores empty values.
		AuthManager.getInstance(mContext).setToken(
				new Token(json.optString("oauth_token"), json.optString("oauth_token_secret")));
		return LoginHelperTask.RESULT_TASK_SUCCESS;
	}

	private JSONObject checkLogin(String response) throws LoginException {
		JSONObject json;
		try {
			json = new JSONObject(response);
		} catch (JSONException e) {
			// A reply that is not JSON is reported with the generic error text.
			throw new LoginException(mContext.getString(R.string.error_occurred));
		}
		// The server's first error wins; invalid_login_password is the fallback when the errors
		// array is missing or empty.
		if (!isSuccess(json)) {
			String error = firstError(json);
			throw new LoginException(error != null ? error : mContext.getString(R.string.invalid_login_password));
		}
		return json;
	}

	/**
	 * following -> 0, requested -> 1, none -> 2, as the follow buttons expect; null on failure.
	 */
	private Integer followState(String response) {
		JSONObject json = parsed(response);
		if (!isSuccess(json))
			return null;
		// The state's index in this list is the code: "requested" gives 1, while a missing or
		// unknown state gives -1 and so null.
		int code = java.util.Arrays.asList("following", "requested", "none").indexOf(json.optString("state"));
		return code < 0 ? null : Integer.valueOf(code);
	}

	/**
	 * Each item is built by its type's JSONObject constructor; a news entry by the factory that picks
	 * its subclass.
	 */
	private <T> String fill(String response, String key, ArrayList<T> out, Class<T> type) {
		// A null or unparseable reply gives a null json, which isSuccess rejects, leaving out
		// untouched.
		JSONObject json = parsed(response);
		if (isSuccess(json)) {
			try {
				JSONArray array = json.getJSONArray(key);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					// Reflection requires each type to have a public constructor taking a
					// JSONObject; NewsActivity goes through its factory instead, and a null result
					// is skipped.
					Object item = type == NewsActivity.class ? NewsActivity.newsActivityFromJSON(object)
							: type.getConstructor(JSONObject.class).newInstance(object);
					if (item != null)
						out.add(type.cast(item));
				}
			} catch (Exception e) {
				// A failure on any item stops the loop but keeps the items already added to out.
				e.printStackTrace();
			}
		}
		// The raw reply is returned whatever happened, so callers judge success from it
		// themselves.
		return response;
	}

	private <T> ArrayList<T> list(String response, String key, Class<T> type) {
		ArrayList<T> out = new ArrayList<T>();
		fill(response, key, out, type);
		// Parses the reply a second time to decide the result: null for a failed reply, otherwise
		// the list, which may be short if an item failed.
		return isSuccess(response) ? out : null;
	}

	private JSONObject parsed(String response) {
		try {
			return new JSONObject(response);
		} catch (Exception e) {
			return null;
		}
	}

	private boolean isSuccess(String response) {
		return isSuccess(parsed(response));
	}

	private boolean isSuccess(JSONObject json) {
		// A missing status gives an empty string from optString and so counts as failure.
		return json != null && ServerRequestHelperTask.STATUS_SUCCESS.equals(json.optString("status"));
	}

	private String firstError(JSONObject json) {
		JSONArray errors = json.optJSONArray("errors");
		// null when errors is missing or empty, otherwise its first entry as text.
		return errors != null && errors.length() > 0 ? errors.optString(0) : null;
	}

	private String join(ArrayList<Long> ids) {
		StringBuilder builder = new StringBuilder();
		for (Long id : ids) {
			// The comma goes before every id but the first; an empty list gives an empty string,
			// which pairs still sends because it is not null.
			builder.append(builder.length() > 0 ? "," : "").append(id);
		}
		return builder.toString();
	}
}
