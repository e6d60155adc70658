// Stand-in for EMF Transaction's internal transaction type (see TransactionalEditingDomain):
// the two members the library calls.
package org.eclipse.emf.transaction.impl;

public interface InternalTransaction {

	boolean isReadOnly();

	/** The thread that runs this transaction. */
	Thread getOwner();
}
