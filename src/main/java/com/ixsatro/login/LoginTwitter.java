/*
 * Wraps a TwitterAndroid client, built from twitter4j OAuth settings, to log in, log out and post
 * a status or a photo. initTwitter must run first: Login and Logout do nothing without the client
 * it creates, and posts report a failure. Login hands the stored activity to the client, and the
 * client reports session changes to statusCallback, which turns them into STATE_TW_LOGGED with
 * user data or STATE_TW_LOGOUT on the callback given to Login. Each post runs on its own new
 * thread and calls its PostCallback from that thread, so callers must switch to the UI thread
 * before touching views.
 */
package com.ixsatro.login;

import android.app.Activity;

import it.sephiroth.twitter.sdk.TwitterAndroid;
import it.sephiroth.twitter.sdk.TwitterAndroid.Session;
import it.sephiroth.twitter.sdk.TwitterAndroid.SessionState;
import it.sephiroth.twitter.sdk.TwitterAndroid.StatusCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class LoginTwitter {
	protected static final String LOG_TAG = "LoginTwitter";
	private static LoginTwitter sLoginTwitter;
	
	private Activity mActivity;
	
	private LoginService.LoginCallback mLoginCallback;
	
	/**
	 * Set by initTwitter, which builds a new client on every call.
	 */
	private TwitterAndroid mTwitter;
	
	private LoginTwitter() {
		
	}
	
	public static LoginTwitter getInstance() {
		if (sLoginTwitter == null) {
			sLoginTwitter = new LoginTwitter();
		}
		
		return sLoginTwitter;
	}
	
	public void initTwitter(Activity activity, 
			String consumer_key, 
			String consumer_key_secret, 
			String access_token_secret, 
			LoginService.LoginCallback loginCallback) {
		mActivity = activity;
		mLoginCallback = loginCallback;
        // The consumer key, consumer secret and access token secret go into the twitter4j
        // configuration that the client is built with.
        final ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(consumer_key);
        builder.setOAuthConsumerSecret(consumer_key_secret);
        builder.setOAuthAccessTokenSecret(access_token_secret);
        final Configuration configuration = builder.build();
        LoginService.getInstance().printLog("initTwitter mTwitter = " + mTwitter);
        // statusCallback is a field initialised when the object is constructed, so it is already
        // set when it is passed here.
        mTwitter = new TwitterAndroid(mActivity, statusCallback, configuration);
	}

	// Twitter response callback
	 private StatusCallback statusCallback = new StatusCallback() {
		@Override
		public void call(SessionState newState) {
			LoginService.getInstance().printLog("LoginTwitter statuscallback::call: " + newState);
			TwitterException exception = newState.getException();
			final int state = newState.getState();
			LoginService.getInstance().printLog("LoginTwitter state = " + state);
			// A session state that carries an exception (a failed or cancelled login) is reported
			// to the login callback as a logout.
			if (exception != null) {
				LoginService.getInstance().printLog("LoginTwitter exception: " + exception.getErrorMessage());
				onLogout();
			} else {
				// Only three state values act: 2 reports a login with the session's data, 0 and 3
				// report a logout, and any other value is ignored.
				switch(state) {
					case 0:
						onLogout();
					break;

					case 2:
						onLoggedIn(newState.getActiveSession());
					break;

					case 3:
						onLogout();
					break;

					default:
					break;
				}
			}
		}
	};
	
	/**
	 * Returns at once; the post runs on a new thread, and pc is called from that thread. Not being
	 * logged in, a null Status or any exception each lead to STATE_TW_POST_STATUS_FAIL, with the
	 * message need login, error or the exception text; pc must be non-null because every outcome
	 * calls it.
	 */
	public void postStatus(final String status, final LoginService.PostCallback pc) {
		LoginService.getInstance().printLog("postStatus status = " + status);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mTwitter.isLogged()) {
						Status s = mTwitter.updateStatus(status);
						LoginService.getInstance().printLog("postStatus s = " + s);
						if (s != null) {
							pc.call(LoginService.STATE_TW_POST_STATUS_SUCCESS, "");
						} else {
							pc.call(LoginService.STATE_TW_POST_STATUS_FAIL, "error");
						}
					} else {
						pc.call(LoginService.STATE_TW_POST_STATUS_FAIL, "need login");
					}
				} catch (Exception e) {
					e.printStackTrace();
					pc.call(LoginService.STATE_TW_POST_STATUS_FAIL, e.getMessage());
				}
			}
		}).start();
	}
	
	/**
	 * Same thread and result rules as postStatus, but it sends the status text together with the
	 * file and uses the photo codes.
	 */
	public void postPhoto(final String status, final File file, final LoginService.PostCallback pc) {
		LoginService.getInstance().printLog("postPhoto status = " + status + ", file = " + file);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mTwitter.isLogged()) {
						Status s = mTwitter.updatePhoto(status, file);
						LoginService.getInstance().printLog("postPhoto s = " + s);
						if (s != null) {
							pc.call(LoginService.STATE_TW_POST_PHOTO_SUCCESS, "");
						} else {
							pc.call(LoginService.STATE_TW_POST_PHOTO_FAIL, "error");
						}
					} else {
						pc.call(LoginService.STATE_TW_POST_PHOTO_FAIL, "need login");
					}
				} catch (Exception e) {
					e.printStackTrace();
					pc.call(LoginService.STATE_TW_POST_PHOTO_FAIL, e.getMessage());
				}
			}
		}).start();
	}
	
	/**
	 * The callback is stored even when the client is missing, but then no login starts and the
	 * callback is never called.
	 */
	public void Login(LoginService.LoginCallback lc) {
		mLoginCallback = lc;
		if (mTwitter != null) {
			mTwitter.login(mActivity);
		}
	}
	
	/**
	 * Only a logged-in client is logged out, and errors are printed and swallowed; any logout
	 * report arrives through statusCallback.
	 */
	public void Logout() {
		try {
			if (mTwitter != null && mTwitter.isLogged()) {
				mTwitter.logout();
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	private void onLogout() {
		LoginService.getInstance().printLog("onLogout mLoginCallback = " + mLoginCallback);
		if (mLoginCallback != null) {
			mLoginCallback.call(LoginService.STATE_TW_LOGOUT, null);
		}
	}
	
	private void onConnecting() {
		if (mLoginCallback != null) {
			mLoginCallback.call(LoginService.STATE_PROCESSING, null);
		}
	}
	
	/**
	 * Builds the user map from the session: the numeric user id as a string, the screen name, and
	 * the OAuth token and token secret, so the app can reuse them. Nothing is built or sent when
	 * no login callback is set.
	 */
	private void onLoggedIn(Session session) {
		LoginService.getInstance().printLog("onLoggedIn mLoginCallback = " + mLoginCallback);
		LoginService.getInstance().printLog("onLoggedIn Welcome, " + session.getScreenName() + "\n" + 
				"UserId:" + session.getUserId()
				);
		if (mLoginCallback != null) {
			Map<String, String> userdata = new HashMap<String, String>();
			userdata.put("userId", "" + session.getUserId());
			userdata.put("name", session.getScreenName());
			userdata.put("accessToken", session.getAccessToken().getToken());
			userdata.put("accessTokenSecret", session.getAccessToken().getTokenSecret());
			mLoginCallback.call(LoginService.STATE_TW_LOGGED, userdata);
		}
	}
}
