/* Stand-in for the OSGi framework API (org.osgi.framework): only the members this project calls. */
package org.osgi.framework;

/** Told of each bundle event on the thread that caused it. */
public interface SynchronousBundleListener {
	void bundleChanged(BundleEvent event);
}
