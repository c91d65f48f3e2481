package me.pplay.thirdpayplugin.service;

import android.content.Context;

import org.osgi.framework.Bundle;

public interface PluginService {
	
	/**
	 * Runs command cmd for an OSGi bundle. The result is returned or passed to callback.
	 */
	public Object platEx( Bundle bundle , int cmd, Context act, Object obj, PluginCallBack callback );
	
}
