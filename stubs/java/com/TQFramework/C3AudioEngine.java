package com.TQFramework;

import android.util.Log;

/**
 * Stand-in for the game engine's audio: each call is logged under the tag "C3AudioEngine".
 */
public class C3AudioEngine {
	private static final String TAG = "C3AudioEngine";

	public static void pauseAllEffects() {
		Log.i(TAG, "pauseAllEffects");
	}

	public static void pauseBackgroundMusic() {
		Log.i(TAG, "pauseBackgroundMusic");
	}

	public static void resumeAllEffects() {
		Log.i(TAG, "resumeAllEffects");
	}

	public static void resumeBackgroundMusic() {
		Log.i(TAG, "resumeBackgroundMusic");
	}
}
