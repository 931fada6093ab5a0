// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction).
package org.eclipse.emf.transaction;

import java.util.EventObject;

public class TransactionalEditingDomainEvent extends EventObject {

	private final Transaction transaction;

	public TransactionalEditingDomainEvent(TransactionalEditingDomain source, Transaction transaction) {
		super(source);
		this.transaction = transaction;
	}

	/** The closed transaction; {@code null} for the disposing event. */
	public Transaction getTransaction() {
		return transaction;
	}
}
