/*
 * Exercises the feed, detail pager, likes, likers and comments through the app's screens. Photos,
 * likes, follows and comments are set up by direct API calls before MainActivity is built. Each
 * test then opens the feed with openFeed, which waits until the list holds the expected photo
 * rows. Further screens are started from the intents the app recorded, copied through a Parcel as
 * the system would. Gestures are built as timed touch events, and frame and tap advance the main
 * looper so rows rebind before assertions; rows gives the photo row count without the header and
 * loading rows.
 */
package com.bravarel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravarel.JobTestCase;
import com.bravarel.activity.CommentsActivity;
import com.bravarel.activity.DetailActivity;
import com.bravarel.activity.LikersActivity;
import com.bravarel.activity.MainActivity;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.pojo.Image;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The feed, photo details, likes, likers and comments, driven through the app's own screens.
 */
public class FeedJobsTest extends JobTestCase {

	/** Posts photos of the signed-in user through the app's upload call; gives the last one's short name. */
	private static String post(int count) throws Exception {
		// One blank 8 by 8 PNG is reused for every upload, titled photo 1 up to photo count, so
		// the last one is the newest; with count 0 reply stays null and the JSONObject constructor
		// throws.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		String reply = null;
		for (int i = 1; i <= count; i++)
			reply = api().sendImageUpload(png, "photo " + i, null, null, false, false, false, 0, 0, null, -1);
		return new JSONObject(reply).getJSONObject("image").getString("url");
	}

	/** Starts a screen with the intent the app sent, marshalled as the system does. */
	private static <T extends Activity> T start(Class<T> screen, Intent sent) {
		Parcel parcel = Parcel.obtain();
		// Writing and reading back through a Parcel gives the screen copies of its extras, so it
		// cannot share list or image objects with its caller.
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Without the test's class loader, the app's Parcelable and Serializable extras could not
		// be read back.
		intent.setExtrasClassLoader(FeedJobsTest.class.getClassLoader());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static ListView list(Activity screen) {
		// The pull-to-refresh wrapper holds the real ListView, whose adapter includes the header
		// row.
		return ((PullToRefreshListView) screen.findViewById(R.id.list)).getRefreshableView();
	}

	/** The rows a list holds, its header row and loading row left out. */
	private static int rows(ListView list) {
		int count = list.getAdapter().getCount();
		// One is taken for the header at position 0, and one more when the last item is null, the
		// loading row. For example, 22 entries ending in null give 20 rows, and 21 entries ending
		// in a photo also give 20.
		return count - 1 - (list.getAdapter().getItem(count - 1) == null ? 1 : 0);
	}

	private static MainActivity openFeed(int photos) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting for an exact count also checks the page size: with 21 photos posted, 20 rows are
		// awaited.
		await(() -> rows(list(main)) == photos);
		return main;
	}

	private static void touch(View view, long time, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	/** A finger drags across the view from (x0, y0) to (x1, y1). */
	private static void drag(View view, float x0, float y0, float x1, float y1) {
		// Ten moves 10 ms apart trace the path. From y 5 to 600 they land at 64.5, 124 and so on
		// up to 600, and the up comes at 110 ms.
		long t = SystemClock.uptimeMillis();
		touch(view, t, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++)
			touch(view, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		touch(view, t + 110, MotionEvent.ACTION_UP, x1, y1);
		idle();
	}

	/** One tap, or two in quick succession. */
	private static void tap(View view, int taps) {
		// Presses last 10 ms and start 100 ms apart, so two taps fall inside the platform's
		// double-tap timeout. The looper then runs 400 ms ahead, past that timeout, so the pending
		// single-tap or double-tap handling fires.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < taps; i++) {
			touch(view, t + i * 100, MotionEvent.ACTION_DOWN, 10, 10);
			touch(view, t + i * 100 + 10, MotionEvent.ACTION_UP, 10, 10);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Lets the screen lay out and draw a frame. */
	private static void frame() {
		// Advances the main looper by 20 ms so a pending layout pass runs and rows rebind.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The user scrolls the list to its end, where the pending row asks for the next page. */
	private static void scrollToEnd(ListView list) {
		// count - 2 is the last photo row, just above the loading row; a scroll of the list's
		// height then brings the loading row into view.
		list.setSelection(list.getAdapter().getCount() - 2);
		frame();
		list.scrollListBy(list.getHeight());
		idle();
	}

	/** Taps the feed's first photo; the detail screen it opens. */
	private static DetailActivity openDetail(MainActivity main) throws Exception {
		// The first image_view in the list is the first photo row, the newest photo.
		tap(list(main).findViewById(R.id.image_view), 1);
		return start(DetailActivity.class, awaitStarted(main));
	}

	/** The view of the page the detail screen shows. */
	private static View page(DetailActivity detail) {
		ViewPager pager = detail.findViewById(R.id.detailViewPager);
		// instantiateItem for the current position returns the fragment the pager already holds,
		// so its view is the page on screen.
		return ((DetailsFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The resource the drawable was made from. */
	private static int res(Drawable drawable) {
		// Robolectric records the resource a drawable was made from, which tells the like and
		// liked icons apart.
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void feedPagesByTwentyAndPullRefreshes() throws Exception {
		signUp("ann");
		// With 21 photos, the first page shows 20 and the oldest waits for paging.
		post(21);
		MainActivity main = openFeed(20);
		ListView list = list(main);
		String newest = post(1);
		// A photo posted after the feed opened shows only after a pull, a drag down from near the
		// top of the list.
		drag(main.findViewById(R.id.list), 10, 5, 10, 600);
		// After the refresh the list is back to one page of 20, with the new photo at position 1
		// below the header.
		await(() -> rows(list) == 20 && newest.equals(((Image) list.getAdapter().getItem(1)).shortName));
		scrollToEnd(list);
		// The next page from offset 20 holds the 2 remaining photos, making 22.
		await(() -> rows(list) == 22);
		// The next page is empty: paging ends and the loading row goes.
		scrollToEnd(list);
		// The last child is the loading row, which goes GONE once a page comes back empty.
		await(() -> list.getChildAt(list.getChildCount() - 1).getVisibility() == View.GONE);
	}

	@Test
	public void feedPagingStopsAt140Photos() throws Exception {
		signUp("ann");
		// 141 photos is one more than the cap, so the oldest photo never shows.
		post(141);
		ListView list = list(openFeed(20));
		// Each scroll adds a page of 20: 40, 60 and so on up to 140.
		for (int i = 40; i <= 140; i += 20) {
			int photos = i;
			scrollToEnd(list);
			await(() -> rows(list) == photos);
		}
		scrollToEnd(list);
		// One scroll past 140 must add nothing; a late page would raise the count above 140 in the
		// check below.
		drain();
		idle();
		assertEquals(140, rows(list));
	}

	@Test
	public void detailsSwipeLoadsTheNextPage() throws Exception {
		signUp("ann");
		post(21);
		DetailActivity detail = openDetail(openFeed(20));
		// The first page shown is photo 21, the newest.
		await(() -> "photo 21".equals(text(page(detail), R.id.title_view)));
		ViewPager pager = detail.findViewById(R.id.detailViewPager);
		// Item 18 is the 19th photo, and a leftward drag moves to item 19, the last loaded. After
		// that swipe the pager grows to 21.
		pager.setCurrentItem(18, false);
		drag(pager, pager.getWidth() - 5, 100, -50, 100);
		await(() -> pager.getAdapter().getCount() == 21);
		// A second swipe reaches item 20, the oldest photo, photo 1.
		drag(pager, pager.getWidth() - 5, 100, -50, 100);
		await(() -> "photo 1".equals(text(page(detail), R.id.title_view)));
	}

	@Test
	public void secondDetailScreenLeavesTheFirstItsPhotos() throws Exception {
		signUp("ann");
		post(2);
		DetailActivity first = openDetail(openFeed(2));
		// The list extra is Serializable; the second screen gets its own one-photo list, built
		// from a copy of part of it.
		ArrayList<Image> photos = (ArrayList<Image>) first.getIntent().getSerializableExtra("list");
		// Another detail screen opens on one of the photos while the first waits behind it.
		start(DetailActivity.class, new Intent().putExtra("image", photos.get(1)).putExtra("list", new ArrayList<>(photos.subList(1, 2))));
		// The first screen still has both photos, and after back it returns both in its result's
		// list extra.
		assertEquals(2, ((ViewPager) first.findViewById(R.id.detailViewPager)).getAdapter().getCount());
		first.onBackPressed();
		assertEquals(2, ((ArrayList<?>) shadowOf(first).getResultIntent().getSerializableExtra("list")).size());
	}

	@Test
	public void likeAndUnlikeInTheFeed() throws Exception {
		signUp("ann");
		String photo = post(1);
		ListView list = list(openFeed(1));
		ImageView icon = list.findViewById(R.id.likes_icon_top_view);
		icon.performClick();
		// The progress bar shows right on the tap, before the server answers.
		assertEquals(View.VISIBLE, list.findViewById(R.id.like_top_progress_bar).getVisibility());
		await(() -> liked(list, true, "1"));
		list.findViewById(R.id.likes_icon_top_view).performClick();
		await(() -> liked(list, false, "0"));
		// A double tap on the unliked photo likes it and shows the popup heart.
		tap(list.findViewById(R.id.image_view), 2);
		assertEquals(View.VISIBLE, list.findViewById(R.id.like_popup_view).getVisibility());
		await(() -> liked(list, true, "1"));
		// A double tap on a liked photo leaves the like as it is.
		tap(list.findViewById(R.id.image_view), 2);
		drain();
		idle();
		assertTrue(liked(list, true, "1"));
		// The server still counts one like, so the second double tap sent no unlike.
		assertEquals("1", new JSONObject(api().loadPhotoInfo(photo)).getJSONObject("image").getString("likes_count"));
	}

	/** The feed's first row shows the like state and count, after the list has drawn its rows again. */
	private static boolean liked(ListView list, boolean liked, String count) {
		// The count must match in both the top overlay and the row's own likes_count view.
		frame();
		ImageView icon = list.findViewById(R.id.likes_icon_top_view);
		return icon.getVisibility() == View.VISIBLE && res(icon.getDrawable()) == (liked ? R.drawable.feed_liked : R.drawable.feed_like)
				&& count.equals(text(list, R.id.likes_count_top_view)) && count.equals(text(list, R.id.likes_count));
	}

	@Test
	public void likeButtonOnTheDetailScreen() throws Exception {
		signUp("ann");
		post(1);
		MainActivity main = openFeed(1);
		DetailActivity detail = openDetail(main);
		await(() -> page(detail).findViewById(R.id.btnLike) != null);
		page(detail).findViewById(R.id.btnLike).performClick();
		// The like button's background turns to icon_liked once the server answers; ann, the only
		// liker, is named below it.
		await(() -> res(page(detail).findViewById(R.id.btnLike).getBackground()) == R.drawable.icon_liked);
		assertEquals("1", text(page(detail), R.id.likes_count_top_view));
		assertEquals("ann", text(page(detail), R.id.likes_names));
		assertEquals("See 1 like", text(page(detail), R.id.likes_all));
		page(detail).findViewById(R.id.btnLike).performClick();
		await(() -> res(page(detail).findViewById(R.id.btnLike).getBackground()) == R.drawable.icon_like);
		assertEquals("0", text(page(detail), R.id.likes_count_top_view));
		assertEquals(View.GONE, page(detail).findViewById(R.id.likes_names).getVisibility());
		// Liked again and back on the feed, which shows the like.
		page(detail).findViewById(R.id.btnLike).performClick();
		await(() -> res(page(detail).findViewById(R.id.btnLike).getBackground()) == R.drawable.icon_liked);
		detail.onBackPressed();
		// The result carries the liked photo back, and the feed shows it liked without a reload.
		shadowOf(main).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		assertTrue(liked(list(main), true, "1"));
	}

	@Test
	public void likersListShowsWhoLikedAndFollowsOne() throws Exception {
		signUp("bob");
		// bob's and cat's ids are kept for the follow call and the following check.
		int bob = api().getCurrentUser().userId;
		String photo = post(1);
		signUp("cat");
		int cat = api().getCurrentUser().userId;
		api().likeImage(photo);
		signUp("dan");
		api().likeImage(photo);
		signUp("ann");
		// ann follows bob so his photo is in her feed.
		api().follow(bob);
		DetailActivity detail = openDetail(openFeed(1));
		// Two likers give See all 2 likes, where a single liker gave See 1 like.
		await(() -> "See all 2 likes".equals(text(page(detail), R.id.likes_all)));
		page(detail).findViewById(R.id.likes_all).performClick();
		LikersActivity likers = start(LikersActivity.class, shadowOf(detail).getNextStartedActivity());
		ListView list = list(likers);
		await(() -> rows(list) == 2);
		frame();
		// Child 0 is the header; dan, who liked last, is listed first.
		assertEquals("dan", text(list.getChildAt(1), R.id.liker_description));
		View catRow = list.getChildAt(2);
		assertEquals("cat", text(catRow, R.id.liker_description));
		catRow.findViewById(R.id.btn_change_status).performClick();
		await(() -> BravaRelApplication.currentUser.followingIds.contains(cat));
		frame();
		// After a frame, cat's row has rebound and its button shows btn_following.
		assertEquals(R.drawable.btn_following, res(list.getChildAt(2).findViewById(R.id.btn_change_status).getBackground()));
	}

	@Test
	public void commentsReadAndWrite() throws Exception {
		bobsPhotoWithComment(null);
		MainActivity main = openFeed(1);
		ListView feed = list(main);
		feed.findViewById(R.id.comments_icon_view).performClick();
		// The same intent is kept so the comments result can be matched back to the feed.
		Intent sent = shadowOf(main).getNextStartedActivity();
		CommentsActivity screen = start(CommentsActivity.class, sent);
		ListView list = list(screen);
		await(() -> rows(list) == 1);
		EditText field = screen.findViewById(R.id.edit_comments);
		field.setText("thanks #sun");
		// Sending from the keyboard posts the comment, and the field is then cleared.
		field.onEditorAction(EditorInfo.IME_ACTION_SEND);
		await(() -> rows(list) == 2);
		frame();
		assertEquals("", field.getText().toString());
		// A row's body joins the author's name and the comment text.
		assertEquals("ann thanks #sun", text(list.getChildAt(2), R.id.body));
		screen.onBackPressed();
		shadowOf(main).receiveResult(sent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		frame();
		// The returned result raises the feed row's comment count from 1 to 2.
		assertEquals("2", text(feed, R.id.comments_count));
	}

	/** bob posts a photo and comments on it, ann follows him (and comments too, if given). */
	private static void bobsPhotoWithComment(String annSays) throws Exception {
		signUp("bob");
		int bob = api().getCurrentUser().userId;
		String photo = post(1);
		// bob's own comment gives the comment list one row before ann adds any.
		api().sendNewComment(photo, "first");
		signUp("ann");
		api().follow(bob);
		if (annSays != null)
			api().sendNewComment(photo, annSays);
	}

	@Test
	public void deleteOwnComment() throws Exception {
		bobsPhotoWithComment("mine");
		MainActivity main = openFeed(1);
		list(main).findViewById(R.id.comments_icon_view).performClick();
		CommentsActivity screen = start(CommentsActivity.class, shadowOf(main).getNextStartedActivity());
		ListView list = list(screen);
		await(() -> rows(list) == 2);
		frame();
		// Oldest first: bob's comment, then ann's.
		View bobs = list.getChildAt(1), anns = list.getChildAt(2);
		// A rightward swipe on bob's row leaves delete hidden, as ann does not own that comment.
		drag(list, 10, bobs.getTop() + 5, 250, bobs.getTop() + 5);
		frame();
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.btn_delete).getVisibility());
		drag(list, 10, anns.getTop() + 5, 250, anns.getTop() + 5);
		frame();
		View delete = list.getChildAt(2).findViewById(R.id.btn_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Deleting ann's comment leaves one row on screen, and the server's first page of 20
		// comments also holds one.
		delete.performClick();
		await(() -> rows(list) == 1);
		assertEquals(1, api().getComments(((Image) screen.getIntent().getParcelableExtra("image")).shortName, 0, 20).size());
	}
}
