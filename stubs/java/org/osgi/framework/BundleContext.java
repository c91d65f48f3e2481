/* Stand-in for the OSGi framework API (org.osgi.framework): only the members this project calls. */
package org.osgi.framework;

import java.util.Dictionary;

public interface BundleContext {
	Bundle[] getBundles();
	void addBundleListener(SynchronousBundleListener listener);
	ServiceRegistration registerService(String clazz, Object service, Dictionary properties);
	ServiceReference getServiceReference(String clazz);
	Object getService(ServiceReference reference);
	boolean ungetService(ServiceReference reference);
}
