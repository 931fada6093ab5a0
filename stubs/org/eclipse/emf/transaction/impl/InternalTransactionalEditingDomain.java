// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction).
package org.eclipse.emf.transaction.impl;

import org.eclipse.emf.transaction.TransactionalEditingDomain;

public interface InternalTransactionalEditingDomain extends TransactionalEditingDomain {

	/** The innermost open transaction, whichever thread owns it, or {@code null}. */
	InternalTransaction getActiveTransaction();
}
