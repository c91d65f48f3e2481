/* Stand-in for the OSGi framework API (org.osgi.framework): only the members this project calls. */
package org.osgi.framework;

public interface Bundle {
	int UNINSTALLED = 1;
	int INSTALLED = 2;
	int ACTIVE = 32;

	long getBundleId();
	String getSymbolicName();
	String getName();
	/**
	 * The OSGi Bundle returns a Version object here, not a String.
	 */
	String getVersion();
	int getState();
	/** The plugin's start activity, from the header Bundle-Activity. */
	String getBundleActivity();
	void start() throws Exception;
	void uninstall() throws Exception;
	ServiceReference[] getRegisteredServices();
}
