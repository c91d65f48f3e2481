package com.TQFramework;

import android.app.Activity;
import android.util.Log;

import com.milania.newhh.SdkPack;

/**
 * Stand-in for the TQFramework game engine's activity. The engine is not rebuilt: entering the
 * game, ending the process and the messages the SDK pack hands to the game are logged under the
 * tag "TQFramework".
 */
public class TQFrameworkActivity extends Activity {
	public static final String TAG = "TQFramework";

	protected SdkPack packHander;

	public void setPackHander(SdkPack pack) {
		packHander = pack;
	}

	public void EnterGame(String runPath) {
		Log.i(TAG, "EnterGame " + runPath);
	}

	public void terminateProcess() {
		Log.i(TAG, "terminateProcess");
	}

	public static void OnSdkPackMsg(int what, int arg, String text) {
		Log.i(TAG, "SdkPackMsg " + what + "/" + arg + " " + text);
	}
}
