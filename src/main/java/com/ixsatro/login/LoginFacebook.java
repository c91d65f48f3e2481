/*
 * Wraps the Facebook SDK's Session so the app can log in, log out and post a status or a photo,
 * and reports every result through LoginService callbacks as integer state codes. One shared
 * instance keeps the activity, the callbacks, the pending message or bitmap, and a pendingAction
 * flag between calls. A post first goes through performPublish: with publish permission it runs at
 * once through handlePendingAction, otherwise it asks for the permission and the session status
 * callback later resumes the post when the token is updated, or reports a failure if the request
 * was cancelled or refused. The host activity must forward onStart, onStop, onActivityResult and
 * onSaveInstanceState so the status callback is attached and the SDK sees dialog results, and
 * initFacebook must run before Login or a post because those use the stored activity and the
 * active session.
 */
package com.ixsatro.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginFacebook {
	private static LoginFacebook sLoginFacebook;
	private Activity mActivity;
	// callbacks
	private LoginService.LoginCallback mLoginCallback;
	private LoginService.PostCallback mPostStatusCallback;
	private LoginService.PostCallback mPostPhotoCallback;
	
	// user data for posting
	private String mMessage = "";
	private Bitmap mBitmap = null;

	/**
	 * One callback object is shared by every open and permission request, and onStart and onStop
	 * add and remove this same instance, so it must stay the same object.
	 */
	private Session.StatusCallback statusCallbackFb = new SessionStatusCallback();
	/**
	 * Only publish permission is requested, both at login and when posting, and
	 * hasPublishPermission checks for this same string.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private enum PendingAction {
		NONE,
		POST_PHOTO,
		POST_STATUS_UPDATE
	}
	/**
	 * Records which post is waiting on a permission grant; it goes back to NONE once that post is
	 * started, fails or is cancelled.
	 */
	private PendingAction pendingAction = PendingAction.NONE;

	
	private LoginFacebook() {
		
	}
	
	public static LoginFacebook getInstance() {
		if (sLoginFacebook == null) {
			sLoginFacebook = new LoginFacebook();
		}
		
		return sLoginFacebook;
	}

	/**
	 * Stores the activity and callback, and creates an active session only if the SDK has none
	 * yet. If a token was cached by an earlier run (state CREATED_TOKEN_LOADED), the session is
	 * reopened for reading at once so the status callback reports the logged-in user without any
	 * user action; otherwise the session stays unopened until Login.
	 */
	public void initFacebook(Activity activity, LoginService.LoginCallback loginCallback) {
		LoginService.getInstance().printLog("initFacebook activity = " + activity + ", loginCallback = " + loginCallback);
		mActivity = activity;
		mLoginCallback = loginCallback;
        
        Session session = Session.getActiveSession();
        LoginService.getInstance().printLog("initFacebook session = " + session);
        if (session == null) {
	        session = new Session(activity);
	        Session.setActiveSession(session);
	        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
	        	LoginService.getInstance().printLog("SessionState.CREATED_TOKEN_LOADED");
	            session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallbackFb));
	        }
        }
	}
	
	// Facebook response callback
	private class SessionStatusCallback implements Session.StatusCallback {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	    	LoginService.getInstance().printLog("SessionStatusCallback session = " + session + ", state = " + state + ", exception = " + exception);
	    	Session activeSession = Session.getActiveSession();
	    	LoginService.getInstance().printLog("SessionStatusCallback session = " + activeSession + ", mLoginCallback = " + mLoginCallback + ", pendingAction = " + pendingAction);
	    	
	    	if (pendingAction != PendingAction.NONE && (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {// 发生异常或者取消了发布
	    		LoginService.getInstance().printLog("SessionStatusCallback pendingAction = " + pendingAction);
	    		if (PendingAction.POST_PHOTO == pendingAction) {
	    			if (mPostPhotoCallback != null) {
	    				mPostPhotoCallback.call(LoginService.STATE_FB_POST_PHOTO_FAIL, exception.getMessage());
	    			}
	    		} else if (PendingAction.POST_STATUS_UPDATE == pendingAction) {
	    			if (mPostStatusCallback != null) {
	    				mPostStatusCallback.call(LoginService.STATE_FB_POST_STATUS_FAIL, exception.getMessage());
	    			}
	    		}
	    		pendingAction = PendingAction.NONE;
        	} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
        		LoginService.getInstance().printLog("SessionStatusCallback state == SessionState.OPENED_TOKEN_UPDATED");
	            handlePendingAction();
	        } else if (activeSession != null && activeSession.isOpened()) {
	        	LoginService.getInstance().printLog("SessionStatusCallback session.isOpened.");
	        		// Fetches the current user's profile. The callback always gets a map with
	        		// accessToken, plus userId and name only when the user object is not null,
	        		// under STATE_FB_LOGGED.
	        		Request.executeMeRequestAsync(activeSession, new Request.GraphUserCallback() {
	        		// callback after Graph API response with user object 
	       				@Override
	       	            public void onCompleted(GraphUser user, Response response) {
	       					LoginService.getInstance().printLog("onCompleted user = " + user + ", response: " + response.toString());
	       					Map<String, String> userdata = new HashMap<String, String>();
	       	        		String accessToken = Session.getActiveSession().getAccessToken();
	       	        		userdata.put("accessToken", accessToken);
							if (user != null) {
								String userId = user.getId();
								String name = user.getName();
								userdata.put("userId", userId);
								userdata.put("name", name);
								LoginService.getInstance().printLog("ID："+userId);
								LoginService.getInstance().printLog("名称是："+name);
							} else {
								LoginService.getInstance().printLog("无法获得用户信息");
							}
							if (mLoginCallback != null) {
								mLoginCallback.call(LoginService.STATE_FB_LOGGED, userdata);
							}
	       				}
	       			});
       			// Runs right after the async request is queued, so the caller sees
       			// STATE_PROCESSING before the STATE_FB_LOGGED result arrives.
       			if (mLoginCallback != null) {
       				mLoginCallback.call(LoginService.STATE_PROCESSING, null);
       			}
	        } else {
	        	LoginService.getInstance().printLog("SessionStatusCallback session.isn't Opened.");
	        	if (mLoginCallback != null) {
					mLoginCallback.call(LoginService.STATE_FB_LOGOUT, null);
				}
	        }
	    }
	}

    /**
     * Call this from the activity's onStart; it needs an active session, which initFacebook
     * creates when none exists.
     */
    public void onStart() {
    	 Session session = Session.getActiveSession();
    	 session.addCallback(statusCallbackFb);
    }

   public void onStop() {
	   Session session = Session.getActiveSession();
	   session.removeCallback(statusCallbackFb);
   }
   
   /**
    * Forwards the result of the login or permission dialog to the SDK, which then invokes the
    * status callback.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);
   }

   public void onSaveInstanceState(Bundle outState) {
         Session session = Session.getActiveSession();
         Session.saveSession(session, outState);
   }
   
   /**
    * A fresh, unopened session (for example one from initFacebook with no cached token) is opened
    * directly with publish permission. An opened or closed session is replaced through
    * openActiveSession, whose true argument allows the login UI to be shown.
    */
   public void Login(LoginService.LoginCallback loginCallback) {
	   LoginService.getInstance().printLog("facebook Login");
	   mLoginCallback = loginCallback;
	   Session session = Session.getActiveSession();
       if (!session.isOpened() && !session.isClosed()) {
    	   LoginService.getInstance().printLog("!session.isOpened() && !session.isClosed()");
           session.openForPublish(new Session.OpenRequest(mActivity)
						       .setPermissions(PERMISSIONS)
						       .setCallback(statusCallbackFb));
       } else {
    	   LoginService.getInstance().printLog("Login else.");
           Session.openActiveSession(mActivity, true, statusCallbackFb);
       }
   }
   
   /**
    * Closes the session and wipes the cached token, so a later initFacebook does not find
    * CREATED_TOKEN_LOADED; any exception here, such as having no active session, is only printed.
    */
   public void Logout() {
	   LoginService.getInstance().printLog("facebook Logout");
	   try {
	   Session session = Session.getActiveSession();
	   if (!session.isClosed()) {
		   LoginService.getInstance().printLog("!session.isClosed()");
		   session.closeAndClearTokenInformation();
	   }
	   } catch (Exception e) {e.printStackTrace();}
   }
   
	/**
	 * The message and callback are saved before publishing because the post may only run later,
	 * from the status callback. If publishing throws right away, the pending flag is cleared and
	 * STATE_FB_POST_STATUS_FAIL is reported with the exception message.
	 */
	public void postStatus(String message, LoginService.PostCallback pc) {
		mMessage = message;
		mPostStatusCallback = pc;
		try {
			performPublish(PendingAction.POST_STATUS_UPDATE);
		} catch (Exception e) {
			e.printStackTrace();
			pendingAction = PendingAction.NONE;
			if (mPostStatusCallback != null) {
    			mPostStatusCallback.call(LoginService.STATE_FB_POST_STATUS_FAIL, e.getMessage());
    		}
		}
	}
	
	/**
	 * Same flow as postStatus, but it keeps the bitmap and reports STATE_FB_POST_PHOTO_FAIL if
	 * publishing throws.
	 */
	public void postPhoto(Bitmap bm, LoginService.PostCallback pc) {
		mBitmap = bm;
		mPostPhotoCallback = pc;
		try {
			performPublish(PendingAction.POST_PHOTO);
		} catch (Exception e) {
			e.printStackTrace();
			pendingAction = PendingAction.NONE;
			if (mPostPhotoCallback != null) {
    			mPostPhotoCallback.call(LoginService.STATE_FB_POST_PHOTO_FAIL, e.getMessage());
    		}
		}
	}
	
	private boolean hasPublishPermission() {
	    Session session = Session.getActiveSession();
	    LoginService.getInstance().printLog("hasPublishPermission " + session.getPermissions());
	    return session != null && session.getPermissions().contains("publish_actions");
	}
	
	/**
	 * With no active session nothing happens and no callback fires. Otherwise pendingAction is set
	 * first, so that when permission is missing the status callback knows which post to resume or
	 * fail once requestNewPublishPermissions finishes.
	 */
	private void performPublish(PendingAction action) {
		Session session = Session.getActiveSession();
		LoginService.getInstance().printLog("performPublish action = " + action + ", session = " + session);
	    if (session != null) {
	        pendingAction = action;
	        LoginService.getInstance().printLog("performPublish session.isOpened() = " + session.isOpened());
	        if (hasPublishPermission()) {
	            handlePendingAction();
	        } else {
	            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mActivity, PERMISSIONS));
	        }
	    }
	}
	
	/**
	 * Checks permission again; if it is missing, the action is marked pending again instead of
	 * failing. When the request completes, the callback gets STATE_FB_POST_STATUS_SUCCESS with an
	 * empty message, or STATE_FB_POST_STATUS_FAIL with the error text from the response.
	 */
	private void postStatusUpdate(String message) {
	    if (hasPublishPermission()) {
	    	LoginService.getInstance().printLog("postStatusUpdate hasPublishPermission");
	        Request request = Request.newStatusUpdateRequest(Session.getActiveSession(), message,
	                new Request.Callback() {
	                    @Override
	                    public void onCompleted(Response response) {
	                    	LoginService.getInstance().printLog("postStatusUpdate onCompleted response = " + response);
	                    	int state = 0;
	        				String msg = "";
	        				FacebookRequestError error = response.getError();
	        				if (error == null) {
	        					state = LoginService.STATE_FB_POST_STATUS_SUCCESS;
	        				} else {
	        					state = LoginService.STATE_FB_POST_STATUS_FAIL;
	        					msg = error.getErrorMessage();
	        					LoginService.getInstance().printLog("error = " + error.getErrorMessage());
	        				}
	        				
	        				if (mPostStatusCallback != null) {
	        					mPostStatusCallback.call(state, msg);
	        				}
	                    }
	                });
	        request.executeAsync();
	    } else {
	    	LoginService.getInstance().printLog("postStatusUpdate no PublishPermission");
	        pendingAction = PendingAction.POST_STATUS_UPDATE;
	    }
	}
	
	/**
	 * Same flow as postStatusUpdate, but it uploads the bitmap and reports the photo state codes.
	 */
	private void postPhoto(Bitmap image) {
	    if (hasPublishPermission()) {
	    	LoginService.getInstance().printLog("postPhoto hasPublishPermission");
	        Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), image,
	                new Request.Callback() {
	                    @Override
	                    public void onCompleted(Response response) {
	                    	LoginService.getInstance().printLog("postPhoto onCompleted response = " + response);
	                    	int state = 0;
	        				String msg = "";
	        				FacebookRequestError error = response.getError();
	        				if (error == null) {
	        					state = LoginService.STATE_FB_POST_PHOTO_SUCCESS;
	        				} else {
	        					state = LoginService.STATE_FB_POST_PHOTO_FAIL;
	        					msg = error.getErrorMessage();
	        					LoginService.getInstance().printLog("error = " + error.getErrorMessage());
	        				}
	        				
	        				if (mPostPhotoCallback != null) {
	        					mPostPhotoCallback.call(state, msg);
	        				}
	                    }
	                });
	        request.executeAsync();
	    } else {
	    	LoginService.getInstance().printLog("postPhoto no PublishPermission");
	        pendingAction = PendingAction.POST_PHOTO;
	    }
	}
	
	/**
	 * pendingAction is cleared before the switch, so a post that marks itself pending again (no
	 * permission) keeps that mark, and a repeated status callback finds NONE and does not post
	 * twice.
	 */
	private void handlePendingAction() {
		LoginService.getInstance().printLog("handlePendingAction pendingAction = " + pendingAction);
	    PendingAction previouslyPendingAction = pendingAction;
	    pendingAction = PendingAction.NONE;
	
	    switch (previouslyPendingAction) {
	        case POST_PHOTO:
	            postPhoto(mBitmap);
	            break;
	        case POST_STATUS_UPDATE:
	            postStatusUpdate(mMessage);
	            break;
	        default:
	        	break;
	    }
	}
	
	/**
	 * Passes the context and app id straight to Settings.publishInstallAsync.
	 */
	public void publishInstallAsync(Context ctx, String appid) {
		Settings.publishInstallAsync(ctx, appid);
	}
}
