/*
 * Stand-in for the Facebook SDK 3.x Graph requests (a sign-in service). Requests answer later on
 * the main looper, as the SDK's async tasks do: the "me" request with the local account, a post
 * with no error when the session is open and holds publish_actions, with an error otherwise.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private final Session session;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, Callback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (session == null || !session.isOpened()) {
					callback.onCompleted(null, new Response(new FacebookRequestError("An active access token must be used to query information about the current user.")));
					return;
				}
				final String id = session.getUserId();
				callback.onCompleted(new GraphUser() {
					public String getId() {
						return id;
					}

					public String getName() {
						return "local" + id;
					}
				}, new Response(null));
			}
		});
	}

	/**
	 * This stub drops the message and, below, the image, where the SDK sends them in the request.
	 */
	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		return new Request(session, callback);
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				boolean allowed = session != null && session.isOpened() && session.getPermissions().contains("publish_actions");
				callback.onCompleted(new Response(allowed ? null : new FacebookRequestError("(#200) The user hasn't authorized the application to perform this action")));
			}
		});
	}
}
