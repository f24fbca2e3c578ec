package com.bravarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bravarel.http.RequestExecuter;
import com.bravarel.server.BackendServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the jobs' tests: the backend stand-in listens on the app's server setting for each test,
 * and the helpers wait on the main looper while the app's tasks run on their own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestCase {

	protected BackendServer mServer;

	@Before
	public void startServer() {
		mServer = BackendServer.start(8080);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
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

	/** Signs a new user up with the backend through the app's own call; the app keeps the token. */
	public static void signUp(String username) throws Exception {
		new RequestExecuter(RuntimeEnvironment.getApplication()).createNewAccount(username, username + "@site.example", "secret1");
	}

	/** The signed-in user posts a small picture through the app's own upload call; gives the photo's JSON. */
	public static JSONObject postPhoto(String title) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "posted.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
		String reply = new RequestExecuter(RuntimeEnvironment.getApplication()).sendImageUpload(file, title, null, null,
				false, false, false, 0, 0, null, 0);
		return new JSONObject(reply).getJSONObject("image");
	}
}
