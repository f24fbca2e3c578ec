package com.bravarel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import com.bravarel.http.RequestExecuter;
import com.bravarel.server.BackendServer;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the jobs' tests: the backend stand-in listens on the app's server setting for each test,
 * and the helpers wait on the main looper while the app's tasks run on their own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestCase {

	protected BackendServer mServer;
	/** Where the app's AsyncTasks run during this test. */
	public static Executor tasks;

	@Before
	public void startServer() {
		mServer = BackendServer.start(8080);
		// The app's tasks run one after another as on a device, on a thread of this test's own, so
		// that a request left waiting on an earlier test's server holds up no later test.
		tasks = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "app-tasks");
			thread.setDaemon(true);
			return thread;
		});
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the app's tasks queued so far have run; their results still wait on the main looper. */
	public static void drain() throws Exception {
		FutureTask<Object> marker = new FutureTask<>(() -> null);
		tasks.execute(marker);
		marker.get(10, TimeUnit.SECONDS);
	}

	/** Holds the app's tasks back until the latch opens. */
	public static CountDownLatch holdTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		tasks.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		return hold;
	}

	/** The screen pauses while its next task is held, and resumes once the task is let go. */
	public static void pauseWhile(ActivityController<?> screen, CountDownLatch hold) {
		screen.pause();
		hold.countDown();
		screen.resume();
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (Boolean.TRUE.equals(condition.call()))
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Idles the main looper until the activity starts another one, and gives its intent. */
	public static Intent awaitStarted(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The app's own calls to the backend. */
	public static RequestExecuter api() {
		return new RequestExecuter(RuntimeEnvironment.getApplication());
	}

	/** Signs a new user up with the backend through the app's own call; the app keeps the token. */
	public static void signUp(String username) throws Exception {
		api().createNewAccount(username, username + "@site.example", "secret1");
	}

	/** The signed-in user posts a small picture through the app's own upload call; gives the photo's JSON. */
	public static JSONObject postPhoto(String title) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "posted.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
		String reply = api().sendImageUpload(file, title, null, null,
				false, false, false, 0, 0, null, 0);
		return new JSONObject(reply).getJSONObject("image");
	}

	/** A picture file of one colour, 80 30 00, as a camera or a gallery leaves it. */
	public static File photo(int width, int height, Bitmap.CompressFormat format) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(0x80, 0x30, 0x00));
		File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(format, 100, out);
		out.close();
		return file;
	}

	/** The picture's middle shows the colour of photo(...), give or take what JPEG loses. */
	public static void assertPhotoColour(Bitmap picture) {
		int pixel = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
		assertEquals(0x80, Color.red(pixel), 3);
		assertEquals(0x30, Color.green(pixel), 3);
		assertEquals(0x00, Color.blue(pixel), 3);
	}

	/** The list of the view with this id on the screen (the list inside a pull-to-refresh view). */
	public static AdapterView<?> list(Activity screen, int id) {
		View view = screen.findViewById(id);
		return view instanceof PullToRefreshBase ? ((PullToRefreshBase<?>) view).getRefreshableView() : (AdapterView<?>) view;
	}

	/** Lays the view out again at its size now, as the next frame would. */
	public static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	/**
	 * The list's items (not its headers or loading row) once there are this many. The list is
	 * scrolled to its end and laid out each time, as a reader's scrolling loads the next page.
	 */
	public static ArrayList<Object> items(AdapterView<?> list, int count) throws Exception {
		ArrayList<Object> items = new ArrayList<>();
		await(() -> {
			list.setSelection(list.getAdapter().getCount() - 1);
			layout(list);
			Adapter adapter = list.getAdapter() instanceof HeaderViewListAdapter
					? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
			items.clear();
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i) != null)
					items.add(adapter.getItem(i));
			}
			return items.size() == count;
		});
		return items;
	}
}
