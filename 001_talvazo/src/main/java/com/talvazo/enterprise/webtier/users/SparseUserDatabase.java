package com.talvazo.enterprise.webtier.users;

import org.apache.catalina.UserDatabase;

/**
 * Base class for <code>UserDatabase</code> implementations that are sparse.
 */

public abstract class SparseUserDatabase implements UserDatabase {

	// --------------------------------------------------UserDatabase Methods

	@Override
	public boolean isSparse() {
		// Every subclass reports itself as sparse; override to change that.
		return true;
	}
}
