// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction).
package org.eclipse.emf.transaction;

import org.eclipse.core.runtime.IStatus;

/** Thrown when a transaction has rolled back; carries the status it rolled back with. */
public class RollbackException extends Exception {

	private final IStatus status;

	public RollbackException(IStatus status) {
		super(status.getMessage(), status.getException());
		this.status = status;
	}

	public IStatus getStatus() {
		return status;
	}
}
