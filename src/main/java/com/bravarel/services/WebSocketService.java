package com.bravarel.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.auth.AuthManager;
import com.bravarel.pojo.Message;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Token;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Chat socket of the open conversation, driven by startService extras (UserConversation,
 * MessageFooterFragment) and answering with broadcasts: "GCM_ADD_ACTION" for a message of this
 * device (the local copy, id -1, shown at once; or, with "socketError" true, a message the socket
 * could not send, which UserConversation resends over HTTP), "GCM_RECEIVED_ACTION" for a message
 * from the server, "CONNECTING_ERROR" when the socket fails or the server closes it.
 *
 * Wire format. URL: server_url with scheme ws and port + 1, path /chat/<conversation guid>, and,
 * when signed in, the query oauth_token=<the stored backend access token>, so
 * ws://localhost:8081/chat/<guid>?oauth_token=<token>. The server closes the socket when the guid
 * or the token is unknown. Text frames, one JSON object each:
 * - client to server: {"conversation_id": 12, "body": "Hi"} (keys of pojo/Message), a new
 *   message from the token's user in the socket's conversation;
 * - server to client: each message posted in that conversation, the sender's own included (that
 *   copy replaces the local one), as the JSON of pojo/Message: {"id", "user_id",
 *   "conversation_id", "body", "created_at", "updated_at", "profile"}.
 */
public class WebSocketService extends Service {
	private static final String TAG = "WebSocketService";

	private WebSocketClient mClient;
	private String mConversationGuid;
	private Handler mHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getBooleanExtra("Messages_Connect_To_Conversation", false)) {
			connect(intent.getStringExtra("Messages_Conversation_Guid"));
		} else if (intent.getBooleanExtra("Messages_Close_Conversation", false)) {
			close();
			stopSelf(startId);
		} else if (intent.getBooleanExtra("Messages_New_Message", false)) {
			sendMessage(intent.getIntExtra("Messages_Conversation_Id", -1), intent.getStringExtra("Messages_Body"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	/**
	 * A socket already open or opening for this guid is kept.
	 */
	private void connect(String guid) {
		if (mClient != null && TextUtils.equals(guid, mConversationGuid)) {
			return;
		}
		close();
		mConversationGuid = guid;
		BravaRelApplication.socketError = false;
		try {
			URI server = new URI(getString(R.string.server_url));
			Token token = AuthManager.getInstance(this).getToken();
			mClient = new Client(new URI("ws", null, server.getHost(), server.getPort() + 1, "/chat/" + guid,
					token == null ? null : "oauth_token=" + token.getToken(), null));
			mClient.connect();
		} catch (URISyntaxException e) {
			Log.e(TAG, "Bad chat URL", e);
		}
	}

	/**
	 * Messages still waiting for the socket go back to be sent over HTTP.
	 */
	private void close() {
		if (mClient != null) {
			mClient.close();
			mClient = null;
		}
		for (JSONObject json : BravaRelApplication.messagesSendWaiting) {
			broadcast("GCM_ADD_ACTION", new Message(json), true);
		}
		BravaRelApplication.messagesSendWaiting.clear();
	}

	/**
	 * While the socket is still opening the message waits in messagesSendWaiting; without a
	 * socket (none yet, closed, or failed) it goes back at once with socketError.
	 */
	private void sendMessage(int conversationId, String body) {
		JSONObject json = new JSONObject();
		try {
			json.put("conversation_id", conversationId);
			json.put("body", body);
		} catch (JSONException ignored) {
		}

		Message local = new Message(json);
		local.id = -1;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		local.createdAt = format.format(new Date());
		if (BravaRelApplication.currentUser != null) {
			local.userId = BravaRelApplication.currentUser.userId;
			local.profile = BravaRelApplication.currentUser.profile;
		}
		broadcast("GCM_ADD_ACTION", local, false);

		if (mClient != null && mClient.isOpen()) {
			try {
				mClient.send(json.toString());
				return;
			} catch (WebsocketNotConnectedException e) {
				Log.e(TAG, "Socket closed while sending", e);
			}
		} else if (mClient != null) {
			BravaRelApplication.messagesSendWaiting.add(json);
			return;
		}
		broadcast("GCM_ADD_ACTION", new Message(json), true);
	}

	private void broadcast(String action, Message message, boolean socketError) {
		Intent intent = new Intent(action);
		intent.putExtra("message", message);
		intent.putExtra("socketError", socketError);
		sendBroadcast(intent);
	}

	/**
	 * Socket events come on the socket's thread and are handled on the main thread, where the
	 * commands run; events of a socket that has since been replaced or closed are dropped.
	 */
	private class Client extends WebSocketClient {

		Client(URI uri) {
			super(uri);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						while (mClient == Client.this && !BravaRelApplication.messagesSendWaiting.isEmpty()) {
							send(BravaRelApplication.messagesSendWaiting.get(0).toString());
							BravaRelApplication.messagesSendWaiting.remove(0);
						}
					} catch (WebsocketNotConnectedException e) {
						// closed meanwhile: onClose sends the rest back
					}
				}
			});
		}

		@Override
		public void onMessage(final String text) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (mClient == Client.this) {
							broadcast("GCM_RECEIVED_ACTION", new Message(new JSONObject(text)), false);
						}
					} catch (JSONException e) {
						Log.e(TAG, "Bad chat frame: " + text, e);
					}
				}
			});
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mClient == Client.this) {
						BravaRelApplication.socketError = true;
						WebSocketService.this.close();
						sendBroadcast(new Intent("CONNECTING_ERROR"));
					}
				}
			});
		}

		@Override
		public void onError(Exception e) {
			// onClose follows
			Log.e(TAG, "Chat socket error", e);
		}
	}
}
