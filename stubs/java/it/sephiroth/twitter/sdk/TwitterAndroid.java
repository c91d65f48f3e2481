/*
 * Stand-in for TwitterAndroid (a sign-in service) over the real twitter4j. Login signs one local
 * account in at once with a fresh access token, unless a test's own call to cancelNextLogin has
 * the user cancel it; posts come back as twitter4j Statuses made locally; a photo file that does
 * not exist is a TwitterException.
 */
package it.sephiroth.twitter.sdk;

import android.app.Activity;

import java.io.File;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;

public class TwitterAndroid {
	public static final int STATE_LOGGED_IN = 2;
	public static final int STATE_CLOSED = 3;

	private static boolean cancelNextLogin;

	private final StatusCallback callback;
	private final Configuration configuration;
	private Session session;
	private long nextStatusId = 1;

	public interface StatusCallback {
		void call(SessionState state);
	}

	public TwitterAndroid(Activity activity, StatusCallback callback, Configuration configuration) {
		this.callback = callback;
		this.configuration = configuration;
	}

	/** The user cancels the next login; only a test calls this. */
	public static void cancelNextLogin() {
		cancelNextLogin = true;
	}

	public void login(Activity activity) {
		if (cancelNextLogin) {
			cancelNextLogin = false;
			callback.call(new SessionState(STATE_CLOSED, null, new TwitterException("login cancelled")));
			return;
		}
		long userId = 1 + new Random().nextInt(Integer.MAX_VALUE);
		// No OAuth exchange takes place: the token secret is copied from the configuration, and
		// the screen name is made from the random id.
		session = new Session("local" + userId, userId, new AccessToken(userId + "-" + UUID.randomUUID().toString().replace("-", ""),
				configuration.getOAuthAccessTokenSecret()));
		callback.call(new SessionState(STATE_LOGGED_IN, session, null));
	}

	public void logout() {
		session = null;
		callback.call(new SessionState(STATE_CLOSED, null, null));
	}

	public boolean isLogged() {
		return session != null;
	}

	public Status updateStatus(String status) throws TwitterException {
		return post(status);
	}

	public Status updatePhoto(String status, File file) throws TwitterException {
		if (!file.isFile()) {
			throw new TwitterException("photo file not found: " + file);
		}
		// Nothing is uploaded; the photo appears only as its file name, added to the text of the
		// status made locally.
		return post(status + " " + file.getName());
	}

	private synchronized Status post(String text) throws TwitterException {
		try {
			JSONObject json = new JSONObject().put("id", nextStatusId++).put("text", text)
					.put("user", new JSONObject().put("id", session.userId).put("screen_name", session.screenName));
			return TwitterObjectFactory.createStatus(json.toString());
		} catch (org.json.JSONException e) {
			throw new TwitterException(e);
		}
	}

	public static class Session {
		private final String screenName;
		private final long userId;
		private final AccessToken accessToken;

		Session(String screenName, long userId, AccessToken accessToken) {
			this.screenName = screenName;
			this.userId = userId;
			this.accessToken = accessToken;
		}

		public String getScreenName() {
			return screenName;
		}

		public long getUserId() {
			return userId;
		}

		public AccessToken getAccessToken() {
			return accessToken;
		}
	}

	public static class SessionState {
		private final int state;
		private final Session session;
		private final TwitterException exception;

		SessionState(int state, Session session, TwitterException exception) {
			this.state = state;
			this.session = session;
			this.exception = exception;
		}

		public int getState() {
			return state;
		}

		public TwitterException getException() {
			return exception;
		}

		public Session getActiveSession() {
			return session;
		}
	}
}
