// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction): a lifecycle
// listener, registered with TransactionalEditingDomain.Lifecycle.
package org.eclipse.emf.transaction;

public class TransactionalEditingDomainListenerImpl {

	/** Called after a root transaction, read-only or not, has closed. */
	public void transactionClosed(TransactionalEditingDomainEvent event) {
	}

	public void editingDomainDisposing(TransactionalEditingDomainEvent event) {
	}
}
