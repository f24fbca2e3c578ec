/*
 * Covers albums end to end: listing, creating, editing, deleting and paging albums and their
 * photos, and opening another user's albums read-only. Fixtures are built straight through the
 * app's RequestExecuter using upload, album and albums. Screens are then driven with real touch
 * events and clicks, and checked against both what they show and what the server holds. Most
 * helpers poll with await, which idles the main looper between checks, because loading runs on
 * JobTestCase's task thread. Several tests block that thread with holdTasks, so that a screen
 * pauses and resumes, or two deletes overlap, while a request is still queued.
 */
package com.bravarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravarel.JobTestCase;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.albums.AlbumImagesContentFragment;
import com.bravarel.pojo.Album;
import com.bravarel.pojo.Image;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A user's albums, from the Profile tab of MainActivity, and the rules they rest on. */
public class AlbumJobsTest extends JobTestCase {

	@Before
	public void signedOut() {
		// Clearing the static current user makes each test's MainActivity load it again from the
		// server, so openAlbums can wait for it to become non-null.
		BravaRelApplication.currentUser = null;
	}

	private static long upload() throws Exception {
		// Posts a small picture as the signed-in user and returns its server id.
		return postPhoto("photo").getLong("id");
	}

	/** An album of the signed-in user holding the photos. */
	private static void album(String title, Long... photos) throws Exception {
		// The new album's id is read from the reply's album object. Any photos are then added in a
		// single call, in the order given.
		int id = new JSONObject(api().createAlbum(title, -1)).getJSONObject("album").getInt("id");
		if (photos.length > 0)
			api().addImagesToAlbum(id, new ArrayList<>(Arrays.asList(photos)));
	}

	private static ArrayList<Album> albums() {
		// Filled in place with the signed-in user's albums. Tests read get(0) only when one album
		// remains.
		ArrayList<Album> list = new ArrayList<>();
		api().loadAlbums(Integer.MIN_VALUE, list);
		return list;
	}

	/** Signed-in start, the current user loaded, Profile tab, Albums. */
	private static MainActivity openAlbums() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity loads the current user on a task, so the Profile tab is clicked only after
		// it has arrived.
		await(() -> BravaRelApplication.currentUser != null);
		main.findViewById(R.id.btnProfile).performClick();
		idle();
		main.findViewById(R.id.btnAlbums).performClick();
		idle();
		return main;
	}

	/** The view of a fragment of the screen, once it is shown. */
	private static View content(FragmentActivity activity, String tag) throws Exception {
		Fragment[] fragment = new Fragment[1];
		// Polls until the fragment with this tag is attached and has built its view; the
		// one-element array carries it out of the lambda.
		await(() -> (fragment[0] = activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
				&& fragment[0].getView() != null);
		return fragment[0].getView();
	}

	private static ListView albumList(MainActivity main) throws Exception {
		// The albums list is wrapped in a pull-to-refresh view, and rows and touch work on the
		// inner ListView.
		return ((PullToRefreshListView) content(main, MainActivity.FRAGMENT_TAG_ALBUMS_LIST_CONTENT)
				.findViewById(R.id.list)).getRefreshableView();
	}

	/** The album rows' texts once the list shows n of them (row 0 is the pull-to-refresh header). */
	private static String rows(ListView list, int n) throws Exception {
		// Waits for exactly n+1 children: the refresh header plus n rows. When n > 0, the last
		// child must also have a tv_album_info, so a row of another layout there does not pass.
		// With n = 0 only the header is needed. Texts are joined with "; ", so two rows give "Home
		// (0 photos); Trip (2 photos)".
		await(() -> list.getChildCount() == n + 1 && (n == 0 || list.getChildAt(n).findViewById(R.id.tv_album_info) != null));
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= n; i++)
			text.append(i > 1 ? "; " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.tv_album_info)).getText());
		return text.toString();
	}

	/** Touches a list row as a finger does: a tap, or a press held past the long-press time. */
	private static void touch(ListView list, int row, boolean hold) {
		View view = list.getChildAt(row);
		// The touch lands at the row's middle in list coordinates: half the row's width, and its
		// top plus half its height.
		float x = view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Sent through dispatchTouchEvent, so the gesture goes through the list's own touch
		// handling as a finger's would, rather than through performClick.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (hold)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// The up event keeps the down time: a tap is a down and an up with no time between them,
		// and a hold spans the idled time.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * The grid of a screen once it holds n photos and no loading cell: scrolled to its end each
	 * time, as a user looking for more would.
	 */
	private static GridView grid(Activity activity, int id, int n) throws Exception {
		// Each poll looks the grid up afresh and returns false while the screen, the grid or its
		// adapter is not there yet. It then scrolls to the last cell, so a scroll-triggered next
		// page gets requested.
		await(() -> {
			View content = activity.findViewById(id);
			GridView grid = content == null ? null : (GridView) content.findViewById(R.id.grid_view);
			if (grid == null || grid.getAdapter() == null)
				return false;
			grid.setSelection(grid.getAdapter().getCount() - 1);
			// Passes when the adapter has exactly n cells and the last one is not null; a null
			// item would be the loading cell. In the paging test this means both pages are in.
			return grid.getAdapter().getCount() == n && (n == 0 || grid.getAdapter().getItem(n - 1) != null);
		});
		GridView grid = (GridView) activity.findViewById(id).findViewById(R.id.grid_view);
		// Scrolling back to the top makes child index equal adapter position, which tapPhoto
		// relies on.
		grid.setSelection(0);
		idle();
		return grid;
	}

	private static void tapPhoto(GridView grid, int position) {
		grid.getChildAt(position).findViewById(R.id.image_view).performClick();
		idle();
	}

	/**
	 * setup takes the activity through create, start, resume and visible.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String dialogText(FragmentActivity activity, String tag) throws Exception {
		// Dialogs are fragments found by tag, and their header holds the message.
		return ((TextView) content(activity, tag).findViewById(R.id.txt_header)).getText().toString();
	}

	@Test
	public void viewsOwnAlbums() throws Exception {
		signUp("ann");
		album("Trip", upload(), upload());
		album("Home");
		MainActivity main = openAlbums();
		// Rows come newest first: Home, made after Trip, is on top.
		assertEquals("Home (0 photos); Trip (2 photos)", rows(albumList(main), 2));
		// The add button shows on one's own albums, unlike the read-only case further down.
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnAddAlbumButton).getVisibility());
	}

	@Test
	public void createsAlbum() throws Exception {
		signUp("ann");
		MainActivity main = openAlbums();
		// The empty list is awaited first, so the initial load is over before an album is added.
		rows(albumList(main), 0);
		main.findViewById(R.id.btnAddAlbumButton).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		NewAlbumActivity screen = start(NewAlbumActivity.class, request);
		((TextView) screen.findViewById(R.id.edit_title)).setText("Summer");
		screen.findViewById(R.id.btnNextButton).performClick();
		await(screen::isFinishing);
		// The new album screen's result is handed back to MainActivity by hand, because
		// Robolectric does not route it.
		shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("Summer (0 photos)", rows(albumList(main), 1));
		assertEquals("Summer", albums().get(0).title);
	}

	@Test
	public void editsTitleAndCover() throws Exception {
		signUp("ann");
		long first = upload(), second = upload();
		album("Trip", first, second);
		MainActivity main = openAlbums();
		ListView list = albumList(main);
		rows(list, 1);
		// The row's arrow opens the edit form, while a tap on the row opens the album.
		list.getChildAt(1).findViewById(R.id.iv_arrow_right).performClick();
		idle();
		View form = content(main, MainActivity.FRAGMENT_TAG_ALBUM_EDIT_CONTENT);
		form.findViewById(R.id.iv_album_cover).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		ChoosePhotoActivity chooser = start(ChoosePhotoActivity.class, request);
		// The chooser lists the album's photos, and a single tap picks the cover and finishes the
		// chooser straight away.
		tapPhoto(grid(chooser, R.id.incTagContent, 2), 1); // newest added first: the first photo
		assertTrue(chooser.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		((TextView) form.findViewById(R.id.edit_title)).setText("Road trip");
		// btnNextButton saves the form; the list shows the new title right after.
		main.findViewById(R.id.btnNextButton).performClick();
		assertEquals("Road trip (2 photos)", rows(albumList(main), 1));
		Album saved = albums().get(0);
		assertEquals("Road trip", saved.title);
		// The cover is the first upload, which sits at position 1 in the chooser's newest-first
		// grid.
		assertEquals(first, saved.coverImageId);
	}

	@Test
	public void deletesAlbumFromItsRow() throws Exception {
		signUp("ann");
		album("Trip");
		album("Home");
		MainActivity main = openAlbums();
		ListView list = albumList(main);
		rows(list, 2);
		// A hold on row 2 shows its Delete button; the tap on row 1 then has to hide it again
		// without deleting anything.
		touch(list, 2, true);
		// A tap while Delete shows only hides it, as in the inbox and chat lists.
		touch(list, 1, false);
		assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.btn_delete).getVisibility());
		touch(list, 2, true);
		View delete = list.getChildAt(2).findViewById(R.id.btn_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Row 2 is Trip, the older album, so deleting it leaves only Home.
		assertEquals("Home (0 photos)", rows(list, 1));
		assertEquals("Home", albums().get(0).title);
		assertEquals(1, albums().size());
	}

	/** Opens the only album of the list by a tap on its row. */
	private static GridView openAlbum(MainActivity main, int photos) throws Exception {
		ListView list = albumList(main);
		rows(list, 1);
		touch(list, 1, false);
		// The album's grid appears in the main content area once it holds the given number of
		// photos.
		return grid(main, R.id.incContent, photos);
	}

	@Test
	public void viewsAlbumPhotos() throws Exception {
		signUp("ann");
		long photo = upload();
		upload();
		// Only the first upload goes into the album, so the grid has one cell and a tap on it must
		// open that photo.
		album("Trip", photo);
		MainActivity main = openAlbums();
		GridView grid = openAlbum(main, 1);
		tapPhoto(grid, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(photo, ((Image) detail.getParcelableExtra("image")).id);
		assertEquals(211, detail.getIntExtra("action", 0));
	}

	@Test
	public void addsPhotosNotYetInTheAlbum() throws Exception {
		signUp("ann");
		// Three uploads with one already in the album, so the chooser offers the other two newest
		// first: the third upload at 0 and other at 1.
		long inAlbum = upload(), other = upload();
		upload();
		album("Trip", inAlbum);
		MainActivity main = openAlbums();
		openAlbum(main, 1);
		main.findViewById(R.id.btnNextButton).performClick(); // Edit
		idle();
		main.findViewById(R.id.btnAddImagesButton).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		ChoosePhotoActivity chooser = start(ChoosePhotoActivity.class, request);
		GridView candidates = grid(chooser, R.id.incTagContent, 2);
		// Select stays disabled until a photo is picked.
		assertFalse(chooser.findViewById(R.id.btnSelectChoose).isEnabled());
		tapPhoto(candidates, 1);
		chooser.findViewById(R.id.btnSelectChoose).performClick();
		assertTrue(chooser.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// After the result comes back, the album's grid holds two photos.
		grid(main, R.id.incContent, 2);
		ArrayList<Image> photos = new ArrayList<>();
		api().loadImagesAlbum(albums().get(0).albumId, 0, 10, photos);
		// The server lists the album's photos newest added first, so the photo just added comes
		// before the earlier one.
		assertEquals(other, photos.get(0).id);
		assertEquals(inAlbum, photos.get(1).id);
	}

	@Test
	public void choosePhotosShowAfterLeavingWhileTheyLoad() throws Exception {
		signUp("ann");
		upload();
		album("Trip");
		// The latch blocks the single task thread, so the chooser's first page request waits
		// behind it.
		CountDownLatch busy = holdTasks(); // an earlier task holds the queue, so the first page is still on its way
		ActivityController<ChoosePhotoActivity> chooser = Robolectric.buildActivity(ChoosePhotoActivity.class,
				new Intent().putExtra("album", albums().get(0))).setup();
		// The queue is released while the chooser is paused; once it resumes, the grid must still
		// fill with the one photo on offer.
		pauseWhile(chooser, busy); // another app comes to the front, and back
		grid(chooser.get(), R.id.incTagContent, 1);
	}

	@Test
	public void choosePhotosOpenedOfflineLeaveNoLoadingRow() throws Exception {
		signUp("ann");
		upload();
		album("Trip");
		// With no active network, the chooser has to end with an empty grid and no loading cell
		// left behind.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		ChoosePhotoActivity chooser = Robolectric.buildActivity(ChoosePhotoActivity.class,
				new Intent().putExtra("album", albums().get(0))).setup().get();
		grid(chooser, R.id.incTagContent, 0);
	}

	@Test
	public void removesSelectedPhotos() throws Exception {
		signUp("ann");
		album("Trip", upload(), upload());
		MainActivity main = openAlbums();
		GridView grid = openAlbum(main, 2);
		main.findViewById(R.id.btnNextButton).performClick(); // Edit
		idle();
		// Remove is enabled only once a photo is selected.
		assertFalse(main.findViewById(R.id.btnRemoveImagesButton).isEnabled());
		tapPhoto(grid, 0);
		assertTrue(main.findViewById(R.id.btnRemoveImagesButton).isEnabled());
		main.findViewById(R.id.btnRemoveImagesButton).performClick();
		idle();
		assertEquals("Are you sure you want to remove selected images?", dialogText(main, "RemoveImages"));
		// btn_button2 of the RemoveImages dialog confirms, after which the grid drops to one
		// photo.
		content(main, "RemoveImages").findViewById(R.id.btn_button2).performClick();
		grid(main, R.id.incContent, 1);
		assertEquals(1, albums().get(0).imagesCount);
	}

	@Test
	public void emptyTitleIsRefusedOnNewAndEditedAlbums() throws Exception {
		signUp("ann");
		album("Trip");
		MainActivity main = openAlbums();
		ListView list = albumList(main);
		rows(list, 1);
		main.findViewById(R.id.btnAddAlbumButton).performClick();
		NewAlbumActivity screen = start(NewAlbumActivity.class, shadowOf(main).getNextStartedActivity());
		screen.findViewById(R.id.btnNextButton).performClick();
		// An empty title is refused on the screen itself, before any request is sent.
		assertEquals("Title is required", dialogText(screen, "errorDialog"));
		content(screen, "errorDialog").findViewById(R.id.btn_button1).performClick();
		// Spaces pass the screen's check; the server refuses them.
		((TextView) screen.findViewById(R.id.edit_title)).setText("  ");
		screen.findViewById(R.id.btnNextButton).performClick();
		// The server's refusal comes back from a task, so the dialog is polled for.
		await(() -> screen.getSupportFragmentManager().findFragmentByTag("errorDialog") != null);
		assertEquals("Album title can't be blank", dialogText(screen, "errorDialog"));
		assertFalse(screen.isFinishing());

		// Clearing the title of the existing album is refused in the same way, and the server
		// still holds Trip.
		list.getChildAt(1).findViewById(R.id.iv_arrow_right).performClick();
		((TextView) content(main, MainActivity.FRAGMENT_TAG_ALBUM_EDIT_CONTENT).findViewById(R.id.edit_title)).setText("");
		main.findViewById(R.id.btnNextButton).performClick();
		assertEquals("Title is required", dialogText(main, "errorDialog"));
		assertEquals(1, albums().size());
		assertEquals("Trip", albums().get(0).title);
	}

	@Test
	public void albumPhotosLoadByPagesUntilAShortPage() throws Exception {
		signUp("ann");
		// One more photo than a page holds, so a second, one-photo request is needed and ends the
		// paging.
		Long[] photos = new Long[AlbumImagesContentFragment.MAX_REQUEST + 1];
		for (int i = 0; i < photos.length; i++)
			photos[i] = upload();
		album("Trip", photos);
		MainActivity main = openAlbums();
		// A full page of 36, then a short one of 1 that ends the paging.
		GridView grid = openAlbum(main, photos.length);
		HashSet<Long> shown = new HashSet<>();
		// The set of shown ids must equal the set of uploads. Since the grid already held exactly
		// 37 cells, this also rules out duplicates and gaps across the pages.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			shown.add(((Image) grid.getAdapter().getItem(i)).id);
		assertEquals(new HashSet<>(Arrays.asList(photos)), shown);
	}

	@Test
	public void othersAlbumsOpenFromTheirProfileReadOnly() throws Exception {
		signUp("bob");
		// The first user makes the album; the second signUp switches the app to a new user.
		album("Trip", upload());
		signUp("ann");
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> BravaRelApplication.currentUser != null);
		// The other user's profile is opened by name, and its albums link is polled for while the
		// profile loads.
		ProfileActivity profile = start(ProfileActivity.class, new Intent().putExtra("name", "bob"));
		await(() -> profile.findViewById(R.id.albums_layout) != null);
		profile.findViewById(R.id.albums_layout).performClick();
		AlbumListActivity screen = start(AlbumListActivity.class, shadowOf(profile).getNextStartedActivity());
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.list)).getRefreshableView();
		assertEquals("Trip (1 photos)", rows(list, 1));
		// Read-only: the other user's list has no add button, and its rows have no edit arrow.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnAddAlbumButton).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.iv_arrow_right).getVisibility());
		touch(list, 1, false);
		AlbumImagesActivity album = start(AlbumImagesActivity.class, shadowOf(screen).getNextStartedActivity());
		grid(album, R.id.incAlbumContent, 1);
		// The album's photo screen has no Edit button either.
		assertEquals(View.INVISIBLE, album.findViewById(R.id.btnNextButton).getVisibility());
	}

	@Test
	public void albumPhotosStillLoadWhenTheScreenPausesWhileLoading() throws Exception {
		signUp("ann");
		album("Trip", upload());
		// The first page request waits in the held queue. The screen pauses, the request runs to
		// completion under drain, and only then does the screen resume, so the result reaches the
		// screen after it was paused.
		CountDownLatch hold = holdTasks();
		ActivityController<AlbumImagesActivity> screen = Robolectric
				.buildActivity(AlbumImagesActivity.class, new Intent().putExtra("album", albums().get(0))).setup();
		idle();
		screen.pause();
		hold.countDown();
		drain();
		screen.resume();
		grid(screen.get(), R.id.incAlbumContent, 1);
	}

	@Test
	public void twoFailedDeletesShowTwoErrorsThatEachClose() throws Exception {
		signUp("ann");
		album("Trip");
		album("Home");
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> BravaRelApplication.currentUser != null);
		AlbumListActivity screen = start(AlbumListActivity.class, new Intent().putExtra("user", BravaRelApplication.currentUser));
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.list)).getRefreshableView();
		rows(list, 2);
		// Both albums are deleted elsewhere, so the two deletes asked for here fail.
		for (Album album : albums())
			api().removeAlbum(album.albumId);
		// Holding the queue makes both deletes wait, so the second is asked for before the first
		// fails.
		CountDownLatch hold = holdTasks();
		touch(list, 2, true);
		list.getChildAt(2).findViewById(R.id.btn_delete).performClick();
		touch(list, 1, true);
		list.getChildAt(1).findViewById(R.id.btn_delete).performClick();
		hold.countDown();
		// Two errorDialog fragments must be shown at once, neither replacing the other.
		await(() -> screen.getSupportFragmentManager().getFragments().stream()
				.filter(f -> "errorDialog".equals(f.getTag())).count() == 2);
		// Each close removes one dialog; the lookup finds the remaining one on the second round,
		// and none is left after.
		for (int i = 0; i < 2; i++) {
			assertEquals("Album not found", dialogText(screen, "errorDialog"));
			content(screen, "errorDialog").findViewById(R.id.btn_button1).performClick();
			idle();
		}
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("errorDialog"));
	}
}
