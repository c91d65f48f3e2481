/* Stand-in for the OSGi framework API (org.osgi.framework): only the members this project calls. */
package org.osgi.framework;

public interface BundleActivator {
	void start(BundleContext context) throws Exception;
	void stop(BundleContext context) throws Exception;
}
