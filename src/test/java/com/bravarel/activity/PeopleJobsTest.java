/*
 * Robolectric tests of the social screens: own and other profiles, following and unfollowing,
 * private accounts and follow requests, followers and following lists, liked photos, Facebook,
 * Twitter and contact invites, blocking and profile web links. Each test builds its data through
 * api() calls, which act as whichever user was last signed up or logged in, so the order of
 * signUp, loginWithXAuth and api() decides who follows, posts or accepts. The UI is then driven
 * through MainActivity or a single screen, and await polls until background requests have changed
 * the views or BravaRelApplication.currentUser. finish hands a finished child screen's result back
 * to MainActivity so flows that return through onActivityResult can be followed.
 */
package com.bravarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravarel.JobTestCase;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.auth.AuthManager;
import com.bravarel.pojo.Friend;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.Relationship;
import com.bravarel.pojo.User;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/** Profiles, following, follow requests, likes, friends, invites, blocking, web pages. */
public class PeopleJobsTest extends JobTestCase {

	private static int id(String username) throws Exception {
		// Reads the numeric id from the "user" object in the server's JSON for that name; a
		// missing key throws JSONException.
		return new JSONObject(api().loadWithUsername(username)).getJSONObject("user").getInt("id");
	}

	/** The user signs in again and the app starts on the Profile tab. */
	private static MainActivity main(String username) throws Exception {
		// Every test account shares this password, so any user made by signUp can sign back in.
		api().loginWithXAuth(username, "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The app sets currentUser once sign-in is answered; the Profile tab is only pressed after
		// that.
		await(() -> BravaRelApplication.currentUser != null);
		main.findViewById(R.id.btnProfile).performClick();
		idle();
		return main;
	}

	/** A user's profile, opened as a tap on @name does, once its header is filled. */
	private static MainActivity profile(String viewer, String username) throws Exception {
		MainActivity main = main(viewer);
		// A null view with a username is what a tap on an @name passes.
		main.OnProfileClick(null, username);
		// The header view exists only once the profile layout is in place, so it is checked for
		// null before its text is compared.
		await(() -> main.findViewById(R.id.profile_name) != null
				&& username.equals(((TextView) main.findViewById(R.id.profile_name)).getText().toString()));
		return main;
	}

	private static ArrayList<User> followers(int userId) {
		ArrayList<User> followers = new ArrayList<>();
		// Only the first page is loaded, which holds every follower the tests create here.
		api().loadFollowersForUser(userId, 1, followers);
		return followers;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void ownProfileShowsPhotosAndEditButton() throws Exception {
		signUp("ann");
		postPhoto("sea");
		MainActivity main = main("ann");
		main.findViewById(R.id.btnMyProfile).performClick();
		// The count view may not exist yet, and "1" is the single photo posted above.
		await(() -> main.findViewById(R.id.photos_count) != null && text(main, R.id.photos_count).equals("1"));
		// On one's own profile the follow button carries the edit label.
		assertEquals(main.getString(R.string.profile_edit), text(main, R.id.btn_follow));
		ArrayList<Object> photos = items(list(main, R.id.list), 1);
		assertEquals("sea", ((Image) photos.get(0)).title);
	}

	@Test
	public void profileScreenShowsEachPhotoOnce() throws Exception {
		signUp("ann");
		for (int i = 1; i <= 21; i++)
			postPhoto("photo " + i);
		// The album makes the albums row appear at the head of the list.
		api().createAlbum("Trip", -1);
		signUp("bob");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("name", "ann")).setup().get();
		AdapterView<?> photos = list(profile, R.id.list);
		// The albums row, then each photo once: the first page is not asked again as the list first
		// draws, and the next page starts after the 20 photos, not counting the albums row.
		items(photos, 22);
		// Lets any further page requests run, so the second count proves no photo was added twice.
		drain();
		// Rows: albums row at 0, photos 21 down to 2 at 1 to 20 from the first page, then "photo
		// 1" from the second page at 21, newest first.
		assertEquals("photo 1", ((Image) items(photos, 22).get(21)).title);
	}

	@Test
	public void profileLeftWhileLoadingShowsOnReturn() throws Exception {
		signUp("ann");
		postPhoto("sea");
		signUp("bob");
		// Another app comes to the front before the profile has come, and goes again.
		CountDownLatch away = holdTasks();
		ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("name", "ann")).setup();
		screen.pause().stop();
		away.countDown();
		// Restart then resume is the order the system uses when the app comes back to the front.
		screen.restart().resume();
		assertEquals("sea", ((Image) items(list(screen.get(), R.id.list), 1).get(0)).title);
		assertEquals("ann", ((TextView) screen.get().findViewById(R.id.profile_name)).getText().toString());
	}

	@Test
	public void followThenUnfollowFromProfile() throws Exception {
		signUp("ann");
		postPhoto("sea");
		int ann = id("ann");
		signUp("bob");
		MainActivity main = profile("bob", "ann");
		assertEquals("sea", ((Image) items(list(main, R.id.list), 1).get(0)).title);
		main.findViewById(R.id.btn_follow).performClick();
		// Following runs in the background; the id enters followingIds only when the server has
		// answered.
		await(() -> BravaRelApplication.currentUser.followingIds.contains(ann));
		assertEquals(1, followers(ann).size());
		// The button is shown again when the request ends, and only then is it clicked to
		// unfollow.
		await(() -> main.findViewById(R.id.btn_follow).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.btn_follow).performClick();
		await(() -> !BravaRelApplication.currentUser.followingIds.contains(ann));
		assertTrue(followers(ann).isEmpty());
	}

	@Test
	public void privateProfileShowsPhotosOnlyOnceRequestIsApproved() throws Exception {
		signUp("ann");
		postPhoto("sea");
		api().putPrivacyUser(true);
		int ann = id("ann");
		signUp("bob");
		MainActivity main = profile("bob", "ann");
		// A private account not yet followed shows the private message in place of the photos.
		await(() -> main.findViewById(R.id.private_message).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.btn_follow).performClick();
		// On a private account the click sends a request: the id goes to requestedIds, not
		// followingIds, and the server lists no follower yet.
		await(() -> BravaRelApplication.currentUser.requestedIds.contains(ann));
		assertFalse(BravaRelApplication.currentUser.followingIds.contains(ann));
		assertTrue(followers(ann).isEmpty());

		// The session switches to the account owner to accept; bob's request is the only pending
		// one, at index 0.
		api().loginWithXAuth("ann", "secret1");
		ArrayList<Relationship> requests = new ArrayList<>();
		api().loadPendingRelationships(0, 10, requests);
		api().acceptRelationship(requests.get(0).relationshipId);
		// profile signs bob back in and builds a new MainActivity, which now loads the photos.
		MainActivity again = profile("bob", "ann");
		assertEquals("sea", ((Image) items(list(again, R.id.list), 1).get(0)).title);
		assertEquals(View.GONE, again.findViewById(R.id.private_message).getVisibility());
	}

	@Test
	public void followRequestsAreApprovedOrIgnored() throws Exception {
		signUp("ann");
		api().putPrivacyUser(true);
		int ann = id("ann");
		signUp("bob");
		api().follow(ann);
		signUp("cid");
		api().follow(ann);
		MainActivity main = main("ann");
		main.findViewById(R.id.friend_requests_layout).performClick();
		idle();
		AdapterView<?> requests = list(main, R.id.listview_users);
		ArrayList<Object> rows = items(requests, 2);
		// The later request comes first: cid followed after bob, so cid is row 0.
		assertEquals("cid", ((Relationship) rows.get(0)).followerProfile.username);
		// getView with no recycled view builds a fresh row for that position, so the click reaches
		// that row's own button; cid is ignored, leaving bob at row 0 to approve.
		requests.getAdapter().getView(0, null, requests).findViewById(R.id.btn_approve_cancel).performClick();
		items(requests, 1);
		requests.getAdapter().getView(0, null, requests).findViewById(R.id.btn_approve).performClick();
		items(requests, 0);
		assertEquals("bob", followers(ann).get(0).username);
		// Only the approved request becomes a follower; the ignored one adds none.
		assertEquals(1, followers(ann).size());
	}

	@Test
	public void followersAndFollowingListsPageByTen() throws Exception {
		signUp("ann");
		int ann = id("ann");
		// Eleven followers need two pages of ten: 10 rows, then 1.
		for (int i = 1; i <= 11; i++) {
			signUp("fan" + i);
			api().follow(ann);
		}
		api().loginWithXAuth("ann", "secret1");
		// The owner follows one fan back, so the following list holds exactly one user.
		api().follow(id("fan1"));
		MainActivity main = main("ann");
		main.findViewById(R.id.btnMyProfile).performClick();
		await(() -> main.findViewById(R.id.stats_followers) != null && text(main, R.id.followers_count).equals("11"));
		main.findViewById(R.id.stats_followers).performClick();
		idle();
		// getState().state is cast to int before being compared with the state constant.
		assertEquals(MainActivity.FOLLOWERS, (int) main.getState().state);
		ArrayList<Object> fans = items(list(main, R.id.list), 11); // pages of 10, then 1
		assertEquals("fan1", ((User) fans.get(0)).username);
		// The list runs in follow order, so fan1 is at 0 and fan11, from the second page, at 10.
		assertEquals("fan11", ((User) fans.get(10)).username);
		main.onBackPressed();
		// Back shows the profile again; its stats view must be there before it is tapped.
		await(() -> main.findViewById(R.id.stats_following) != null);
		main.findViewById(R.id.stats_following).performClick();
		idle();
		assertEquals(MainActivity.FOLLOWING, (int) main.getState().state);
		assertEquals("fan1", ((User) items(list(main, R.id.list), 1).get(0)).username);
	}

	@Test
	public void followingListLeftWhileAPageLoadsGoesOnOnReturn() throws Exception {
		// Eleven accounts to follow give a first page of ten and a second page of one.
		for (int i = 1; i <= 11; i++)
			signUp("star" + i);
		signUp("ann");
		for (int i = 1; i <= 11; i++)
			api().follow(id("star" + i));
		ActivityController<FollowingActivity> screen = Robolectric.buildActivity(FollowingActivity.class,
				new Intent().putExtra("user", api().getCurrentUser())).setup();
		AdapterView<?> following = list(screen.get(), R.id.list);
		items(following, 10);
		// The list has reached its end and asked for the next page when the screen is paused.
		screen.pause().resume();
		assertEquals("star11", ((User) items(following, 11).get(10)).username);
	}

	@Test
	public void followBackFromFollowersScreenSpinsUntilAnswered() throws Exception {
		signUp("ann");
		int ann = id("ann");
		signUp("bob");
		int bob = id("bob");
		api().follow(ann);
		main("ann");
		FollowersActivity screen = Robolectric.buildActivity(FollowersActivity.class, new Intent()
				.putExtra("btn_back_caption", "ann").putExtra("user", BravaRelApplication.currentUser)).setup().get();
		AdapterView<?> fans = list(screen, R.id.list);
		// With header views the adapter counts them first, so the first user's row sits at the
		// header count.
		int first = ((ListView) fans).getHeaderViewsCount();
		items(fans, 1);
		row(fans, first, R.id.btn_change_status).performClick();
		// The row, drawn again while the request runs, keeps its spinner, and loses it with the answer.
		assertEquals(View.VISIBLE, row(fans, first, R.id.follow_progress_bar).getVisibility());
		await(() -> BravaRelApplication.currentUser.followingIds.contains(bob));
		assertEquals(View.GONE, row(fans, first, R.id.follow_progress_bar).getVisibility());
	}

	@Test
	public void likedPhotosAreListed() throws Exception {
		signUp("ann");
		String sea = postPhoto("sea").getString("url");
		postPhoto("sky");
		signUp("bob");
		api().likeImage(sea);
		MainActivity main = main("bob");
		main.findViewById(R.id.btnPhotosILike).performClick();
		idle();
		assertEquals(MainActivity.PROFILE_PHOTO_LIKE, (int) main.getState().state);
		assertEquals("sea", ((Image) items(list(main, R.id.list), 1).get(0)).title);
	}

	/** Signs in on the Twitter stand-in's page at this authorize URL; gives the app's callback URL. */
	private static String authorize(String url, String screenName) throws Exception {
		// Redirects are not followed, so the Location header holds the callback URL with its
		// oauth_verifier instead of being loaded.
		HttpURLConnection page = (HttpURLConnection) new URL(url + "&screen_name=" + screenName).openConnection();
		page.setInstanceFollowRedirects(false);
		return page.getHeaderField("Location");
	}

	/** A Twitter account signed in through the app's Twitter service (another device). */
	private static Token twitter(String screenName) throws Exception {
		OAuthService service = AuthManager.getTwitterAuthService();
		Token request = service.getRequestToken();
		String callback = authorize(service.getAuthorizationUrl(request), screenName);
		// The OAuth 1.0a request token is exchanged for an access token using the verifier read
		// off the callback.
		return service.getAccessToken(request, new Verifier(Uri.parse(callback).getQueryParameter("oauth_verifier")));
	}

	/** Runs the started screen to its end and hands its result back to main, as the system does. */
	private static void finish(MainActivity main, Activity screen) throws Exception {
		await(screen::isFinishing);
		// The screen's own launch intent is passed so the shadow can match it to the request
		// MainActivity started it with.
		shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static View dialog(FragmentActivity activity, String tag) {
		// Lets a dialog that was just shown attach before it is looked up; a missing tag makes the
		// cast return null and the getView call throw.
		idle();
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	private static String dialogText(FragmentActivity activity, String tag) {
		return ((TextView) dialog(activity, tag).findViewById(R.id.txt_header)).getText().toString();
	}

	private static View row(AdapterView<?> list, int position, int id) {
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void facebookFriendsAreFollowedOrInvited() throws Exception {
		signUp("ann");
		api().sendWithFbToken("fb-ann");
		// This account checks a token but never completes sign-up, so it is listed as a friend who
		// is not a member.
		api().checkFacebookToken("fb-cid"); // a Facebook account that never finished signing up
		BravaRelApplication.regUserCookie = null;
		signUp("bob");
		MainActivity main = main("bob");
		main.findViewById(R.id.btnFindFriends).performClick();
		idle();
		main.findViewById(R.id.btnFacebookFriends).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		// The Facebook screen runs to its end and its result goes back to main, which then
		// switches to the Facebook search list.
		finish(main, Robolectric.buildActivity(ShareToFacebookActivity.class, login).setup().get());
		await(() -> main.getState().state == MainActivity.PROFILE_SEARCH_FB);
		AdapterView<?> friends = list(main, R.id.listview_users);
		ArrayList<Object> rows = items(friends, 2);
		// Row 0 is the member, row 1 the non-member.
		int ann = ((Friend) rows.get(0)).existingUserID;
		row(friends, 0, R.id.btn_change_status).performClick();
		await(() -> BravaRelApplication.currentUser.followingIds.contains(ann));
		assertEquals(1, followers(ann).size());
		// A non-member row shows the friend's uid as its name.
		assertEquals(((Friend) rows.get(1)).uid, ((TextView) row(friends, 1, R.id.liker_name)).getText().toString());
		row(friends, 1, R.id.btn_change_status).performClick();
		// btn_button2 confirms the invite dialog.
		dialog(main, "Invite").findViewById(R.id.btn_button2).performClick();
		// Polls the server until the second friend is marked invited, since the invite is sent in
		// the background.
		await(() -> {
			ArrayList<Friend> list = new ArrayList<>();
			api().findFriendsFacebook(0, 10, list);
			return list.get(1).isInvited;
		});
	}

	@Test
	public void twitterFriendsAreListedAndInvitedWithText() throws Exception {
		signUp("ann");
		Token ann = twitter("ann_tw");
		api().sendWithTwitterTokenKey(ann.getToken(), ann.getSecret());
		twitter("cid_tw"); // a Twitter account that never joined
		signUp("bob");
		MainActivity main = main("bob");
		main.findViewById(R.id.btnFindFriends).performClick();
		idle();
		main.findViewById(R.id.btnTwitterFriends).performClick();
		ShareToTwitterActivity login = Robolectric.buildActivity(ShareToTwitterActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The login screen's WebView is the first child of its content view.
		WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		await(() -> shadowOf(page).getLastLoadedUrl() != null);
		// The callback URL is given to the WebViewClient as the WebView would give it on redirect,
		// which lets the login screen finish.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, authorize(shadowOf(page).getLastLoadedUrl(), "bob_tw"));
		finish(main, login);
		await(() -> main.getState().state == MainActivity.PROFILE_SEARCH_TW);
		AdapterView<?> friends = list(main, R.id.listview_users);
		ArrayList<Object> rows = items(friends, 2);
		assertEquals("ann_tw", ((Friend) rows.get(0)).screenName);
		assertEquals("cid_tw", ((Friend) rows.get(1)).screenName);
		row(friends, 1, R.id.btn_change_status).performClick();
		((EditText) dialog(main, "Invite").findViewById(R.id.text_dialog_edit)).setText("");
		dialog(main, "Invite").findViewById(R.id.btn_button2).performClick();
		assertEquals(main.getString(R.string.invite_error_message), dialogText(main, "errorDialog"));
		row(friends, 1, R.id.btn_change_status).performClick();
		dialog(main, "Invite").findViewById(R.id.btn_button2).performClick();
		await(() -> {
			ArrayList<Friend> list = new ArrayList<>();
			api().findFriendsTwitter(0, 10, list);
			return list.get(1).isInvited;
		});
	}

	@Test
	public void contactIsInvitedByEmail() throws Exception {
		// Answers only contact "7", the first selection argument, with one email and name row; any
		// other id gets an empty cursor.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
				MatrixCursor contact = new MatrixCursor(new String[] { Email.DATA, Contacts.DISPLAY_NAME });
				if ("7".equals(args[0]))
					contact.addRow(new Object[] { "dan@site.example", "Dan" });
				return contact;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String where, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
		signUp("ann");
		MainActivity main = main("ann");
		main.findViewById(R.id.btnInviteFriends).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The contact picker's result names contact 7, whose email the app then looks up through
		// the provider above.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")));
		// As with feedback, the mail intent is nested in EXTRA_INTENT.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("mailto:dan@site.example"), mail.getData());
		assertEquals(String.format(main.getString(R.string.inviteEmailSubject), "ann"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body takes the contact's name first, then the sender's username twice.
		assertEquals(String.format(main.getString(R.string.invite_text_mail), "Dan", "ann", "ann"), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Email found for contact: dan@site.example", ShadowToast.getTextOfLatestToast());
	}

	/** Opens the profile menu from the profile's share icon. */
	private static ProfileMenuActivity menu(MainActivity main) {
		// The share icon on a profile starts the profile menu screen.
		main.findViewById(R.id.share_view).performClick();
		return Robolectric.buildActivity(ProfileMenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void blockAndUnblockFromProfileMenuAreReported() throws Exception {
		signUp("ann");
		int ann = id("ann");
		signUp("bob");
		MainActivity main = profile("bob", "ann");
		ProfileMenuActivity screen = menu(main);
		screen.findViewById(R.id.btn_profile_block).performClick();
		// Blocking asks for confirmation first; btn_button2 accepts.
		dialog(screen, "RequestBlockUser").findViewById(R.id.btn_button2).performClick();
		finish(main, screen);
		// Back in main, the menu's result shows the block notice in the error dialog.
		assertEquals(main.getString(R.string.profile_block_user_info), dialogText(main, "errorDialog"));
		assertTrue(new JSONObject(api().checkIfBlocked(ann)).getBoolean("is_blocked"));
		// A blocked user can't be followed: the server refuses and the app says so.
		main.findViewById(R.id.btn_follow).performClick();
		await(() -> main.findViewById(R.id.btn_follow).getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.error_follow), dialogText(main, "errorDialog"));

		screen = menu(main);
		// A newly built menu reads the blocked state, so the same button now reads unblock.
		Button unblock = screen.findViewById(R.id.btn_profile_block);
		assertEquals(screen.getString(R.string.profile_unblock_user), unblock.getText().toString());
		// Unblocking goes straight through with no confirmation dialog.
		unblock.performClick();
		finish(main, screen);
		assertEquals(main.getString(R.string.profile_unblock_user_info), dialogText(main, "errorDialog"));
		assertFalse(new JSONObject(api().checkIfBlocked(ann)).getBoolean("is_blocked"));
	}

	@Test
	public void userWebPagesOpen() throws Exception {
		signUp("ann");
		// Only the web address is set; the other profile fields are passed as null.
		api().sendProfileUpdate(null, null, null, null, "http://ann.example", null);
		signUp("bob");
		MainActivity main = profile("bob", "ann");
		TextView web = main.findViewById(R.id.profile_web);
		// The address in the header text is the first clickable span in profile_web.
		ClickableSpan link = ((Spanned) web.getText()).getSpans(0, web.length(), ClickableSpan.class)[0];
		link.updateDrawState(web.getPaint()); // as drawing the header does before a tap
		link.onClick(web);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(OpenURLActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://ann.example", page.getStringExtra("open_url"));

		ProfileMenuActivity screen = menu(main);
		screen.findViewById(R.id.btn_profile_url).performClick();
		// Opening the profile's page also asks first; once confirmed, the menu starts a browser
		// view of the user's page on the site.
		dialog(screen, "RequestOpenUrl").findViewById(R.id.btn_button2).performClick();
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://bravarel.example/user/ann"), browser.getData());
	}
}
