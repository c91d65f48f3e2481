/*
 * Framework activator that PlayEngine.init passes in when it starts the plugin framework. start
 * only logs, and stop unregisters the service registration held in m_reg, if one is held.
 */
package me.pplay.thirdpayplugin;

import android.util.Log;

import me.pplay.thirdpayplugin.service.PluginService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class HostActivator implements BundleActivator{

	private static final String TAG = HostActivator.class.getName();
    private  ServiceRegistration m_reg = null;
    private PluginService pluginService;
	private ServiceReference ref = null;
	public PluginService getService()
	{
		return pluginService ;
	}
	public HostActivator(){
		
	}
	@Override
	public void start(BundleContext context) {
		Log.i(TAG, "PluginActivator start");
	}

	@Override
	public void stop(BundleContext context) {
		
		Log.i(TAG, "yyy stop");
		if (m_reg != null)
		{
			m_reg.unregister();
		}
	}

}
