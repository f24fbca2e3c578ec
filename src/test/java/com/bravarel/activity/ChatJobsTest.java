/*
 * Drives the inbox, chat, deletion and push flows end to end under Robolectric. Each test seeds
 * accounts and messages through a RequestExecuter, builds the app's activities from the intents
 * they queue, and drives them with clicks, editor actions and synthesized touch events.
 * Robolectric only queues service starts, so runService hands the queued intents to one
 * WebSocketService kept in mService, which the @After method destroys. The helpers depend on
 * order: annWrites comes before openInbox, and openInbox before openChat, because openChat reads
 * mInbox. Each test finally reads the server's state back through the executer.
 */
package com.bravarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravarel.JobTestCase;
import com.bravarel.app.GCMIntentService;
import com.bravarel.app.R;
import com.bravarel.fragment.messages.MessageContentFragment;
import com.bravarel.http.RequestExecuter;
import com.bravarel.pojo.Conversation;
import com.bravarel.pojo.Message;
import com.bravarel.server.BackendServer;
import com.bravarel.services.WebSocketService;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The inbox, chat over the socket, deleting messages and conversations, and the
 * new_message push, driven through the app's own screens against the backend stand-in.
 */
public class ChatJobsTest extends JobTestCase {

	/**
	 * The executer's current user changes with each signUp and loginWithXAuth, so inboxOnServer
	 * and getAllMessages report the view of whoever signed in last.
	 */
	private final RequestExecuter mExecuter = new RequestExecuter(RuntimeEnvironment.getApplication());
	/**
	 * Stays null until runService sees its first started-service intent, and is then reused so
	 * that later intents reach the same service instance.
	 */
	private ServiceController<WebSocketService> mService;
	/**
	 * Set by openInbox, or directly by a test; openChat reads it, so it must be built first.
	 */
	private ActivityController<Conversations> mInbox;
	/**
	 * Set by annWrites or by a test that signs ann up itself, and read by openAnnsProfile to build
	 * the profile intent.
	 */
	private int mAnn;

	@After
	public void stopService() {
		// Tests that never start a chat leave no service to destroy.
		if (mService != null)
			mService.destroy();
	}

	/** me and ann (mAnn) sign up, ann writes "Hi there" to me, me signs in again; gives the conversation id. */
	private int annWrites() throws Exception {
		signUp("me");
		int me = mExecuter.getCurrentUser().userId;
		signUp("ann");
		mAnn = mExecuter.getCurrentUser().userId;
		// ann is still the current user after her signUp, so she creates the conversation with me
		// as the other party; its id comes from the nested "conversation" object of the reply.
		int id = new JSONObject(mExecuter.createConversation(String.valueOf(me))).getJSONObject("conversation").getInt("id");
		mExecuter.createNewMessage(String.valueOf(id), "Hi there");
		// After this the executer acts as me, whose inbox holds this one conversation.
		mExecuter.loginWithXAuth("me", "secret1");
		return id;
	}

	/** Signed-in start, Profile tab, Inbox row: the inbox with its list loaded. */
	private Conversations openInbox() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnProfile).performClick();
		// Waits for the profile tab to show me's one conversation before the Inbox row is tapped.
		await(() -> ((TextView) main.findViewById(R.id.tvInboxCount)).getText().toString().equals("1"));
		// Drops activities queued during MainActivity's start-up, so the next read returns the
		// inbox intent.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.inbox_layout).performClick();
		mInbox = Robolectric.buildActivity(Conversations.class, shadowOf(main).getNextStartedActivity()).setup();
		// Adapter position 0 is the pull-to-refresh header, so a non-null item at 1 means the
		// first conversation has loaded.
		await(() -> list(mInbox.get()).getAdapter().getItem(1) != null);
		return mInbox.get();
	}

	/** Taps the inbox's first conversation: the chat with its history loaded, its socket started. */
	private UserConversation openChat() throws Exception {
		ListView list = list(mInbox.get());
		// Child and position 1 both skip the header row at 0.
		list.performItemClick(list.getChildAt(1), 1, 0);
		// Paused as the system does when the chat covers it; a later test resumes it to make it
		// reload.
		mInbox.pause();
		UserConversation chat = Robolectric.buildActivity(UserConversation.class,
				shadowOf(mInbox.get()).getNextStartedActivity()).setup().get();
		// The chat's service start has only been queued, and it must be delivered before the
		// socket can exist.
		runService();
		await(() -> lastShown(chat) != null);
		return chat;
	}

	/** Runs the chat service intents the app started, in the service's one instance, as the system would. */
	private void runService() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// create runs once, with the first intent; later intents reach the running instance
			// only through onStartCommand, as a started service does.
			if (mService == null)
				mService = Robolectric.buildService(WebSocketService.class, intent).create();
			mService.get().onStartCommand(intent, 0, 1);
		}
	}

	/** ann's profile, as the signed-in user sees it. */
	private ProfileActivity openAnnsProfile() throws Exception {
		Intent show = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", mAnn);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, show).setup().get();
		// The message button must exist and also be shown, which happens once ann's profile has
		// loaded.
		await(() -> profile.findViewById(R.id.msg_view) != null && profile.findViewById(R.id.msg_view).isShown());
		return profile;
	}

	private static ListView list(Activity activity) {
		// The inner ListView holds the adapter and rows; the tests treat its position 0 as the
		// refresh header.
		return ((PullToRefreshListView) activity.findViewById(R.id.list)).getRefreshableView();
	}

	/** The last message the chat's list shows. */
	private static Message lastShown(UserConversation chat) {
		ListAdapter adapter = list(chat).getAdapter();
		// Scans backwards and skips non-Message items such as the header; null means no history
		// has loaded yet, which callers wait on.
		for (int i = adapter.getCount() - 1; i >= 0; i--) {
			if (adapter.getItem(i) instanceof Message)
				return (Message) adapter.getItem(i);
		}
		return null;
	}

	/** Types the text into the chat's footer and presses the keyboard's send key. */
	private void send(UserConversation chat, String text) {
		EditText field = chat.findViewById(R.id.editMessage);
		field.setText(text);
		// Fires the field's editor-action listener, as the keyboard's send key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Sending goes through the service, so the intents it queued are delivered at once.
		runService();
	}

	/** Presses on the list's row at position until it counts as a long press; gives the row. */
	private static View longPress(ListView list, int position) {
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible one; for example, position 2 with first visible 1 gives child 1.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		long down = SystemClock.uptimeMillis();
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advances the main looper past the long-press timeout while the finger is still down, so
		// the list's pending long-press check fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// The row is fetched again after idling, because the delete button is looked up on
		// whatever view now holds that position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Drags the list down slowly, finger on its top, until its first row shows, as a reader scrolls back. */
	private static void dragToTop(ListView list) {
		// At most 20 drags, stopping once position 0, the header, is visible.
		for (int drag = 0; drag < 20 && list.getFirstVisiblePosition() > 0; drag++) {
			long down = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 20, 0));
			// 16 moves from y 40 to 340 in 20-pixel steps, 100 ms apart: 300 pixels over 1.6 s
			// after the press at y 20.
			for (int y = 40; y <= 340; y += 20) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y, 0));
			}
			// The finger rests at the bottom before it lifts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 340, 0));
		}
	}

	private ArrayList<Conversation> inboxOnServer() {
		ArrayList<Conversation> inbox = new ArrayList<>();
		// The first page, offset 0 and at most 20 items, as the executer's current user sees it.
		mExecuter.getAllConversations(0, 20, inbox);
		return inbox;
	}

	@Test
	public void inboxListsTheConversationAndOpensIt() throws Exception {
		annWrites();
		ListView list = list(openInbox());
		TextView body = list.getChildAt(1).findViewById(R.id.description);
		// Child 1 is the conversation row, and its description shows the last message's body.
		assertEquals("Hi there", body.getText().toString());
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent chat = shadowOf(mInbox.get()).getNextStartedActivity();
		assertEquals(UserConversation.class.getName(), chat.getComponent().getClassName());
		// The chat intent carries a Conversation parcel whose companion is ann, seen from me's
		// side.
		assertEquals("ann", ((Conversation) chat.getParcelableExtra("conversation")).companionProfile.username);
	}

	@Test
	public void chatStartedFromAProfileSendsOverTheSocket() throws Exception {
		// ann signs up first here, so me ends up signed in with no conversation yet, and the chat
		// starts from ann's profile.
		signUp("ann");
		mAnn = mExecuter.getCurrentUser().userId;
		signUp("me");
		ProfileActivity profile = openAnnsProfile();
		profile.findViewById(R.id.msg_view).performClick();
		UserConversation chat = Robolectric.buildActivity(UserConversation.class, awaitStarted(profile)).setup().get();
		runService();
		send(chat, "Hello ann");
		// A positive id is what the test takes as the server having stored the sent message.
		await(() -> lastShown(chat).id > 0);
		assertEquals("Hello ann", lastShown(chat).body);
		mExecuter.loginWithXAuth("ann", "secret1");
		// Read as ann: the message arrived unread on her side.
		assertEquals(1, inboxOnServer().get(0).recipientUnreadCount);
		assertEquals("Hello ann", inboxOnServer().get(0).lastMessage.body);
	}

	@Test
	public void messageIsResentOverHttpWhenTheSocketIsDown() throws Exception {
		int id = annWrites();
		ProfileActivity profile = openAnnsProfile();
		// share_view opens the profile menu, a second route into the chat.
		profile.findViewById(R.id.share_view).performClick();
		ProfileMenuActivity menu = Robolectric.buildActivity(ProfileMenuActivity.class,
				shadowOf(profile).getNextStartedActivity()).setup().get();
		menu.findViewById(R.id.btn_profile_send_message).performClick();
		UserConversation chat = Robolectric.buildActivity(UserConversation.class, awaitStarted(menu)).setup().get();
		runService();
		await(() -> lastShown(chat) != null);
		// The chat socket goes down while HTTP stays up: the server closes the app's socket.
		Field socket = BackendServer.class.getDeclaredField("mChat");
		socket.setAccessible(true);
		WebSocketServer chatServer = (WebSocketServer) socket.get(mServer);
		// The app must first connect, or stopping the server would drop no socket.
		await(() -> !chatServer.getConnections().isEmpty());
		chatServer.stop();
		// This toast shows the app has noticed the lost socket before the next send.
		await(() -> "We are experiencing issues with updating the list of messages".equals(ShadowToast.getTextOfLatestToast()));
		send(chat, "Still there?");
		await(() -> lastShown(chat).id > 0);
		assertEquals("Still there?", lastShown(chat).body);
		ArrayList<Message> stored = new ArrayList<>();
		// Read back over HTTP; the assertion expects the newest message first.
		mExecuter.getAllMessages(String.valueOf(id), 0, 20, stored);
		assertEquals("Still there?", stored.get(0).body);
	}

	@Test
	public void ownMessageIsDeletedOnLongPress() throws Exception {
		int id = annWrites();
		// Sent as me after annWrites signed me in, so this is the user's own message.
		mExecuter.createNewMessage(String.valueOf(id), "Typo");
		openInbox();
		UserConversation chat = openChat();
		ListView list = list(chat);
		// Position 2 is "Typo": the header is at 0 and "Hi there" at 1.
		longPress(list, 2).findViewById(R.id.btn_delete).performClick();
		await(() -> lastShown(chat).body.equals("Hi there"));
		ArrayList<Message> left = new ArrayList<>();
		mExecuter.getAllMessages(String.valueOf(id), 0, 20, left);
		// Only ann's message is left on the server.
		assertEquals(1, left.size());
	}

	@Test
	public void clearingTheChatHistoryDeletesTheConversation() throws Exception {
		annWrites();
		openInbox();
		UserConversation chat = openChat();
		chat.findViewById(R.id.btn_remove).performClick();
		// Lets the confirmation dialog attach before its view is searched.
		idle();
		((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("Logout")).getView()
				.findViewById(R.id.btn_button2).performClick();
		runService();
		// Once the conversation is deleted, the chat hands over to the inbox.
		assertEquals(Conversations.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		// Resuming the inbox paused by openChat makes it reload its list.
		mInbox.resume();
		await(() -> list(mInbox.get()).getAdapter().getItem(1) == null);
		assertTrue(inboxOnServer().isEmpty());
	}

	@Test
	public void inboxDeletesAConversationOnLongPress() throws Exception {
		annWrites();
		ListView list = list(openInbox());
		longPress(list, 1).findViewById(R.id.btn_delete).performClick();
		await(() -> list.getAdapter().getItem(1) == null);
		assertTrue(inboxOnServer().isEmpty());
	}

	@Test
	public void newMessagePushOpensTheConversation() throws Exception {
		int id = annWrites();
		Application app = RuntimeEnvironment.getApplication();
		// The push goes straight to the GCM receiver with kind new_message and the conversation id
		// as object_id.
		new GCMBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("extra_data", "new_message").putExtra("object_id", String.valueOf(id)).putExtra("message", "ann: Hi there"));
		// The receiver only queued GCMIntentService, so the test creates and runs that service
		// here.
		Intent push = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, push).create().get().onStartCommand(push, 0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(notifications).size() == 1);
		// The intent saved in the notification's PendingIntent is what tapping it would start.
		Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		// MainActivity, started from the tap, goes on to open the chat.
		UserConversation chat = Robolectric.buildActivity(UserConversation.class, awaitStarted(main)).setup().get();
		await(() -> lastShown(chat) != null);
		assertEquals("Hi there", lastShown(chat).body);
	}

	@Test
	public void inboxLoadingWhenTheAppIsLeftShowsOnReturn() throws Exception {
		annWrites();
		// The app's tasks wait until the user has left, so the inbox's load is still running then.
		CountDownLatch left = holdTasks();
		mInbox = Robolectric.buildActivity(Conversations.class).setup();
		pauseWhile(mInbox, left);
		// After the return, the late result still fills the list.
		await(() -> list(mInbox.get()).getAdapter().getItem(1) != null);
	}

	@Test
	public void chatOpenedOfflineLeavesNoLoadingRow() throws Exception {
		annWrites();
		ListView inbox = list(openInbox());
		inbox.performItemClick(inbox.getChildAt(1), 1, 0);
		// The network drops after the tap but before the chat is built, so the chat starts
		// offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		UserConversation chat = Robolectric.buildActivity(UserConversation.class,
				shadowOf(mInbox.get()).getNextStartedActivity()).setup().get();
		await(() -> list(chat).getAdapter().getCount() == 1); // the pull-to-refresh header alone
	}

	@Test
	public void olderMessagesLoadAtTheTopAfterTheChatWasPaused() throws Exception {
		int id = annWrites();
		// With MAX_REQUEST replies added, "Hi there" is the oldest of MAX_REQUEST + 1 messages.
		for (int i = 0; i < MessageContentFragment.MAX_REQUEST; i++)
			mExecuter.createNewMessage(String.valueOf(id), "Reply " + i);
		ListView inbox = list(openInbox());
		inbox.performItemClick(inbox.getChildAt(1), 1, 0);
		ActivityController<UserConversation> chat = Robolectric.buildActivity(UserConversation.class,
				shadowOf(mInbox.get()).getNextStartedActivity()).setup();
		await(() -> lastShown(chat.get()) != null);
		// The screen goes off and on again.
		chat.pause().resume();
		ListView list = list(chat.get());
		// Scrolling to the top reaches the refresh header, which asks for older messages.
		dragToTop(list);
		// "Hi there" right below the header means the oldest page was loaded above the rest.
		await(() -> list.getAdapter().getItem(1) instanceof Message && ((Message) list.getAdapter().getItem(1)).body.equals("Hi there"));
	}
}
