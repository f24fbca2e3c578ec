package com.bravarel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend: one small server on the JDK's com.sun.net.httpserver with the
 * data in memory (Store), doing every operation com.bravarel.http.RequestExecuter calls (Api), at
 * its paths, methods and parameters, with "status"/"errors" JSON replies. The app signs each
 * request with OAuth; the oauth_token of the Authorization header is taken as the session key
 * (the signature is not checked). It also serves the uploaded files (files/<name>), the Twitter
 * sign-in stand-in (twitter/oauth/...), and on port + 1 the chat socket WebSocketService talks to
 * (ws://host:port+1/chat/<conversation guid>?oauth_token=..., Java-WebSocket).
 * main listens on 8080, the port of the app's server_url, until killed; tests call start and stop.
 */
public class BackendServer {

	interface Handler {
		Object handle(Call call) throws Exception;
	}

	/** A refused request: its text goes to the user in "errors". */
	static class Refusal extends RuntimeException {
		final int mCode;

		Refusal(int code, String message) {
			super(message);
			mCode = code;
		}
	}

	/** A reply that is not JSON: a page, a form-encoded token, a redirect or a file. */
	static class Reply {
		int mCode = 200;
		String mType, mLocation;
		byte[] mBody = new byte[0];
	}

	/** One request: its parameters (query, form or multipart text parts), files, OAuth header and cookie. */
	static class Call {
		final Map<String, String> mParams = new HashMap<>();
		final Map<String, byte[]> mFiles = new HashMap<>();
		final Map<String, String> mOAuth = new HashMap<>();
		String mCookie, mSetCookie;
		Store.User mUser;

		String str(String name) {
			return mParams.get(name);
		}

		/** The value, trimmed; refused with text when empty. */
		String required(String name, String text) {
			String value = str(name);
			if (value == null || value.trim().isEmpty())
				throw new Refusal(200, text);
			return value.trim();
		}

		int num(String name) {
			try {
				return Integer.parseInt(str(name).trim());
			} catch (RuntimeException e) {
				throw new Refusal(200, "Bad " + name);
			}
		}

		int num(String name, int fallback) {
			return str(name) == null ? fallback : num(name);
		}

		Boolean bool(String name) {
			return str(name) == null ? null : Boolean.valueOf(str(name));
		}

		/** The signed-in user; 401 without a valid token. */
		Store.User me() {
			if (mUser == null)
				throw new Refusal(401, "Please sign in");
			return mUser;
		}
	}

	private static final Pattern OAUTH = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern COOKIE = Pattern.compile("pending_identity=([^;\\s]+)");

	private static final Map<Integer, BackendServer> RUNNING = new HashMap<>();

	final Store mStore;
	private final int mPort;
	private final Api mApi;
	private final Map<String, Handler> mRoutes = new HashMap<>();
	private HttpServer mHttp;
	private ExecutorService mExecutor;
	private ChatServer mChat;

	private BackendServer(int port) {
		mPort = port;
		mStore = new Store("http://localhost:" + port + "/");
		mApi = new Api(mStore, this);
		mApi.routes(mRoutes);
	}

	/**
	 * HTTP on port, the chat socket on port + 1; both listen when this returns. A server already
	 * running on port is returned as it is, with its data.
	 */
	public static synchronized BackendServer start(int port) {
		if (RUNNING.containsKey(port))
			return RUNNING.get(port);
		BackendServer server = new BackendServer(port);
		try {
			server.mHttp = HttpServer.create(new InetSocketAddress(port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.mExecutor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "backend-http");
			thread.setDaemon(true);
			return thread;
		});
		server.mHttp.setExecutor(server.mExecutor);
		server.mHttp.createContext("/", server::exchange);
		server.mHttp.start();
		server.mChat = server.new ChatServer(port + 1);
		server.mChat.setReuseAddr(true);
		server.mChat.setDaemon(true);
		server.mChat.start();
		try {
			server.mChat.mStarted.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (server.mChat.mFailure != null) {
			server.stop();
			throw new IllegalStateException("Chat socket failed on port " + (port + 1), server.mChat.mFailure);
		}
		RUNNING.put(port, server);
		return server;
	}

	/** Frees both ports; the data goes with the server. */
	public void stop() {
		synchronized (BackendServer.class) {
			RUNNING.remove(mPort, this);
		}
		mHttp.stop(0);
		mExecutor.shutdownNow();
		try {
			mChat.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The user a push registration id is registered for, or null: whom a push to it would reach. */
	public Integer deviceOwner(String registrationId) {
		synchronized (mStore) {
			return mStore.mDevices.get(registrationId);
		}
	}

	public static void main(String[] args) {
		start(8080);
		System.out.println("Backend stand-in on http://localhost:8080/, chat socket on 8081");
	}

	// ============================================================ HTTP

	private void exchange(HttpExchange exchange) throws IOException {
		JSONObject json;
		int code = 200;
		Object reply;
		try {
			Call call = read(exchange);
			String path = exchange.getRequestURI().getPath().substring(1);
			Handler handler = mRoutes.get(exchange.getRequestMethod() + " " + path);
			if (handler == null && path.startsWith("files/"))
				handler = c -> file(path.substring(6));
			if (handler == null)
				throw new Refusal(404, "Not found");
			synchronized (mStore) {
				Integer userId = mStore.mTokens.get(call.mOAuth.get("oauth_token"));
				call.mUser = userId == null ? null : mStore.mUsers.get(userId);
				reply = handler.handle(call);
			}
			if (call.mSetCookie != null)
				exchange.getResponseHeaders().add("Set-Cookie", call.mSetCookie);
			if (reply instanceof Reply) {
				send(exchange, (Reply) reply);
				return;
			}
			json = (JSONObject) reply;
			if (!json.has("status"))
				json.put("status", "success");
		} catch (Refusal refusal) {
			code = refusal.mCode;
			json = error(refusal.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			json = error("Something went wrong, please try again");
		}
		Reply out = new Reply();
		out.mCode = code;
		out.mType = "application/json; charset=utf-8";
		out.mBody = json.toString().getBytes(StandardCharsets.UTF_8);
		send(exchange, out);
	}

	static JSONObject error(String text) {
		return Store.obj("status", "error", "errors", Store.arr(text));
	}

	private Reply file(String name) {
		Store.StoredFile file = mStore.mFiles.get(name);
		if (file == null)
			throw new Refusal(404, "Not found");
		Reply reply = new Reply();
		reply.mType = file.type;
		reply.mBody = file.data;
		return reply;
	}

	private static void send(HttpExchange exchange, Reply reply) throws IOException {
		if (reply.mType != null)
			exchange.getResponseHeaders().add("Content-Type", reply.mType);
		if (reply.mLocation != null)
			exchange.getResponseHeaders().add("Location", reply.mLocation);
		exchange.sendResponseHeaders(reply.mCode, reply.mBody.length == 0 ? -1 : reply.mBody.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.mBody);
		}
	}

	private static Call read(HttpExchange exchange) throws IOException {
		Call call = new Call();
		decodeForm(exchange.getRequestURI().getRawQuery(), call.mParams);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), call);
		} else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			decodeForm(new String(body, StandardCharsets.US_ASCII), call.mParams);
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			Matcher matcher = OAUTH.matcher(authorization);
			while (matcher.find()) {
				call.mOAuth.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
			}
		}
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher matcher = COOKIE.matcher(cookie == null ? "" : cookie);
		call.mCookie = matcher.find() ? matcher.group(1) : null;
		return call;
	}

	static void decodeForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** Parts with a filename go to the files, the others (UTF-8 text) to the parameters. */
	private static void multipart(byte[] body, String boundary, Call call) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int position = text.indexOf(delimiter);
		while (position >= 0 && !text.startsWith("--", position + delimiter.length())) {
			int headersEnd = text.indexOf("\r\n\r\n", position);
			int next = headersEnd < 0 ? -1 : text.indexOf("\r\n" + delimiter, headersEnd);
			if (next < 0)
				return;
			String headers = text.substring(position, headersEnd);
			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next);
			String name = attribute(headers, "name");
			if (attribute(headers, "filename") != null) {
				call.mFiles.put(name, data);
			} else if (name != null) {
				call.mParams.put(name, new String(data, StandardCharsets.UTF_8));
			}
			position = next + 2;
		}
	}

	private static String attribute(String headers, String key) {
		Matcher matcher = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(headers);
		return matcher.find() ? matcher.group(1) : null;
	}

	// ============================================================ chat socket

	/** Sends a new message to every socket open on its conversation, the sender's own included. */
	void deliver(Store.Message message) {
		String frame = mStore.message(message).toString();
		for (WebSocket socket : mChat.getConnections()) {
			int[] key = socket.getAttachment();
			if (key != null && key[0] == message.conversationId && socket.isOpen())
				socket.send(frame);
		}
	}

	/**
	 * The wire format of WebSocketService: the path names the conversation by guid, the query
	 * carries oauth_token; a frame from the app is {"conversation_id", "body"}, a frame to the app
	 * is the Message JSON. Unknown guid, token or a user outside the conversation: closed at once.
	 */
	private class ChatServer extends WebSocketServer {
		final CountDownLatch mStarted = new CountDownLatch(1);
		volatile Exception mFailure;

		ChatServer(int port) {
			super(new InetSocketAddress(port));
		}

		@Override
		public void onOpen(WebSocket socket, ClientHandshake handshake) {
			URI uri = URI.create(handshake.getResourceDescriptor());
			Map<String, String> query = new HashMap<>();
			decodeForm(uri.getRawQuery(), query);
			String path = uri.getPath();
			synchronized (mStore) {
				Integer userId = mStore.mTokens.get(query.get("oauth_token"));
				for (Store.Conversation conversation : mStore.mConversations.values()) {
					if (userId != null && path.equals("/chat/" + conversation.guid)
							&& (conversation.senderId == userId || conversation.recipientId == userId)) {
						int[] key = { conversation.id, userId };
						socket.setAttachment(key);
						mStore.mSockets.add(key);
						return;
					}
				}
			}
			socket.close(1008, "Unknown conversation or token");
		}

		@Override
		public void onClose(WebSocket socket, int code, String reason, boolean remote) {
			synchronized (mStore) {
				mStore.mSockets.remove((int[]) socket.getAttachment());
			}
		}

		@Override
		public void onMessage(WebSocket socket, String text) {
			int[] key = socket.getAttachment();
			if (key == null)
				return;
			try {
				synchronized (mStore) {
					Store.Conversation conversation = mStore.mConversations.get(key[0]);
					if (conversation == null) {
						socket.close(1008, "Conversation deleted");
						return;
					}
					mApi.post(conversation, mStore.mUsers.get(key[1]), new JSONObject(text).optString("body"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(WebSocket socket, Exception e) {
			if (socket == null) {
				mFailure = e;
				mStarted.countDown();
			}
		}

		@Override
		public void onStart() {
			mStarted.countDown();
		}
	}
}
