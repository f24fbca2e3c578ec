package com.bravarel.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravarel.JobTestCase;
import com.bravarel.activity.DetailActivity;
import com.bravarel.activity.MainActivity;
import com.bravarel.app.R;
import com.bravarel.pojo.Image;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The activity news of the Following and You tabs, and marking notifications read. */
public class NewsJobsTest extends JobTestCase {

	private long mPhoto;

	private static SharedPreferences counts() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("BravaRelSharedPrefs", Context.MODE_PRIVATE);
	}

	/** bob follows ann and posts a photo; ann, signed in, follows bob. */
	@Before
	public void bobFollowsAnnAndPosts() throws Exception {
		signUp("ann");
		int ann = api().getCurrentUser().userId;
		signUp("bob");
		int bob = api().getCurrentUser().userId;
		api().follow(ann);
		mPhoto = postPhoto("Sunset").getLong("id");
		api().loginWithXAuth("ann", "secret1");
		api().follow(bob);
	}

	/** The news list of a tab once it shows n rows. */
	private static ListView news(MainActivity main, String tab, int n) throws Exception {
		ListView[] list = new ListView[1];
		await(() -> {
			Fragment content = main.getSupportFragmentManager().findFragmentByTag(tab);
			list[0] = content == null || content.getView() == null ? null : (ListView) content.getView().findViewById(R.id.list);
			return list[0] != null && list[0].getAdapter().getCount() == n && list[0].getChildCount() == n;
		});
		return list[0];
	}

	private static String text(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.user_text)).getText().toString();
	}

	@Test
	public void badgeOpensYourNewsAndMarksItReadThenFollowingShowsTheirs() throws Exception {
		// A push told of the new follower: GCMIntentService keeps the count.
		counts().edit().putInt("userCount", 1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((View) main.findViewById(R.id.tvRelationCount).getParent()).performClick();
		assertEquals("bob is following you", text(news(main, ActivityFragment.FRAGMENT_TAG_ACTIVITY_YOU, 1), 0));
		await(() -> counts().getInt("userCount", -1) == 0);
		assertEquals(0, api().getCurrentUser().unreadApnRelationships);

		main.findViewById(R.id.btnFollowing).performClick();
		ListView following = news(main, ActivityFragment.FRAGMENT_TAG_ACTIVITY_FOLLOWING, 2);
		assertEquals("bob added a photo", text(following, 0));
		assertEquals("bob is following ann", text(following, 1));
		following.getChildAt(0).findViewById(R.id.image_thumb1).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(mPhoto, ((Image) detail.getParcelableExtra("image")).id);
	}

	@Test
	public void youTabMarksNothingReadWithoutUnreadCounts() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnActivity).performClick();
		idle();
		main.findViewById(R.id.btnYou).performClick();
		// Tasks run one after another: a read call would have ended before the news arrive.
		news(main, ActivityFragment.FRAGMENT_TAG_ACTIVITY_YOU, 1);
		assertEquals(1, api().getCurrentUser().unreadApnRelationships);
	}

	@Test
	public void newsLoadingWhenTheAppIsLeftShowOnReturn() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The app's tasks wait until the user has left, so the news load is still running then.
		CountDownLatch left = holdTasks();
		main.get().findViewById(R.id.btnActivity).performClick();
		idle();
		pauseWhile(main, left);
		assertEquals("bob added a photo", text(news(main.get(), ActivityFragment.FRAGMENT_TAG_ACTIVITY_FOLLOWING, 2), 0));
	}
}
