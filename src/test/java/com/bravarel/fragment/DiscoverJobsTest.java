package com.bravarel.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.bravarel.JobTestCase;
import com.bravarel.activity.DetailActivity;
import com.bravarel.activity.MainActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.tag.TagContentFragment;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.User;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Discover photos, users and tags, photos with a tag, search photos and users. */
public class DiscoverJobsTest extends JobTestCase {

	/** ann posts two #sun photos and bob likes the second; then the user opens the tab (0: the feed). */
	private static MainActivity start(int tab, String user) throws Exception {
		signUp("ann");
		postPhoto("sea #sun");
		String liked = postPhoto("sky #sun #blue").getString("url");
		signUp("bob");
		api().likeImage(liked);
		api().loginWithXAuth(user, "secret1");
		return open(tab);
	}

	/** The signed-in user's start, on the tab (0: the feed). */
	private static MainActivity open(int tab) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity starts Discover on Photos; the tab stands for the one the user last chose.
		DiscoverFragment.buttonState = tab;
		await(() -> BravaRelApplication.currentUser != null);
		main.findViewById(tab == 0 ? R.id.btnFeed : R.id.btnDiscover).performClick();
		idle();
		return main;
	}

	/**
	 * Taps a tag and draws the tag screen before the server answers, as a device does: the app's
	 * background queue, which runs one task at a time, is held until the screen is laid out.
	 */
	private static AdapterView<?> openTag(MainActivity main, Runnable tap) throws Exception {
		CountDownLatch drawn = holdTasks();
		tap.run();
		idle();
		layout(main.getWindow().getDecorView());
		drawn.countDown();
		return list(main, R.id.list);
	}

	private static void search(MainActivity main, String query) {
		EditText field = main.findViewById(R.id.tvSearch);
		field.setText(query);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void popularPhotosOpenInDetail() throws Exception {
		MainActivity main = start(DiscoverFragment.STATE_PHOTOS, "bob");
		AdapterView<?> grid = list(main, R.id.grid_view);
		assertEquals("sky #sun #blue", ((Image) items(grid, 2).get(0)).title);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_view).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(206, detail.getIntExtra("action", 0));
	}

	@Test
	public void trendingUserIsFollowedAndOpened() throws Exception {
		MainActivity main = start(DiscoverFragment.STATE_USERS, "bob");
		AdapterView<?> users = list(main, R.id.listview_users);
		User ann = (User) items(users, 1).get(0);
		assertEquals("ann", ann.username);
		users.getAdapter().getView(0, null, users).findViewById(R.id.btn_change_status).performClick();
		await(() -> BravaRelApplication.currentUser.followingIds.contains(ann.userId));
		users.getAdapter().getView(0, null, users).findViewById(R.id.liker_thumb).performClick();
		idle();
		assertEquals(MainActivity.DETAILS_USER_PROFILE, (int) main.getState().state);
		assertEquals("ann", main.getState().intent.getStringExtra("name"));
	}

	@Test
	public void trendingTagOpensItsPhotos() throws Exception {
		MainActivity main = start(DiscoverFragment.STATE_TAGS, "bob");
		ViewGroup tags = main.findViewById(R.id.tags_layout);
		await(() -> tags.getChildCount() == 2);
		TextView sun = tags.getChildAt(0).findViewById(R.id.tvName);
		assertEquals("sun", sun.getText().toString());
		assertEquals("2", ((TextView) tags.getChildAt(0).findViewById(R.id.tvCount)).getText().toString());
		AdapterView<?> grid = openTag(main, sun::performClick);
		assertEquals(MainActivity.TAGS, (int) main.getState().state);
		items(grid, 2);
		assertEquals("2 photos", ((TextView) main.findViewById(R.id.tag_count)).getText().toString());
		await(() -> grid.getAdapter().getCount() == 2); // paging ends at the tag's count
	}

	@Test
	public void tagPhotosShowOnceWhenTheInfoComesBeforeTheGridDraws() throws Exception {
		signUp("ann");
		for (int i = 0; i <= TagContentFragment.MAX_REQUEST; i++)
			postPhoto("sea #sun");
		MainActivity main = open(DiscoverFragment.STATE_TAGS);
		ViewGroup tags = main.findViewById(R.id.tags_layout);
		await(() -> tags.getChildCount() == 1);
		tags.getChildAt(0).findViewById(R.id.tvName).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		// The tag's info arrives, and the grid draws and asks for a page before the app handles the info.
		drain();
		layout(main.getWindow().getDecorView());
		// Each of the 21 photos once: a page of 20, then the next from offset 20.
		items(list(main, R.id.list), 21);
	}

	@Test
	public void tagPhotosLoadWhenTheScreenPausesBeforeTheTagInfo() throws Exception {
		signUp("ann");
		postPhoto("sea #sun");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		DiscoverFragment.buttonState = DiscoverFragment.STATE_TAGS;
		MainActivity main = screen.get();
		await(() -> BravaRelApplication.currentUser != null);
		main.findViewById(R.id.btnDiscover).performClick();
		idle();
		ViewGroup tags = main.findViewById(R.id.tags_layout);
		await(() -> tags.getChildCount() == 1);
		// The device locks while the tag's info waits its turn on the app's task thread.
		CountDownLatch locked = holdTasks();
		tags.getChildAt(0).findViewById(R.id.tvName).performClick();
		idle();
		pauseWhile(screen, locked);
		items(list(main, R.id.list), 1);
	}

	@Test
	public void tagInCaptionOpensTaggedPhotos() throws Exception {
		MainActivity main = start(0, "ann");
		AdapterView<?> feed = list(main, R.id.list);
		items(feed, 2);
		// Row 1, after the pull-to-refresh header: the newest photo, "sky #sun #blue".
		TextView status = feed.getAdapter().getView(1, null, feed).findViewById(R.id.status_view);
		Spanned text = (Spanned) status.getText();
		ClickableSpan tag = text.getSpans(0, text.length(), ClickableSpan.class)[0];
		tag.updateDrawState(status.getPaint()); // as drawing the row does before a tap
		AdapterView<?> grid = openTag(main, () -> tag.onClick(status));
		assertEquals(MainActivity.TAGS, (int) main.getState().state);
		items(grid, 2);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_view).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(209, detail.getIntExtra("action", 0));
		assertEquals("sun", detail.getStringExtra("querry"));
	}

	@Test
	public void searchPhotosFromDiscoverIgnoresEmptyQuery() throws Exception {
		MainActivity main = start(DiscoverFragment.STATE_PHOTOS, "bob");
		main.findViewById(R.id.btnSearch).performClick();
		idle();
		assertEquals(MainActivity.PROFILE_SEARCH_PHOTOS, (int) main.getState().state);
		search(main, "sky");
		AdapterView<?> grid = list(main, R.id.grid_view);
		assertEquals("sky #sun #blue", ((Image) items(grid, 1).get(0)).title);
		search(main, "");
		idle();
		assertEquals("sky #sun #blue", ((Image) grid.getAdapter().getItem(0)).title);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_view).performClick();
		assertEquals(210, shadowOf(main).getNextStartedActivity().getIntExtra("action", 0));
	}

	@Test
	public void searchUsersFromDiscoverIgnoresEmptyQuery() throws Exception {
		MainActivity main = start(DiscoverFragment.STATE_USERS, "bob");
		main.findViewById(R.id.btnSearch).performClick();
		idle();
		assertEquals(MainActivity.PROFILE_SEARCH_USERS, (int) main.getState().state);
		search(main, "AN");
		AdapterView<?> users = list(main, R.id.listview_users);
		assertEquals("ann", ((User) items(users, 1).get(0)).username);
		search(main, "");
		idle();
		assertEquals("ann", ((User) users.getAdapter().getItem(0)).username);
	}

	@Test
	public void newUserSearchShowsNoneOfTheEarlierOnesResults() throws Exception {
		MainActivity main = start(DiscoverFragment.STATE_USERS, "bob");
		main.findViewById(R.id.btnSearch).performClick();
		idle();
		AdapterView<?> users = list(main, R.id.listview_users);
		// The first search's page still waits its turn on the app's task thread when the second is made.
		CountDownLatch busy = holdTasks();
		search(main, "an");
		layout(users);
		search(main, "bo");
		layout(users);
		busy.countDown();
		assertEquals("bob", ((User) items(users, 1).get(0)).username);
	}
}
