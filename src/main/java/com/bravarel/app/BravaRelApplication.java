package com.bravarel.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bravarel.pojo.ImageFilter;
import com.bravarel.pojo.User;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

/**
 * Holds process-wide static state, which is rebuilt in onCreate each time the process starts.
 */
public class BravaRelApplication extends Application {

	/**
	 * Request and result codes are compared by value, so each one must stay distinct from the
	 * others.
	 */
	public static final int RESULT_PICK_CONTACT = 1001;
	public static final int RESULT_CLOSE_ALL = 10001;
	public static final int CHOOSE_FROM_LIBRARY = 10002;
	public static final int RESULT_SIGNIN = 1;
	public static final int RESULT_SIGNUP = 2;
	public static final int RESULT_FACEBOOK = 3;
	public static final int RESULT_TWITTER = 4;
	public static final int RESULT_RESTORE = 5;

	public static final int RESULT_SHARE = 6;
	public static final int RESULT_DETAILS = 7;

	public static final int RESULT_PROFILE_EDIT = 9;
	public static final int RESULT_PROFILE_MENU = 10;
	public static final int RESULT_PROFILE = 11;

	public static final int RESULT_COMMENTS = 12;
	public static final int RESULT_FIND_FACEBOOK = 13;
	public static final int RESULT_FIND_TWITTER = 14;
	public static final int RESULT_CONNECT_FACEBOOK = 15;
	public static final int RESULT_CONNECT_TWITTER = 16;
	public static final int RESULT_NEW_ALBUM = 17;
	public static final int RESULT_ADD_IMAGES = 18;
	public static final int RESULT_CHOOSE_COVER = 19;
	public static final int RESULT_SHARE_FACEBOOK = 20;
	public static final int RESULT_SHARE_TWITTER = 21;
	public static final int RESULT_EDIT_ALBUM = 22;
	public static final int RESULT_PICK_IMAGE = 23;

	public static final String RESULT_SHARE_ERROR = "result_share_error";

	public static final String PHOTO_DELETED_SUCCESS = "photo_deleted_success";

	public static final boolean IS_RELEASE = true;

	private static Context context;
	public static User currentUser;
	private static ImageFilter mImageFilter;
	public static boolean isLoadedLib;

	public static ImageLoader imageLoader;
	public static ImageLoaderConfiguration imageLoaderConfig;

	public static List<JSONObject> messagesSendWaiting;

	public static boolean socketError;
	public static NotificationReceiver notificationReceiver;
	/**
	 * -1 means no conversation is currently set.
	 */
	public static int conversationId = -1;
	public static boolean isChatClosed = true;

	public static Bitmap uploadingResultPhoto;

	public static boolean isShareReceive;
	public static String collageTmpFile;
	public static Paint mWatermarkPaint;
	public static CookieStore regUserCookie;

	/**
	 * The position of the selected item in the feed.
	 */
	public static int mSelectedPositionOnFeed = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		regUserCookie = null;

		// start test flight
		TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
		// start session
		TestFlight.startSession();

		// Must be set before any call to getContext, including GCMIntentService.register.
		context = getApplicationContext();
		mImageFilter = new ImageFilter();
		imageLoader = ImageLoader.getInstance();

		currentUser = null;
		mSelectedPositionOnFeed = 0;
		// Created fresh on every process start, so queued messages do not survive a restart.
		BravaRelApplication.messagesSendWaiting = new ArrayList<JSONObject>();

		// Image cache lives under the app cache directory, and the result of mkdir is not checked.
		File cacheDir = new File(context.getCacheDir(), "bravarel");
		if (!cacheDir.exists())
			cacheDir.mkdir();

		// 5 loader threads at priority 4. The memory cache is 5 * 1024 * 1024 = 5,242,880 bytes
		// and the disc cache has no size limit.
		imageLoaderConfig = new ImageLoaderConfiguration.Builder(context).threadPoolSize(5).threadPriority(4)
				.denyCacheImageMultipleSizesInMemory().memoryCacheSize(5 * 1024 * 1024)
				.discCache(new UnlimitedDiscCache(cacheDir)).build();

		imageLoader.init(imageLoaderConfig);

		BravaRelApplication.notificationReceiver = new NotificationReceiver();

		TestFlight.log("APP STARTED");
		TestFlight.passCheckpoint("APP STARTED");

		mWatermarkPaint = new Paint();
		mWatermarkPaint.setAntiAlias(true);

	}

	public static ImageFilter getImageFilter() {
		return mImageFilter;
	}

	/**
	 * Destroys an initialised loader first so the stored configuration is applied again.
	 */
	public static void initImageLoader() {
		if (imageLoader.isInited())
			imageLoader.destroy();

		imageLoader.init(imageLoaderConfig);
	}

	public static Context getContext() {
		return context;
	}

	public static int getSelectedPositionOnFeed() {
		return mSelectedPositionOnFeed;
	}

	public static void setSelectedPositionOnFeed(int selectedPositionOnFeed) {
		BravaRelApplication.mSelectedPositionOnFeed = selectedPositionOnFeed;
	}

}
