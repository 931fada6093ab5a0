// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction).
package org.eclipse.emf.transaction.impl;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.transaction.Transaction;

public interface InternalTransaction extends Transaction {

	/** The outermost transaction. */
	InternalTransaction getRoot();

	/** Makes the commit roll back and throw a RollbackException with {@code status}. */
	void abort(IStatus status);

	/** True while the rollback replays the reverse changes. */
	boolean isRollingBack();
}
