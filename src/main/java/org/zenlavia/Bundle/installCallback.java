package org.zenlavia.Bundle;

import org.osgi.framework.Bundle;

/**
 * Status of an install: 0 no SymbolicName, 1 already newest, 2 bad version, 3 equal version,
 * 4 no certificate, 5 updated, 6 certificate differs, 7 installed.
 */
public interface installCallback
{
	/**
	 * status takes one of the values listed above.
	 */
	void callback(int status, Bundle bundle);
}
