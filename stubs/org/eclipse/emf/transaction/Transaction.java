// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction).
package org.eclipse.emf.transaction;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public interface Transaction {
	boolean isActive();

	boolean isReadOnly();

	Thread getOwner();

	Map<?, ?> getOptions();

	/** OK until the transaction is aborted, then the status of the first abort. */
	IStatus getStatus();
}
