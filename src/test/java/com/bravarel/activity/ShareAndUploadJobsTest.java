/*
 * Drives the feed's share sheet, reporting, deleting, promotion, photo posting and people tagging
 * end to end under Robolectric, seeding data on the backend through RequestExecuter and then
 * clicking real views. The share path runs openFeed, then share, which clicks a row's share icon,
 * keeps the started intent in mSheetRequest and builds ShareActivity from it; results go back by
 * hand through receiveResult. The posting path runs uploadRequest through the filter screen,
 * builds UploadPhotoActivity, and done returns the intent that back delivers to a paused home
 * MainActivity, after which startUpload advances the main looper so the upload row begins. The
 * static BravaRelApplication.currentUser and the Facebook session are shared across tests and
 * cleared before each one.
 */
package com.bravarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravarel.JobTestCase;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.Image;
import com.bravarel.server.BackendServer;
import com.bravarel.view.UserIdentifyView;
import com.facebook.Session;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The share sheet (social networks, e-mail, link, download, report, delete; promotion) and posting
 * (post a photo, cancel or retry its upload, tag people in it), from the feed's own screens.
 */
public class ShareAndUploadJobsTest extends JobTestCase {

	/**
	 * Intent of the most recent share() call, overwritten on each call; tests hand it back to
	 * MainActivity.receiveResult so the feed gets the sheet's result under the same request
	 * intent.
	 */
	private Intent mSheetRequest;

	/**
	 * Both are static and outlive a test, so without this a user or Facebook session from one test
	 * would leak into the next.
	 */
	@Before
	public void reset() {
		// openFeed and home wait for currentUser to become non-null, which only proves the screen
		// loaded the user if it starts out null.
		BravaRelApplication.currentUser = null;
		Session.setActiveSession(null);
	}

	/**
	 * Application context used for RequestExecuter instances and for looking up system services.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A picture file as the editor leaves it. */
	private static File picture(String name) throws Exception {
		// Reusing a name overwrites the earlier file in the cache directory.
		File file = new File(app().getCacheDir(), name);
		// A freshly made BufferedImage has every pixel zero, so this writes an 80 by 80 PNG of one
		// colour; the download test checks the served width against this 80.
		ImageIO.write(new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** The signed-in user posts a photo through the app's own upload call. */
	private static void post(String caption) throws Exception {
		// Only the caption varies between callers; picture("seed.png") is rewritten on every post.
		new RequestExecuter(app()).sendImageUpload(picture("seed.png"), null, caption, null, false, false, false,
				Double.MAX_VALUE, Double.MAX_VALUE, null, -1);
	}

	/** The signed-in user follows another one, through the app's own calls. */
	private static void follow(String username) throws Exception {
		// The user is looked up by name, and the numeric id is read from the "user" object of that
		// JSON reply; a reply without it throws a JSONException and fails the test.
		RequestExecuter executer = new RequestExecuter(app());
		executer.follow(new JSONObject(executer.loadWithUsername(username)).getJSONObject("user").getInt("id"));
	}

	private static ListView feedList(MainActivity main) {
		// The pull-to-refresh wrapper holds the ListView whose adapter includes the pull row.
		return ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
	}

	/** The feed's rows, uploads included, as the list's adapter holds them. */
	private static List<Image> feed(MainActivity main) {
		// Returns an empty list while the adapter is still null, so await conditions can poll this
		// before the first page arrives.
		List<Image> images = new ArrayList<>();
		ListAdapter adapter = feedList(main).getAdapter();
		// Only Image items are kept, so indexes here are shifted from adapter positions: an
		// adapter of pull row, A, B gives [A, B] with A at 0.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Image)
				images.add((Image) adapter.getItem(i));
		}
		return images;
	}

	/** A feed row; the pull row is the list's first. */
	private static View row(MainActivity main, int position) {
		ListView list = feedList(main);
		// The +1 maps a feed index to its adapter position past the pull row; a null convertView
		// makes the adapter build a new row, so clicks act on that view, not on the one on screen.
		return list.getAdapter().getView(position + 1, null, list);
	}

	/** The signed-in start: the current user and the first page of the feed are loaded. */
	private static MainActivity openFeed() throws Exception {
		// setup runs create, start and resume; the wait also needs a non-empty feed, so callers
		// must first post or follow someone who posted.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both conditions matter: the share and detail screens read the current user as well as
		// the row's image.
		await(() -> BravaRelApplication.currentUser != null && !feed(main).isEmpty());
		return main;
	}

	/** The share icon of a feed row opens the share sheet; mSheetRequest is its intent. */
	private ActivityController<ShareActivity> share(MainActivity main, int position) {
		// Clicks on a freshly built row view, which is why share can be called again on the same
		// feed for a new sheet.
		row(main, position).findViewById(R.id.share_view).performClick();
		// Stored before the sheet is built so a later receiveResult on the feed can match it.
		mSheetRequest = shadowOf(main).getNextStartedActivity();
		// The controller is returned rather than the activity so a test can drive the sheet's own
		// lifecycle afterwards.
		return Robolectric.buildActivity(ShareActivity.class, mSheetRequest).setup();
	}

	/** A dialog shown by the screen or by one of its fragments. */
	private static DialogFragment dialog(FragmentActivity screen, String tag) {
		// Looks in the screen's own manager first, then in the child managers of each added
		// fragment, stopping at the first match.
		Fragment found = screen.getSupportFragmentManager().findFragmentByTag(tag);
		List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
		// A null list or null entries are skipped; when nothing matches, null is returned, which
		// tests use to assert a dialog never appeared.
		for (int i = 0; found == null && fragments != null && i < fragments.size(); i++) {
			if (fragments.get(i) != null && fragments.get(i).isAdded())
				found = fragments.get(i).getChildFragmentManager().findFragmentByTag(tag);
		}
		// A fragment under the tag that is not a DialogFragment makes this cast throw.
		return (DialogFragment) found;
	}

	/** Presses a button of a shown InfoDialog and runs what it posts. */
	private static void press(FragmentActivity screen, String tag, int button) {
		// Throws a NullPointerException if no dialog with the tag is shown, so a missing dialog
		// fails the test at this point.
		dialog(screen, tag).getView().findViewById(button).performClick();
		idle();
	}

	private static String text(DialogFragment dialog) {
		// Reads the dialog's header line, which is where these dialogs show their message.
		return ((TextView) dialog.getView().findViewById(R.id.txt_header)).getText().toString();
	}

	/** The sheet closed with no error for its caller. */
	private static void assertDone(Activity sheet) throws Exception {
		// A sheet that never finishes keeps this waiting, so the finish is checked before the
		// result is read.
		await(sheet::isFinishing);
		// A missing result intent counts as success; only the result_share_error extra is
		// inspected.
		Intent result = shadowOf(sheet).getResultIntent();
		assertNull(result == null ? null : result.getStringExtra("result_share_error"));
	}

	@Test
	public void sharesToTwitterAndFacebookThroughTheirSignIn() throws Exception {
		signUp("ann");
		post("Sunset");
		MainActivity main = openFeed();
		ShareActivity sheet = share(main, 0).get();
		sheet.findViewById(R.id.btn_share_twitter).performClick();
		Intent signIn = shadowOf(sheet).getNextStartedActivity();
		ShareToTwitterActivity twitter = Robolectric.buildActivity(ShareToTwitterActivity.class, signIn).setup().get();
		WebView page = (WebView) ((ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(0);
		await(() -> shadowOf(page).getLastLoadedUrl() != null);
		// The user signs in on the page: the browser is sent on to the app's callback.
		HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&screen_name=ann").openConnection();
		form.setInstanceFollowRedirects(false);
		// True means the activity's WebViewClient takes the callback itself instead of letting the
		// WebView load it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location")));
		await(twitter::isFinishing);
		// Activities built separately under Robolectric do not pass results to each other, so the
		// sign-in result is delivered to the sheet by hand.
		shadowOf(sheet).receiveResult(signIn, shadowOf(twitter).getResultCode(), shadowOf(twitter).getResultIntent());
		assertDone(sheet);

		// Twitter is now linked and Facebook is not: Facebook still asks to sign in.
		BravaRelApplication.currentUser = new RequestExecuter(app()).getCurrentUser();
		sheet = share(main, 0).get();
		sheet.findViewById(R.id.btn_share_facebook).performClick();
		signIn = shadowOf(sheet).getNextStartedActivity();
		assertEquals(ShareToFacebookActivity.class.getName(), signIn.getComponent().getClassName());
		ShareToFacebookActivity facebook = Robolectric.buildActivity(ShareToFacebookActivity.class, signIn).setup().get();
		// The Facebook screen finishes during setup, and its result still goes back to the sheet.
		assertTrue(facebook.isFinishing());
		shadowOf(sheet).receiveResult(signIn, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
		assertDone(sheet);

		// A third sheet: with Twitter linked, tapping it starts no sign-in activity and the sheet
		// simply closes.
		sheet = share(main, 0).get();
		sheet.findViewById(R.id.btn_share_twitter).performClick();
		assertNull(shadowOf(sheet).getNextStartedActivity());
		assertDone(sheet);
	}

	@Test
	public void twitterSignInForSharingGoesOnAfterPauses() throws Exception {
		signUp("ann");
		post("Sunset");
		ShareActivity sheet = share(openFeed(), 0).get();
		sheet.findViewById(R.id.btn_share_twitter).performClick();
		Intent signIn = shadowOf(sheet).getNextStartedActivity();
		// The screen turns off while the sign-in page is on its way, and again while the sign-in is exchanged.
		CountDownLatch hold = holdTasks();
		ActivityController<ShareToTwitterActivity> twitter = Robolectric.buildActivity(ShareToTwitterActivity.class, signIn).setup();
		pauseWhile(twitter, hold);
		hold = holdTasks();
		SignInJobsTest.twitterPage(twitter.get(), "ann");
		pauseWhile(twitter, hold);
		await(twitter.get()::isFinishing);
		shadowOf(sheet).receiveResult(signIn, shadowOf(twitter.get()).getResultCode(), shadowOf(twitter.get()).getResultIntent());
		assertDone(sheet);
	}

	@Test
	public void twitterSignInEndsWhenTwitterCannotBeReached() throws Exception {
		// Stopped before the screen is built, and no intent is given; the test only requires that
		// the screen finishes by itself.
		mServer.stop();
		ShareToTwitterActivity twitter = Robolectric.buildActivity(ShareToTwitterActivity.class).setup().get();
		await(twitter::isFinishing);
	}

	@Test
	public void sharesByEmailAndCopiesTheLink() throws Exception {
		signUp("ann");
		post("Sunset");
		MainActivity main = openFeed();
		// The same link is expected both as the e-mail text and on the clipboard.
		String link = "http://photos.example/" + feed(main).get(0).shortName;
		ShareActivity sheet = share(main, 0).get();
		sheet.findViewById(R.id.btn_share_email).performClick();
		// The started intent wraps the ACTION_SEND intent under EXTRA_INTENT, so the mail intent
		// is read from there.
		Intent mail = shadowOf(sheet).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Check out this photo on BravaRel", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(link, mail.getStringExtra(Intent.EXTRA_TEXT));
		// The sheet closes as soon as it hands off the mail intent.
		assertTrue(sheet.isFinishing());

		// A new sheet, since the previous one finished.
		sheet = share(main, 0).get();
		sheet.findViewById(R.id.btn_share_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsThePhotoTheServerServes() throws Exception {
		signUp("ann");
		post("Sunset");
		MainActivity main = openFeed();
		Image image = feed(main).get(0);
		ShareActivity sheet = share(main, 0).get();
		sheet.findViewById(R.id.btn_share_download).performClick();
		// The shadow records every request enqueued with the DownloadManager.
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
		// Exactly one request: a tap must not enqueue the photo twice.
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		// The file is named after the photo's short name, with a .jpg extension.
		assertTrue(request.getDestination().getPath().endsWith("/" + image.shortName + ".jpg"));
		// The request URI is fetched directly, so this checks what the server really serves for
		// it.
		try (InputStream in = new URL(request.getUri().toString()).openStream()) {
			// 80 is the width of the picture that post() uploaded.
			assertEquals(80, ImageIO.read(in).getWidth());
		}
		assertTrue(sheet.isFinishing());
	}

	@Test
	public void reportsAnotherUsersPhotoWithAReason() throws Exception {
		// bob posts and ann follows him, so the only row in ann's feed is bob's photo.
		signUp("bob");
		post("Beach");
		signUp("ann");
		follow("bob");
		MainActivity main = openFeed();
		ActivityController<ShareActivity> sheet = share(main, 0);
		// Delete is hidden on another user's photo; report is the option offered.
		assertEquals(View.GONE, sheet.get().findViewById(R.id.btn_share_delete).getVisibility());
		sheet.get().findViewById(R.id.btn_share_report).performClick();
		assertTrue(sheet.get().isFinishing());
		// The finished sheet is taken through its lifecycle before the report screen opens from
		// its intent.
		sheet.pause().stop().destroy();
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, shadowOf(sheet.get()).getNextStartedActivity()).setup().get();
		report.findViewById(R.id.btn_report_nudity).performClick();
		idle();
		// An empty reason is refused; closing the message asks again.
		press(report, "Report", R.id.btn_button2);
		assertEquals(report.getString(R.string.report_error_reason), text(dialog(report, "ReportInfo")));
		// Button1 closes the message and brings the Report dialog back for the reason.
		press(report, "ReportInfo", R.id.btn_button1);
		((EditText) dialog(report, "Report").getView().findViewById(R.id.text_dialog_edit)).setText("Not mine");
		press(report, "Report", R.id.btn_button2);
		await(report::isFinishing);
		// No error dialog once the screen finished means the server accepted the report.
		assertNull(dialog(report, "errorDialog"));
	}

	@Test
	public void failedReportIsShownUntilItsMessageIsClosed() throws Exception {
		signUp("bob");
		post("Beach");
		signUp("ann");
		follow("bob");
		MainActivity main = openFeed();
		// Built directly with the image extra instead of going through the sheet.
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, new Intent().putExtra("image", feed(main).get(0))).setup().get();
		report.findViewById(R.id.btn_report_nudity).performClick();
		idle();
		((EditText) dialog(report, "Report").getView().findViewById(R.id.text_dialog_edit)).setText("Not mine");
		// Stopped only after the reason dialog is up, so only the submission fails.
		mServer.stop(); // the server is out of reach
		press(report, "Report", R.id.btn_button2);
		await(() -> dialog(report, "errorDialog") != null);
		assertEquals(report.getString(R.string.error_occurred), text(dialog(report, "errorDialog")));
		// The screen stays open while the error shows and finishes only once button1 closes it.
		assertFalse(report.isFinishing());
		press(report, "errorDialog", R.id.btn_button1);
		assertTrue(report.isFinishing());
	}

	@Test
	public void deletesOwnPhotoFromTheFeed() throws Exception {
		signUp("ann");
		post("Sunset");
		MainActivity main = openFeed();
		ShareActivity sheet = share(main, 0).get();
		// Report is hidden on one's own photo; delete is offered instead.
		assertEquals(View.GONE, sheet.findViewById(R.id.btn_share_report).getVisibility());
		sheet.findViewById(R.id.btn_share_delete).performClick();
		idle();
		// Button2 confirms the deletion.
		assertEquals("Are you sure?", text(dialog(sheet, "ShareDelete")));
		press(sheet, "ShareDelete", R.id.btn_button2);
		assertDone(sheet);
		// The sheet's result is handed to the feed under the intent the sheet was started with.
		shadowOf(main).receiveResult(mSheetRequest, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
		idle();
		// Checked both on the list and on the server, so the row did not just vanish locally.
		assertTrue(feed(main).isEmpty());
		assertTrue(new RequestExecuter(app()).getFeedImages(0, 20).isEmpty());
	}

	@Test
	public void deleteRefusedByTheServerIsShownAndThePhotoStays() throws Exception {
		signUp("ann");
		post("Sunset");
		MainActivity main = openFeed();
		// Deleted meanwhile from another device: the server no longer knows it.
		new RequestExecuter(app()).deleteImage(feed(main).get(0).shortName);
		ShareActivity sheet = share(main, 0).get();
		sheet.findViewById(R.id.btn_share_delete).performClick();
		idle();
		press(sheet, "ShareDelete", R.id.btn_button2);
		await(sheet::isFinishing);
		shadowOf(main).receiveResult(mSheetRequest, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
		idle();
		// The failure is shown on the feed screen, not on the sheet, and the row is kept.
		assertEquals("Photo not found", text(dialog(main, "ReportInfo")));
		assertEquals(1, feed(main).size());
	}

	/** A single tap on the first feed photo opens its details. */
	private static DetailActivity details(MainActivity main) {
		List<Image> images = feed(main);
		// The tap handler is called directly with no view, the first image, a copy of the feed and
		// index 0.
		main.OnSingleTapImageClick(null, images.get(0).authorName, images.get(0), new ArrayList<>(images), 0);
		return Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void promotionPurchaseEndsUnpaidWithThePurchaseError() throws Exception {
		signUp("ann");
		post("Sunset");
		DetailActivity detail = details(openFeed());
		View star = detail.findViewById(R.id.btnStar);
		// The star shows on one's own photo.
		assertEquals(View.VISIBLE, star.getVisibility());
		star.performClick();
		idle();
		// Button2 in BuyPromo goes ahead with the purchase; the test expects the purchase error in
		// a ReportInfo dialog.
		press(detail, "BuyPromo", R.id.btn_button2);
		assertEquals(detail.getString(R.string.error_buy_market), text(dialog(detail, "ReportInfo")));
	}

	/** The filter screen's Next leads to the upload screen with a new photo. */
	private static UploadPhotoActivity uploadScreen() throws Exception {
		return Robolectric.buildActivity(UploadPhotoActivity.class, uploadRequest()).setup().get();
	}

	/** What the filter screen's Next asks for, with a new photo. */
	private static Intent uploadRequest() throws Exception {
		// Class.forName initializes the class, running MainActivity's static initializers before
		// the editor is built.
		Class.forName(MainActivity.class.getName()); // loads the native filters, as the app does
		Intent edit = new Intent().putExtra("path", photo(80, 80, Bitmap.CompressFormat.PNG).getPath());
		ApplyFilterActivity editor = Robolectric.buildActivity(ApplyFilterActivity.class, edit).setup().get();
		// Next is pressed only once the edited image is shown and the ProgressHUD fragment is
		// gone.
		await(() -> ((ImageView) editor.findViewById(R.id.image_view)).getDrawable() != null
				&& editor.getSupportFragmentManager().findFragmentByTag("ProgressHUD") == null);
		editor.findViewById(R.id.btn_next).performClick();
		// The upload screen's intent, including the new photo's path.
		return shadowOf(editor).getNextStartedActivity();
	}

	/** Caption typed, Done pressed: the feed screen the upload screen opens. */
	private static Intent done(UploadPhotoActivity upload, String caption) {
		((EditText) upload.findViewById(R.id.edit_caption_photo)).setText(caption);
		// idle runs what Done posts before the started intent is read.
		upload.findViewById(R.id.btn_done).performClick();
		idle();
		// Null when Done starts nothing, as in the offline tests.
		return shadowOf(upload).getNextStartedActivity();
	}

	/**
	 * Rows still marked isUpload are skipped, so a match means the server-side photo has loaded,
	 * not just the pending row.
	 */
	private static boolean posted(MainActivity main, String caption) {
		for (Image image : feed(main)) {
			if (!image.isUpload && caption.equals(image.title))
				return true;
		}
		return false;
	}

	/** The signed-in start, left for the camera: the feed screen the upload comes back to. */
	private static ActivityController<MainActivity> home() throws Exception {
		// Waits only for the user, not the feed, because these tests start with nothing posted.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> BravaRelApplication.currentUser != null);
		// Paused and stopped as if the camera had taken over, so back can bring this same instance
		// to the front.
		return home.pause().stop();
	}

	/** Done's CLEAR_TOP brings the waiting single-top feed screen back with the upload. */
	private static MainActivity back(ActivityController<MainActivity> home, Intent intent) throws Exception {
		// The intent reaches the existing instance through newIntent, then the screen restarts and
		// resumes.
		MainActivity main = home.newIntent(intent).restart().resume().get();
		// Returns only once the first row is the pending upload, so row(main, 0) is the upload
		// row.
		await(() -> !feed(main).isEmpty() && feed(main).get(0).isUpload);
		return main;
	}

	/** The upload row starts its task half a second after it shows. */
	private static void startUpload() {
		// Moves the main looper clock forward by 500 ms so the row's delayed start runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void postsPhotoWithCaptionLocationAlbumAndCrossPost() throws Exception {
		signUp("ann");
		// Links Facebook for ann before any screen loads the user, so Facebook sharing starts
		// checked.
		new RequestExecuter(app()).sendWithFbToken("fb-device");
		ActivityController<MainActivity> home = home();
		LocationManager gps = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.85);
		here.setLongitude(2.35);
		// Permission, enabled provider and last known fix are all set before the upload screen
		// exists, so the location button finds them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		UploadPhotoActivity upload = uploadScreen();
		upload.findViewById(R.id.btn_location).performClick();
		upload.findViewById(R.id.btn_album).performClick();
		Intent albums = shadowOf(upload).getNextStartedActivity();
		SelectAlbumListActivity select = Robolectric.buildActivity(SelectAlbumListActivity.class, albums).setup().get();
		((EditText) select.findViewById(R.id.etSelectAlbumTitle)).setText(" Trip ");
		select.findViewById(R.id.btnSelectAlbumCreate).performClick();
		// The album screen's result is delivered to the upload screen by hand.
		shadowOf(upload).receiveResult(albums, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("Trip", ((TextView) upload.findViewById(R.id.tvAlbumName)).getText().toString());
		assertTrue(((ToggleButton) upload.findViewById(R.id.btn_share_facebook)).isChecked());
		// Twitter is not linked, so its toggle is hidden.
		assertEquals(View.INVISIBLE, upload.findViewById(R.id.btn_share_twitter).getVisibility());

		Intent feed = done(upload, "Sunset #beach");
		// The pending image that Done sends to the feed carries the location and the share
		// choices.
		Image sent = feed.getParcelableExtra("upload_image");
		assertEquals(48.85, sent.uploadLatitude, 0);
		assertTrue(sent.isShareFacebook);
		assertFalse(sent.isShareTwitter);
		MainActivity main = back(home, feed);
		startUpload();
		await(() -> posted(main, "Sunset #beach"));
		// getFeedImages(0, 1) returns the newest photo, whose full-size URL is fetched.
		try (InputStream in = new URL(new RequestExecuter(app()).getFeedImages(0, 1).get(0).getMaxSizeUrl()).openStream()) {
			assertPhotoColour(BitmapFactory.decodeStream(in));
		}
		ArrayList<Album> mine = new ArrayList<>();
		new RequestExecuter(app()).loadAlbums(Integer.MIN_VALUE, mine);
		// The new album holds the one photo just posted.
		assertEquals("Trip", mine.get(0).title);
		assertEquals(1, mine.get(0).imagesCount);
	}

	@Test
	public void postsATurnedPortraitPhotoWhole() throws Exception {
		signUp("ann");
		ActivityController<MainActivity> home = home();
		// A 48 wide, 64 tall photo with a rotation of 90 replaces the filter screen's photo.
		Intent request = uploadRequest().putExtra("imagePath", photo(48, 64, Bitmap.CompressFormat.PNG).getPath())
				.putExtra("rotation", 90);
		MainActivity main = back(home, done(Robolectric.buildActivity(UploadPhotoActivity.class, request).setup().get(), "Tall"));
		startUpload();
		await(() -> posted(main, "Tall"));
		try (InputStream in = new URL(new RequestExecuter(app()).getFeedImages(0, 1).get(0).getMaxSizeUrl()).openStream()) {
			Bitmap picture = BitmapFactory.decodeStream(in);
			// A quarter turn swaps the sides: 48 by 64 becomes 64 by 48, nothing cropped.
			assertEquals(64, picture.getWidth());
			assertEquals(48, picture.getHeight());
		}
	}

	@Test
	public void retriesFailedUploadAndKeepsItWhenCancelIsDeclined() throws Exception {
		signUp("ann");
		ActivityController<MainActivity> home = home();
		MainActivity main = back(home, done(uploadScreen(), "Second try"));
		// The server is out of reach while the photo goes up.
		mServer.stop();
		startUpload();
		// The status text of the failed row is the upload error string.
		await(() -> main.getString(R.string.error_upload_file).equals(feed(main).get(0).uploadStatus));
		// Kept so that retry and cancel below are clicked on this one row view.
		View upload = row(main, 0);
		assertEquals(main.getString(R.string.error_upload_file), ((TextView) upload.findViewById(R.id.status)).getText().toString());

		// The server is back, its data gone with it: ann signs up again.
		mServer = BackendServer.start(8080);
		signUp("ann");
		// Cancel is tapped before the retried upload gets its turn on the app's task thread.
		CountDownLatch busy = holdTasks();
		upload.findViewById(R.id.btn_reload).performClick();
		upload.findViewById(R.id.btn_cancel_upload).performClick();
		idle();
		assertEquals("Are you sure cancel upload photo?", text(dialog(main, "RequestCancelUpload")));
		// Released before the answer, so the retried upload goes on while the dialog is being
		// answered.
		busy.countDown();
		// Button1 declines the cancel, and the upload is expected to finish.
		press(main, "RequestCancelUpload", R.id.btn_button1);
		await(() -> posted(main, "Second try"));
	}

	@Test
	public void cancelTappedBeforeTheUploadStartsIsDeclined() throws Exception {
		signUp("ann");
		// No startUpload yet: the row's half-second delay has not passed.
		MainActivity main = back(home(), done(uploadScreen(), "Early"));
		// Cancel is tapped within the half second before the row starts its upload task.
		row(main, 0).findViewById(R.id.btn_cancel_upload).performClick();
		idle();
		assertEquals("Are you sure cancel upload photo?", text(dialog(main, "RequestCancelUpload")));
		// Declined; advancing the clock afterwards still starts the upload.
		press(main, "RequestCancelUpload", R.id.btn_button1);
		startUpload();
		await(() -> posted(main, "Early"));
	}

	@Test
	public void uploadWithoutConnectionOffersRetry() throws Exception {
		signUp("ann");
		UploadPhotoActivity upload = uploadScreen();
		ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be restored later.
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		// With no active network, Done starts nothing and shows the dialog instead.
		assertNull(done(upload, "Offline"));
		AlertDialog alert = (AlertDialog) dialog(upload, "uploadAlerDialog").getDialog();
		assertEquals(upload.getString(R.string.connection_error), shadowOf(alert).getMessage().toString());
		// Still offline: Retry asks again.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(shadowOf(upload).getNextStartedActivity());
		// Looked up again, since Retry may have replaced the dialog.
		alert = (AlertDialog) dialog(upload, "uploadAlerDialog").getDialog();
		assertTrue(alert.isShowing());
		shadowOf(network).setActiveNetworkInfo(online);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Once online, Retry sends the caption typed before.
		assertEquals("Offline", ((Image) shadowOf(upload).getNextStartedActivity().getParcelableExtra("upload_image")).uploadCaption);
	}

	@Test
	public void turningTheUploadScreenKeepsWhatWasEnteredAndTheOfflineDialog() throws Exception {
		signUp("ann");
		new RequestExecuter(app()).sendWithFbToken("fb-device");
		// Reloaded so the upload screen sees the Facebook link and starts with its toggle on.
		BravaRelApplication.currentUser = new RequestExecuter(app()).getCurrentUser();
		ActivityController<UploadPhotoActivity> screen = Robolectric.buildActivity(UploadPhotoActivity.class, uploadRequest()).setup();
		// The click turns the toggle off, so the test can check the recreated screen keeps that
		// choice.
		screen.get().findViewById(R.id.btn_share_facebook).performClick(); // Facebook sharing off
		ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		assertNull(done(screen.get(), "Offline"));
		// The device turns while the dialog shows; back online, Retry posts what was entered.
		UploadPhotoActivity upload = screen.recreate().get();
		shadowOf(network).setActiveNetworkInfo(online);
		((AlertDialog) dialog(upload, "uploadAlerDialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Image sent = shadowOf(upload).getNextStartedActivity().getParcelableExtra("upload_image");
		assertEquals("Offline", sent.uploadCaption);
		// Facebook sharing stays off after the turn.
		assertFalse(sent.isShareFacebook);
	}

	private static JSONArray taggings(Image image) throws Exception {
		// The photo's tags as the server returns them, under user_taggings.
		return new JSONObject(new RequestExecuter(app()).taggingGetTags(app(), null, image)).getJSONArray("user_taggings");
	}

	private static UserIdentifyView tagView(IdentifyUserActivity screen) {
		// Child 1 of rlImage is the first tag view; a photo with no tags has only one child.
		return (UserIdentifyView) ((ViewGroup) screen.findViewById(R.id.rlImage)).getChildAt(1);
	}

	private static void touch(View view, int action, int x, int y) {
		// A single event with both times 0 and no modifier keys, with x and y in the view's own
		// coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void tagsFriendInOwnPhotoThenMovesAndRemovesTheTag() throws Exception {
		signUp("bob");
		signUp("ann");
		follow("bob");
		post("Friends");
		MainActivity main = openFeed();
		Image image = feed(main).get(0);
		DetailActivity detail = details(main);
		detail.findViewById(R.id.btnUsers).performClick();
		Intent people = shadowOf(detail).getNextStartedActivity();
		IdentifyUserActivity identify = Robolectric.buildActivity(IdentifyUserActivity.class, people).setup().get();
		idle();
		// A tap on the photo drops an empty tag; its button asks for a friend.
		touch(identify.findViewById(R.id.image_view), MotionEvent.ACTION_UP, 60, 60);
		tagView(identify).findViewById(R.id.userView_button).performClick();
		Intent pick = shadowOf(identify).getNextStartedActivity();
		FriendListActivity friends = Robolectric.buildActivity(FriendListActivity.class, pick).setup().get();
		EditText search = friends.findViewById(R.id.tvSearch);
		search.setText("bo");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView found = friends.findViewById(R.id.listview_users);
		// Right after the search, bob shows as the only result.
		items(found, 1);
		// The next page is asked as the list draws: it is empty, and bob shows once.
		drain();
		// Still one item after the empty next page, so bob is not repeated.
		items(found, 1);
		found.getAdapter().getView(0, null, found).findViewById(R.id.rlUserRow).performClick();
		// Picking a friend closes the list at once.
		assertTrue(friends.isFinishing());
		shadowOf(identify).receiveResult(pick, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
		// Waits for the server to hold one tag; its x1 is kept to compare after the drag.
		await(() -> taggings(image).length() == 1);
		int x1 = taggings(image).getJSONObject(0).getInt("x1");

		// Listed with the friend's name when the screen opens again; dragged elsewhere, then removed.
		IdentifyUserActivity again = Robolectric.buildActivity(IdentifyUserActivity.class, people).setup().get();
		// Two children: the photo and one tag.
		await(() -> ((ViewGroup) again.findViewById(R.id.rlImage)).getChildCount() == 2);
		UserIdentifyView tag = tagView(again);
		assertEquals("bob", ((TextView) tag.findViewById(R.id.userView_button)).getText().toString());
		View border = tag.findViewById(R.id.userView_border);
		// Down at 10,10, move to 40,30, up at 40,30 on the tag's border drags it.
		touch(border, MotionEvent.ACTION_DOWN, 10, 10);
		touch(border, MotionEvent.ACTION_MOVE, 40, 30);
		touch(border, MotionEvent.ACTION_UP, 40, 30);
		// The server's x1 has to follow what the view reports after the drag.
		await(() -> taggings(image).getJSONObject(0).getInt("x1") == tag.getPositionForServerX1());
		// And differ from where the tag was first placed.
		assertTrue(x1 != tag.getPositionForServerX1());
		tag.findViewById(R.id.userView_delete).performClick();
		// Deleting the tag empties the server's list.
		await(() -> taggings(image).length() == 0);
	}

	@Test
	public void peopleScreenStillShowsThePhotoWhenTheDeviceTurns() throws Exception {
		signUp("ann");
		post("Friends");
		DetailActivity detail = details(openFeed());
		detail.findViewById(R.id.btnUsers).performClick();
		ActivityController<IdentifyUserActivity> screen = Robolectric.buildActivity(IdentifyUserActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup();
		// The recreated screen must load the photo again on its own.
		IdentifyUserActivity turned = screen.recreate().get();
		await(() -> ((ImageView) turned.findViewById(R.id.image_view)).getDrawable() != null);
	}

	@Test
	public void peopleScreenShowsThePhotoWhenItsTagsCannotLoad() throws Exception {
		signUp("ann");
		post("Friends");
		DetailActivity detail = details(openFeed());
		detail.findViewById(R.id.btnUsers).performClick();
		Intent people = shadowOf(detail).getNextStartedActivity();
		// The server is out of reach when the screen asks for the photo's tags.
		mServer.stop();
		IdentifyUserActivity identify = Robolectric.buildActivity(IdentifyUserActivity.class, people).setup().get();
		idle();
		drain();
		idle();
		// One child: the photo shows and no tag view is added.
		assertEquals(1, ((ViewGroup) identify.findViewById(R.id.rlImage)).getChildCount());
	}
}
