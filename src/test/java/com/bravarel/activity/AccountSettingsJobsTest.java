/*
 * Drives push registration, push handling and the Profile tab's settings end to end against the
 * backend server started for each test. Each test checks both the app's state and what the server
 * stored, the latter read through a separate RequestExecuter. Screens are built with Robolectric
 * controllers. Results from child screens are handed back by hand, and runServices runs the
 * services the app started, because Robolectric only records them. Waiting goes through await,
 * which idles the main looper while the app's tasks finish on their own thread.
 */
package com.bravarel.activity;

import static com.bravarel.activity.SignInJobsTest.backTo;
import static com.bravarel.activity.SignInJobsTest.confirm;
import static com.bravarel.activity.SignInJobsTest.dialog;
import static com.bravarel.activity.SignInJobsTest.start;
import static com.bravarel.activity.SignInJobsTest.text;
import static com.bravarel.activity.SignInJobsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ToggleButton;

import com.bravarel.JobTestCase;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.GCMIntentService;
import com.bravarel.app.R;
import com.bravarel.fragment.ProfileFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.User;
import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Push (registration, a push shown and opened), and the Profile tab's settings: notifications,
 * profile and avatar, private account, Facebook and Twitter.
 */
public class AccountSettingsJobsTest extends JobTestCase {

	/**
	 * Set again before each test: the test's application, and an executer of the app's own calls
	 * used to read what the server holds for the current user.
	 */
	private Application mApp;
	private RequestExecuter mExecuter;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mExecuter = new RequestExecuter(mApp);
		// Clears any Facebook session made active earlier, so no test starts already connected to
		// Facebook.
		Session.setActiveSession(null);
	}

	/** Runs the services the app started (the GCM client hands its intents to GCMIntentService). */
	private void runServices() {
		Intent service;
		// Takes started-service intents one at a time and runs each through create and
		// startCommand with start id 1. A service started while another is handled is picked up by
		// the same loop.
		while ((service = shadowOf(mApp).getNextStartedService()) != null) {
			Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
		}
	}

	/** Signed-in start on the Profile tab, once the current user has loaded. */
	private static ActivityController<MainActivity> profileTab(String username) throws Exception {
		// Signing up first leaves the app holding a token, so MainActivity starts signed in and
		// loads the current user in the background.
		signUp(username);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> BravaRelApplication.currentUser != null);
		assertEquals(username, BravaRelApplication.currentUser.username);
		main.get().findViewById(R.id.btnProfile).performClick();
		idle();
		// Clears the activities started while the tab opened, so a test's next
		// getNextStartedActivity returns the one its own click started.
		shadowOf(main.get()).clearNextStartedActivities();
		return main;
	}

	@Test
	public void registersForPushAtSignInAndUnregistersAtLogout() throws Exception {
		signUp("ann");
		int ann = mExecuter.getCurrentUser().userId;
		// Signing out after noting the user's id means the registration checked below comes from
		// the login screen.
		SignInJobsTest.signOut();
		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.email, "ann");
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.btn_done).performClick();
		await(login::isFinishing);
		// Login starts the GCM registration as a service; running it lets the registration id be
		// stored and sent to the server.
		runServices();
		await(() -> !GCMRegistrar.getRegistrationId(mApp).isEmpty());
		String device = GCMRegistrar.getRegistrationId(mApp);
		// The server ties the device's registration id to the user's id. The check is polled
		// because the call runs on the task thread.
		await(() -> Integer.valueOf(ann).equals(mServer.deviceOwner(device)));
		MainActivity main = start();
		main.findViewById(R.id.btnProfile).performClick();
		idle();
		main.findViewById(R.id.btnLogout).performClick();
		// Logout asks for confirmation in a dialog tagged Logout; after that, the server must no
		// longer list an owner for the device.
		dialog(main, "Logout");
		confirm(main, "Logout");
		await(() -> mServer.deviceOwner(device) == null);
	}

	private void push(String type, String photo, String message) {
		// Sends a GCM message as a broadcast. idle delivers it to the app's receiver, and
		// runServices then runs the service that the receiver started.
		mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("extra_data", type)
				.putExtra("object_id", photo).putExtra("message", message));
		idle();
		runServices();
	}

	@Test
	public void pushShowsNotificationThatOpensItsPhoto() throws Exception {
		signUp("ann");
		// The second push names this photo and the first push names a different upload, so opening
		// the second notification shows that it did not reuse the first one's target.
		String photo = SignInJobsTest.upload();
		push("like", SignInJobsTest.upload(), "bob liked your photo");
		// Each notification opens its own photo, a later one of another kind too.
		push("new_comment", photo, "bob commented");
		NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each push is handled on its service's own thread: wait for both.
		await(() -> shadowOf(manager).getNotification(538211) != null && shadowOf(manager).getNotification(538212) != null);
		// The first push's notification is found under 538211, and its text is that push's
		// message.
		assertEquals("bob liked your photo", shadowOf(shadowOf(manager).getNotification(538211)).getContentText());
		// The pending intent's saved intent is what a tap on the notification sends. MainActivity
		// started with it must go on to DetailActivity for the second push's photo.
		Intent open = shadowOf(shadowOf(manager).getNotification(538212).contentIntent).getSavedIntent();
		Intent detail = awaitStarted(start(MainActivity.class, open));
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		// The photo is matched by shortName, the value that upload returned and that the push
		// carried as object_id.
		assertEquals(photo, ((Image) detail.getParcelableExtra("image")).shortName);
	}

	@Test
	public void setsNotificationPreferences() throws Exception {
		MainActivity main = profileTab("ann").get();
		// Like notifications start out on for a new account, so one click on the toggle turns them
		// off.
		assertTrue(BravaRelApplication.currentUser.userSettings.notifyApnLike);
		main.findViewById(R.id.btnNotifications).performClick();
		NotificationsActivity screen = start(NotificationsActivity.class, shadowOf(main).getNextStartedActivity());
		screen.findViewById(R.id.btnPushLikes).performClick();
		screen.findViewById(R.id.btn_done).performClick();
		await(screen::isFinishing);
		// Only the toggled setting changes on the server; the new-comment setting stays on.
		assertFalse(mExecuter.getCurrentUser().userSettings.notifyApnLike);
		assertTrue(mExecuter.getCurrentUser().userSettings.notifyApnNewComment);
	}

	@Test
	public void editsProfile() throws Exception {
		MainActivity main = profileTab("ann").get();
		main.findViewById(R.id.btnEditProfile).performClick();
		idle();
		type(main, R.id.user_name, "Ann Lee");
		type(main, R.id.user_location, "Oslo");
		main.findViewById(R.id.btn_save).performClick();
		// Saving returns the content area to ProfileFragment once the update is done. The result
		// is then checked both in the app's user and on the server.
		await(() -> main.getSupportFragmentManager().findFragmentById(R.id.incContent) instanceof ProfileFragment);
		assertEquals("Ann Lee", BravaRelApplication.currentUser.profile.name);
		assertEquals("Oslo", mExecuter.getCurrentUser().profile.location);
	}

	@Test
	public void changesAvatar() throws Exception {
		ActivityController<MainActivity> main = profileTab("ann");
		main.get().findViewById(R.id.btnEditProfile).performClick();
		idle();
		main.get().findViewById(R.id.profile_thumb).performClick();
		Intent request = shadowOf(main.get()).getNextStartedActivity();
		// The main screen stays paused while the menu, the gallery answer and the editor run, as
		// it would on a device.
		main.pause();
		ProfileMenuEditActivity menu = start(ProfileMenuEditActivity.class, request);
		menu.findViewById(R.id.btn_profile_library).performClick();
		// The gallery answers the menu's request with a 60x40 JPEG in the test colour, given as a
		// file Uri.
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo(60, 40, Bitmap.CompressFormat.JPEG))));
		PhotoEditActivity editor = start(PhotoEditActivity.class, shadowOf(menu).getNextStartedActivity());
		editor.findViewById(R.id.btnChoose).performClick();
		await(editor::isFinishing);
		main.resume();
		// Choosing in the editor leaves the new picture's path in tempAvatarPath, and this is the
		// file the save uploads.
		File avatar = new File(BravaRelApplication.currentUser.tempAvatarPath);
		main.get().findViewById(R.id.btn_save).performClick();
		// The avatar URL stops ending in /avatar.png once the upload has gone through.
		await(() -> !BravaRelApplication.currentUser.profile.avatarURL.endsWith("/avatar.png"));
		try (InputStream in = new URL(mExecuter.getCurrentUser().profile.avatarURL).openStream()) {
			byte[] stored = in.readAllBytes();
			// The stored bytes equal the local file byte for byte and still decode to the test
			// colour.
			assertArrayEquals(Files.readAllBytes(avatar.toPath()), stored);
			assertPhotoColour(BitmapFactory.decodeByteArray(stored, 0, stored.length));
		}
	}

	@Test
	public void avatarFromCameraOutlivesTheScreenBeingRebuilt() throws Exception {
		signUp("ann");
		// The menu is built straight from an intent that carries the current user and
		// isAvatarProfile.
		ActivityController<ProfileMenuEditActivity> menu = Robolectric.buildActivity(ProfileMenuEditActivity.class,
				new Intent().putExtra("user", BravaRelApplication.currentUser).putExtra("isAvatarProfile", true)).setup();
		menu.get().findViewById(R.id.btn_profile_camera).performClick();
		// EXTRA_OUTPUT tells the camera where to write; the rebuilt screen must still know this
		// Uri.
		Uri output = shadowOf(menu.get()).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The system ends the app while the camera is open and builds the screen again for its answer.
		menu.recreate();
		// The result carries no data intent, so the path can only come from what the screen kept
		// across recreate.
		shadowOf(menu.get()).callOnActivityResult(ProfileMenuEditActivity.CAMERA_CAPTURE, Activity.RESULT_OK, null);
		Intent editor = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals("file://" + output.getPath(), editor.getStringExtra("selected_photo_path"));
	}

	@Test
	public void makesAccountPrivate() throws Exception {
		MainActivity main = profileTab("ann").get();
		// One click turns the private setting on; the toggle, the app's user and the server must
		// then all agree.
		main.findViewById(R.id.btnPrivate).performClick();
		await(() -> BravaRelApplication.currentUser.isPrivate);
		assertTrue(((ToggleButton) main.findViewById(R.id.btnPrivate)).isChecked());
		assertTrue(mExecuter.getCurrentUser().isPrivate);
	}

	@Test
	public void connectsAndDisconnectsFacebookAndTwitter() throws Exception {
		ActivityController<MainActivity> controller = profileTab("ann");
		MainActivity main = controller.get();
		main.findViewById(R.id.facebook_content_layout).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		// The main screen is paused and stopped while the Facebook screen runs; backTo then
		// returns that screen's result for the saved request.
		controller.pause().stop();
		backTo(controller, request, start(ShareToFacebookActivity.class, request));
		main.findViewById(R.id.twitter_content_layout).performClick();
		request = shadowOf(main).getNextStartedActivity();
		controller.pause().stop();
		ShareToTwitterActivity twitter = start(ShareToTwitterActivity.class, request);
		// Twitter needs its sign-in page answered with a handle before its screen finishes.
		SignInJobsTest.twitterPage(twitter, "tweety");
		await(twitter::isFinishing);
		backTo(controller, request, twitter);
		// The Twitter label is polled until it reads Connected; the Facebook label is then checked
		// directly.
		await(() -> text(main.findViewById(R.id.tvTwitterConnected)).equals("Connected"));
		assertEquals("Connected", text(main.findViewById(R.id.tvFacebookConnected)));
		User user = mExecuter.getCurrentUser();
		assertTrue(user.hasFacebookAccount && user.hasTwitterAccount);
		main.findViewById(R.id.facebook_content_layout).performClick();
		// A click on an already connected Facebook row asks for confirmation in a dialog tagged
		// ReportInfo. Confirming sets the label back to Connect Now and clears the flag on the
		// server.
		confirm(main, "ReportInfo");
		await(() -> text(main.findViewById(R.id.tvFacebookConnected)).equals("Connect Now"));
		assertFalse(mExecuter.getCurrentUser().hasFacebookAccount);
	}
}
