/*
 * Hosts the signed-in app's main screens in three containers (header, content and footer) and
 * swaps fragments into them as the user moves around. Navigation lives in a static stack of
 * StateData entries. openContent and the callbacks push sub-screens on top. Builders for root tabs
 * reset the stack to a NONE base plus one entry, and returnBackScreen pops the top and rebuilds
 * what lies beneath. FragmentDecorator turns a state into fragment transactions: it reuses a
 * fragment already found under its tag, and otherwise creates and tags one. The activity also
 * takes results from the screens it starts, runs network tasks as inner classes, and keeps
 * notification counts from shared preferences in step with the footer badges and a popup.
 */
package com.bravarel.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.bravarel.adapter.AlbumsAdapter;
import com.bravarel.adapter.FollowAdapter;
import com.bravarel.adapter.LikesAdapter;
import com.bravarel.adapter.PhotosAdapter;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.auth.AuthManager;
import com.bravarel.exception.LoginException;
import com.bravarel.fragment.ActivityContentFragment;
import com.bravarel.fragment.ActivityFragment;
import com.bravarel.fragment.BadgeActivityPopup;
import com.bravarel.fragment.DiscoverFragment;
import com.bravarel.fragment.DiscoverHeaderFragment;
import com.bravarel.fragment.FeedFragment;
import com.bravarel.fragment.LoginOptionsPopup;
import com.bravarel.fragment.ProfileFragment;
import com.bravarel.fragment.WelcomePopup;
import com.bravarel.fragment.albums.AlbumImagesContentFragment;
import com.bravarel.fragment.albums.AlbumImagesFooterFragment;
import com.bravarel.fragment.albums.AlbumImagesHeaderFragment;
import com.bravarel.fragment.albums.AlbumsEditContentFragment;
import com.bravarel.fragment.albums.AlbumsEditHeaderFragment;
import com.bravarel.fragment.albums.AlbumsListContentFragment;
import com.bravarel.fragment.albums.AlbumsListHeaderFragment;
import com.bravarel.fragment.base.Holder;
import com.bravarel.fragment.followers.FollowersContentFragment;
import com.bravarel.fragment.followers.FollowersHeaderFragment;
import com.bravarel.fragment.following.FollowingContentFragment;
import com.bravarel.fragment.following.FollowingHeaderFragment;
import com.bravarel.fragment.home.HomeContentFragment;
import com.bravarel.fragment.home.HomeFooterFragment;
import com.bravarel.fragment.home.HomeHeaderFragment;
import com.bravarel.fragment.home.HomeProfileHeaderFragment;
import com.bravarel.fragment.login.LoginContentFragment;
import com.bravarel.fragment.login.LoginFooterFragment;
import com.bravarel.fragment.login.LoginHeaderFragment;
import com.bravarel.fragment.photolike.PhotoLikeContentFragment;
import com.bravarel.fragment.photolike.PhotoLikeHeaderFragment;
import com.bravarel.fragment.profile.ProfileContentFragment;
import com.bravarel.fragment.profile.ProfileEditContentFragment;
import com.bravarel.fragment.profile.ProfileEditHeaderFragment;
import com.bravarel.fragment.profile.ProfileFriendRequestsContentFragment;
import com.bravarel.fragment.profile.ProfileFriendRequestsHeaderFragment;
import com.bravarel.fragment.profile.ProfileHeaderFragment;
import com.bravarel.fragment.search.FindFriendsContentFragment;
import com.bravarel.fragment.search.FindFriendsHeaderFragment;
import com.bravarel.fragment.search.SearchFacebookContentFragment;
import com.bravarel.fragment.search.SearchPhotosContentFragment;
import com.bravarel.fragment.search.SearchProfileContentFragment;
import com.bravarel.fragment.search.SearchProfileHeaderFragment;
import com.bravarel.fragment.search.SearchSocialHeaderFragment;
import com.bravarel.fragment.search.SearchTwitterContentFragment;
import com.bravarel.fragment.search.SearchUsersContentFragment;
import com.bravarel.fragment.tag.TagContentFragment;
import com.bravarel.fragment.tag.TagHeaderFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.interfaces.OnActionProfileListener;
import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.listener.LikeImageCallback;
import com.bravarel.listener.OnActionAlbumsListener;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.Profile;
import com.bravarel.pojo.Relationship;
import com.bravarel.pojo.User;
import com.bravarel.task.AbstractRequestTask;
import com.bravarel.task.FollowTask;
import com.bravarel.task.LikeImageTask;
import com.bravarel.task.LoadCurrentUserTask;
import com.bravarel.view.InfoDialog;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of its fragments, adapters and tasks, so almost every user
 * action arrives here as a callback. Each callback is routed into openContent, into another
 * activity started for a result, or into a background task.
 */
public class MainActivity extends SuperFragmentActivity implements 
																ActivityFragment.OnActionActivityListener, 
																DiscoverFragment.OnActionDiscoverListener, 
																DiscoverHeaderFragment.OnDiscoverHeaderListener,
																PhotosAdapter.OnActionPhotoAdapterListener, 
																OnActionProfileListener, 
																ProfileHeaderFragment.OnActionProfileHeaderListener,
																FollowTask.OnActionFollowTaskListener,
																SearchProfileHeaderFragment.OnListener,
																LikeImageCallback,
																PhotoLikeHeaderFragment.OnActionPhotoLikeHeaderListener,
																ProfileEditHeaderFragment.OnActionProfileEditHeaderListener,
																ProfileEditContentFragment.OnActionProfileEditContentListener,
																TagHeaderFragment.OnActionTagHeaderListener,
																ClickableStringPartListener,
																LikesAdapter.OnActionLikesListener,
																FollowAdapter.OnActionFollowAdapterListener,
																FollowingHeaderFragment.OnActionFollowingHeaderListener,
																FollowersHeaderFragment.OnActionFollowersHeaderListener,
																ProfileFriendRequestsHeaderFragment.OnListener,
																SearchSocialHeaderFragment.OnListener,
																FindFriendsHeaderFragment.OnListener,
																AlbumsAdapter.OnActionAlbumAdapterListener,
																OnActionAlbumsListener,
																LoadCurrentUserTask.IUserChanged,
																ProfileFriendRequestsContentFragment.OnActionFriendRequestListener {

	// Container view ids for the three screen regions. They are static and set in onCreate, so
	// they hold 0 until onCreate first runs.
	public static int ID_HEADER;
	public static int ID_CONTENT;
	public static int ID_FOOTER;

	// Navigation stack held in a static field. onCreate replaces it with a new stack whose only
	// entry is NONE. clearState and getStateWhithPop both keep at least one entry in it, so the
	// getters can read the top without an emptiness check.
	public static Stack<StateData> CurrentState;

	static {
		// Loads the native library when the class is first initialised. Any failure is printed and
		// leaves BravaRelApplication.isLoadedLib false, and onCreate then reports this to the user
		// with a dialog.
		try {
			System.loadLibrary("BravaRel");
			BravaRelApplication.isLoadedLib = true;
		} catch (UnsatisfiedLinkError ule) {
			ule.printStackTrace();
		} catch (SecurityException se) {
			se.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Transition direction for FragmentDecorator. ANIM_RIGHT is used when moving forward to a
	// sub-screen and ANIM_LEFT when returnBackScreen moves back. ANIM_NONE leaves the transaction
	// without custom animations.
	public static final int ANIM_NONE = 0;
	public static final int ANIM_LEFT = 1;
	public static final int ANIM_RIGHT = 2;

	// Screen states stored in the navigation stack. The discover tabs DiscoverFragment.STATE_PHOTOS
	// to STATE_TAGS are carried as subtypes, not as states.
	public static final int NONE = -1;
	// Root states. Their builders clear the stack first, so these never sit above another screen.
	public static final int LOGIN = 0;
	public static final int HOME = 1;
	public static final int FEED = 3;
	public static final int DISCOVER = 4;
	public static final int ACTIVITY = 5;
	public static final int PROFILE = 6;
	public static final int TAGS = 7;
	public static final int FOLLOWING = 8;
	public static final int FOLLOWERS = 9;

	// Sub-screen states, pushed on top of a root tab and popped by Back. They are compared with ==
	// and used as switch labels, so their values only need to differ from each other and from the
	// root states.
	public static final int DETAILS_USER_PROFILE = 31;
	public static final int PROFILE_PHOTO_LIKE = 611;
	public static final int PROFILE_EDIT = 612;
	public static final int PROFILE_SEARCH_PHOTOS = 613;
	public static final int PROFILE_SEARCH_USERS = 614;
	public static final int PROFILE_SEARCH_FB = 615;
	public static final int PROFILE_SEARCH_TW = 616;
	public static final int PROFILE_FRIEND_REQUESTS = 617;
	public static final int PROFILE_FIND_FRIENDS = 618;
	public static final int PROFILE_ALBUMS = 619;
	public static final int PROFILE_ALBUM_EDIT = 620;
	public static final int ALBUM_IMAGES = 621;

	// A sub-screen state like those above, opened from the HOME or PROFILE type in openContent.
	public static final int PROFILE_SEARCH = 610;
	// Tags under which fragments are added. checkFragment looks up these strings to decide whether
	// a container already holds the screen's fragment.
	public static final String FRAGMENT_TAG_HOME_HEADER = "HomeHeaderFragment";
	public static final String FRAGMENT_TAG_HOME_PROFILE_HEADER = "HomeProfileHeaderFragment";
	public static final String FRAGMENT_TAG_HOME_FOOTER = "HomeFooterFragment";
	public static final String FRAGMENT_TAG_HOME_CONTENT = "HomeContentFragment";
	public static final String FRAGMENT_TAG_LOGIN_HEADER = "LoginHeaderFragment";
	public static final String FRAGMENT_TAG_LOGIN_FOOTER = "LoginFooterFragment";
	public static final String FRAGMENT_TAG_LOGIN_CONTENT = "LoginContentFragment";
	public static final String FRAGMENT_TAG_FEED = "FeedFragment";
	public static final String FRAGMENT_TAG_DISCOVER = "DiscoverFragment";
	public static final String FRAGMENT_TAG_DISCOVER_HEADER = "DiscoverHeaderFragment";
	public static final String FRAGMENT_TAG_ACTIVITY = "ActivityFragment";
	public static final String FRAGMENT_TAG_SEARCH_PROFILE_CONTENT = "SearchProfileContentFragment";
	public static final String FRAGMENT_TAG_SEARCH_PROFILE_HEADER = "SearchProfileHeaderFragment";
	public static final String FRAGMENT_TAG_FIND_FACEBOOK_CONTENT = "SearchTwitterContentFragment";
	public static final String FRAGMENT_TAG_FIND_TWITTER_CONTENT = "SearchTwitterContentFragment";
	public static final String FRAGMENT_TAG_FIND_SOCIAL_HEADER = "SearchSocialHeaderFragment";
	public static final String FRAGMENT_TAG_PROFILE = "ProfileFragment";
	public static final String FRAGMENT_TAG_PROFILE_HEADER = "ProfileHeaderFragment";
	public static final String FRAGMENT_TAG_PROFILE_CONTENT = "ProfileContentFragment";
	public static final String FRAGMENT_TAG_PHOTO_LIKE_HEADER = "PhotoLikeHeaderFragment";
	public static final String FRAGMENT_TAG_PHOTO_LIKE_CONTENT = "PhotoLikeContentFragment";
	public static final String FRAGMENT_TAG_PROFILE_EDIT_HEADER = "ProfileEditHeaderFragment";
	public static final String FRAGMENT_TAG_PROFILE_EDIT_CONTENT = "ProfileEditContentFragment";
	public static final String FRAGMENT_TAG_TAGS_CONTENT = "TagContentFragment";
	public static final String FRAGMENT_TAG_TAGS_HEADER = "TagHeaderFragment";
	public static final String FRAGMENT_TAG_FOLLOWING_HEADER = "FollowingHeaderFragment";
	public static final String FRAGMENT_TAG_FOLLOWING_CONTENT = "FollowingContentFragment";
	public static final String FRAGMENT_TAG_FOLLOWERS_HEADER = "FollowersHeaderFragment";
	public static final String FRAGMENT_TAG_FOLLOWERS_CONTENT = "FollowersContentFragment";
	public static final String FRAGMENT_TAG_SEARCH_PHOTOS_CONTENT = "SearchPhotosContentFragment";
	public static final String FRAGMENT_TAG_SEARCH_USERS_CONTENT = "SearchUsersContentFragment";
	public static final String FRAGMENT_TAG_FRIEND_REQUESTS_HEADER = "ProfileFriendRequestsHeaderFragment";
	public static final String FRAGMENT_TAG_FRIEND_REQUESTS_CONTENT = "ProfileFriendRequestsContentFragment";
	public static final String FRAGMENT_TAG_FIND_FRIENDS_HEADER = "FindFriendsHeaderFragment";
	public static final String FRAGMENT_TAG_FIND_FRIENDS_CONTENT = "FindFriendsContentFragment";
	public static final String FRAGMENT_TAG_ALBUM_EDIT_HEADER = "AlbumsEditHeaderFragment";
	public static final String FRAGMENT_TAG_ALBUM_EDIT_CONTENT = "AlbumsEditContentFragment";
	public static final String FRAGMENT_TAG_ALBUM_IMAGES_HEADER = "AlbumImagesHeaderFragment";
	public static final String FRAGMENT_TAG_ALBUM_IMAGES_CONTENT = "AlbumImagesContentFragment";
	public static final String FRAGMENT_TAG_ALBUM_IMAGES_FOOTER = "AlbumImagesFooterFragment";
	public static final String FRAGMENT_TAG_ALBUMS_LIST_HEADER = "AlbumsListHeaderFragment";
	public static final String FRAGMENT_TAG_ALBUMS_LIST_CONTENT = "AlbumsListContentFragment";
	// Display size in pixels, filled in onCreate and read statically elsewhere.
	public static int screenWidth;
	public static int screenHeight;
	// Matches the custom broadcast action GCM_RECEIVED_ACTION. It is registered in onResume and
	// unregistered in onPause.
	private IntentFilter gcmFilter;
	// Fragments
	private LoginHeaderFragment mLoginHeaderFragment = null;
	// Cached fragment instances. A field may point at a fragment that is not attached right now.
	// buildByType checks attachment by tag and then reuses or recreates the instance, and
	// callbacks usually null-check these before use.
	private LoginContentFragment mLoginContentFragment = null;
	private LoginFooterFragment mLoginFooterFragment = null;
	private FeedFragment mFeedFragment = null;
	private ProfileHeaderFragment mProfileHeaderFragment = null;
	private ProfileContentFragment mProfileContentFragment = null;
	private HomeProfileHeaderFragment mHomeProfileHeaderFragment = null;
	private HomeHeaderFragment mHomeHeaderFragment = null;
	private HomeContentFragment mHomeContentFragment = null;
	private HomeFooterFragment mHomeFooterFragment = null;
	private ProfileFragment mProfileFragment = null;
	private SearchProfileHeaderFragment mSearchProfileHeaderFragment = null;
	private SearchProfileContentFragment mSearchProfileContentFragment = null;
	private DiscoverHeaderFragment mDiscoverHeaderFragment = null;
	private DiscoverFragment mDiscoverFragment = null;
	private ActivityFragment mActivityFragment = null;
	private PhotoLikeHeaderFragment mPhotoLikeHeaderFragment = null;
	private PhotoLikeContentFragment mPhotoLikeContentFragment = null;
	private ProfileEditHeaderFragment mProfileEditHeaderFragment = null;
	private ProfileEditContentFragment mProfileEditContentFragment = null;
	private TagHeaderFragment mTagHeaderFragment = null;
	private TagContentFragment mTagContentFragment = null;
	private FollowingHeaderFragment mFollowingHeaderFragment = null;
	private FollowingContentFragment mFollowingContentFragment = null;
	private FollowersHeaderFragment mFollowersHeaderFragment = null;
	private FollowersContentFragment mFollowersContentFragment = null;
	private SearchPhotosContentFragment mSearchPhotosContentFragment = null;
	private SearchUsersContentFragment mSearchUsersContentFragment = null;
	private ProfileFriendRequestsContentFragment mProfileFriendRequestsContentFragment = null;
	private ProfileFriendRequestsHeaderFragment mProfileFriendRequestsHeaderFragment = null;
	private SearchTwitterContentFragment mSearchTwitterContentFragment = null;
	private SearchSocialHeaderFragment mSearchSocialHeaderFragment = null;
	private SearchFacebookContentFragment mSearchFacebookContentFragment = null;
	private FindFriendsHeaderFragment mFindFriendsHeaderFragment = null;
	private FindFriendsContentFragment mFindFriendsContentFragment = null;
	private AlbumsListHeaderFragment mAlbumsListHeaderFragment = null;
	private AlbumsListContentFragment mAlbumsListContentFragment = null;
	private AlbumsEditHeaderFragment mAlbumsEditHeaderFragment = null;
	private AlbumsEditContentFragment mAlbumsEditContentFragment = null;
	private AlbumImagesHeaderFragment mAlbumImagesHeaderFragment = null;
	private AlbumImagesContentFragment mAlbumImagesContentFragment = null;
	private AlbumImagesFooterFragment mAlbumImagesFooterFragment = null;
	// Popups added over the content container. Each field is non-null exactly while its popup has
	// been added, and that is how the show and hide methods decide whether to act.
	LoginOptionsPopup mLoginOptions;
	BadgeActivityPopup mBadgeActivityPopup;
	// Dialog most recently shown by this activity, if any. showErrorDialog and the result handlers
	// overwrite it.
	private InfoDialog mInfoDialog;
	private UpdateProfileTask mUpdateProfileTask;
	// Set true just before the profile is saved. returnBackScreen reads it when leaving
	// PROFILE_EDIT to decide whether to delete the temporary avatar file, and then resets it.
	private boolean mIsAvatarSaved = false;
	// Running network tasks, held so that onPause can cancel them and drop the references.
	private ConnectFbTask mConnectFbTask;
	private ConnectTwTask mConnectTwTask;
	private SendFbTokenTask mSendFbTokenTask;
	private SendTwTokenTask mSendTwTokenTask;
	private DeleteAlbumTask mDeleteAlbumTask;
	// Loads the current user. It starts on every onResumeFragments while signed in and after some
	// sign-in results, and its completion arrives in OnUserInfoLoaded.
	private LoadCurrentUserTask mLoadCurrentUserTask;

	// Returns the top entry without popping it. With a single entry the else branch reads index 0,
	// which is that same entry. The stack must not be empty, because Stack.get throws on an empty
	// one.
	public StateData getState() {
		if (CurrentState.size() > 1) {
			return CurrentState.get(CurrentState.size() - 1);
		} else {
			return CurrentState.get(0);
		}
	}

	// Resets navigation to the base NONE entry. Callers push their root state right after, leaving
	// exactly two entries, for example [NONE, FEED].
	public void clearState() {
		CurrentState.clear();

		StateData data = new StateData();
		data.state = NONE;

		CurrentState.push(data);
	}

	// Only the top entry is compared, so a state deeper in the stack does not count as current.
	public boolean isCurrentState(int state) {
		if (CurrentState.size() == 0) {
			return false;
		} else if (CurrentState.get(CurrentState.size() - 1).state == state) {
			return true;
		} else {
			return false;
		}
	}

	// Pops the top entry and returns it, but never removes the last one: with [NONE] alone it
	// returns NONE and leaves the stack unchanged. returnBackScreen relies on this and treats the
	// base entry as the end of navigation.
	public StateData getStateWhithPop() {
		if (CurrentState.size() == 1) {
			return CurrentState.get(0);
		}

		return CurrentState.pop();
	}

	// Pushes a new entry only when the top state differs. Opening a second screen of the same
	// state, such as a user profile from a user profile, pushes nothing. The entry then keeps the
	// first intent, and Back from the second screen goes to what lay beneath the first.
	public void setState(int state, Intent intent) {
		if (!isCurrentState(state)) {
			StateData data = new StateData();
			data.state = state;
			data.intent = intent;

			CurrentState.push(data);
		}
	}

	// One navigation entry: a state constant and the intent whose extras the screen was built
	// from. The intent is null for the NONE base and for tabs built by buildLogin, buildHome,
	// buildFeed and buildProfile.
	public class StateData {
		public Integer state;
		public Intent intent;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A share intent from another app marks the session as receiving a share.
		// checkReceivingData acts on it in onResume once the user is signed in.
		BravaRelApplication.isShareReceive = Intent.ACTION_SEND.equals(getIntent().getAction());
		
		TestFlight.passCheckpoint("RUN: " + getClass().getName().toString());
		
		// The login layout supplies the header, content and footer containers used for every
		// screen.
		setContentView(R.layout.login);
		
		Display display = getWindowManager().getDefaultDisplay();
		
		// Display.getSize exists from API level 13 (HONEYCOMB_MR2). Older devices fall back to the
		// deprecated width and height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			screenWidth = display.getWidth(); // deprecated
			screenHeight = display.getHeight(); // deprecated
		}
		
		// Set before any fragment is built, because buildByType places every fragment in these
		// containers.
		ID_HEADER = R.id.incHeader;
		ID_CONTENT = R.id.incContent;
		ID_FOOTER = R.id.incFooter;

		// Each onCreate starts navigation afresh with only the NONE entry. onResumeFragments then
		// builds the feed for a signed-in user, or Login otherwise.
		CurrentState = new Stack<StateData>();
		StateData data = new StateData();
		data.state = NONE;

		CurrentState.push(data);
		
		// Created up front so later builds can reuse them. buildByType recreates any of these only
		// when its field is null.
		mLoginContentFragment = LoginContentFragment.newInstance(this);
		mFeedFragment = FeedFragment.newInstance(this);
		mSearchProfileContentFragment = SearchProfileContentFragment.newInstance();
		mFindFriendsContentFragment = FindFriendsContentFragment.newInstance();
		// Discover starts on tab STATE_PHOTOS until a tab is chosen.
		mDiscoverFragment = DiscoverFragment.newInstance(DiscoverFragment.STATE_PHOTOS);
		mActivityFragment = ActivityFragment.newInstance();
		gcmFilter = new IntentFilter();
		gcmFilter.addAction("GCM_RECEIVED_ACTION");
		// Feed is the footer's first selection. openContent callers and push handling pass this
		// static value as the tab type.
		HomeFooterFragment.buttonState = HomeFooterFragment.FEED;
		
		// The static block sets the flag only when the native library loaded, so false here means
		// loading failed. A dialog asks the user to reinstall, and the event is sent to analytics.
		if (BravaRelApplication.isLoadedLib == false) {
			mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info,"Looks like there was an error while app instalation. Please try to reinstall it from the Google Play.",
					getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
						
				public void OnCancelClick() {}
				public void OnButtonPositiveClick(String editTextMessage) {}
				public void OnButtonNegativeClick() {
					mInfoDialog.dismissAllowingStateLoss();
					mInfoDialog = null;
				}
			});	
			// Shown under the ReportInfo tag. Its close button dismisses it and clears
			// mInfoDialog.
			mInfoDialog.show(getSupportFragmentManager(), "ReportInfo");
			TestFlight.passCheckpoint("UnsatisfiedLinkError dialog shown");
			Tracker t = GoogleAnalytics.getInstance(getApplicationContext()).getTracker("UA-XXXXXXXX-X");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UnsatisfiedLinkError dialog", "shown");
			t.send(map);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so broadcast-driven badge refreshes only
		// happen while the activity is in the foreground.
		registerReceiver(gcmReceiver, gcmFilter);

		AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));

		// Counts are read again from preferences on each resume, because broadcasts are not
		// received while the activity is paused.
		refreshBadge();
		
		// A shared image is processed only for a signed-in user. Otherwise the static share flag
		// stays set for a later resume.
		if (AuthManager.getInstance(this).isLoggedIn()) {
        	checkReceivingData();
        }
		
		// Extras of the intent the activity was started with, or of the latest one stored by
		// onNewIntent.
		if (getIntent() != null && getIntent().getExtras() != null) {
			// An uploaded image in the extras brings the user back to the feed with the Feed
			// footer button selected.
			Image uploadImage = getIntent().getExtras().getParcelable("upload_image");
			if (uploadImage != null) {
    			FragmentDecorator decorator = new FragmentDecorator();
    			decorator.buildFeed();
    			if (mHomeFooterFragment != null) {
					mHomeFooterFragment.setButtons(HomeFooterFragment.FEED);
				}
			}
			if (AuthManager.getInstance(this).isLoggedIn()) {
				boolean disableChat = false;
				// A conversation id arrives as a string. A non-numeric value throws in
				// Integer.valueOf and is only logged, so the conversation is not opened.
				if (getIntent().hasExtra("conversation_id") && !disableChat) {
					String conversationId = getIntent().getExtras().getString("conversation_id");
					try {
						if (!TextUtils.isEmpty(conversationId)) {
							int convId = Integer.valueOf(conversationId);
							startConversation(convId);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// isProfile is checked only when a conversation id is present. It switches the
					// main screen to the Profile tab after the conversation activity has been
					// started.
					if (getIntent().hasExtra("isProfile")) {
						FragmentDecorator decorator = new FragmentDecorator();
						decorator.buildProfile();
					}
				}
			}
		}
	}
	
	// Handles the notification the activity was opened from, using the type and object_id extras.
	// Like, comment and tagging pushes open the photo detail screen. Follower pushes open the
	// user's profile activity, and a follow request opens Friend Requests on the current tab. The
	// like, comment and new-follower types also lower their stored count by one, for example
	// likeCount 3 becomes 2, and setNotifications then refreshes the badge and popup.
	private void checkPushType(){
		// Stops the next onPause from cancelling mLoadCurrentUserTask while the target activity
		// opens. onPause resets the flag.
		isPushNotoficationOpening = true;
		String pushType = getIntent().getStringExtra("type");
		String objectId = getIntent().getStringExtra("object_id");
		// Without an object id nothing is opened, but the type is still removed below.
		if(objectId != null){
			if(pushType.equals("like")){
				setNotifications("likeCount", BravaRelApplication.notificationReceiver.likeCount - 1);
				openDetailActivity(objectId);
			}else if(pushType.equals("new_comment")){
				setNotifications("commentCount", BravaRelApplication.notificationReceiver.commentCount - 1);
				openDetailActivity(objectId);
			}else if(pushType.equals("new_tagging")){
				openDetailActivity(objectId);
			}else if(pushType.equals("new_follower_request")){
				// Friend Requests opens on whichever tab the footer shows, with Feed as the back
				// caption.
				Intent intentData = new Intent();
				intentData.putExtra("btn_back_caption", "Feed");
				intentData.putExtra("header_caption", "Friend Requests");
				openContent(HomeFooterFragment.buttonState, PROFILE_FRIEND_REQUESTS, intentData);
			}else if(pushType.equals("new_follower")){
				setNotifications("userCount", BravaRelApplication.notificationReceiver.userCount - 1);
				openUserProfile(objectId);
			}else if(pushType.equals("follow_request_accepted")){
				openUserProfile(objectId);
			}
		}
		// Removing the type stops OnUserInfoLoaded from handling the same push again when the user
		// is loaded on a later resume.
		getIntent().removeExtra("type");
	}
	
	// objectId must hold a decimal user id, because Integer.valueOf throws NumberFormatException
	// otherwise.
	private void openUserProfile(String objectId){
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("btn_back_caption", "Feed");
		intent.putExtra("user_id", Integer.valueOf(objectId));
		startActivity(intent);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}
	
	// Hides the popup first. showBadgeActivity only adds a popup when none is held, so this makes
	// it add a fresh one each time the total is still positive.
	private void refreshPopup(){
		hideBadgeActivity();
		if(BravaRelApplication.notificationReceiver.totalCount > 0){
			showBadgeActivity();
		}else{
			hideBadgeActivity();
		}
	}
	
	// Starts the detail screen for a photo known only by its short name. The Image carries nothing
	// else, and it is passed both alone and as a one-item list at position 0.
	private void openDetailActivity(String objectId){
		Intent intent = new Intent(this, DetailActivity.class);
		Image image = new Image();
		image.shortName = objectId;
		ArrayList<Image> arrayList = new ArrayList<Image>();
		arrayList.add(image);
		intent.putExtra("image", image);
		intent.putExtra("list", arrayList);
		intent.putExtra("action", -1);
		intent.putExtra("position", 0);
		intent.putExtra("btn_back_caption", "Feed");
		startActivity(intent);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	// Turns an image shared from another app into a photo edit session. The path comes from the
	// media store when possible, otherwise from the URI itself. Only names ending in .jpg, .jpeg
	// or .png are accepted, and others get a toast. Any exception, such as one from missing
	// extras, is printed and the share is dropped.
	private void checkReceivingData() {
		if (!BravaRelApplication.isShareReceive) {
			return;
		}
		
		try {
			Intent data = getIntent();
			if (data == null) {
				return;
			}

			// getExtras() returns null when the intent has no extras. The exception that follows
			// here is caught below.
			Uri selectedImageUri = (Uri) data.getExtras().get(Intent.EXTRA_STREAM);
			if (selectedImageUri == null) {
				return;
			}

			String selectedImagePath = getPath(selectedImageUri);
			if (TextUtils.isEmpty(selectedImagePath) && selectedImageUri != null) {
				selectedImagePath = selectedImageUri.getPath();
				if (selectedImagePath.startsWith("file://")) {
					selectedImagePath = selectedImagePath.substring(7);
				}
			}

			// The suffix test is case-sensitive: IMG_1.JPG is rejected while IMG_1.jpg passes.
			if (TextUtils.isEmpty(selectedImagePath)
					|| !(selectedImagePath.endsWith(".jpg")
					|| selectedImagePath.endsWith(".jpeg") || selectedImagePath
							.endsWith(".png"))) {
				Toast.makeText(
						this,
						"Files are available to a choice: .jpg, .jpeg, .png",
						Toast.LENGTH_LONG).show();
			} else {
				// get current states
				boolean isAvatarProfile = getIntent().getBooleanExtra("isAvatarProfile", false);
				// Flags from the incoming intent, false when absent, are passed to the editor
				// unchanged.
				boolean isVerticalHide = getIntent().getBooleanExtra("is_vertical_hide", false);
				Intent intent = new Intent(getApplicationContext(),
						PhotoEditActivity.class);
				intent.putExtra("selected_photo_path", "file://" + selectedImagePath);
				intent.putExtra("is_vertical_hide", isVerticalHide);
				intent.putExtra("isAvatarProfile", isAvatarProfile);
				startActivityForResult(intent, 10001);
				overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Resolves a content URI to a file path through the media store's DATA column. It returns null
	// when the query yields no cursor, no row or no such column, since each of those throws inside
	// the try and is only printed. The cursor is closed in every case.
	public String getPath(Uri uri) {
		String result = null;
		Cursor cursor = null;
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(uri, projection, null, null, null);

			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	// Any broadcast that matches gcmFilter only triggers a fresh read of the counts. The contents
	// of the intent are not used.
	private BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			refreshBadge();
		}
	};

	// Set by checkPushType while a push target is opening. onPause reads it and resets it.
	private boolean isPushNotoficationOpening = false;
	// Copies the counts from shared preferences into the shared notification receiver, then
	// updates the footer and, on the Activity screen, its list. totalCount sums users, likes and
	// comments but not messages: 2 users, 3 likes and 1 comment give 6 whatever messageCount
	// holds.
	public void refreshBadge() {
		SharedPreferences prefs = getSharedPreferences("BravaRelSharedPrefs", Context.MODE_PRIVATE);
		if (prefs != null) {
			BravaRelApplication.notificationReceiver.userCount = prefs.getInt("userCount", 0);
			BravaRelApplication.notificationReceiver.likeCount = prefs.getInt("likeCount", 0);
			BravaRelApplication.notificationReceiver.commentCount = prefs.getInt("commentCount", 0);
			BravaRelApplication.notificationReceiver.totalCount = BravaRelApplication.notificationReceiver.userCount
					+ BravaRelApplication.notificationReceiver.likeCount
					+ BravaRelApplication.notificationReceiver.commentCount;
			BravaRelApplication.notificationReceiver.messageCount = prefs.getInt("messageCount", 0);
		}
		if (mHomeFooterFragment != null) {
			mHomeFooterFragment.refreshBadge();
		}
		// The Activity list is refreshed only when ActivityFragment.buttonState is 1, the only tab
		// value tested here.
		StateData data = getState();
		if (data.state == ACTIVITY && mActivityFragment != null) {
			if (ActivityFragment.buttonState == 1) {
				mActivityFragment.setButtons(1);
				mActivityFragment.refresh();
			}
		}
	}

	// Stores one count under its preference key, then reads all counts again and updates the badge
	// and popup. Callers only need to give the key and the new value.
	public void setNotifications(String type, int value) {
		SharedPreferences notificationSharedPreference = getSharedPreferences("BravaRelSharedPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = notificationSharedPreference.edit();
		editor.putInt(type, value);
		// commit updates the preferences synchronously, so refreshBadge on the next line reads the
		// new value.
		editor.commit();
		refreshBadge();
		refreshPopup();
	}

	// Zeroes the user, like and comment counts, both in preferences and in memory, and cancels
	// every notification the app has posted. messageCount is left as it is. Badges are not
	// refreshed here; ReedNotificationTask refreshes the footer after calling this.
	public void clearNotifications() {
		SharedPreferences notificationSharedPreference = getSharedPreferences("BravaRelSharedPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = notificationSharedPreference.edit();
		
		editor.putInt("userCount", 0);
		editor.putInt("likeCount", 0);
		editor.putInt("commentCount", 0);
		
		BravaRelApplication.notificationReceiver.userCount = 0;
		BravaRelApplication.notificationReceiver.likeCount = 0;
		BravaRelApplication.notificationReceiver.commentCount = 0;
		BravaRelApplication.notificationReceiver.totalCount = 0;
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.cancelAll();

		editor.commit();
	} 

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		hideLoginOptions();
		StateData data = getState();
		FragmentDecorator decorator = new FragmentDecorator();
		if (AuthManager.getInstance(this).isLoggedIn()) {
			if(data == null){
				decorator.buildHome();
			}
			// Each state maps to the same builder that openContent or returnBackScreen uses for
			// it. NONE and HOME both show the feed.
			switch (data.state) {
			case NONE:
				decorator.buildHome();
				break;
			case LOGIN:
				decorator.buildLogin();
				break;
			case HOME:
				decorator.buildHome();
				break;
			case FEED:
				decorator.buildFeed();
				break;
			case DISCOVER:
				decorator.buildDiscover(DISCOVER);
				break;
			case ACTIVITY:
				// -1 makes buildActivity take the tab from ActivityContentFragment.getState().
				decorator.buildActivity(-1);
				break;
			case PROFILE:
				// The profile and footer badge are refreshed before the build, so reused fragments
				// show current data.
				if (mProfileFragment != null) {
					mProfileFragment.refresh();
				}
				if (mHomeFooterFragment != null) {
	    			mHomeFooterFragment.refreshBadge();
	    		}
				decorator.buildProfile(); break;
			case TAGS:
				decorator.buildTags(data.intent);
				break;
			case FOLLOWING:
				decorator.buildFollowing(data.intent);
				break;
			case FOLLOWERS:
				decorator.buildFollowers(data.intent);
				break;
			case DETAILS_USER_PROFILE:
				decorator.buildUserProfile(data.intent);
				break;
			case PROFILE_SEARCH:
				decorator.buildProfileSearch(data.intent);
				break;
			case PROFILE_SEARCH_PHOTOS:
				decorator.buildProfileSearchPhotos(data.intent);
				break;
			case PROFILE_SEARCH_USERS:
				decorator.buildProfileSearchUsers(data.intent);
				break;
			case PROFILE_SEARCH_FB:
				decorator.buildProfileFindFacebook(data.intent);
				break;
			case PROFILE_SEARCH_TW:
				decorator.buildProfileFindTwitter(data.intent);
				break;
			case PROFILE_PHOTO_LIKE:
				decorator.buildProfilePhotoLike(data.intent);
				break;
			case PROFILE_EDIT:
				decorator.buildProfileEdit(data.intent);
				break;
			case PROFILE_FRIEND_REQUESTS:
				decorator.buildProfileFriendRequests(data.intent);
				break;
			case PROFILE_FIND_FRIENDS:
				decorator.buildProfileFindFriends(data.intent);
				break;
			case PROFILE_ALBUMS:
				decorator.buildProfileAlbums(data.intent);
				break;
			case PROFILE_ALBUM_EDIT:
				decorator.buildProfileAlbumEdit(data.intent);
				break;
			case ALBUM_IMAGES:
				decorator.buildProfileAlbumImages(data.intent);
				break;
			default:
				break;
			}
			// Reloads the signed-in user on each resume. OnUserInfoLoaded then updates the badges
			// and handles any pending push.
			mLoadCurrentUserTask = new LoadCurrentUserTask(this, this);
			mLoadCurrentUserTask.execute();
			refreshPopup();
		} else {
			// Signed-out users always land on Login whatever the stack holds, and buildLogin
			// resets the stack.
			decorator.buildLogin();
		}
	}

	@Override
	protected void onPause() {
		// Paired with the registration in onResume. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, so the two calls must
		// stay balanced.
		unregisterReceiver(gcmReceiver);
		super.onPause();
		// The user-loading task survives a pause while a share is being received or a push target
		// is opening, so its completion can still reach OnUserInfoLoaded. Otherwise it is
		// cancelled like the other tasks.
		if(mLoadCurrentUserTask != null && !BravaRelApplication.isShareReceive && !isPushNotoficationOpening){
			mLoadCurrentUserTask.cancel(true);
			mLoadCurrentUserTask = null;
		}
		isPushNotoficationOpening = false;
		if (mDeleteAlbumTask != null) {
			mDeleteAlbumTask.cancel(true);
			mDeleteAlbumTask = null;
		}
		// For an AsyncTask, cancel makes onCancelled run instead of onPostExecute. Results of
		// FollowingTask and ReedNotificationTask that arrive after the pause are therefore not
		// applied.
		if (mFollowingTask != null) {
			mFollowingTask.cancel(true);
			mFollowingTask = null;
		}
		if (mReedNotificationTask != null) {
			mReedNotificationTask.cancel(true);
			mReedNotificationTask = null;
		}
		if (mUpdateProfileTask != null) {
			mUpdateProfileTask.cancel(true);
			mUpdateProfileTask = null;
		}
		if (mConnectFbTask != null) {
			mConnectFbTask.cancel(true);
			mConnectFbTask = null;
		}
		if (mConnectTwTask != null) {
			mConnectTwTask.cancel(true);
			mConnectTwTask = null;
		}
		if (mSendFbTokenTask != null) {
			mSendFbTokenTask.cancel(true);
			mSendFbTokenTask = null;
		}
		if (mSendTwTokenTask != null) {
			mSendTwTokenTask.cancel(true);
			mSendTwTokenTask = null;
		}
	}

	// type is the footer tab index, normally HomeFooterFragment.buttonState (FEED, DISCOVER,
	// ACTIVITY or PROFILE); it happens to equal LOGIN and HOME for FEED and DISCOVER. subType is a
	// state constant, or negative to show the tab's root screen. Branches are tested in order, so
	// DETAILS_USER_PROFILE and TAGS open from any tab. Example: openContent(ACTIVITY,
	// PROFILE_FIND_FRIENDS, i) selects footer button PROFILE and slides in Find Friends. A
	// combination that matches no branch changes nothing.
	public void openContent(int type, int subType, Intent intent) {
		FragmentDecorator decorator = new FragmentDecorator();
		// Signed-out callers are sent to Login whatever they asked for.
		if (AuthManager.getInstance(this).isLoggedIn()) {
			if (type == LOGIN && (subType < 0)) {
				decorator.buildHome();
			} else if ((subType == DETAILS_USER_PROFILE)) {
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildUserProfile(intent);
			} else if ((subType == TAGS)) {
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildTags(intent);
			}  else if ((type == HOME && subType == PROFILE_SEARCH)) {
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfileSearch(intent);
			} else if ((type == HOME && subType < 0)) {
				// A negative subType reaches buildDiscover, which then falls back to the last
				// discover tab.
				decorator.buildDiscover(subType);
			} else if ((type == HOME) && (subType == DiscoverFragment.STATE_USERS || subType == DiscoverFragment.STATE_PHOTOS || subType == DiscoverFragment.STATE_TAGS)) {
				// The footer's selected button is set only when a specific discover tab is
				// requested.
				if (mHomeFooterFragment != null) {
					mHomeFooterFragment.setButtons(HomeFooterFragment.DISCOVER);
				}
				decorator.buildDiscover(subType);
			} else if ((type == HomeFooterFragment.ACTIVITY && subType < 0)) {
				decorator.buildActivity(-1);
			} else if ((type == HomeFooterFragment.ACTIVITY && subType == 1)) {
				if (mHomeFooterFragment != null) {
					mHomeFooterFragment.setButtons(HomeFooterFragment.ACTIVITY);
				}
				decorator.buildActivity(subType);
			} else if ((type == HomeFooterFragment.ACTIVITY && subType == PROFILE_FIND_FRIENDS)) {
				if (mHomeFooterFragment != null) {
					mHomeFooterFragment.setButtons(HomeFooterFragment.PROFILE);
				}
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfileFindFriends(intent);
			} else if ((type == HomeFooterFragment.PROFILE && subType < 0)) {
				decorator.buildProfile();
			} else if ((type == HomeFooterFragment.PROFILE) && (subType == PROFILE_SEARCH)){ 
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfileSearch(intent);
			} else if ((type == HomeFooterFragment.PROFILE) && (subType == PROFILE_FIND_FRIENDS)){
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfileFindFriends(intent);
			} else if ((subType == PROFILE_ALBUMS)){
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfileAlbums(intent);
			} else if ((subType == PROFILE_ALBUM_EDIT)){
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfileAlbumEdit(intent);
			} else if ((subType == ALBUM_IMAGES)){
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfileAlbumImages(intent);
			} else if ((subType == PROFILE_PHOTO_LIKE)) {
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfilePhotoLike(intent);
			} else if ((subType == PROFILE_EDIT)) {
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfileEdit(intent);
			} else if ((subType == FOLLOWING)) {
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildFollowing(intent);
			} else if ((subType == FOLLOWERS)) {
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildFollowers(intent);
			} else if ((subType == PROFILE_SEARCH_PHOTOS)) {
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfileSearchPhotos(intent);
			} else if ((subType == PROFILE_SEARCH_USERS)) {
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfileSearchUsers(intent);
			} else if ((subType == PROFILE_FRIEND_REQUESTS)) {
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfileFriendRequests(intent);
			} else if ((subType == PROFILE_SEARCH_TW)) {
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfileFindTwitter(intent);
			} else if ((subType == PROFILE_SEARCH_FB)) {
				decorator.setAnimationType(ANIM_RIGHT);
				decorator.buildProfileFindFacebook(intent);
			}
		} else {
			decorator.buildLogin();
		}
	}

	// Collects a display name for every email row of every contact, querying the email table once
	// per contact. A contact with two addresses appears twice and one with none is left out. Each
	// name and address is also logged. The result is an empty list when there are no contacts.
	public ArrayList<String> getNameEmailDetails() {
		ArrayList<String> names = new ArrayList<String>();
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor cur1 = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = ?",
						new String[] { id }, null);
				while (cur1.moveToNext()) {
					// Email data rows expose the contact's DISPLAY_NAME column, so the name is
					// read from the same row as the address.
					String name = cur1.getString(cur1.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					Log.e("Name :", name);
					String email = cur1.getString(cur1.getColumnIndex(Email.DATA));
					Log.e("Email", email);
					if (email != null) {
						names.add(name);
					}
				}
				cur1.close();
			}
			cur.close();
			return names;
		}
		cur.close();
		return names;
	}

	// Returns a cursor over email rows, each with the display name and photo id, and the caller
	// must close it.
	public Cursor getContactsWithEmail() {
		ContentResolver cr = getContentResolver();
		String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.PHOTO_ID, Email.DATA, Email.CONTACT_ID };
		// names that are not addresses first, then alphabetically
		String order = " CASE WHEN display_name NOT LIKE '%@%' THEN 1 ELSE 2 END, display_name COLLATE NOCASE";
		// closes the selection early so that the rows are grouped by address
		String filter = "data1 NOT LIKE '' ) GROUP BY ( data1";
		return cr.query(Email.CONTENT_URI, projection, filter, null, order);
	}

	// Builds one screen per call. Each build method records the state on the navigation stack and
	// then applies fragment transactions through buildByType. Callers make a new decorator for
	// each navigation, so an animation set with setAnimationType applies only to that build.
	public class FragmentDecorator {

		/**
		 * ANIM_NONE by default, so builds without setAnimationType swap fragments with no custom
		 * animations.
		 */
		private int mAnimationType = ANIM_NONE;

		public void setAnimationType(int type) {
			mAnimationType = type;
		}

		/**
		 * Login and the root tabs clear the stack before pushing. Back from them pops to NONE, and
		 * the activity finishes.
		 */
		public void buildLogin() {
			clearState();
			setState(LOGIN, null);
			buildByType(LOGIN, null);
		}

		/**
		 * Shows the feed exactly as buildFeed does. The state stored is FEED, not HOME.
		 */
		public void buildHome() {
			clearState();
			setState(FEED, null);
			buildByType(FEED, null);
		}

		public void buildFeed() {
			clearState();
			setState(FEED, null);
			buildByType(FEED, null);
		}

		/**
		 * Sub-screen builders push without clearing, on top of whatever is showing.
		 */
		public void buildUserProfile(Intent intent) {
			setState(DETAILS_USER_PROFILE, intent);
			buildByType(DETAILS_USER_PROFILE, intent);
		}

		/**
		 * Tabs STATE_PHOTOS, STATE_USERS and STATE_TAGS are stored as given. Any other value
		 * reopens the tab last recorded in DiscoverFragment.buttonState. For example,
		 * onResumeFragments passes DISCOVER (4) and gets back the last tab the user saw.
		 */
		public void buildDiscover(final int subType) {
			Intent intent = new Intent();
			if (subType == DiscoverFragment.STATE_PHOTOS) {
				clearState();
				intent.putExtra("subType", DiscoverFragment.STATE_PHOTOS);
				setState(DISCOVER, intent);
			} else if (subType == DiscoverFragment.STATE_USERS) {
				clearState();
				intent.putExtra("subType", DiscoverFragment.STATE_USERS);
				setState(DISCOVER, intent);
			} else if (subType == DiscoverFragment.STATE_TAGS) {
				clearState();
				intent.putExtra("subType", DiscoverFragment.STATE_TAGS);
				setState(DISCOVER, intent);
			} else {
				clearState();
				intent.putExtra("subType", DiscoverFragment.buttonState);
				setState(DISCOVER, intent);
			}
			buildByType(DISCOVER, intent);
		}

		/**
		 * Tabs 0 and 1 are stored as given. Any other value, such as the -1 passed by
		 * onResumeFragments, reopens the tab that ActivityContentFragment.getState() reports.
		 */
		public void buildActivity(final int subType) {
			Intent intent = new Intent();
			if (subType == 0) {
				clearState();
				intent.putExtra("subType", 0);
				setState(ACTIVITY, intent);
			} else if (subType == 1) {
				clearState();
				intent.putExtra("subType", 1);
				setState(ACTIVITY, intent);
			} else {
				clearState();
				intent.putExtra("subType", ActivityContentFragment.getState());
				setState(ACTIVITY, intent);
			}
			buildByType(ACTIVITY, intent);
		}

		public void buildProfile() {
			clearState();
			setState(PROFILE, null);
			buildByType(PROFILE, null);
		}

		/**
		 * As with every sub-screen builder below, the intent is stored with the entry, for
		 * rebuilding on resume and Back, and is also handed to the fragments now.
		 */
		public void buildProfileSearch(Intent intent) {
			setState(PROFILE_SEARCH, intent);
			buildByType(PROFILE_SEARCH, intent);
		}
		
		public void buildProfileFindFriends(Intent intent) {
			setState(PROFILE_FIND_FRIENDS, intent);
			buildByType(PROFILE_FIND_FRIENDS, intent);
		}
		
		public void buildProfileAlbums(Intent intent) {
			setState(PROFILE_ALBUMS, intent);
			buildByType(PROFILE_ALBUMS, intent);
		}
		
		public void buildProfileAlbumEdit(Intent intent) {
			setState(PROFILE_ALBUM_EDIT, intent);
			buildByType(PROFILE_ALBUM_EDIT, intent);
		}
		
		public void buildProfileAlbumImages(Intent intent) {
			setState(ALBUM_IMAGES, intent);
			buildByType(ALBUM_IMAGES, intent);
		}

		public void buildProfileSearchPhotos(Intent intent) {
			setState(PROFILE_SEARCH_PHOTOS, intent);
			buildByType(PROFILE_SEARCH_PHOTOS, intent);
		}

		public void buildProfileSearchUsers(Intent intent) {
			setState(PROFILE_SEARCH_USERS, intent);
			buildByType(PROFILE_SEARCH_USERS, intent);
		}
		
		public void buildProfileFriendRequests(Intent intent) {
			setState(PROFILE_FRIEND_REQUESTS, intent);
			buildByType(PROFILE_FRIEND_REQUESTS, intent);
		}
		
		public void buildProfileFindTwitter(Intent intent) {
			setState(PROFILE_SEARCH_TW, intent);
			buildByType(PROFILE_SEARCH_TW, intent);
		}
		
		public void buildProfileFindFacebook(Intent intent) {
			setState(PROFILE_SEARCH_FB, intent);
			buildByType(PROFILE_SEARCH_FB, intent);
		}

		public void buildProfilePhotoLike(Intent intent) {
			setState(PROFILE_PHOTO_LIKE, intent);
			buildByType(PROFILE_PHOTO_LIKE, intent);
		}

		public void buildProfileEdit(Intent intent) {
			setState(PROFILE_EDIT, intent);
			buildByType(PROFILE_EDIT, intent);
		}
		
		public void buildTags(Intent intent) {
			setState(TAGS, intent);
			buildByType(TAGS, intent);
		}
		
		public void buildFollowing(Intent intent) {
			setState(FOLLOWING, intent);
			buildByType(FOLLOWING, intent);
		}

		public void buildFollowers(Intent intent) {
			setState(FOLLOWERS, intent);
			buildByType(FOLLOWERS, intent);
		}

		/**
		 * Applies the fragments for one state. Most cases follow one pattern: start a transaction
		 * and add the animation pair. Replace a container only when no fragment is found under the
		 * screen's tag; otherwise hand the existing instance the new intent. Then commit. The
		 * footer goes in a second transaction, except in the user profile case. Root tabs also
		 * record their footer button in HomeFooterFragment.buttonState.
		 */
		private void buildByType(final int type, Intent intent) {
			FragmentManager mFragmentManager = getSupportFragmentManager();
			FragmentTransaction ft;
			switch (type) {
			case LOGIN:
				ft = mFragmentManager.beginTransaction();
				// ANIM_RIGHT enters with slide_in_right and exits with slide_out_left. ANIM_LEFT
				// passes slide_out_right and slide_in_left for the backward move.
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(R.animator.slide_out_right, R.animator.slide_in_left);
				}
				// checkFragment is true when a fragment with the tag is already in the manager. A
				// screen that is still attached is then not replaced again and keeps its state.
				if (!checkFragment(FRAGMENT_TAG_LOGIN_CONTENT)) {
					if (mLoginContentFragment == null) {
						mLoginContentFragment = LoginContentFragment.newInstance(MainActivity.this);
					}
					ft.replace(R.id.incContent, mLoginContentFragment, FRAGMENT_TAG_LOGIN_CONTENT);
				}
				if (!checkFragment(FRAGMENT_TAG_LOGIN_HEADER)) {
					// Header and footer are recreated whenever their tag is missing, while the
					// content fragment created in onCreate is reused.
					mLoginHeaderFragment = LoginHeaderFragment.newInstance(MainActivity.this);
					ft.replace(R.id.incHeader, mLoginHeaderFragment, FRAGMENT_TAG_LOGIN_HEADER);
				}
				if (!checkFragment(FRAGMENT_TAG_LOGIN_FOOTER)) {
					mLoginFooterFragment = LoginFooterFragment.newInstance();
					ft.replace(R.id.incFooter, mLoginFooterFragment, FRAGMENT_TAG_LOGIN_FOOTER);
				}
				// commit is asynchronous: the fragments attach when the main thread next runs
				// pending transactions, so a checkFragment call straight after may not find them
				// yet.
				ft.commit();
				break;
			case FEED:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(R.animator.slide_out_right, R.animator.slide_in_left);
				}
				if (!checkFragment(FRAGMENT_TAG_HOME_HEADER)) {
					mHomeHeaderFragment = HomeHeaderFragment.newInstance();
					ft.replace(ID_HEADER, mHomeHeaderFragment, FRAGMENT_TAG_HOME_HEADER);
				}
				if (!checkFragment(FRAGMENT_TAG_FEED)) {
					if (mFeedFragment == null) {
						mFeedFragment = FeedFragment.newInstance(MainActivity.this);
					}
					ft.replace(ID_CONTENT, mFeedFragment, FRAGMENT_TAG_FEED);
				}
				// The footer is committed in a transaction of its own with no custom animations,
				// so it does not slide along with the header and content.
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment, FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				// Stored statically so the footer and the openContent callers know which tab is
				// active.
				HomeFooterFragment.buttonState = HomeFooterFragment.FEED;
				break;
			case HOME:
				// Creates all three fragments anew and adds them without tags, so checkFragment
				// cannot find them afterwards.
				mHomeHeaderFragment = HomeHeaderFragment.newInstance();
				mHomeContentFragment = HomeContentFragment.newInstance();
				mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(R.animator.slide_out_right, R.animator.slide_in_left);
				}
				ft.replace(ID_CONTENT, mHomeContentFragment);
				ft.replace(ID_HEADER, mHomeHeaderFragment);
				ft.replace(ID_FOOTER, mHomeFooterFragment);
				ft.commit();
				break;
			case DISCOVER:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(R.animator.slide_out_right, R.animator.slide_in_left);
				}
				if (!checkFragment(FRAGMENT_TAG_DISCOVER_HEADER)) {
					mDiscoverHeaderFragment = DiscoverHeaderFragment.newInstance();
					ft.replace(ID_HEADER, mDiscoverHeaderFragment, FRAGMENT_TAG_DISCOVER_HEADER);
				}
				// The discover content gets the new intent whether or not it was already attached.
				// This is how a tab change reaches an existing fragment.
				if (!checkFragment(FRAGMENT_TAG_DISCOVER)) {
					if (mDiscoverFragment == null) {
						// The intent always carries a subType extra here, because buildDiscover
						// puts one in before calling.
						int subType = intent.getExtras().getInt("subType");
						mDiscoverFragment = DiscoverFragment.newInstance(subType);
					}
					mDiscoverFragment.setData(intent);
					ft.replace(ID_CONTENT, mDiscoverFragment, FRAGMENT_TAG_DISCOVER);
				} else {
					if (checkFragment(FRAGMENT_TAG_DISCOVER)) {
						if (mDiscoverFragment == null) {
							int subType = intent.getExtras().getInt("subType");
							mDiscoverFragment = DiscoverFragment.newInstance(subType);
						}
						mDiscoverFragment.setData(intent);
					}
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment, FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				HomeFooterFragment.buttonState = HomeFooterFragment.DISCOVER;
				break;
			case ACTIVITY:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(R.animator.slide_out_right, R.animator.slide_in_left);
				}
				// mActivityFragment is created in onCreate and reused. setData passes it the tab
				// chosen by buildActivity.
				if (!checkFragment(FRAGMENT_TAG_ACTIVITY)) {
					ft.replace(ID_CONTENT, mActivityFragment, FRAGMENT_TAG_ACTIVITY);
				}
				if (mActivityFragment != null) {
					mActivityFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_HOME_HEADER)) {
					mHomeHeaderFragment = HomeHeaderFragment.newInstance();
					ft.replace(ID_HEADER, mHomeHeaderFragment, FRAGMENT_TAG_HOME_HEADER);
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment,
							FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				HomeFooterFragment.buttonState = HomeFooterFragment.ACTIVITY;
				break;
			case PROFILE:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(R.animator.slide_out_right, R.animator.slide_in_left);
				}
				// The profile fragment is rebuilt only when its tag is missing. The header is
				// refreshed even when it was just created and is not yet attached.
				if (!checkFragment(FRAGMENT_TAG_PROFILE)) {
					mProfileFragment = ProfileFragment.newInstance(MainActivity.this);
					ft.replace(ID_CONTENT, mProfileFragment, FRAGMENT_TAG_PROFILE);
				}
				if (!checkFragment(FRAGMENT_TAG_HOME_PROFILE_HEADER)) {
					mHomeProfileHeaderFragment = HomeProfileHeaderFragment.newInstance();
					ft.replace(ID_HEADER, mHomeProfileHeaderFragment, FRAGMENT_TAG_HOME_PROFILE_HEADER);
				}
				if (mHomeProfileHeaderFragment != null) {
					mHomeProfileHeaderFragment.refresh();
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment,FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				HomeFooterFragment.buttonState = HomeFooterFragment.PROFILE;
				break;
			case PROFILE_SEARCH:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				// Content and header receive the new intent in both branches. When the header is
				// already attached it is also refreshed, since replacing it is skipped.
				if (!checkFragment(FRAGMENT_TAG_SEARCH_PROFILE_CONTENT)) {
					if (mSearchProfileContentFragment == null) {
						mSearchProfileContentFragment = SearchProfileContentFragment.newInstance();
					}
					mSearchProfileContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mSearchProfileContentFragment, FRAGMENT_TAG_SEARCH_PROFILE_CONTENT);
				} else {
					if (mSearchProfileContentFragment == null) {
						mSearchProfileContentFragment = SearchProfileContentFragment.newInstance();
					}
					mSearchProfileContentFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_SEARCH_PROFILE_HEADER)) {
					mSearchProfileHeaderFragment = SearchProfileHeaderFragment.newInstance();
					mSearchProfileHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mSearchProfileHeaderFragment, FRAGMENT_TAG_SEARCH_PROFILE_HEADER);
				} else {
					if (mSearchProfileHeaderFragment == null) {
						mSearchProfileHeaderFragment = SearchProfileHeaderFragment.newInstance();
					}
					mSearchProfileHeaderFragment.setData(intent);
					mSearchProfileHeaderFragment.refresh();
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment, FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case PROFILE_SEARCH_PHOTOS:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				if (!checkFragment(FRAGMENT_TAG_SEARCH_PHOTOS_CONTENT)) {
					if (mSearchPhotosContentFragment == null) {
						mSearchPhotosContentFragment = SearchPhotosContentFragment.newInstance();
					}
					mSearchPhotosContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mSearchPhotosContentFragment, FRAGMENT_TAG_SEARCH_PHOTOS_CONTENT);
				} else {
					if (mSearchPhotosContentFragment == null) {
						mSearchPhotosContentFragment = SearchPhotosContentFragment.newInstance();
					}
					mSearchPhotosContentFragment.setData(intent);
				}
				// The search header is shared by the other search screens under one tag. Moving
				// between them keeps the attached instance and only updates its data.
				if (!checkFragment(FRAGMENT_TAG_SEARCH_PROFILE_HEADER)) {
					if (mSearchProfileHeaderFragment == null) {
						mSearchProfileHeaderFragment = SearchProfileHeaderFragment.newInstance();
					}
					mSearchProfileHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mSearchProfileHeaderFragment, FRAGMENT_TAG_SEARCH_PROFILE_HEADER);
				} else {
					if (mSearchProfileHeaderFragment == null) {
						mSearchProfileHeaderFragment = SearchProfileHeaderFragment.newInstance();
					}
					mSearchProfileHeaderFragment.setData(intent);
					mSearchProfileHeaderFragment.refresh();
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment,
							FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case PROFILE_SEARCH_USERS:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				if (!checkFragment(FRAGMENT_TAG_SEARCH_USERS_CONTENT)) {
					if (mSearchUsersContentFragment == null) {
						mSearchUsersContentFragment = SearchUsersContentFragment.newInstance();
					}
					mSearchUsersContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mSearchUsersContentFragment, FRAGMENT_TAG_SEARCH_USERS_CONTENT);
				} else {
					if (mSearchUsersContentFragment == null) {
						mSearchUsersContentFragment = SearchUsersContentFragment.newInstance();
					}
					mSearchUsersContentFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_SEARCH_PROFILE_HEADER)) {
					mSearchProfileHeaderFragment = SearchProfileHeaderFragment.newInstance();
					mSearchProfileHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mSearchProfileHeaderFragment, FRAGMENT_TAG_SEARCH_PROFILE_HEADER);
				} else {
					if (mSearchProfileHeaderFragment == null) {
						mSearchProfileHeaderFragment = SearchProfileHeaderFragment.newInstance();
					}
					mSearchProfileHeaderFragment.setData(intent);
					mSearchProfileHeaderFragment.refresh();
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment, FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case PROFILE_SEARCH_FB:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				if (!checkFragment(FRAGMENT_TAG_FIND_TWITTER_CONTENT)) {
					if (mSearchFacebookContentFragment == null) {
						mSearchFacebookContentFragment = SearchFacebookContentFragment.newInstance();
					}
					mSearchFacebookContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mSearchFacebookContentFragment, FRAGMENT_TAG_FIND_FACEBOOK_CONTENT);
				} else {
					if (mSearchFacebookContentFragment == null) {
						mSearchFacebookContentFragment = SearchFacebookContentFragment.newInstance();
					}
					mSearchFacebookContentFragment.setData(intent);
				}
				// The Facebook and Twitter friend lists share one social header under
				// FRAGMENT_TAG_FIND_SOCIAL_HEADER.
				if (!checkFragment(FRAGMENT_TAG_FIND_SOCIAL_HEADER)) {
					mSearchSocialHeaderFragment = SearchSocialHeaderFragment.newInstance();
					mSearchSocialHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mSearchSocialHeaderFragment, FRAGMENT_TAG_FIND_SOCIAL_HEADER);
				} else {
					if (mSearchSocialHeaderFragment == null) {
						mSearchSocialHeaderFragment = SearchSocialHeaderFragment.newInstance();
					}
					mSearchSocialHeaderFragment.setData(intent);
					mSearchSocialHeaderFragment.refresh();
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment,
							FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case PROFILE_SEARCH_TW:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				if (!checkFragment(FRAGMENT_TAG_FIND_TWITTER_CONTENT)) {
					if (mSearchTwitterContentFragment == null) {
						mSearchTwitterContentFragment = SearchTwitterContentFragment.newInstance();
					}
					mSearchTwitterContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mSearchTwitterContentFragment, FRAGMENT_TAG_FIND_TWITTER_CONTENT);
				} else {
					if (mSearchTwitterContentFragment == null) {
						mSearchTwitterContentFragment = SearchTwitterContentFragment.newInstance();
					}
					mSearchTwitterContentFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_FIND_SOCIAL_HEADER)) {
					mSearchSocialHeaderFragment = SearchSocialHeaderFragment.newInstance();
					mSearchSocialHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mSearchSocialHeaderFragment, FRAGMENT_TAG_FIND_SOCIAL_HEADER);
				} else {
					if (mSearchSocialHeaderFragment == null) {
						mSearchSocialHeaderFragment = SearchSocialHeaderFragment.newInstance();
					}
					mSearchSocialHeaderFragment.setData(intent);
					mSearchSocialHeaderFragment.refresh();
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment, FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case PROFILE_FRIEND_REQUESTS:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				// This header and the friend-requests header below both target ID_HEADER. Replace
				// operations run in order within a transaction, so when both are added the later
				// one is what the container shows.
				if(!checkFragment(FRAGMENT_TAG_HOME_PROFILE_HEADER)){
					mHomeProfileHeaderFragment = HomeProfileHeaderFragment.newInstance();
					ft.replace(ID_HEADER, mHomeProfileHeaderFragment, FRAGMENT_TAG_HOME_PROFILE_HEADER);
				}
				if (!checkFragment(FRAGMENT_TAG_FRIEND_REQUESTS_CONTENT)) {
					// Friend-request content and header are created once and kept across visits.
					// Unlike the other sub-screens, they are given no intent.
					if (mProfileFriendRequestsContentFragment == null) {
						mProfileFriendRequestsContentFragment = ProfileFriendRequestsContentFragment.newInstance();
					}
					ft.replace(ID_CONTENT, mProfileFriendRequestsContentFragment, FRAGMENT_TAG_FRIEND_REQUESTS_CONTENT);
				}
				if (!checkFragment(FRAGMENT_TAG_FRIEND_REQUESTS_HEADER)) {
					if (mProfileFriendRequestsHeaderFragment == null) {
						mProfileFriendRequestsHeaderFragment = ProfileFriendRequestsHeaderFragment.newInstance();
					}
					ft.replace(ID_HEADER, mProfileFriendRequestsHeaderFragment, FRAGMENT_TAG_FRIEND_REQUESTS_HEADER);
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment, FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case PROFILE_FIND_FRIENDS:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				
				// The content instance is reused across visits. After the Facebook or Twitter
				// lists, returnBackScreen swaps the field for a new instance, and that one is
				// attached when the tag is not found.
				if (!checkFragment(FRAGMENT_TAG_FIND_FRIENDS_CONTENT)) {
					if(mFindFriendsContentFragment == null){
						mFindFriendsContentFragment = FindFriendsContentFragment.newInstance();
					}
					mFindFriendsContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mFindFriendsContentFragment,
							FRAGMENT_TAG_FIND_FRIENDS_CONTENT);
				} else {
					if(mFindFriendsContentFragment == null){
						mFindFriendsContentFragment = FindFriendsContentFragment.newInstance();
					}
					mFindFriendsContentFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_FIND_FRIENDS_HEADER)) {
					mFindFriendsHeaderFragment = FindFriendsHeaderFragment.newInstance();
					mFindFriendsHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mFindFriendsHeaderFragment,
							FRAGMENT_TAG_FIND_FRIENDS_HEADER);
				} else {
					if(mFindFriendsHeaderFragment == null){
						mFindFriendsHeaderFragment = FindFriendsHeaderFragment.newInstance();
					}
					mFindFriendsHeaderFragment.setData(intent);
					mFindFriendsHeaderFragment.refresh();
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment,
							FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case PROFILE_ALBUMS:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				// Album list content is reused across visits, so result handlers and
				// DeleteAlbumTask update the same instance through mAlbumsListContentFragment.
				if (!checkFragment(FRAGMENT_TAG_ALBUMS_LIST_CONTENT)) {
					if (mAlbumsListContentFragment == null) {
						mAlbumsListContentFragment = AlbumsListContentFragment.newInstance();
					}
					mAlbumsListContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mAlbumsListContentFragment, FRAGMENT_TAG_ALBUMS_LIST_CONTENT);
				} else {
					if (mAlbumsListContentFragment == null) {
						mAlbumsListContentFragment = AlbumsListContentFragment.newInstance();
					}
					mAlbumsListContentFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_ALBUMS_LIST_HEADER)) {
					mAlbumsListHeaderFragment = AlbumsListHeaderFragment.newInstance();
					mAlbumsListHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mAlbumsListHeaderFragment, FRAGMENT_TAG_ALBUMS_LIST_HEADER);
				} else {
					if(mAlbumsListHeaderFragment == null){
						mAlbumsListHeaderFragment = AlbumsListHeaderFragment.newInstance();
					}
					mAlbumsListHeaderFragment.setData(intent);
					mAlbumsListHeaderFragment.refresh();
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment, FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case PROFILE_ALBUM_EDIT:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				// Album edit content is recreated whenever it is not attached, so an earlier form
				// instance is not reused.
				if (!checkFragment(FRAGMENT_TAG_ALBUM_EDIT_CONTENT)) {
					mAlbumsEditContentFragment = AlbumsEditContentFragment.newInstance(MainActivity.this);
					mAlbumsEditContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mAlbumsEditContentFragment, FRAGMENT_TAG_ALBUM_EDIT_CONTENT);
				} else {
					if (mAlbumsEditContentFragment == null) {
						mAlbumsEditContentFragment = AlbumsEditContentFragment.newInstance(MainActivity.this);
					}
					mAlbumsEditContentFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_ALBUM_EDIT_HEADER)) {
					mAlbumsEditHeaderFragment = AlbumsEditHeaderFragment.newInstance();
					mAlbumsEditHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mAlbumsEditHeaderFragment, FRAGMENT_TAG_ALBUM_EDIT_HEADER);
				} else {
					if(mAlbumsEditHeaderFragment == null){
						mAlbumsEditHeaderFragment = AlbumsEditHeaderFragment.newInstance();
					}
					mAlbumsEditHeaderFragment.setData(intent);
					mAlbumsEditHeaderFragment.refresh();
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment, FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case ALBUM_IMAGES:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				// The images screen is built with the home footer. refreshAlbumImagesMode swaps in
				// the edit footer later.
				if (!checkFragment(FRAGMENT_TAG_ALBUM_IMAGES_CONTENT)) {
					if (mAlbumImagesContentFragment == null) {
						mAlbumImagesContentFragment = AlbumImagesContentFragment.newInstance();
					}
					mAlbumImagesContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mAlbumImagesContentFragment, FRAGMENT_TAG_ALBUM_IMAGES_CONTENT);
				} else {
					if (mAlbumImagesContentFragment == null) {
						mAlbumImagesContentFragment = AlbumImagesContentFragment.newInstance();
					}
					mAlbumImagesContentFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_ALBUM_IMAGES_HEADER)) {
					mAlbumImagesHeaderFragment = AlbumImagesHeaderFragment.newInstance();
					mAlbumImagesHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mAlbumImagesHeaderFragment, FRAGMENT_TAG_ALBUM_IMAGES_HEADER);
				} else {
					if(mAlbumImagesHeaderFragment == null){
						mAlbumImagesHeaderFragment = AlbumImagesHeaderFragment.newInstance();
					}
					mAlbumImagesHeaderFragment.setData(intent);
					mAlbumImagesHeaderFragment.refresh();
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment, FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case PROFILE_PHOTO_LIKE:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				if (!checkFragment(FRAGMENT_TAG_PHOTO_LIKE_CONTENT)) {
					// A cached list is reused only for the same user. A new fragment is made when
					// there is no cache, the intent has no user, the cache has no user, or the
					// user ids differ, for example cached user 5 and requested user 8.
					User user = intent.getParcelableExtra("user");
					if (mPhotoLikeContentFragment == null || user == null ||
							mPhotoLikeContentFragment.getUser() == null || 
							mPhotoLikeContentFragment.getUser().userId != user.userId) {
						mPhotoLikeContentFragment = PhotoLikeContentFragment.newInstance(MainActivity.this, MainActivity.this);
					}
					mPhotoLikeContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mPhotoLikeContentFragment, FRAGMENT_TAG_PHOTO_LIKE_CONTENT);
				} else {
					if (mPhotoLikeContentFragment == null) {
						mPhotoLikeContentFragment = PhotoLikeContentFragment.newInstance(MainActivity.this, MainActivity.this);
					}
					mPhotoLikeContentFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_PHOTO_LIKE_HEADER)) {
					mPhotoLikeHeaderFragment = PhotoLikeHeaderFragment.newInstance();
					mPhotoLikeHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mPhotoLikeHeaderFragment, FRAGMENT_TAG_PHOTO_LIKE_HEADER);
				} else {
					if(mPhotoLikeHeaderFragment == null){
						mPhotoLikeHeaderFragment = PhotoLikeHeaderFragment.newInstance();
					}
					mPhotoLikeHeaderFragment.setData(intent);
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment, FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case PROFILE_EDIT:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				// The edit form is recreated whenever it is not attached, so an earlier form
				// instance is not reused.
				if (!checkFragment(FRAGMENT_TAG_PROFILE_EDIT_CONTENT)) {
					mProfileEditContentFragment = ProfileEditContentFragment.newInstance();
					mProfileEditContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mProfileEditContentFragment, FRAGMENT_TAG_PROFILE_EDIT_CONTENT);
				} else {
					if (mProfileEditContentFragment == null) {
						mProfileEditContentFragment = ProfileEditContentFragment.newInstance();
					}
					mProfileEditContentFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_PROFILE_EDIT_HEADER)) {
					mProfileEditHeaderFragment = ProfileEditHeaderFragment.newInstance();
					mProfileEditHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mProfileEditHeaderFragment, FRAGMENT_TAG_PROFILE_EDIT_HEADER);
				} else {
					if(mProfileEditHeaderFragment == null){
						mProfileEditHeaderFragment = ProfileEditHeaderFragment.newInstance();
					}
					mProfileEditHeaderFragment.setData(intent);
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment, FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case TAGS:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				// Tag content is recreated when it is not attached. When it is attached, as after
				// a resume, it only receives the intent.
				if (!checkFragment(FRAGMENT_TAG_TAGS_CONTENT)) {
					mTagContentFragment = TagContentFragment.newInstance();
					mTagContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mTagContentFragment, FRAGMENT_TAG_TAGS_CONTENT);
				} else {
					if (mTagContentFragment == null) {
						mTagContentFragment = TagContentFragment.newInstance();
					}
					mTagContentFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_TAGS_HEADER)) {
					mTagHeaderFragment = TagHeaderFragment.newInstance();
					mTagHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mTagHeaderFragment, FRAGMENT_TAG_TAGS_HEADER);
				} else {
					if(mTagHeaderFragment == null){
						mTagHeaderFragment = TagHeaderFragment.newInstance();
					}
					mTagHeaderFragment.setData(intent);
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment,
							FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case DETAILS_USER_PROFILE:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				if (!checkFragment(FRAGMENT_TAG_PROFILE_CONTENT)) {
					// This activity is passed for each of the three callbacks the profile content
					// takes, so its actions come back here.
					mProfileContentFragment = ProfileContentFragment.newInstance(MainActivity.this, MainActivity.this, MainActivity.this);
					mProfileContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mProfileContentFragment,
							FRAGMENT_TAG_PROFILE_CONTENT);
				} else {
					if (mProfileContentFragment == null) {
						mProfileContentFragment = ProfileContentFragment.newInstance(MainActivity.this, MainActivity.this, MainActivity.this);
					}
					mProfileContentFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_PROFILE_HEADER)) {
					mProfileHeaderFragment = ProfileHeaderFragment.newInstance();
					mProfileHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mProfileHeaderFragment,
							FRAGMENT_TAG_PROFILE_HEADER);
				} else {
					if (mProfileHeaderFragment == null) {
						mProfileHeaderFragment = ProfileHeaderFragment.newInstance();
					}
					mProfileHeaderFragment.setData(intent);
				}
				// Unlike the other screens, the footer is replaced in the same transaction as
				// header and content, so it shares their animation when it has to be added.
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment,
							FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case FOLLOWING:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				// Same user test as the photo-like case: the cached list is kept only when the
				// user id matches.
				if (!checkFragment(FRAGMENT_TAG_FOLLOWING_CONTENT)) {
					User user = intent.getParcelableExtra("user");
					if (mFollowingContentFragment == null || user == null ||
							mFollowingContentFragment.getUser() == null || 
							mFollowingContentFragment.getUser().userId != user.userId) {
						mFollowingContentFragment = FollowingContentFragment.newInstance(MainActivity.this);
					}
					mFollowingContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mFollowingContentFragment,
							FRAGMENT_TAG_FOLLOWING_CONTENT);
				} else {
					if (mFollowingContentFragment == null) {
						mFollowingContentFragment = FollowingContentFragment.newInstance(MainActivity.this);
					}
					mFollowingContentFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_FOLLOWING_HEADER)) {
					mFollowingHeaderFragment = FollowingHeaderFragment.newInstance();
					mFollowingHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mFollowingHeaderFragment,
							FRAGMENT_TAG_FOLLOWING_HEADER);
				} else {
					if (mFollowingHeaderFragment == null) {
						mFollowingHeaderFragment = FollowingHeaderFragment.newInstance();
					}
					mFollowingHeaderFragment.setData(intent);
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment,
							FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			case FOLLOWERS:
				ft = mFragmentManager.beginTransaction();
				if (mAnimationType == ANIM_RIGHT) {
					ft.setCustomAnimations(
							R.animator.slide_in_right,
							R.animator.slide_out_left);
				} else if (mAnimationType == ANIM_LEFT) {
					ft.setCustomAnimations(
							R.animator.slide_out_right,
							R.animator.slide_in_left);
				}
				if (!checkFragment(FRAGMENT_TAG_FOLLOWERS_CONTENT)) {
					// Same user-id test as the following list, applied to the cached followers
					// list.
					User user = intent.getParcelableExtra("user");
					if (mFollowersContentFragment == null || user == null ||
							mFollowersContentFragment.getUser() == null || 
							mFollowersContentFragment.getUser().userId != user.userId) {
						mFollowersContentFragment = FollowersContentFragment.newInstance(MainActivity.this);
					}
					mFollowersContentFragment.setData(intent);
					ft.replace(ID_CONTENT, mFollowersContentFragment,
							FRAGMENT_TAG_FOLLOWERS_CONTENT);
				} else {
					if (mFollowersContentFragment == null) {
						mFollowersContentFragment = FollowersContentFragment.newInstance(MainActivity.this);
					}
					mFollowersContentFragment.setData(intent);
				}
				if (!checkFragment(FRAGMENT_TAG_FOLLOWERS_HEADER)) {
					mFollowersHeaderFragment = FollowersHeaderFragment.newInstance();
					mFollowersHeaderFragment.setData(intent);
					ft.replace(ID_HEADER, mFollowersHeaderFragment,
							FRAGMENT_TAG_FOLLOWERS_HEADER);
				} else {
					if (mFollowersHeaderFragment == null) {
						mFollowersHeaderFragment = FollowersHeaderFragment.newInstance();
					}
					mFollowersHeaderFragment.setData(intent);
				}
				ft.commit();
				ft = mFragmentManager.beginTransaction();
				if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
					mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
					ft.replace(ID_FOOTER, mHomeFooterFragment,
							FRAGMENT_TAG_HOME_FOOTER);
				}
				ft.commit();
				break;
			default:
				break;
			}
		}
	}
    
    // Request codes are the BravaRelApplication.RESULT_* values. The avatar menu is started with
    // 1 too, so its result takes the RESULT_SIGNIN branch. The RESULT_FIND_* and RESULT_CONNECT_*
    // results carry Facebook or Twitter tokens, and RESULT_PICK_CONTACT a picked contact. Codes
    // not listed, such as 10001, fall to default and are ignored.
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode) {
		case BravaRelApplication.RESULT_SIGNIN:
			if (resultCode == RESULT_OK) {
				// When the returned data carries a message, the message is only shown. The feed is
				// rebuilt only when neither message extra is present.
				if (data != null) {
					String message = data.getStringExtra("authenticated_success");
					if (message != null) {
						showErrorDialog(message);
						break;
					}
					message = data.getStringExtra("authenticated_error");
					if (message != null) {
						showErrorDialog(message);
						break;
					}
					// Replaces the cached feed fragment with a new one before rebuilding.
					// buildFeed attaches it only when no fragment is found under the feed tag.
					mFeedFragment = FeedFragment.newInstance(MainActivity.this);
					FragmentDecorator decorator = new FragmentDecorator();
					decorator.buildFeed();
					break;
				}
				// Without result data, sign-in still rebuilds the feed. Unlike the sign-up and
				// social cases, it starts no user load.
				mFeedFragment = FeedFragment.newInstance(MainActivity.this);
				FragmentDecorator decorator = new FragmentDecorator();
				decorator.buildFeed();
			}
			break;
		case BravaRelApplication.RESULT_SIGNUP:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String message = data.getStringExtra("authenticated_success");
					if (message != null) {
						showErrorDialog(message);
						break;
					}
					message = data.getStringExtra("authenticated_error");
					if (message != null) {
						showErrorDialog(message);
						break;
					}
					mFeedFragment = FeedFragment.newInstance(MainActivity.this);
					FragmentDecorator decorator = new FragmentDecorator();
					decorator.buildFeed();
					break;
				}
				mFeedFragment = FeedFragment.newInstance(MainActivity.this);
				FragmentDecorator decorator = new FragmentDecorator();
				decorator.buildFeed();
				
				// After a sign-up with no result data the current user is loaded again, so
				// OnUserInfoLoaded refreshes the footer badges and the profile header.
				mLoadCurrentUserTask = new LoadCurrentUserTask(this, this);
				mLoadCurrentUserTask.execute();
			}
			break;
		case BravaRelApplication.RESULT_FACEBOOK:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String message = data.getStringExtra("authenticated_success");
					if (message != null) {
						showErrorDialog(message);
						break;
					}
					message = data.getStringExtra("authenticated_error");
					if (message != null) {
						showErrorDialog(message);
						break;
					}
					mFeedFragment = FeedFragment.newInstance(MainActivity.this);
					FragmentDecorator decorator = new FragmentDecorator();
					decorator.buildFeed();
					break;
				}
				mFeedFragment = FeedFragment.newInstance(MainActivity.this);
				FragmentDecorator decorator = new FragmentDecorator();
				decorator.buildFeed();
				
				mLoadCurrentUserTask = new LoadCurrentUserTask(this, this);
				mLoadCurrentUserTask.execute();
			}
			break;
		case BravaRelApplication.RESULT_TWITTER:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String message = data.getStringExtra("authenticated_success");
					if (message != null) {
						showErrorDialog(message);
						break;
					}
					message = data.getStringExtra("authenticated_error");
					if (message != null) {
						showErrorDialog(message);
						break;
					}
					mFeedFragment = FeedFragment.newInstance(MainActivity.this);
					FragmentDecorator decorator = new FragmentDecorator();
					decorator.buildFeed();
					break;
				}
				mFeedFragment = FeedFragment.newInstance(MainActivity.this);
				FragmentDecorator decorator = new FragmentDecorator();
				decorator.buildFeed();
				
				mLoadCurrentUserTask = new LoadCurrentUserTask(this, this);
				mLoadCurrentUserTask.execute();
			}
			break;
		case BravaRelApplication.RESULT_RESTORE:
			// A restore result only reports its message. Navigation is left unchanged.
			if (resultCode == RESULT_OK && data != null) {

				String message = data.getStringExtra("authenticated_success");
				if (message != null) {
					showErrorDialog(message);
					break;
				}
				message = data.getStringExtra("authenticated_error");
				if (message != null) {
					showErrorDialog(message);
				}

			}
			break;
		case BravaRelApplication.RESULT_SHARE:
			if (resultCode == RESULT_OK && data != null) {

				// A share error is shown in a dialog. A deleted photo id, where Long.MIN_VALUE
				// means none, is removed from the feed and profile lists.
				String message = data.getStringExtra("result_share_error");
				if (message != null) {
					mInfoDialog = InfoDialog.newInstance(R.layout.dialog_info,
							message,
							getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
								
						public void OnCancelClick() {}
						public void OnButtonPositiveClick(String editTextMessage) {}
						public void OnButtonNegativeClick() {
							mInfoDialog.dismissAllowingStateLoss();
							mInfoDialog = null;
						}
					});	
					mInfoDialog.show(getSupportFragmentManager(), "ReportInfo");
				}
				long image_id = data.getLongExtra("photo_deleted_success", Long.MIN_VALUE);
				if (mFeedFragment != null && image_id != Long.MIN_VALUE) {
					mFeedFragment.refresh(image_id);
				}
				if (mProfileContentFragment != null && image_id != Long.MIN_VALUE) {
					mProfileContentFragment.refresh(image_id);
				}
			}
			break;
		case BravaRelApplication.RESULT_DETAILS:
			if (resultCode == RESULT_OK) {
				// What gets refreshed depends on the screen the detail view was opened from, which
				// is read from the top of the stack.
				StateData dataDetails = getState();
				if (data != null && dataDetails.state == LOGIN) {
					mFeedFragment = FeedFragment.newInstance(MainActivity.this);
					FragmentDecorator decorator = new FragmentDecorator();
					decorator.buildFeed();
				} else if (data != null && dataDetails.state == FEED) {
					// The feed takes the list back from the detail view and then drops any photo
					// deleted there.
					ArrayList<Image> listImages = (ArrayList<Image>)data.getSerializableExtra("list");
					if (mFeedFragment != null && listImages != null) {
						mFeedFragment.refresh(listImages);
					}
					
					long image_id = data.getLongExtra("photo_deleted_success", Long.MIN_VALUE);
					if (mFeedFragment != null && image_id != Long.MIN_VALUE) {
						mFeedFragment.refresh(image_id);
					}
				} else if (dataDetails.state == DISCOVER && DiscoverFragment.buttonState == DiscoverFragment.STATE_PHOTOS) {
					FragmentDecorator decorator = new FragmentDecorator();
					decorator.buildDiscover(DiscoverFragment.STATE_PHOTOS);
				} else if (dataDetails.state == DISCOVER && DiscoverFragment.buttonState == DiscoverFragment.STATE_USERS) {
					FragmentDecorator decorator = new FragmentDecorator();
					decorator.buildDiscover(DiscoverFragment.STATE_USERS);
				} else if (dataDetails.state == DISCOVER && DiscoverFragment.buttonState == DiscoverFragment.STATE_TAGS) {
					FragmentDecorator decorator = new FragmentDecorator();
					decorator.buildDiscover(DiscoverFragment.STATE_TAGS);
				} else if (data != null && dataDetails.state == DETAILS_USER_PROFILE) {
					long image_id = data.getLongExtra("photo_deleted_success", Long.MIN_VALUE);
					if (image_id != Long.MIN_VALUE &&
						mProfileContentFragment != null) {
						mProfileContentFragment.refresh(image_id);
					}
					Image image = data.getParcelableExtra("image");
					if (image != null &&
							mProfileContentFragment != null) {
						mProfileContentFragment.refresh(image);
					}
				}
			}
			break;
		case BravaRelApplication.RESULT_PROFILE_EDIT:
			// Login state is checked again here, because it decides between rebuilding Profile and
			// showing Login.
			if (resultCode == RESULT_OK) {
				FragmentDecorator decorator = new FragmentDecorator();
				if (AuthManager.getInstance(this).isLoggedIn()) {
					decorator.buildProfile();
				} else {
					decorator.buildLogin();
				}
			}
			break;
		case BravaRelApplication.RESULT_PROFILE_MENU:
			if (resultCode == RESULT_OK && data != null) {
				// The user returned by the menu is passed to the profile content even when null.
				// The message is then shown if present.
				String message = data.getStringExtra("result_profile_menu_message");
				User user = data.getParcelableExtra("user");
				if (mProfileContentFragment != null) {
					mProfileContentFragment.refresh(user);
				}
				if (message != null) {
					showErrorDialog(message);
				}
			}
			break;
		case BravaRelApplication.RESULT_COMMENTS:
			if (resultCode == RESULT_OK && data != null) {
				try {
					// The commented image is updated in place and then the whole list is
					// refreshed, on whichever of profile or feed is showing. Any exception is only
					// printed.
					StateData dataComments = getState();
					Image image = data.getParcelableExtra("image");
					if (dataComments.state == DETAILS_USER_PROFILE) {
						if (image != null &&
								mProfileContentFragment != null) {
							mProfileContentFragment.refresh(image);
						}
						if (mProfileContentFragment != null) {
							mProfileContentFragment.refresh();
						}
					} else if (dataComments.state == FEED) {
						if (image != null &&
								mFeedFragment != null) {
							mFeedFragment.refresh(image);
						}
						if (mFeedFragment != null) {
							mFeedFragment.refresh();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			break;
		case BravaRelApplication.RESULT_FIND_FACEBOOK:
			if (resultCode == RESULT_OK && data != null) {
				// A Facebook token starts ConnectFbTask. Without a token, the Facebook session is
				// logged out and an error is shown.
				String token = data.getStringExtra("facebook_token");
				if (token != null) {
					mConnectFbTask = new ConnectFbTask(this);
					mConnectFbTask.execute(new String[] { token });
				} else {
					ShareToFacebookActivity.logout(this);
					showErrorDialog(getString(R.string.error_auth_not_completed));
				}
			}
			break;
		case BravaRelApplication.RESULT_FIND_TWITTER:
			if (resultCode == RESULT_OK && data != null) {
				// Twitter needs both token and secret. If either is missing, the error is shown
				// without any logout.
				String token = data.getStringExtra("twitter_token");
				String secret = data.getStringExtra("twitter_secret");
				if (token != null && secret != null) {
					mConnectTwTask = new ConnectTwTask(this);
					mConnectTwTask.execute(new String[] { token, secret });
				} else {
					showErrorDialog(getString(R.string.error_auth_not_completed));
				}
			}
			break;
		case BravaRelApplication.RESULT_CONNECT_FACEBOOK:
			if (resultCode == RESULT_OK && data != null) {
				// Same token handling as RESULT_FIND_FACEBOOK, but SendFbTokenTask only marks the
				// account as connected and refreshes the profile.
				String token = data.getStringExtra("facebook_token");
				if (token != null) {
					mSendFbTokenTask = new SendFbTokenTask(this);
					mSendFbTokenTask.execute(new String[] { token });
				} else {
					ShareToFacebookActivity.logout(this);
					showErrorDialog(getString(R.string.error_auth_not_completed));
				}
			}
			break;
		case BravaRelApplication.RESULT_CONNECT_TWITTER:
			if (resultCode == RESULT_OK && data != null) {
				String token = data.getStringExtra("twitter_token");
				String secret = data.getStringExtra("twitter_secret");
				if (token != null && secret != null) {
					mSendTwTokenTask = new SendTwTokenTask(this);
					mSendTwTokenTask.execute(new String[] { token, secret });
				} else {
					showErrorDialog(getString(R.string.error_auth_not_completed));
				}
			}
			break;
		case BravaRelApplication.RESULT_NEW_ALBUM:
			if (resultCode == RESULT_OK && data != null) {
				// The new album reaches the list only through the cached fragment. With no cached
				// list, the result is dropped.
				Album newAlbum = data.getParcelableExtra("album");
				if (newAlbum != null &&
						mAlbumsListContentFragment != null) {
					mAlbumsListContentFragment.refreshAfterAdd(newAlbum);
				}
			}
			break;
		case BravaRelApplication.RESULT_ADD_IMAGES:
			if (resultCode == RESULT_OK && data != null) {
				// Chosen images go to the cached album images fragment; without one they are
				// dropped.
				ArrayList<Image> images = data.getParcelableArrayListExtra("images");
				if (images != null &&
						mAlbumImagesContentFragment != null) {
					mAlbumImagesContentFragment.addSelectedImages(images);
				}
			}
			break;
		case BravaRelApplication.RESULT_CHOOSE_COVER:
			if (resultCode == RESULT_OK && data != null) {
				// The chosen cover goes to the cached album edit form; without one it is dropped.
				Image image = data.getParcelableExtra("image");
				if (image != null &&
						mAlbumsEditContentFragment != null) {
					mAlbumsEditContentFragment.changeCover(image);
				}
			}
			break;
		case BravaRelApplication.RESULT_PICK_CONTACT:
			if (resultCode == RESULT_OK) {
				// Looks up the picked contact's email rows by the contact id at the end of the
				// returned URI, and takes the address and display name from the first row.
				// Failures are logged. The finally block still shows a toast and opens the email
				// chooser, with an empty address when none was found.
				Cursor cursor = null;
				String email = "";
				String name = "";
				try {
					Uri result = data.getData();
					String id = result.getLastPathSegment();
					cursor = getContentResolver().query(
						Email.CONTENT_URI, null, Email.CONTACT_ID + "=?",
						new String[] { id }, null);
			
					int emailIdx = cursor.getColumnIndex(Email.DATA);
			
					// let's just get the first email		
					if (cursor.moveToFirst()) {
						email = cursor.getString(emailIdx);
					} else {
						Log.w("Main", "No results");
					}
					int nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
					
					if (cursor.moveToFirst()) {
						name = cursor.getString(nameIdx);
					} else {
						Log.w("Main", "No results");
					}
				} catch (Exception e) {
					Log.e("Main", "Failed to get email data", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (email.length() == 0) {
						Toast.makeText(this, "No email found for contact.", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, "Email found for contact: " + email, Toast.LENGTH_LONG).show();
					}
					
					// Subject and body are formatted with the signed-in user's name. The body
					// takes the contact's name first and the user's name twice.
					String userName = BravaRelApplication.currentUser.username;
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO); 
					emailIntent.setData(Uri.parse("mailto:" + email));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.inviteEmailSubject), userName));
					emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.invite_text_mail), name, userName, userName));
					startActivity(Intent.createChooser(emailIntent, "Invite via Email..."));
				}
			}
			break;
		default:
			break;
		}
    }

	// Refreshes the screen that fits the login state: Profile when signed in, the login content
	// otherwise.
	public void refreshContent() {
		if (AuthManager.getInstance(this).isLoggedIn()) {
			mProfileFragment.refresh();
		} else {
			if (mLoginContentFragment != null) {
				mLoginContentFragment.refresh();
			}
		}
	}
	
	// Adds a new popup over the content on each call. No reference is kept, so nothing here
	// removes it.
	public void showWelcomePopup() {
		WelcomePopup loginOptions = new WelcomePopup();
		getSupportFragmentManager().beginTransaction().add(ID_CONTENT, loginOptions).commit();
	}

	// Toggles the popup: the first call adds it, and the next removes it and clears the field.
	public void showLoginOptions() {
		if (mLoginOptions == null) {
			mLoginOptions = LoginOptionsPopup.newInstance(false);
			getSupportFragmentManager().beginTransaction().add(ID_CONTENT, mLoginOptions).commit();
		} else {
			getSupportFragmentManager().beginTransaction().remove(mLoginOptions).commit();
			mLoginOptions = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces getIntent, so the onResume that follows reads the new extras. The share flag is
		// then recomputed from the new action.
		setIntent(intent);
		BravaRelApplication.isShareReceive = Intent.ACTION_SEND.equals(intent.getAction());
	}

	// Called on every onResumeFragments, so the options popup does not survive a pause.
	public void hideLoginOptions() {
		if (mLoginOptions != null) {
			getSupportFragmentManager().beginTransaction().remove(mLoginOptions).commit();
			mLoginOptions = null;
		}
	}
	
	// Adds the popup at most once. refreshPopup hides it first when it wants it added again.
	public void showBadgeActivity() {
		if (mBadgeActivityPopup == null) {
			mBadgeActivityPopup = new BadgeActivityPopup();
			getSupportFragmentManager().beginTransaction().add(ID_CONTENT, mBadgeActivityPopup).commit();
		}
	}

	public void hideBadgeActivity() {
		if (mBadgeActivityPopup != null) {
			getSupportFragmentManager().beginTransaction().remove(mBadgeActivityPopup).commit();
			mBadgeActivityPopup = null;
		}
	}
	
	// Logs out and shows Login, which also resets the navigation stack.
	public void doLogout() {
		AuthManager.getInstance(this).logout();
		FragmentDecorator decorator = new FragmentDecorator();
		decorator.buildLogin();
	}
	
	// True when the manager finds a fragment under the tag. A null tag returns false.
	public boolean checkFragment(String fragmentTag) {
		if (getSupportFragmentManager() != null && fragmentTag != null) {
			if (getSupportFragmentManager().findFragmentByTag(fragmentTag) != null) {
				return true;
			}
		}
		return false;
	}
	
	// The listener is created before the dialog exists, so a one-element array carries the dialog
	// into it. On close, mInfoDialog is cleared only if it still points at this dialog, so a newer
	// dialog shown since then stays referenced.
	private void showErrorDialog(String message) {
		final InfoDialog[] dialog = new InfoDialog[1];
		mInfoDialog = dialog[0] = InfoDialog.newInstance(R.layout.dialog_info,
				message,
				getString(R.string.report_close), null, new InfoDialog.OnDialogClickListener() {
					
			public void OnCancelClick() {}
			public void OnButtonPositiveClick(String editTextMessage) {}
			public void OnButtonNegativeClick() {
				dialog[0].dismissAllowingStateLoss();
				if (mInfoDialog == dialog[0])
					mInfoDialog = null;
			}
		});	
		mInfoDialog.show(getSupportFragmentManager(), "errorDialog");
	}
	
	// Acts only while the footer's Discover tab is active. The discover list reloads only when
	// isDisableRefresh is true, and the header receives both flags.
	public void refresh(boolean isDisableRefresh, boolean isShowSearch) {
    	if (HomeFooterFragment.buttonState == HomeFooterFragment.DISCOVER) {
    		if (isDisableRefresh) {
				mDiscoverFragment.refresh();
			}
    		mDiscoverHeaderFragment.refresh(isDisableRefresh, isShowSearch);
    	}
    }

	@Override
	public void OnFollowingTabSelected() {
		
	}

	// Marks notifications as read on the server only when something is unread. The task then
	// clears the counts and hides the badge popup.
	@Override
	public void OnYouTabSelected() {
		if (BravaRelApplication.notificationReceiver != null && 
				BravaRelApplication.notificationReceiver.totalCount > 0) {
			mReedNotificationTask = new ReedNotificationTask();
			mReedNotificationTask.execute();
		}
	}

	@Override
	public void OnPhotosTabSelected() {
		
	}

	@Override
	public void OnUsersTabSelected() {
		
	}

	@Override
	public void OnTagsTabSelected() {
		
	}

	@Override
	public void OnRefreshClick() {
		StateData data = getState();
    	// The header search is offered only on the two discover tabs that OnSearchClick can open,
    	// STATE_PHOTOS and STATE_USERS.
    	if (data.state == DISCOVER && 
    			(DiscoverFragment.buttonState == DiscoverFragment.STATE_PHOTOS 
    					|| DiscoverFragment.buttonState == DiscoverFragment.STATE_USERS)) {
    		refresh(true, true);
    	} else {
    		refresh(true, false);
    	}
	}
	
	@Override
	public void OnSearchClick() {
		StateData data = getState();
		if (data != null) {
			if(data.state == DISCOVER && DiscoverFragment.buttonState == DiscoverFragment.STATE_PHOTOS){
				Intent intentData = new Intent();
				intentData.putExtra("btn_back_caption", "Discover");
				intentData.putExtra("header_caption", "Search Photos");
				openContent(HomeFooterFragment.buttonState, PROFILE_SEARCH_PHOTOS, intentData);
			}else if(data.state == DISCOVER && DiscoverFragment.buttonState == DiscoverFragment.STATE_USERS){
				Intent intentData = new Intent();
				intentData.putExtra("btn_back_caption", "Discover");
				intentData.putExtra("header_caption", "Search Users");
				openContent(HomeFooterFragment.buttonState, PROFILE_SEARCH_USERS, intentData);
			}
    	}
	}
	
	// Refreshes the results list and passes the query to the shared search header. The content
	// fragment is not given the query here.
	public void searchPhotos(String query) {
		if (mSearchPhotosContentFragment != null) {
			mSearchPhotosContentFragment.refresh();
		}
		if (mSearchProfileHeaderFragment != null) {
			mSearchProfileHeaderFragment.refresh(query);
		}
	}
	
	public void searchUsers(String query) {
		if (mSearchUsersContentFragment != null) {
			mSearchUsersContentFragment.refresh();
		}
		if (mSearchProfileHeaderFragment != null) {
			mSearchProfileHeaderFragment.refresh(query);
		}
	}

	// The back caption names the screen being left: Feed, the like count, whose following or
	// followers list, or otherwise the user's name. For a user with likesCount 12 on the
	// photo-like screen it reads 12 Likes.
	@Override
	public void OnProfileClick(User user,String name) {
		Intent intentData = new Intent();
		StateData data = getState();
		if(data.state == FEED){
			intentData.putExtra("btn_back_caption", "Feed");
		}else if(data.state == PROFILE_PHOTO_LIKE){
			String headerCaption = "Photos I Like";
			if(user != null){
				headerCaption = String.format("%d Likes", user.likesCount);
			}
			intentData.putExtra("btn_back_caption", headerCaption);
		}else if(data.state == FOLLOWING){
			intentData.putExtra("btn_back_caption", name + " following");
		}else if(data.state == FOLLOWERS){
			intentData.putExtra("btn_back_caption", name + " followers");
		}else {
			intentData.putExtra("btn_back_caption", name);
		}
		intentData.putExtra("name", name);
		openContent(HomeFooterFragment.buttonState, DETAILS_USER_PROFILE, intentData);
	}
	
	@Override
	public void OnShareClick(Image image) {
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtra("image", image);
		startActivityForResult(intent, BravaRelApplication.RESULT_SHARE);
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}

	// Marks the image as being liked and refreshes the profile list so it redraws with the flag
	// set, then sends the like request. likeTaskFinished clears the flag.
	@Override
	public void OnDoubleTapImageClick(Image image) {
		image.isLikedInProcess = true;
		StateData data = getState();
		if(data.state == DETAILS_USER_PROFILE){
			mProfileContentFragment.refresh(image);
		}
		// No holder is passed. likeTaskFinished uses only the image.
		LikeImageTask likeImageTask = new LikeImageTask(this, null, image, this);
		likeImageTask.execute();
	}

	@Override
	public void OnSingleTapImageClick(User user, String userName, Image image, ArrayList<Image> list, int position) {
		Intent intent = new Intent(this, DetailActivity.class);
		intent.putExtra("image", image);
		intent.putExtra("list", list);
		intent.putExtra("action", 205);
		intent.putExtra("position", position);
		StateData data = getState();
		if(data.state == FEED){
			intent.putExtra("action", 205);
			intent.putExtra("btn_back_caption", "Feed");
		}else if(data.state == PROFILE_PHOTO_LIKE){
			String headerCaption = "Photos I Like";
			if(user != null){
				headerCaption = String.format("%d Likes", user.likesCount);
			}
			intent.putExtra("btn_back_caption", headerCaption);
			intent.putExtra("action", 208);
			intent.putExtra("userId", user.userId);
		}else{
			intent.putExtra("action", 207);
			intent.putExtra("userId", user.userId);
			intent.putExtra("btn_back_caption", userName);
		}
		startActivityForResult(intent, BravaRelApplication.RESULT_DETAILS);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	// Same flow as a double tap, but it also refreshes the photo-like list and passes true as the
	// task's extra flag.
	@Override
	public void OnLikeImageClick(Image image) {
		image.isLikedInProcess = true;
		StateData data = getState();
		if(data.state == DETAILS_USER_PROFILE){
			mProfileContentFragment.refresh(image);
		}else if(data.state == PROFILE_PHOTO_LIKE){
			mPhotoLikeContentFragment.refresh(image);
		}
		LikeImageTask likeImageTask = new LikeImageTask(this, null, image, true, this);
		likeImageTask.execute();
	}

	@Override
	public void OnCommentsClick(String userName, Image image) {
		Intent intent = new Intent(this, CommentsActivity.class);
		intent.putExtra("image", image);
		StateData data = getState();
		if(data.state == FEED){
			intent.putExtra("btn_back_caption", "Feed");
		}else if(data.state == PROFILE_PHOTO_LIKE){
			intent.putExtra("btn_back_caption", "Photos I Like");
		}else if(data.state == DETAILS_USER_PROFILE){
			intent.putExtra("btn_back_caption", userName);
		}
		startActivityForResult(intent, BravaRelApplication.RESULT_COMMENTS);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	@Override
	public void OnLogout() {
		doLogout();
	}

	@Override
	public void OnRefreshContent() {
		refreshContent();
	}

	@Override
	public void OnHideLoginOptions() {
		hideLoginOptions();
	}

	// Header back buttons and the system Back key all go through returnBackScreen.
	@Override
	public void OnBackClick() {
		returnBackScreen();
	}

	@Override
	public void onBackPressed() {
		returnBackScreen();
	}
	
	// Pops the current screen and rebuilds the one beneath it. Root tabs are rebuilt through their
	// builders, which reset the stack, and sub-screens from the intent stored with them. Example:
	// with [NONE, FEED, DETAILS_USER_PROFILE], the pop leaves FEED on top, the feed slides back
	// from the left, and the stack becomes [NONE, FEED]. Back again pops FEED, finds NONE and
	// finishes.
	private void returnBackScreen() {
		FragmentDecorator decorator = new FragmentDecorator();
		StateData prevState = getStateWhithPop();
		// Leaving the edit screen without saving deletes the temporary avatar file. In either case
		// the flag and the path are reset.
		if (prevState != null && prevState.state == PROFILE_EDIT) {
			try {

				if (!mIsAvatarSaved) {
					if (!TextUtils.isEmpty(BravaRelApplication.currentUser.tempAvatarPath)) {
						File file = new File(BravaRelApplication.currentUser.tempAvatarPath);
						if (file.exists()) {
							file.delete();
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mIsAvatarSaved = false;
				if (BravaRelApplication.currentUser != null) {
					BravaRelApplication.currentUser.tempAvatarPath = null;
				}
			}
		}
		StateData data = getState();
		if(data == null){
			finish();
		}
		switch (data.state) {
		case NONE:
			finish();
			break;
		case LOGIN:
			decorator.buildLogin();
			break;
		case HOME:
			if(prevState != null && prevState.state == DETAILS_USER_PROFILE){
				decorator.setAnimationType(ANIM_LEFT);
			}
			decorator.buildHome();
			break;
		case FEED:
			if (prevState != null && 
					(prevState.state == DETAILS_USER_PROFILE || 
							prevState.state == TAGS)) {
				decorator.setAnimationType(ANIM_LEFT);
			}
			decorator.buildFeed();
			break;
		case DISCOVER:
			if(DiscoverFragment.buttonState == DiscoverFragment.STATE_PHOTOS){
				if (prevState != null &&
						(prevState.state == PROFILE_SEARCH_PHOTOS || 
								prevState.state == DETAILS_USER_PROFILE || 
								prevState.state == TAGS)) {
					decorator.setAnimationType(ANIM_LEFT);
				}
				decorator.buildDiscover(DiscoverFragment.STATE_PHOTOS);
			}else if(DiscoverFragment.buttonState == DiscoverFragment.STATE_USERS){
				if (prevState != null &&
						prevState.state == PROFILE_SEARCH_USERS) {
					// Non-null cached search fragments are replaced with new, unattached
					// instances, so the next search builds from those instead of the ones used for
					// the last search.
					if(mSearchUsersContentFragment != null){
						mSearchUsersContentFragment = SearchUsersContentFragment.newInstance();
					}
					if(mSearchProfileHeaderFragment != null){
						mSearchProfileHeaderFragment = SearchProfileHeaderFragment.newInstance();
					}
					decorator.setAnimationType(ANIM_LEFT);
				}else if (prevState != null &&
						prevState.state == DETAILS_USER_PROFILE) {
					decorator.setAnimationType(ANIM_LEFT);
				}
				decorator.buildDiscover(DiscoverFragment.STATE_USERS);
			}else if(DiscoverFragment.buttonState == DiscoverFragment.STATE_TAGS){
				if (prevState != null &&
						prevState.state == TAGS) {
					decorator.setAnimationType(ANIM_LEFT);
				}
				decorator.buildDiscover(DiscoverFragment.STATE_TAGS);
			}
			break;
		case ACTIVITY:
			if (prevState != null && 
					(prevState.state == DETAILS_USER_PROFILE || 
							prevState.state == PROFILE_EDIT || 
							prevState.state == TAGS)) {
				decorator.setAnimationType(ANIM_LEFT);
			} else if (prevState != null && 
					prevState.state == PROFILE_FIND_FRIENDS) {
				decorator.setAnimationType(ANIM_LEFT);
				if(mHomeFooterFragment != null){
					mHomeFooterFragment.setButtons(HomeFooterFragment.ACTIVITY);
				}
			}
			decorator.buildActivity(-1);
			break;
		case PROFILE:
			// Profile slides back from the left after any of its sub-screens. The profile and
			// footer badge are refreshed before the rebuild.
			if (prevState != null &&
					(prevState.state == PROFILE_SEARCH || 
							prevState.state == DETAILS_USER_PROFILE ||
							prevState.state == PROFILE_PHOTO_LIKE ||
							prevState.state == PROFILE_EDIT ||
							prevState.state == TAGS ||
							prevState.state == PROFILE_FRIEND_REQUESTS ||
							prevState.state == PROFILE_SEARCH_TW ||
							prevState.state == PROFILE_SEARCH_FB ||
							prevState.state == PROFILE_FIND_FRIENDS ||
							prevState.state == PROFILE_ALBUMS)) {
				decorator.setAnimationType(ANIM_LEFT);
			}
			if (mProfileFragment != null) {
    			mProfileFragment.refresh();
    		}
			
			if (mHomeFooterFragment != null) {
    			mHomeFooterFragment.refreshBadge();
    		}
			
			decorator.buildProfile();
			break;
		case TAGS:
			decorator.setAnimationType(ANIM_LEFT);
			decorator.buildTags(data.intent);
			break;
		case FOLLOWING:
			decorator.setAnimationType(ANIM_LEFT);
			decorator.buildFollowing(data.intent);
			break;
		case FOLLOWERS:
			decorator.setAnimationType(ANIM_LEFT);
			decorator.buildFollowers(data.intent);
			break;
		// Friend Requests, the Facebook and Twitter lists and both search lists are rebuilt only
		// when Back comes from a user profile opened on them. From any other screen nothing is
		// rebuilt, and the popped entry is simply gone.
		case PROFILE_FRIEND_REQUESTS:
			if (prevState != null &&
					(prevState.state == DETAILS_USER_PROFILE)) {
				decorator.setAnimationType(ANIM_LEFT);
				decorator.buildProfileFriendRequests(data.intent);
			}
			break;
		case PROFILE_ALBUMS:
			decorator.setAnimationType(ANIM_LEFT);
			decorator.buildProfileAlbums(data.intent);
			break;
		case PROFILE_ALBUM_EDIT:
			decorator.setAnimationType(ANIM_LEFT);
			decorator.buildProfileAlbumEdit(data.intent);
			break;
		case ALBUM_IMAGES:
			decorator.setAnimationType(ANIM_LEFT);
			decorator.buildProfileAlbumImages(data.intent);
			break;
		case PROFILE_FIND_FRIENDS:
			if (prevState != null && 
					(prevState.state == PROFILE_SEARCH_FB ||
					prevState.state == PROFILE_SEARCH_TW)) {
				// Returning from a Facebook or Twitter list replaces a non-null cached Find
				// Friends content with a new instance before rebuilding.
				if(mFindFriendsContentFragment != null){
					mFindFriendsContentFragment = FindFriendsContentFragment.newInstance();
				}
			}
			decorator.setAnimationType(ANIM_LEFT);
			decorator.buildProfileFindFriends(data.intent);
			break;
		case PROFILE_SEARCH_FB:
			if (prevState != null &&
					(prevState.state == DETAILS_USER_PROFILE)) {
				decorator.setAnimationType(ANIM_LEFT);
				decorator.buildProfileFindFacebook(data.intent);
			}	
			break;
		case PROFILE_SEARCH_TW:
			if (prevState != null &&
					(prevState.state == DETAILS_USER_PROFILE)) {
				decorator.setAnimationType(ANIM_LEFT);
				decorator.buildProfileFindTwitter(data.intent);
			}
			break;
		case DETAILS_USER_PROFILE:
			decorator.setAnimationType(ANIM_LEFT);
			decorator.buildUserProfile(data.intent);
			break;
		case PROFILE_SEARCH_USERS:
			if (prevState != null &&
					(prevState.state == DETAILS_USER_PROFILE)) {
				decorator.setAnimationType(ANIM_LEFT);
				decorator.buildProfileSearchUsers(data.intent);
			}
			break;
		case PROFILE_SEARCH:
			// Leaving user search for the profile search replaces the cached user results with a
			// new instance.
			if (prevState != null &&
					(prevState.state == PROFILE_SEARCH_USERS && mSearchUsersContentFragment != null)) {
				mSearchUsersContentFragment = SearchUsersContentFragment.newInstance();
			}
			decorator.setAnimationType(ANIM_LEFT);
			decorator.buildProfileSearch(data.intent);
			break;
		case PROFILE_PHOTO_LIKE:
			decorator.setAnimationType(ANIM_LEFT);
			decorator.buildProfilePhotoLike(data.intent);
			break;
		case PROFILE_EDIT:
			decorator.setAnimationType(ANIM_LEFT);
			decorator.buildProfileEdit(data.intent);
			break;
		case PROFILE_SEARCH_PHOTOS:
			if (prevState != null &&
					(prevState.state == DETAILS_USER_PROFILE)) {
				decorator.setAnimationType(ANIM_LEFT);
				decorator.buildProfileSearchPhotos(data.intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void OnFollowTaskHeaderRefresh(User user) {
		mProfileHeaderFragment.refresh(user);
	}

	@Override
	public void OnFollowTaskContentRefresh(User user) {
		mProfileContentFragment.refresh(user);
	}

	@Override
	public void OnFollowTaskStartFollow() {
		mProfileHeaderFragment.startFollow();
	}

	@Override
	public void OnFollowTaskShowError(String error) {
		showErrorDialog(error);
	}

	@Override
	public void OnRefreshContent(User user) {
		if(mProfileHeaderFragment != null){
			mProfileHeaderFragment.refresh(user);
		}
	}

	@Override
	public void OnUserProfileBackClick() {
		returnBackScreen();
	}

	@Override
	public void OnUserProfileFollowClick() {
		if(mProfileContentFragment != null){
			User user = mProfileContentFragment.getUser();
			if (user != null && BravaRelApplication.currentUser != null) {
				boolean isFollow = BravaRelApplication.currentUser.isNeedFollow(user.userId);
				FollowTask followTask = new FollowTask(this, this, user, isFollow);
				followTask.execute();
			}
		}
	}

	@Override
	public void OnUserProfileEditClick() {
		Intent intent = new Intent();
		intent.putExtra("btn_back_caption", "Profile");
		openContent(HomeFooterFragment.buttonState, PROFILE_EDIT, intent);
	}

	@Override
	public void likeTaskFinished(Holder holder, Image image) {
		image.isLikedInProcess = false;
		StateData data = getState();
		if(data.state == DETAILS_USER_PROFILE){
			mProfileContentFragment.refresh(image);
		}else if(data.state == PROFILE_PHOTO_LIKE){
			mPhotoLikeContentFragment.refresh(image);
		}
	}

	@Override
	public void OnPhotoLikeBackClick() {
		returnBackScreen();
	}

	@Override
	public void OnProfileEditBackClick() {
		if(mProfileEditContentFragment != null){
			mProfileEditContentFragment.hideSoftKeybord();
		}
		returnBackScreen();
	}

	@Override
	public void OnProfileEditSaveClick() {
		if(mProfileEditContentFragment != null){
			mProfileEditContentFragment.hideSoftKeybord();
		}
		String name = mProfileEditContentFragment.getName();
		String title = mProfileEditContentFragment.getTitle();
		String location = mProfileEditContentFragment.getLocation();
		String web = mProfileEditContentFragment.getWeb();
		String bio = mProfileEditContentFragment.getBio();
		
		mIsAvatarSaved = true;
		mUpdateProfileTask = new UpdateProfileTask(this);
		mUpdateProfileTask.execute(new String[] {
				BravaRelApplication.currentUser.tempAvatarPath, 
			name, title, location, web, bio });
	}
	
	@Override
	public void OnProfileEditAvatarClick() {
		Intent intent = new Intent(this, ProfileMenuEditActivity.class);
		intent.putExtra("user", BravaRelApplication.currentUser);
		intent.putExtra("is_vertical_hide", true);
		intent.putExtra("isAvatarProfile", true);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}

	@Override
	public void onClick(User user, String part, String tag) {
		if ("users".equals(tag)) {
			String name = part.startsWith("@") ? part.substring(1).trim() : part.trim();
			OnProfileClick(user, name);
		} else if ("tags".equals(tag)) {
			Intent intentData = new Intent();
			intentData.putExtra("tag_name", part.trim());
			StateData data = getState();
			if(data.state == FEED){
				intentData.putExtra("btn_back_caption", "Feed");
			}else if(data.state == DETAILS_USER_PROFILE){
				intentData.putExtra("btn_back_caption", "Profile");
			}else if(data.state == DISCOVER && (DiscoverFragment.buttonState == DiscoverFragment.STATE_TAGS ||
					DiscoverFragment.buttonState == DiscoverFragment.STATE_PHOTOS ||
					DiscoverFragment.buttonState == DiscoverFragment.STATE_USERS)){
				intentData.putExtra("btn_back_caption", "Discover");
			}else if (data.state == PROFILE_PHOTO_LIKE) {
				String headerCaption = "Photos I Like";
				if(user != null){
					headerCaption = String.format("%d Likes", user.likesCount);
				}
				intentData.putExtra("btn_back_caption", headerCaption);
			}
			openContent(HomeFooterFragment.buttonState, TAGS, intentData);
		}
	}

	@Override
	public void OnLikesProfileClick(User user, String userName) {
		OnProfileClick(user, userName);
	}

	@Override
	public void OnProfileMenuClick(User user) {
		Intent intent = new Intent(this, ProfileMenuActivity.class);
		intent.putExtra("user", user);
		startActivityForResult(intent, BravaRelApplication.RESULT_PROFILE_MENU);
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}

	@Override
	public void OnProfileSendMsgClick(User user) {
		sendMsg(user);
	}
	
	@Override
	public void OnProfileLikesClick(User user, String userName) {
		Intent intentData = new Intent();
		intentData.putExtra("header_caption", String.format("%d Likes", user.likesCount));
		intentData.putExtra("btn_back_caption", "Profile");
		intentData.putExtra("user", user);
		intentData.putExtra("name", userName);
		openContent(HomeFooterFragment.buttonState, PROFILE_PHOTO_LIKE, intentData);
	}

	@Override
	public void OnProfileFollowingClick(User user, String userName) {
		Intent intentData = new Intent();
		intentData.putExtra("btn_back_caption", userName);
		intentData.putExtra("user", user);
		openContent(HomeFooterFragment.buttonState, FOLLOWING, intentData);
	}

	@Override
	public void OnProfileFollowersClick(User user, String userName) {
		Intent intentData = new Intent();
		intentData.putExtra("btn_back_caption", userName);
		intentData.putExtra("user", user);
		openContent(HomeFooterFragment.buttonState, FOLLOWERS, intentData);
	}

	@Override
	public void OnProfileClick(User user) {
		OnProfileClick(user, user.username);
	}

	@Override
	public void OnFollowClick(User user, boolean isFollow) {
		if (user != null) {
			user.isFollowInProcess = true;
			mFollowingTask = new FollowingTask(user, isFollow);
			mFollowingTask.execute();
		}
	}

	@Override
	public void onFollowRequestReady(User user) {
		user.isFollowInProcess = false;
		StateData data = getState();
		if (data.state == FOLLOWING) {
			if (mFollowingContentFragment != null) {
				mFollowingContentFragment.refresh(user);
			}
		} else if (data.state == FOLLOWERS) {
			if (mFollowersContentFragment != null) {
				mFollowersContentFragment.refresh(user);
			}
		}
	}
	
	@Override
	public void OnBackScreenClick() {
		returnBackScreen();
	}

	@Override
	public void OnBackButtonClick() {
		returnBackScreen();
	}

	@Override
	public void OnAddAlbumButtonClick() {
		Intent intent = new Intent(this, NewAlbumActivity.class);
		intent.putExtra("header_caption", "New Album");
		intent.putExtra("btn_back_caption", "Albums");
		intent.putExtra("btn_next_caption", "Save");
		startActivityForResult(intent, BravaRelApplication.RESULT_NEW_ALBUM);
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}

	@Override
	public void OnAlbumEditClick(Album album) {
		Intent intent = new Intent();
		intent.putExtra("header_caption", "Edit Album");
		intent.putExtra("btn_back_caption", "Albums");
		intent.putExtra("btn_next_caption", "Save");
		intent.putExtra("album", album);
		openContent(HomeFooterFragment.buttonState, PROFILE_ALBUM_EDIT, intent);
	}

	@Override
	public void OnAlbumRemoveClick(Album album) {
		mDeleteAlbumTask = new DeleteAlbumTask(this, album);
		mDeleteAlbumTask.execute(new String[0]);
	}

	@Override
	public void OnSaveAlbumButtonClick() {
		StateData data = getState();
		if (data.state == PROFILE_ALBUM_EDIT) {
			mAlbumsEditContentFragment.saveAlbum();
		}
	}

	@Override
	public void OnChooseCoverAlbumClick(Album album) {
		Intent intent = new Intent(this, ChoosePhotoActivity.class);
		intent.putExtra("header_caption", "Choose Photo");
		intent.putExtra("btn_back_caption", "Cancel");
		intent.putExtra("btn_next_caption", "Select");
		intent.putExtra("isChooseCoverMode", true);
		intent.putExtra("album", album);
		startActivityForResult(intent, BravaRelApplication.RESULT_CHOOSE_COVER);
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}

	@Override
	public void OnCreateAlbumFinished(Album album) {
		
	}
	
	@Override
	public void OnUpdateAlbumFinished(Album album) {
		StateData data = getState();
		if (data.state == PROFILE_ALBUM_EDIT &&
				album != null && mAlbumsListContentFragment != null) {
			mAlbumsListContentFragment.refreshAfterUpdate(album);
			returnBackScreen();
		}
	}

	@Override
	public void OnAlbumItemClick(Album album, User user) {
		Intent intent = new Intent();
		intent.putExtra("header_caption", album.title);
		intent.putExtra("btn_back_caption", "Albums");
		intent.putExtra("btn_next_caption", "Edit");
		intent.putExtra("album", album);
		intent.putExtra("user", user);
		openContent(HomeFooterFragment.buttonState, ALBUM_IMAGES, intent);
	}

	@Override
	public void OnEditButtonClick() {
		refreshAlbumImagesMode(false, true);
	}

	@Override
	public void OnAddImagesButtonClick(Album album) {
		Intent intent = new Intent(this, ChoosePhotoActivity.class);
		intent.putExtra("header_caption", "Choose Photos");
		intent.putExtra("btn_back_caption", "Cancel");
		intent.putExtra("btn_next_caption", "Select");
		intent.putExtra("album", album);
		startActivityForResult(intent, BravaRelApplication.RESULT_ADD_IMAGES);
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
	}

	@Override
	public void OnRemoveImagesButtonClick() {
		if (mAlbumImagesContentFragment != null) {
			mAlbumImagesContentFragment.removeSelectedImages();
			mAlbumImagesContentFragment.refresh();
		}
	}

	@Override
	public void OnDoneButtonClick() {
		refreshAlbumImagesMode(false, false);
	}

	@Override
	public void OnAlbumsClick(User user) {
		Intent intentData = new Intent();
		if (user != null) {
			intentData.putExtra("btn_back_caption", user.username);
		} else {
			intentData.putExtra("btn_back_caption", "Profile");
		}
		intentData.putExtra("header_caption", "Albums");
		intentData.putExtra("user", user);
		openContent(HomeFooterFragment.buttonState, PROFILE_ALBUMS, intentData);
	}

	@Override
	public void OnRefreshAlbumImages(boolean isRemoveActivated, boolean isEditMode) {
		refreshAlbumImagesMode(isRemoveActivated, isEditMode);
	}

	// Switches the album images screen between view and edit mode. The footer is swapped first.
	// The flags are then written into the intent stored with the top stack entry, the same intent
	// a rebuild on resume or Back hands to the screen again. Example: isEditMode true and
	// isRemoveActivated false put disableRemoveButton true and btn_next_caption Done.
	public void refreshAlbumImagesMode(boolean isRemoveActivated, boolean isEditMode) {
		if (isEditMode) {
			// The edit footer replaces the home footer only when it is not already attached.
			// Leaving edit mode puts a new home footer back.
			if (!checkFragment(FRAGMENT_TAG_ALBUM_IMAGES_FOOTER)) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				mAlbumImagesFooterFragment = AlbumImagesFooterFragment.newInstance();
				ft.replace(ID_FOOTER, mAlbumImagesFooterFragment, FRAGMENT_TAG_ALBUM_IMAGES_FOOTER);
				ft.commit();
			}
		} else {
			if (!checkFragment(FRAGMENT_TAG_HOME_FOOTER)) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				mHomeFooterFragment = HomeFooterFragment.newInstance(MainActivity.this);
				ft.replace(ID_FOOTER, mHomeFooterFragment, FRAGMENT_TAG_HOME_FOOTER);
				ft.commit();
			}
		}
		
		StateData data = getState();
		if (mAlbumImagesContentFragment != null) {
			mAlbumImagesContentFragment.setEditMode(isEditMode);
			mAlbumImagesContentFragment.refresh();
		}
		// The footer receives the intent only in edit mode, when it is the footer showing.
		if (mAlbumImagesFooterFragment != null && isEditMode) {
			data.intent.putExtra("disableRemoveButton", !isRemoveActivated);
			mAlbumImagesFooterFragment.setData(data.intent);
			mAlbumImagesFooterFragment.refresh();
		}
		if (mAlbumImagesHeaderFragment != null) {
			data.intent.putExtra("isEditMode", isEditMode);
			if (isEditMode) {
				data.intent.putExtra("btn_next_caption", "Done");
			} else {
				data.intent.putExtra("btn_next_caption", "Edit");
			}
			mAlbumImagesHeaderFragment.setData(data.intent);
			mAlbumImagesHeaderFragment.refresh();
		}
	}

	@Override
	public void OnUserInfoLoaded(User user) {
		if (mHomeFooterFragment!= null) {
			mHomeFooterFragment.refreshBadge();
		}
		
		if (AuthManager.getInstance(this).isLoggedIn() && 
    			getIntent().hasExtra("type")) {
    		checkPushType();
    	}
		
		if (mHomeProfileHeaderFragment != null) {
			mHomeProfileHeaderFragment.refresh();
		}
	}
	
	public void startConversation(final int conversationId) {
		Intent intent = new Intent(this, UserConversation.class);
		intent.putExtra("conversation_id", conversationId);
		startActivity(intent);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	// Cancelled and cleared in onPause.
	private FollowingTask mFollowingTask;
	// Follows or unfollows one user in the background and applies the server's answer to the
	// signed-in user's id lists. Result 0 adds the user to followingIds, 1 to requestedIds, and 2
	// removes the user from both. Null, which a thrown exception produces, or any other code shows
	// an error. The list showing for FOLLOWING or FOLLOWERS is redrawn in every case.
	public class FollowingTask extends AsyncTask<Void, String, Integer> implements DialogInterface.OnCancelListener {
		private User user;
		private boolean isFollow;
		
		public FollowingTask(User user, boolean isFollow) {
			super();
			this.user = user;
			this.isFollow = isFollow;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer integer = null;
			try {
				RequestExecuter executer = new RequestExecuter(MainActivity.this);
				integer = isFollow ? executer.follow(user.userId) : executer.unfollow(user.userId);
			} catch (Exception e) {}
			return integer;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clears the busy flag so the row is usable again after a cancel.
			user.isFollowInProcess = false;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			user.isFollowInProcess = false;
			if (result != null && result == 0) {
				BravaRelApplication.currentUser.followingIds.add(user.userId);
			} else if (result != null && result == 1) {
				BravaRelApplication.currentUser.requestedIds.add(user.userId);
			} else if (result != null && result == 2) {
				// Only the first matching id is removed from each list.
				int count = BravaRelApplication.currentUser.followingIds.size();
				for (int i = 0; i < count; ++i) {
					if (BravaRelApplication.currentUser.followingIds.get(i) == user.userId) {
						BravaRelApplication.currentUser.followingIds.remove(i);
						break;
					}
				}
				count = BravaRelApplication.currentUser.requestedIds.size();
				for (int i = 0; i < count; ++i) {
					if (BravaRelApplication.currentUser.requestedIds.get(i) == user.userId) {
						BravaRelApplication.currentUser.requestedIds.remove(i);
						break;
					}
				}
			} else {
				showErrorDialog(getString(R.string.error_follow));
			}
			// The redraw also runs on failure, so the row is shown with its busy flag cleared.
			StateData data = getState();
			if (data.state == FOLLOWING) {
				if (mFollowingContentFragment != null) {
					mFollowingContentFragment.refresh(user);
				}
			} else if (data.state == FOLLOWERS) {
				if (mFollowersContentFragment != null) {
					mFollowersContentFragment.refresh(user);
				}
			}
		}
	}
	
	private ReedNotificationTask mReedNotificationTask;
	// Marks notifications as read on the server. doInBackground returns the first error of a
	// non-success response, or null. On null, the badge popup is hidden and all counts are
	// cleared.
	public class ReedNotificationTask extends AsyncTask<Void, Void, String> {

		public static final String STATUS_SUCCESS = "success";
		public static final String STATUS_ERROR = "error";
		private String mErrorMessage = null;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				RequestExecuter executer = new RequestExecuter(MainActivity.this);
				String response = executer.reedNotification();
				JSONObject json = new JSONObject(response);
				// The response must be JSON with a status field. errors is read only when status
				// is not success.
				if (!json.getString("status").equals(STATUS_SUCCESS)) {
					JSONArray errors = json.getJSONArray("errors");
					if (errors != null && errors.length() > 0) {
						mErrorMessage = errors.getString(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return mErrorMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A returned message means the server refused, and the counts stay as they are.
			if (result != null) {
				showErrorDialog(result);
			} else {
				hideBadgeActivity();
				clearNotifications();
				if (mHomeFooterFragment != null) {
					mHomeFooterFragment.refreshBadge();
				}
			}
		}
	}
	
	// Sends the edited profile with an optional avatar file. params are the avatar path, name,
	// title, location, web and bio, in the order OnProfileEditSaveClick passes them.
	public class UpdateProfileTask extends AbstractRequestTask {

		public UpdateProfileTask(FragmentActivity mActivity) {
			super(mActivity);
		}

		@Override
		public void OnRequest(String[] params) {
			publishProgress(new String[] { "Updating..." });

			String filePath = params[0];
			String name = params[1];
			String title = params[2];
			String location = params[3];
			String web = params[4];
			String bio = params[5];

			// A path that is null or names no existing file sends the update without an avatar.
			File file = null;
			if (filePath != null) {
				file = new File(filePath);
				if (!file.exists()) {
					file = null;
				}
			}

			RequestExecuter executer = new RequestExecuter(getActivity());
			try {
				// mResponse is not assigned when the request throws, and the exceptions are only
				// printed.
				mResponse = executer.sendProfileUpdate(file, name, title,
						location, web, bio);
			} catch (LoginException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void OnRequestSuccess(String response) {
			try {
				JSONObject json = new JSONObject(response);
				if (json.has("profile")) {
					Profile profile = new Profile(json.getJSONObject("profile"));
					if (profile != null) {
						// The profile is written to a Parcel and read back, so the current user
						// gets a separately built Profile rather than the parsed instance.
						Parcel parcel = Parcel.obtain();
						profile.writeToParcel(parcel, 0);
						parcel.setDataPosition(0);
						BravaRelApplication.currentUser.profile = Profile.CREATOR
								.createFromParcel(parcel);
						parcel.recycle();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Pops the edit screen after the update. mIsAvatarSaved is true, so the avatar file is
			// kept.
			returnBackScreen();
		}

		@Override
		public void OnRequestError(String response) {
			showErrorDialog(getString(R.string.error_request_not_completed));
		}

		@Override
		public void OnRequestException(String response) {
			showErrorDialog(getString(R.string.error_occurred));
		}
	}
	
	// Sends a Facebook token to link the account and, on success, opens the Facebook friends list.
	// A non-success status records the first server error and RESULT_TASK_ERROR. A response that
	// cannot be parsed records a generic message and RESULT_TASK_EXCEPTION. Both failure callbacks
	// log out of Facebook and show mErrorMessage.
	public class ConnectFbTask extends AbstractRequestTask {

		public ConnectFbTask(FragmentActivity mActivity) {
			super(mActivity);
		}

		@Override
		public void OnRequest(String[] params) {
			publishProgress(new String[] { "Inviting..." });

			RequestExecuter executer = new RequestExecuter(getActivity());
			mResponse = executer.sendWithFbToken(params[0]);
			
			try {
				JSONObject json = new JSONObject(mResponse);
				if (!json.getString("status").equals("success")) {
					JSONArray errors = json.getJSONArray("errors");
					if (errors != null && errors.length() > 0) {
						mErrorMessage = errors.getString(0);
					}
					mResult = RESULT_TASK_ERROR;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mErrorMessage = getString(R.string.error_occurred);
				mResult = RESULT_TASK_EXCEPTION;
			}
		}

		@Override
		public void OnRequestSuccess(String response) {
			if (BravaRelApplication.currentUser != null) {
				BravaRelApplication.currentUser.hasFacebookAccount = true;
			}
			Intent intentData = new Intent();
			intentData.putExtra("btn_back_caption", "Find Friends");
			intentData.putExtra("header_caption", "Facebook Friends");
			((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, PROFILE_SEARCH_FB, intentData);
		}

		@Override
		public void OnRequestError(String response) {
			ShareToFacebookActivity.logout(mActivity);
			showErrorDialog(mErrorMessage);
		}

		@Override
		public void OnRequestException(String response) {
			ShareToFacebookActivity.logout(mActivity);
			showErrorDialog(mErrorMessage);
		}
	}
	
	// Twitter counterpart of ConnectFbTask. It sends token and secret and opens the Twitter
	// friends list on success, while failures only show the message.
	public class ConnectTwTask extends AbstractRequestTask {

		public ConnectTwTask(FragmentActivity mActivity) {
			super(mActivity);
		}

		@Override
		public void OnRequest(String[] params) {
			publishProgress(new String[] { "Inviting..." });

			RequestExecuter executer = new RequestExecuter(getActivity());
			mResponse = executer.sendWithTwitterTokenKey(params[0], params[1]);
			
			try {
				JSONObject json = new JSONObject(mResponse);
				if (!json.getString("status").equals("success")) {
					JSONArray errors = json.getJSONArray("errors");
					if (errors != null && errors.length() > 0) {
						mErrorMessage = errors.getString(0);
					}
					mResult = RESULT_TASK_ERROR;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mErrorMessage = getString(R.string.error_occurred);
				mResult = RESULT_TASK_EXCEPTION;
			}
		}

		@Override
		public void OnRequestSuccess(String response) {
			if (BravaRelApplication.currentUser != null) {
				BravaRelApplication.currentUser.hasTwitterAccount = true;
			}
			Intent intentData = new Intent();
			intentData.putExtra("btn_back_caption", "Find Friends");
			intentData.putExtra("header_caption", "Twitter Friends");
			((MainActivity) getActivity()).openContent(HomeFooterFragment.buttonState, PROFILE_SEARCH_TW, intentData);
		}

		@Override
		public void OnRequestError(String response) {
			showErrorDialog(mErrorMessage);
		}

		@Override
		public void OnRequestException(String response) {
			showErrorDialog(mErrorMessage);
		}
	}
	
	// Sends the same Facebook request as ConnectFbTask, but on success it only marks the account
	// as linked and refreshes the profile instead of opening a friends list.
	public class SendFbTokenTask extends AbstractRequestTask {

		public SendFbTokenTask(FragmentActivity mActivity) {
			super(mActivity);
		}

		@Override
		public void OnRequest(String[] params) {
			publishProgress(new String[] { "Connecting..." });

			RequestExecuter executer = new RequestExecuter(getActivity());
			mResponse = executer.sendWithFbToken(params[0]);
			
			try {
				JSONObject json = new JSONObject(mResponse);
				if (!json.getString("status").equals("success")) {
					JSONArray errors = json.getJSONArray("errors");
					if (errors != null && errors.length() > 0) {
						mErrorMessage = errors.getString(0);
					}
					mResult = RESULT_TASK_ERROR;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mErrorMessage = getString(R.string.error_occurred);
				mResult = RESULT_TASK_EXCEPTION;
			}
		}

		@Override
		public void OnRequestSuccess(String response) {
			if (BravaRelApplication.currentUser != null) {
				BravaRelApplication.currentUser.hasFacebookAccount = true;
			}
			if (mProfileFragment != null) {
				mProfileFragment.refresh();
			}
		}

		@Override
		public void OnRequestError(String response) {
			ShareToFacebookActivity.logout(mActivity);
			showErrorDialog(mErrorMessage);
		}

		@Override
		public void OnRequestException(String response) {
			ShareToFacebookActivity.logout(mActivity);
			showErrorDialog(mErrorMessage);
		}
	}
	
	// Twitter version of SendFbTokenTask. Success marks the Twitter account as linked and
	// refreshes the profile.
	public class SendTwTokenTask extends AbstractRequestTask {

		public SendTwTokenTask(FragmentActivity mActivity) {
			super(mActivity);
		}

		@Override
		public void OnRequest(String[] params) {
			publishProgress(new String[] { "Connecting..." });

			RequestExecuter executer = new RequestExecuter(getActivity());
			mResponse = executer.sendWithTwitterTokenKey(params[0], params[1]);
			
			try {
				JSONObject json = new JSONObject(mResponse);
				if (!json.getString("status").equals("success")) {
					JSONArray errors = json.getJSONArray("errors");
					if (errors != null && errors.length() > 0) {
						mErrorMessage = errors.getString(0);
					}
					mResult = RESULT_TASK_ERROR;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mErrorMessage = getString(R.string.error_occurred);
				mResult = RESULT_TASK_EXCEPTION;
			}
		}

		@Override
		public void OnRequestSuccess(String response) {
			if (BravaRelApplication.currentUser != null) {
				BravaRelApplication.currentUser.hasTwitterAccount = true;
			}
			if (mProfileFragment != null) {
				mProfileFragment.refresh();
			}
		}

		@Override
		public void OnRequestError(String response) {
			ShareToFacebookActivity.logout(mActivity);
			showErrorDialog(mErrorMessage);
		}

		@Override
		public void OnRequestException(String response) {
			ShareToFacebookActivity.logout(mActivity);
			showErrorDialog(mErrorMessage);
		}
	}
	
	@Override
	public void OnApproveSuccess(Relationship relationship) {
		if (BravaRelApplication.currentUser != null && BravaRelApplication.currentUser.pendingFollowersCount > 0) {
			BravaRelApplication.currentUser.pendingFollowersCount--;
		}
		if (mHomeFooterFragment != null) {
			mHomeFooterFragment.refreshBadge();
		}
	}
	
	// Deletes one album by id. The constructor copies the album through a Parcel so the task keeps
	// its own instance, whatever the caller later does to the one it passed.
	public class DeleteAlbumTask extends AbstractRequestTask {

		private Album mAlbum;
		
		public DeleteAlbumTask(FragmentActivity mActivity, Album album) {
			super(mActivity);
			Parcel parcel = Parcel.obtain();
			album.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			mAlbum = Album.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		}

		@Override
		public void OnRequest(String[] params) {
			publishProgress(new String[] { "Deleting..." });

			RequestExecuter executer = new RequestExecuter(getActivity());
			mResponse = executer.removeAlbum(mAlbum.albumId);
		}

		@Override
		public void OnRequestSuccess(String response) {
			try {
				// On success the copy is passed to the cached list as the deleted album. Any
				// exception from the list is only printed.
				if (mAlbumsListContentFragment != null) {
					mAlbumsListContentFragment.refreshAfterDelete(mAlbum);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void OnRequestError(String response) {
			showErrorDialog(mErrorMessage);
		}

		@Override
		public void OnRequestException(String response) {
			showErrorDialog(mErrorMessage);
		}
	}

}
