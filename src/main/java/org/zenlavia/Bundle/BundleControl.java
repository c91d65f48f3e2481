package org.zenlavia.Bundle;

import org.osgi.framework.BundleContext;

/**
 * The framework's installer service, looked up by this interface's name.
 */
public interface BundleControl
{
	/**
	 * The result reaches callback as one of the installCallback statuses.
	 */
	void install(BundleContext context, String path, installCallback callback);
}
