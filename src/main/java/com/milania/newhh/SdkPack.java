package com.milania.newhh;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.TQFramework.TQFrameworkActivity;

/**
 * Base of a channel's SDK pack. It keeps the channel and platform numbers, the activity and the UI
 * handler, shows the toasts that newhhActivity posts (message 103) and hands messages to the game.
 */
public class SdkPack {
	/**
	 * Static and empty until set, so every pack shares one channel and one platform value.
	 */
	private static String strPackChannel = "";
	private static String strPackPlatform = "";

	protected Activity activity;
	protected Handler handler;

	public static void setStrPackChannel(String channel) {
		strPackChannel = channel;
	}

	public static String getStrPackChannel() {
		return strPackChannel;
	}

	public static void setStrPackPlatform(String platform) {
		strPackPlatform = platform;
	}

	public static String getStrPackPlatform() {
		return strPackPlatform;
	}

	public void init(Activity in_act, Handler in_handler) {
		activity = in_act;
		handler = in_handler;
	}

	public void HandlerMsg(Message msg) {
		// Only message 103 is handled here; its obj is the toast text and must not be null. Other
		// messages are ignored.
		if (msg.what == 103) {
			Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hands a message (what, arg, text) to the game engine.
	 */
	public static void PostSdkPackMsg(int what, int arg, String text) {
		// Static, so it can be called without a pack instance.
		TQFrameworkActivity.OnSdkPackMsg(what, arg, text);
	}
}
