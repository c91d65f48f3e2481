/*
 * Single entry point the app calls for Facebook and Twitter login, logout and posting; each method
 * forwards to the LoginFacebook or LoginTwitter singleton. init must be called first with a
 * non-null activity so both helpers get their activity, and the activity lifecycle calls here go
 * to the Facebook helper only. Results come back through the two callback interfaces as the
 * integer STATE_ codes declared here, along with a data object or message.
 */
package com.ixsatro.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;

public class LoginService {
	private static LoginService sLoginService;
	/**
	 * Off by default; while it is false, printLog discards every message, including those from the
	 * two helpers.
	 */
	private boolean mDebugOpen = false;
	
	private LoginCallback mLoginCallback;

	/**
	 * Result codes passed to LoginCallback and PostCallback. Each platform and action has its own
	 * success and fail pair, and STATE_PROCESSING is shared by both platforms.
	 */
	public static final int STATE_PROCESSING = 0;
	
	public static final int STATE_FB_LOGGED = 1;
	public static final int STATE_FB_LOGOUT = 2;

	public static final int STATE_TW_LOGGED = 3;
	public static final int STATE_TW_LOGOUT = 4;

	public static final int STATE_FB_POST_STATUS_SUCCESS = 5;
	public static final int STATE_FB_POST_STATUS_FAIL = 6;
	public static final int STATE_FB_POST_PHOTO_SUCCESS = 7;
	public static final int STATE_FB_POST_PHOTO_FAIL = 8;
	
	public static final int STATE_TW_POST_STATUS_SUCCESS = 9;
	public static final int STATE_TW_POST_STATUS_FAIL = 10;
	public static final int STATE_TW_POST_PHOTO_SUCCESS = 11;
	public static final int STATE_TW_POST_PHOTO_FAIL = 12;
	
	private LoginService() {
		
	}
	
	public static LoginService getInstance() {
		if (sLoginService == null) {
			sLoginService = new LoginService();
		}
		
		return sLoginService;
	}
	
	public void debugOpen(boolean isDebug) {
		mDebugOpen = isDebug;
	}
	
	public void printLog(String log) {
		if (mDebugOpen) {
			System.out.println("LoginService - " + log);
		}
	}

	/**
	 * A null activity stops here before either helper is set up. Both helpers get a null login
	 * callback; the real one is supplied later by facebookLogin or twitterLogin.
	 */
	public void init(Activity activity, 
			String consumer_key, 
			String consumer_key_secret, 
			String access_token_secret) {
		printLog("init activity = " + activity + 
				", twConsumerKey = " + consumer_key);
		if (activity == null) {
			System.out.println("init error! param is null.");
			return;
		}
		
		LoginFacebook.getInstance().initFacebook(activity, null);
		LoginTwitter.getInstance().initTwitter(activity, consumer_key, consumer_key_secret, access_token_secret, null);
	}
	
	/**
	 * A null callback is rejected with a printed message, and no login is attempted.
	 */
	public void facebookLogin(LoginCallback lc) {
		printLog("facebookLogin loginCallback = " + lc);
		if (lc == null) {
			System.out.println("facebookLogin error! param is null.");
			return;
		}
		LoginFacebook.getInstance().Login(lc);
	}

	public void facebookLogout() {
		LoginFacebook.getInstance().Logout();
	}
	
	public void twitterLogin(LoginCallback lc) {
		printLog("twitterLogin loginCallback = " + lc);
		if (lc == null) {
			System.out.println("twitterLogin error! param is null.");
			return;
		}
		LoginTwitter.getInstance().Login(lc);
	}
	
	public void twitterLogout() {
		LoginTwitter.getInstance().Logout();
	}
	
	public void onStart() {
		LoginFacebook.getInstance().onStart();
	}
	
	public void onStop() {
		LoginFacebook.getInstance().onStop();
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	LoginFacebook.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    
    public void onSaveInstanceState(Bundle outState) {
    	LoginFacebook.getInstance().onSaveInstanceState(outState);
    }
	
    public void fbPostStatus(String message, PostCallback pc) {
    	LoginFacebook.getInstance().postStatus(message, pc);
    }
    
    public void fbPostPhoto(Bitmap bm, PostCallback pc) {
    	LoginFacebook.getInstance().postPhoto(bm, pc);
    }
    
    public void twPostStatus(String status, PostCallback pc) {
    	LoginTwitter.getInstance().postStatus(status, pc);
    }
    
    public void twPostPhoto(String status, File file, PostCallback pc) {
    	LoginTwitter.getInstance().postPhoto(status, file, pc);
    }
    
	public void fbPublishInstallAsync(Context ctx, String appid) {
		LoginFacebook.getInstance().publishInstallAsync(ctx, appid);
	}

	/**
	 * data is the user map for the _LOGGED states and null for the others.
	 */
	public interface LoginCallback {
		void call(int state, Object data);
	};
	
	/**
	 * msg is empty on success and holds the failure text on failure.
	 */
	public interface PostCallback {
		void call(int state, String msg);
	};
}
