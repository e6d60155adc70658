// Stand-in for EMF Transaction's internal editing domain type (see TransactionalEditingDomain):
// the two members the library calls.
package org.eclipse.emf.transaction.impl;

import org.eclipse.emf.transaction.TransactionalEditingDomain;

public interface InternalTransactionalEditingDomain extends TransactionalEditingDomain {

	/** The transaction that holds the domain now, or null. */
	InternalTransaction getActiveTransaction();

	/** Lets transactions that other threads wait to start run before the caller's goes on. */
	void yield();
}
