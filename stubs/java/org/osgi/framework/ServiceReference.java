/* Stand-in for the OSGi framework API (org.osgi.framework): only the members this project calls. */
package org.osgi.framework;

/** Names a registered service; BundleContext.getService gives the service itself. */
public interface ServiceReference {
}
