/*
 * Robolectric tests that walk MainActivity's profile menu out to the help web screen, the feedback
 * mail and the site link, take a photo shared in through ACTION_SEND on through the editor to the
 * filter screen, and check the first-run welcome overlay. Each later screen is built from the
 * exact intent the earlier one started, read back through the activity shadow. Tests start from
 * signUp or from no user at all, which decides whether a share is accepted and whether the overlay
 * shows.
 */
package com.bravarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravarel.app.R;
import com.bravarel.fragment.WelcomePopup;
import com.bravarel.JobTestCase;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Help, feedback and the web site from the profile menu, a photo shared into the app and the
 * first-run welcome overlay, driven through MainActivity's own screens.
 */
public class HelpAndShareJobsTest extends JobTestCase {

	/** Signed-in start, Profile tab from the footer: the menu that holds Help, Feedback and the site. */
	private static MainActivity openProfileMenu() throws Exception {
		signUp("sharer");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnProfile).performClick();
		idle();
		// The queue is emptied here so that the next getNextStartedActivity in a test returns the
		// intent started by its own button, not one left over from setup or from switching tabs.
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	@Test
	public void helpPagesOpenInTheWebScreen() throws Exception {
		MainActivity main = openProfileMenu();
		main.findViewById(R.id.btnHelp).performClick();
		Intent help = shadowOf(main).getNextStartedActivity();
		// Building the help screen from the captured intent passes on any extras MainActivity put
		// in it, as a real launch would.
		ProfileHelp helpScreen = Robolectric.buildActivity(ProfileHelp.class, help).setup().get();
		helpScreen.findViewById(R.id.btnFAQ).performClick();
		Intent page = shadowOf(helpScreen).getNextStartedActivity();
		OpenURLActivity web = Robolectric.buildActivity(OpenURLActivity.class, page).setup().get();
		// No page is fetched under Robolectric, so the WebView shadow's last requested URL is what
		// gets checked.
		assertEquals("http://m.sample-photos.example/faq",
				shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		web.findViewById(R.id.btn_back).performClick();
		// The back button ends the web screen instead of going back inside the page.
		assertTrue(web.isFinishing());
	}

	@Test
	public void sendFeedbackOpensAnEmailToTheTeam() throws Exception {
		MainActivity main = openProfileMenu();
		main.findViewById(R.id.btnSendFeedback).performClick();
		// The started intent carries the mail intent nested in EXTRA_INTENT, as a chooser intent
		// does, so the address and text are read from the inner one.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("mailto:contact@site.example"), mail.getData());
		assertEquals("Android app feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the end of the body is fixed here: it must close with the app name and version.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("BravaRel 1.0"));
	}

	@Test
	public void webSiteOpensInTheBrowser() throws Exception {
		MainActivity main = openProfileMenu();
		main.findViewById(R.id.btnGoBravaRel).performClick();
		Intent site = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("http://www.site.example"), site.getData());
	}

	/**
	 * The bytes are always a 60x40 JPEG whatever the file name, so a ".gif" name tests the
	 * extension check alone, not the content.
	 */
	private static Intent share(String name) throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		photo(60, 40, Bitmap.CompressFormat.JPEG).renameTo(photo);
		return new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
	}

	@Test
	public void sharedPhotoGoesThroughTheEditorOnToFilters() throws Exception {
		signUp("sharer");
		// The share intent is MainActivity's own launch intent, as when another app sends to it.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, share("shared.jpg")).setup();
		Intent edit = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
		// The feed is paused while the editor runs so that the later resume plays the return to
		// the feed.
		main.pause();
		PhotoEditActivity editor = Robolectric.buildActivity(PhotoEditActivity.class, edit).setup().get();
		editor.findViewById(R.id.btnChoose).performClick();
		// The filter screen is waited for, not read straight off the queue.
		Intent filters = awaitStarted(editor);
		assertEquals(ApplyFilterActivity.class.getName(), filters.getComponent().getClassName());
		// The filter screen receives a file path, and the decoded picture must still hold the test
		// photo's colour.
		assertPhotoColour(BitmapFactory.decodeFile(filters.getStringExtra("path")));
		// Back on the feed, the share is done: the editor does not open again.
		main.resume();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void shareIsTakenOnlyForSignedInUsersAndPictureFiles() throws Exception {
		// No user has signed up yet, so this start is a guest's and the share starts nothing.
		MainActivity guest = Robolectric.buildActivity(MainActivity.class, share("guest.jpg")).setup().get();
		assertNull(shadowOf(guest).getNextStartedActivity());
		signUp("sharer");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, share("clip.gif")).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
		// The signed-in user is refused the ".gif" file by name, and the toast lists the allowed
		// extensions.
		assertEquals("Files are available to a choice: .jpg, .jpeg, .png", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void welcomeOverlayShowsOnFirstRunUntilTapped() {
		// With preferences untouched this is a first run, and the overlay sits in the incContent
		// container.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WelcomePopup popup = (WelcomePopup) main.getSupportFragmentManager().findFragmentById(R.id.incContent);
		assertNotNull(popup);
		// support-v4 19 wraps a fragment's view in a frame: the tap lands on the overlay inside it.
		((ViewGroup) popup.getView()).getChildAt(0).performClick();
		idle();
		assertFalse(popup.isAdded());
		// The default of true is used when the key is absent, so false proves the tap wrote the
		// flag.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(WelcomePopup.IS_FIRST_RUN, true));
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A second start reads the stored flag and leaves the overlay out.
		assertFalse(again.getSupportFragmentManager().findFragmentById(R.id.incContent) instanceof WelcomePopup);
	}
}
