/*
 * Starts the plugin framework from activators, a context, properties and display metrics, and
 * hands out its system bundle context.
 */
package org.zenlavia.app;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.List;

import org.osgi.framework.BundleContext;

public interface FrameworkInstance
{
	void start(List activatorlist, Context appActivity, PropertyInstance tf, DisplayMetrics dm) throws Exception;
	BundleContext getSystemBundleContext();
}
