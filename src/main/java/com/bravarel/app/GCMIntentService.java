package com.bravarel.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.bravarel.activity.MainActivity;
import com.bravarel.task.RegisterNotificationsTask;
import com.bravarel.task.UnregisterNotificationsTask;

@SuppressWarnings("deprecation")
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	public static final String EXTRA_DATA_LIKES = "likeCount";
	public static final String EXTRA_DATA_COMMENTS = "commentCount";
	public static final String EXTRA_DATA_USERS = "userCount";
	public static final String EXTRA_DATA_MESSAGES = "messageCount";
	public static final String OBJECT_ID = "object_id";
	/**
	 * Same extra key as OBJECT_ID; which field the value fills depends only on extraData.
	 */
	public static final String CONVERSATION_ID = "object_id";
	public static final String UPDATE_BADGE = "update_badge";
	public static final String NEW_MESSAGE = "new_message";
	public static final String NEW_LIKE = "like";
	public static final String NEW_COMMENT = "new_comment";
	public static final String NEW_TAGGING = "new_tagging";
	public static final String NEW_FOLLOWER_REQUEST = "new_follower_request";
	public static final String NEW_FOLLOWER = "new_follower";
	public static final String NEW_FOLLOWER_REQUEST_ACCEPTED = "follow_request_accepted";
	/**
	 * Each category keeps one notification slot (538210 plus id), so a new like replaces the
	 * previous like notification.
	 */
	private final int ID_NOTIFY_LIKE = 1;
	private final int ID_NOTIFY_COMMENT = 2;
	private final int ID_NOTIFY_USER = 3;
	private final int ID_NOTIFY_OTHER = 4;
	private final int ID_NOTIFY_MESSAGE = 5;

	/**
	 * Shared across all notifications in the process and reset to 0 when the process restarts.
	 */
	private static int count = 0;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.w("GCMIntentService", "Notification error:" + errorId);
	}

	@Override
	protected void onMessage(Context arg0, Intent intent) {

		// Same as ID_NOTIFY_OTHER; used for tagging, badge updates, unknown types and a missing
		// extra_data.
		int notify_id = 4;

		SharedPreferences notificationSharedPreference = getSharedPreferences("BravaRelSharedPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = notificationSharedPreference.edit();
		String extraData = null;
		if (intent.hasExtra("extra_data")) {
			extraData = intent.getExtras().getString("extra_data");
			if (extraData != null) {
				if (extraData.equals(NEW_FOLLOWER_REQUEST)) {
					notify_id = ID_NOTIFY_USER;
				} else if (extraData.equals(NEW_LIKE)) {
					// This local count shadows the static counter; it is the per-type total kept
					// in preferences.
					int count = notificationSharedPreference.getInt(EXTRA_DATA_LIKES, 0);
					count++;
					editor.putInt(EXTRA_DATA_LIKES, count);
					notify_id = ID_NOTIFY_LIKE;
				} else if (extraData.equals(NEW_COMMENT)) {
					int count = notificationSharedPreference.getInt(EXTRA_DATA_COMMENTS, 0);
					count++;
					editor.putInt(EXTRA_DATA_COMMENTS, count);
					notify_id = ID_NOTIFY_COMMENT;
				} else if (extraData.equals(NEW_TAGGING)) {

				} else if (extraData.equals(NEW_FOLLOWER_REQUEST_ACCEPTED)) {
					notify_id = ID_NOTIFY_USER;
				} else if (extraData.equals(NEW_FOLLOWER)) {
					int count = notificationSharedPreference.getInt(EXTRA_DATA_USERS, 0);
					count++;
					editor.putInt(EXTRA_DATA_USERS, count);
					notify_id = ID_NOTIFY_USER;
				} else if (extraData.equals(UPDATE_BADGE)) {

				} else if (extraData.equals(NEW_MESSAGE)) {
					int count = notificationSharedPreference.getInt(EXTRA_DATA_MESSAGES, 0);
					count++;
					editor.putInt(EXTRA_DATA_MESSAGES, count);
					notify_id = ID_NOTIFY_MESSAGE;
				}
			}
		}
		// Runs even when nothing changed; commit writes synchronously, so the counts are saved
		// before the broadcast below goes out.
		editor.commit();

		String objectId = null;
		String message = null;
		String conversation_id = null;

		// Only a new_message payload fills conversation_id from this key.
		if (intent.hasExtra(CONVERSATION_ID) && !TextUtils.isEmpty(extraData) && extraData.equals(NEW_MESSAGE)) {
			conversation_id = intent.getExtras().getString(CONVERSATION_ID);
		}

		// Only these types fill objectId from the shared key, so a new_message never sets both
		// fields.
		if (intent.hasExtra(OBJECT_ID) && !TextUtils.isEmpty(extraData)
				&& (extraData.equals(NEW_LIKE) || extraData.equals(NEW_COMMENT) || extraData.equals(NEW_TAGGING)
						|| extraData.equals(NEW_FOLLOWER_REQUEST) || extraData.equals(NEW_FOLLOWER) || extraData
							.equals(NEW_FOLLOWER_REQUEST_ACCEPTED))) {
			objectId = intent.getExtras().getString(OBJECT_ID);
		}

		// Without a "message" extra no notification is shown, but the broadcast below is still
		// sent.
		if (intent.hasExtra("message")) {
			message = intent.getExtras().getString("message");
			generateNotification(extraData, arg0, message, notify_id, conversation_id, objectId);
		}
		sendGCMIntent(arg0);

	}

	@Override
	protected void onRegistered(Context context, String id) {

		// The registration id is passed on to RegisterNotificationsTask here.
		new RegisterNotificationsTask().execute(id);
	}

	@Override
	protected void onUnregistered(Context arg0, String arg1) {

	}

	/**
	 * When notify is false, the GCMRegistrar and server-side steps are skipped and only the
	 * broadcast is sent.
	 */
	public static void unregister(Context context, boolean notify) {
		if (notify) {
			// Read before unregistering so the server task receives this device's id.
			String id = GCMRegistrar.getRegistrationId(context);

			GCMRegistrar.unregister(context);
			new UnregisterNotificationsTask().execute(id);
		}
		Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		context.sendBroadcast(intent);
	}

	public static void register() {
		Context context = BravaRelApplication.getContext();

		try {
			// A failed device check is ignored and registration is still attempted.
			GCMRegistrar.checkDevice(context);
		} catch (Exception e) {
		}

		String id = GCMRegistrar.getRegistrationId(context);

		Log.w("GCMIntentService", "Notification reg ID:" + id);

		// Registers only when no id is stored; onRegistered then receives the new id.
		if (TextUtils.isEmpty(id)) {
			GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
		}

	}

	@SuppressWarnings("deprecation")
	private static void generateNotification(String type, Context context, String message, int category,
			String conversation_id, String objectId) {
		int icon = R.drawable.ic_launcher;
		String title = context.getString(R.string.app_name);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, title, when);

		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// LED blinks 500 ms on, 5000 ms off.
		notification.ledOnMS = 500;
		notification.ledOffMS = 5000;

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		// Post-increment, so the first notification after process start shows 0.
		notification.number = count++;

		Intent notificationIntent = new Intent(context, MainActivity.class);

		notificationIntent.putExtra("type", type);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if (!TextUtils.isEmpty(message)) {
			notificationIntent.putExtra("notification", message);
		}

		if (!TextUtils.isEmpty(conversation_id)) {
			notificationIntent.putExtra("conversation_id", conversation_id);
		}

		if (!TextUtils.isEmpty(objectId)) {
			notificationIntent.putExtra("object_id", objectId);
		}
		
		// Each notification id has its own PendingIntent; with FLAG_UPDATE_CURRENT a newer
		// notification of the same category replaces the extras of the one it replaces.
		PendingIntent intent = PendingIntent.getActivity(context, 538210 + category, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, title, message, intent);

		// For example, a like posts under id 538211 and a message under 538215.
		mNotificationManager.notify(538210 + category, notification);
	}

	private void sendGCMIntent(Context ctx) {
		Intent intent = new Intent();
		// Sent after every received message so open screens can refresh.
		intent.setAction("GCM_RECEIVED_ACTION");
		ctx.sendBroadcast(intent);
	}
}
