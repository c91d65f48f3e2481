/* Stand-in for the Facebook SDK 3.x settings: the install ping (an ad service) is only logged. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class Settings {
	public static void publishInstallAsync(Context context, String applicationId) {
		Log.i("FacebookSettings", "publishInstall " + context.getPackageName() + " app " + applicationId);
	}
}
