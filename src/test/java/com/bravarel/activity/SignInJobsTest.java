/*
 * Drives sign-in, sign-up, password and log-out flows through the real screens under Robolectric.
 * Each screen is started by hand from the intent its caller recorded. A social or password sign-in
 * builds MainActivity with a controller and picks a login option. It then pauses and stops
 * MainActivity, runs the captured screen until it finishes, and hands its result back while
 * restarting and resuming MainActivity. The helpers must run in that order, since deliver asserts
 * the finished screen is finishing before it forwards its result code and intent. Account state is
 * changed through AuthManager and RequestExecuter, so most tests sign up or sign out explicitly
 * before their flow.
 */
package com.bravarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.bravarel.JobTestCase;
import com.bravarel.app.R;
import com.bravarel.auth.AuthManager;
import com.bravarel.fragment.FeedFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.task.LoginHelperTask;
import com.facebook.Session;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The guest's trending photos, sign-in by password, Facebook and Twitter, sign-up, password
 * restore and change, log out, each from the login screen or the Profile tab of MainActivity.
 */
public class SignInJobsTest extends JobTestCase {

	/**
	 * Runs before each test so a Facebook session left active by an earlier test cannot carry into
	 * the next test's Facebook sign-in.
	 */
	@Before
	public void noFacebookSession() {
		Session.setActiveSession(null);
	}

	static MainActivity start() {
		// setup() drives create, start, resume and visibility, so the returned activity is already
		// resumed and laid out; no controller is kept, so it cannot be restarted later.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Back on MainActivity, stopped while the screen it started ran: restart, the result, resume. */
	static void backTo(ActivityController<MainActivity> main, Intent request, Activity finished) {
		// restart comes before the result because the system hands a result to a stopped caller
		// before it resumes; resuming first would let MainActivity resume without having seen the
		// result.
		main.restart();
		deliver(main.get(), request, finished);
		main.resume();
		idle();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// The intent is usually one captured with getNextStartedActivity from the caller, so the
		// screen sees the extras its caller set.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(View view) {
		// Works for any TextView subclass, EditText and Button included; another view type throws
		// ClassCastException.
		return ((TextView) view).getText().toString();
	}

	/** The text of the dialog shown under tag, once it shows. */
	static String dialog(FragmentActivity activity, String tag) throws Exception {
		// The dialog may be added after a later reply, so its lookup is awaited before the header
		// view txt_header is read.
		await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return text(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView()
				.findViewById(R.id.txt_header));
	}

	/** Presses the dialog's Yes button. */
	static void confirm(FragmentActivity activity, String tag) {
		// Called before the lookup so a dialog still being shown is in place; btn_button2 is the
		// Yes button.
		idle();
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView()
				.findViewById(R.id.btn_button2).performClick();
		idle();
	}

	/** Hands the finished screen's result to the screen that started it, as the system does. */
	static void deliver(Activity caller, Intent request, Activity finished) {
		// Handing back the result of a screen still running would pass on a result it had not set
		// yet, so the finish is asserted first.
		assertTrue(finished.isFinishing());
		// receiveResult matches request against the caller's recorded start-for-result call and
		// passes the finished screen's code and intent to onActivityResult.
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	static boolean feedShown(MainActivity main) {
		// True only when the fragment in incContent is a FeedFragment; an empty container gives
		// false.
		return main.getSupportFragmentManager().findFragmentById(R.id.incContent) instanceof FeedFragment;
	}

	/** Login button of the login screen, then one of the options (the popup answers a touch). */
	static Intent loginOption(ActivityController<MainActivity> main, int option) {
		main.get().findViewById(R.id.btnLogin).performClick();
		// The login button opens a popup of options, which must be showing before an option can be
		// found in MainActivity's views.
		idle();
		View button = main.get().findViewById(option);
		// The option reacts to touch events rather than performClick, so a down and an up at (1,
		// 1) with one timestamp are sent.
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// MainActivity is stopped as it would be once the option's screen covers it; the returned
		// intent is the request later passed to deliver and backTo.
		main.pause().stop();
		return shadowOf(main.get()).getNextStartedActivity();
	}

	static String upload() throws Exception {
		// A blank 40 by 40 RGB PNG is written to the cache dir and sent with the title Sunset; the
		// reply's image.url is what DetailActivity later reports as the image's shortName.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trend.png");
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
		String reply = new RequestExecuter(RuntimeEnvironment.getApplication()).sendImageUpload(photo, null, "Sunset",
				null, false, false, false, 0, 0, null, -1);
		return new JSONObject(reply).getJSONObject("image").getString("url");
	}

	/** A signed-in user's device asks the GCM client for a push registration. */
	static void assertPushRegistrationAsked() {
		// The oldest recorded service start is taken; a missing one becomes a null action so
		// assertEquals fails with a message rather than a NullPointerException.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", service == null ? null : service.getAction());
	}

	static void signOut() {
		// Logs out through AuthManager directly, not through the Profile tab, so the next
		// MainActivity starts signed out.
		AuthManager.getInstance(RuntimeEnvironment.getApplication()).logout();
	}

	@Test
	public void guestBrowsesTrendingPhotos() throws Exception {
		// ann's one upload is the only photo, so the guest grid is awaited to hold exactly one
		// cell.
		signUp("ann");
		String photo = upload();
		signOut();
		MainActivity main = start();
		GridView grid = main.findViewById(R.id.grid_view);
		await(() -> grid.getChildCount() == 1);
		((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
		// The default of true makes a missing is_auth extra fail the check as well as a true one.
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertFalse(detail.getBooleanExtra("is_auth", true));
		DetailActivity screen = start(DetailActivity.class, detail);
		// The comments progress bar turning invisible marks the detail load as done before the
		// image and dialogs are checked.
		await(() -> screen.findViewById(R.id.pbDetailCommentsLoad).getVisibility() == View.INVISIBLE);
		assertEquals(photo, screen.getImage().shortName);
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("ReportInfo"));
	}

	@Test
	public void signsInWithUserNameAndPassword() throws Exception {
		signUp("ann");
		signOut();
		// A controller is kept, not just the activity, so backTo can restart and resume this same
		// MainActivity after the login screen finishes.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent request = loginOption(main, R.id.btnloginWithEmail);
		LoginActivity login = start(LoginActivity.class, request);
		type(login, R.id.email, "ann");
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.btn_done).performClick();
		// The sign-in reply comes later, so the test waits for the screen to finish itself before
		// forwarding its result.
		await(login::isFinishing);
		backTo(main, request, login);
		// Success needs both the feed in MainActivity's content and a session in AuthManager.
		assertTrue(feedShown(main.get()));
		assertTrue(AuthManager.getInstance(login).isLoggedIn());
	}

	@Test
	public void loginNeedsBothFieldsAndTheRightPassword() throws Exception {
		signUp("ann");
		signOut();
		LoginActivity login = start(LoginActivity.class, new Intent());
		// With the email empty, login_is_required shows even though a password is filled.
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.btn_done).performClick();
		assertEquals(login.getString(R.string.login_is_required), ShadowToast.getTextOfLatestToast());
		type(login, R.id.email, "ann");
		// With the user name present and the password cleared, the password_is_required toast
		// comes instead.
		type(login, R.id.password, "");
		login.findViewById(R.id.btn_done).performClick();
		assertEquals(login.getString(R.string.password_is_required), ShadowToast.getTextOfLatestToast());
		type(login, R.id.password, "wrong");
		((TextView) login.findViewById(R.id.password)).onEditorAction(R.id.login);
		// A wrong password is sent from the keyboard with action id R.id.login; the server's
		// message shows in errorDialog, the password field is cleared and the screen stays open.
		assertEquals("Invalid login or password", dialog(login, "errorDialog"));
		assertEquals("", text(login.findViewById(R.id.password)));
		assertFalse(login.isFinishing());
		assertFalse(AuthManager.getInstance(login).isLoggedIn());
	}

	@Test
	public void signInWithNoServerShowsTheError() throws Exception {
		// With the server stopped before the screen starts, the request fails and the generic
		// error_occurred text shows in place of a server message.
		mServer.stop();
		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.email, "ann");
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.btn_done).performClick();
		assertEquals(login.getString(R.string.error_occurred), dialog(login, "errorDialog"));
		assertFalse(AuthManager.getInstance(login).isLoggedIn());
	}

	@Test
	public void createsAnAccountFromTheLoginScreen() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Sign up is a direct button on the login screen, not a popup option, so its intent comes
		// from the click and MainActivity is stopped by hand.
		main.get().findViewById(R.id.btnSignUp).performClick();
		Intent request = shadowOf(main.get()).getNextStartedActivity();
		main.pause().stop();
		CreateAccountActivity form = start(CreateAccountActivity.class, request);
		type(form, R.id.username, "bob");
		type(form, R.id.email, "bob@site.example");
		type(form, R.id.password, "secret1");
		type(form, R.id.confirm_password, "secret2");
		// A mismatched confirmation is refused with a toast and the form stays open for the retry
		// below.
		form.findViewById(R.id.btn_done).performClick();
		assertEquals(form.getString(R.string.password_and_confirm_same), ShadowToast.getTextOfLatestToast());
		type(form, R.id.confirm_password, "secret1");
		form.findViewById(R.id.btn_done).performClick();
		await(form::isFinishing);
		backTo(main, request, form);
		assertTrue(feedShown(main.get()));
		// Logging in with the email and password proves the account exists on the server with that
		// password.
		assertEquals(LoginHelperTask.RESULT_TASK_SUCCESS, new RequestExecuter(form).loginWithXAuth("bob@site.example", "secret1"));
	}

	@Test
	public void restoresAForgottenPassword() throws Exception {
		signUp("ann");
		signOut();
		LoginActivity login = start(LoginActivity.class, new Intent());
		login.findViewById(R.id.forgot_password_view).performClick();
		// The forgot-password link's recorded intent starts RestorePasswordActivity.
		RestorePasswordActivity restore = start(RestorePasswordActivity.class, shadowOf(login).getNextStartedActivity());
		// An empty user name is refused with a toast before any request.
		restore.findViewById(R.id.btn_done).performClick();
		assertEquals(restore.getString(R.string.username_is_required), ShadowToast.getTextOfLatestToast());
		type(restore, R.id.username, "ann");
		restore.findViewById(R.id.btn_done).performClick();
		// Success is reported through the same errorDialog tag the app uses for errors.
		assertEquals(restore.getString(R.string.reset_password_instructions_sent), dialog(restore, "errorDialog"));
	}

	/** Signs in through the Facebook option; an unknown Facebook user first completes the sign-up form. */
	private MainActivity facebookSignIn(String newUsername) throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent request = loginOption(main, R.id.btnLoginWithFacebook);
		FacebookActivity facebook = start(FacebookActivity.class, request);
		// A null name means the Facebook user is already known to the server, so no sign-up form
		// appears and the screen finishes by itself.
		if (newUsername != null)
			completeSignUp(facebook, "", newUsername);
		await(facebook::isFinishing);
		backTo(main, request, facebook);
		// Each Facebook sign-in, new or returning, is expected to end with a push registration
		// request.
		assertPushRegistrationAsked();
		return main.get();
	}

	/** The sign-up form the social screen opens, pre-filled with the user name it knows. */
	private static void completeSignUp(Activity social, String knownUsername, String username) throws Exception {
		// The form's result goes back to the social screen that opened it, not to MainActivity,
		// which is still stopped.
		Intent request = awaitStarted(social);
		CreateAccountActivity form = start(CreateAccountActivity.class, request);
		// Facebook passes an empty user name to the form, while Twitter passes the screen name.
		assertEquals(knownUsername, text(form.findViewById(R.id.username)));
		type(form, R.id.username, username);
		type(form, R.id.email, username + "@site.example");
		form.findViewById(R.id.btn_done).performClick();
		await(form::isFinishing);
		deliver(social, request, form);
	}

	@Test
	public void signsInWithFacebook() throws Exception {
		// The first run signs up fbuser; after sign-out the same Facebook identity is known, so
		// null skips the form and the current user is still fbuser.
		assertTrue(feedShown(facebookSignIn("fbuser")));
		signOut();
		assertTrue(feedShown(facebookSignIn(null)));
		assertEquals("fbuser", new RequestExecuter(RuntimeEnvironment.getApplication()).getCurrentUser().username);
	}

	@Test
	public void facebookSignInGoesOnAfterAPause() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent request = loginOption(main, R.id.btnLoginWithFacebook);
		// The user leaves the app briefly while the server checks the Facebook token.
		CountDownLatch hold = holdTasks();
		ActivityController<FacebookActivity> facebook = Robolectric.buildActivity(FacebookActivity.class, request).setup();
		// The screen is paused around the held tasks, and the flow must still reach the sign-up
		// form and finish after it resumes.
		pauseWhile(facebook, hold);
		completeSignUp(facebook.get(), "", "fbuser");
		await(facebook.get()::isFinishing);
		backTo(main, request, facebook.get());
		assertTrue(feedShown(main.get()));
	}

	/** The user signs in as screenName on the Twitter page the screen's web view loaded. */
	static void twitterPage(Activity screen, String screenName) throws Exception {
		// The screen's content root holds the web view as its first child, which must have loaded
		// a URL before the form can be sent.
		WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		await(() -> shadowOf(page).getLastLoadedUrl() != null);
		// The page's form sends the screen name; the answer leads the web view to the app's callback.
		HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&screen_name="
				+ screenName).openConnection();
		// Redirects are not followed so the Location header can be read and handed to the web view
		// client; true means the app took over that URL.
		form.setInstanceFollowRedirects(false);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location")));
	}

	/** Signs in through the Twitter option's sign-in page as screenName. */
	private MainActivity twitterSignIn(String screenName, boolean known) throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent request = loginOption(main, R.id.btnLoginWithTwitter);
		TwitterActivity twitter = start(TwitterActivity.class, request);
		twitterPage(twitter, screenName);
		// A new Twitter user gets the form pre-filled with the screen name, which is kept as the
		// user name.
		if (!known)
			completeSignUp(twitter, screenName, screenName);
		await(twitter::isFinishing);
		backTo(main, request, twitter);
		assertPushRegistrationAsked();
		return main.get();
	}

	@Test
	public void signsInWithTwitter() throws Exception {
		// The first run signs tweety up; after sign-out the second finds tweety known and shows no
		// form.
		assertTrue(feedShown(twitterSignIn("tweety", false)));
		signOut();
		assertTrue(feedShown(twitterSignIn("tweety", true)));
		assertEquals("tweety", new RequestExecuter(RuntimeEnvironment.getApplication()).getCurrentUser().username);
	}

	@Test
	public void twitterSignInGoesOnAfterPauses() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent request = loginOption(main, R.id.btnLoginWithTwitter);
		// The screen turns off while the sign-in page, the token exchange and the server's check each wait.
		CountDownLatch hold = holdTasks();
		ActivityController<TwitterActivity> twitter = Robolectric.buildActivity(TwitterActivity.class, request).setup();
		pauseWhile(twitter, hold);
		// A fresh latch for each wait: the first held the sign-in page load, this one the token
		// exchange that the page's callback starts.
		hold = holdTasks();
		twitterPage(twitter.get(), "tweety");
		pauseWhile(twitter, hold);
		// The third hold covers the server's check, whose ProgressHUD dialog must be up before the
		// pause.
		CountDownLatch check = holdTasks();
		await(() -> twitter.get().getSupportFragmentManager().findFragmentByTag("ProgressHUD") != null);
		pauseWhile(twitter, check);
		completeSignUp(twitter.get(), "tweety", "tweety");
		await(twitter.get()::isFinishing);
		backTo(main, request, twitter.get());
		assertTrue(feedShown(main.get()));
	}

	@Test
	public void twitterSignInWithNoServerShowsTheError() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent request = loginOption(main, R.id.btnLoginWithTwitter);
		// The server stops after the option is chosen but before the Twitter screen starts, so the
		// screen finishes without a page and the error shows on MainActivity once the result
		// arrives.
		mServer.stop();
		TwitterActivity twitter = start(TwitterActivity.class, request);
		await(twitter::isFinishing);
		backTo(main, request, twitter);
		assertEquals(twitter.getString(R.string.error_occurred), dialog(main.get(), "errorDialog"));
	}

	static MainActivity profileTab(String username) throws Exception {
		// Recorded starts are cleared so the next getNextStartedActivity returns the screen a
		// Profile button opens, not one started earlier.
		signUp(username);
		MainActivity main = start();
		main.findViewById(R.id.btnProfile).performClick();
		idle();
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	private static PasswordChangeActivity changePassword(MainActivity main, String current, String password, String confirm) {
		// Returns the screen whether it finished or not, so callers check finishing, a toast or a
		// dialog themselves.
		main.findViewById(R.id.btnPassChange).performClick();
		PasswordChangeActivity screen = start(PasswordChangeActivity.class, shadowOf(main).getNextStartedActivity());
		type(screen, R.id.etPassChangeCurrent, current);
		type(screen, R.id.etPassChangeNew, password);
		type(screen, R.id.etPassChangeConfirm, confirm);
		screen.findViewById(R.id.btnSaveButton).performClick();
		return screen;
	}

	@Test
	public void changesPassword() throws Exception {
		MainActivity main = profileTab("ann");
		PasswordChangeActivity screen = changePassword(main, "secret1", "secret2", "secret2");
		await(screen::isFinishing);
		assertEquals("Your password updated successfully.", ShadowToast.getTextOfLatestToast());
		// Logging in with the new password through the server proves the change was saved.
		assertEquals(LoginHelperTask.RESULT_TASK_SUCCESS, new RequestExecuter(main).loginWithXAuth("ann", "secret2"));
	}

	@Test
	public void passwordChangeIsCheckedByTheServer() throws Exception {
		MainActivity main = profileTab("ann");
		PasswordChangeActivity screen = changePassword(main, "secret1", "", "secret2");
		// An empty new password is refused by a toast before the server is asked.
		assertEquals("New Password is required", ShadowToast.getTextOfLatestToast());
		screen = changePassword(main, "wrong", "secret2", "secret2");
		// A wrong current password reaches the server, whose message shows in the ReportInfo
		// dialog while the screen stays open.
		assertEquals("Current password is wrong", dialog(screen, "ReportInfo"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void logsOut() throws Exception {
		MainActivity main = profileTab("ann");
		// ann's one upload is what the guest grid must show after log-out.
		upload();
		main.findViewById(R.id.btnLogout).performClick();
		assertEquals("Are you sure?", dialog(main, "Logout"));
		confirm(main, "Logout");
		assertFalse(AuthManager.getInstance(main).isLoggedIn());
		GridView grid = main.findViewById(R.id.grid_view);
		// After log-out MainActivity is back on the guest grid, which fills with that one photo.
		assertTrue(grid.isShown());
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
	}
}
