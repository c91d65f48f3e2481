/*
 * Stand-in for the Facebook SDK 3.x session (a sign-in service). Opening signs one local account
 * in at once, with a fresh token and the asked permissions; the token is kept in the app's
 * preferences, so a new Session finds it (CREATED_TOKEN_LOADED) until
 * closeAndClearTokenInformation. A test's own call to cancelNextLogin has the user cancel the next
 * opening, which closes the session with a FacebookOperationCanceledException. Each state change is
 * told once to each callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class Session {
	private static Session activeSession;
	private static boolean cancelNextLogin;

	private final SharedPreferences prefs;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String token;
	private List<String> permissions = new ArrayList<String>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public Session(Context context) {
		prefs = context.getSharedPreferences("com.facebook.sdk", Context.MODE_PRIVATE);
		token = prefs.getString("token", null);
		if (token != null) {
			permissions.addAll(Arrays.asList(TextUtils.split(prefs.getString("permissions", ""), ",")));
			state = SessionState.CREATED_TOKEN_LOADED;
		} else {
			state = SessionState.CREATED;
		}
	}

	/** The user cancels the next login; only a test calls this. */
	public static void cancelNextLogin() {
		cancelNextLogin = true;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (session.state == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
			return session;
		}
		return null;
	}

	public static void saveSession(Session session, Bundle bundle) {
		// Only the state goes into the bundle, whereas the SDK's saveSession stores the whole
		// session object so that it can be restored later.
		bundle.putSerializable("com.facebook.sdk.Session.state", session.state);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return token;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/** The local account's user id, made at its first sign-in. */
	String getUserId() {
		return prefs.getString("userId", null);
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	/**
	 * Read and publish opening run the same code here, so either one grants any list of
	 * permissions, without the SDK's check that rejects publish permissions in a request for read
	 * access.
	 */
	public void openForPublish(OpenRequest request) {
		open(request);
	}

	private void open(OpenRequest request) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that has a pending request.");
		}
		addCallback(request.callback);
		if (cancelNextLogin) {
			cancelNextLogin = false;
			setState(SessionState.CLOSED, new FacebookOperationCanceledException());
			return;
		}
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
		}
		if (getUserId() == null) {
			prefs.edit().putString("userId", String.valueOf(100000 + new Random().nextInt(900000))).commit();
		}
		grant(request.permissions, SessionState.OPENED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
		}
		// Every asked permission is granted at once with no dialog, whereas the SDK shows a login
		// screen where the user may decline some of them.
		grant(request.permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	private void grant(List<String> asked, SessionState newState) {
		for (String p : asked) {
			if (!permissions.contains(p)) {
				permissions.add(p);
			}
		}
		prefs.edit().putString("token", token).putString("permissions", TextUtils.join(",", permissions)).commit();
		setState(newState, null);
	}

	/** The local sign-in shows no login screen, so no activity result is pending. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		prefs.edit().clear().commit();
		token = null;
		permissions = new ArrayList<String>();
		setState(SessionState.CLOSED, null);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}

	@Override
	public String toString() {
		return "{Session state:" + state + ", permissions:" + permissions + "}";
	}
}
