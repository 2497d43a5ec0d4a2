// Stand-in for the Facebook Android SDK 3.x's com.facebook.Session. Opening signs in the one local
// account described by the JSON file that the system property facebook.stub.account names, e.g.
// {"id":"1001","username":"u","name":"N","email":"e","birthday":"MM/dd/yyyy","gender":"male",
//  "friends":[{"id":"2002","name":"F"}]}; with no such setting, opening fails with
// CLOSED_LOGIN_FAILED. No network is used. Status callbacks arrive on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {
	private static Session activeSession;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private volatile SessionState state = SessionState.CREATED;
	private volatile String accessToken;
	volatile List<String> permissions = Collections.emptyList();
	/** The signed-in account; the graph requests answer from it. */
	volatile JSONObject account;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * The context is ignored here; the SDK's Session uses it to find the app id and its token
	 * cache.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** With no cached token here, only a login can open a session: none is made without one. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI)
			return null;
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public final void openForRead(OpenRequest request) {
		if (request.callback != null)
			addCallback(request.callback);
		permissions = request.permissions;
		setState(SessionState.OPENING, null);
		try {
			String path = System.getProperty("facebook.stub.account");
			if (path == null)
				throw new IllegalStateException("No Facebook account: facebook.stub.account is not set");
			account = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			accessToken = UUID.randomUUID().toString();
			setState(SessionState.OPENED, null);
		} catch (Exception e) {
			setState(SessionState.CLOSED_LOGIN_FAILED, e);
		}
	}

	/** The sign-in here starts no login activity, so no activity result is the session's. */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final void closeAndClearTokenInformation() {
		accessToken = null;
		account = null;
		setState(SessionState.CLOSED, null);
	}

	public final void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (!callbacks.contains(callback))
				callbacks.add(callback);
		}
	}

	public final void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		List<StatusCallback> current;
		synchronized (callbacks) {
			current = new ArrayList<StatusCallback>(callbacks);
		}
		for (final StatusCallback callback : current)
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
	}

	public static final class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions = Collections.emptyList();

		/**
		 * The activity is ignored here, unlike the SDK's OpenRequest, which keeps it to start the
		 * login.
		 */
		public OpenRequest(Activity activity) {
		}

		public final OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}

		/** There is one way to sign in here, so the behaviour is not kept. */
		public final OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public final OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}
}
