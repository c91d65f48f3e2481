package org.zenlavia.app;

import android.content.Context;

/**
 * The framework's set-up before it starts: keeps the application context and the properties where
 * the framework reads them.
 */
public class init
{
	public static Context context;
	public static PropertyInstance property;

	public static void init(Context appActivity, PropertyInstance tf)
	{
		// The application context is kept, not the activity, so this static field does not hold
		// the activity alive.
		context = appActivity.getApplicationContext();
		property = tf;
	}
}
