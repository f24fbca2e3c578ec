package com.bravarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bravarel.http.RequestExecuter;
import com.bravarel.server.BackendServer;

import java.util.concurrent.Callable;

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
}
