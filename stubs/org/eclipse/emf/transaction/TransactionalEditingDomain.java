// Stand-in for EMF Transaction's editing domain type. The only served build of EMF Transaction
// cannot run outside an OSGi framework, so the library's calls are served by these few types.
package org.eclipse.emf.transaction;

public interface TransactionalEditingDomain {
}
