/* Stand-in for the OSGi framework API (org.osgi.framework): only the members this project calls. */
package org.osgi.framework;

public interface ServiceRegistration {
	void unregister();
}
