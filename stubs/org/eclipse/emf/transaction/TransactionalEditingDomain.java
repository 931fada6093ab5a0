// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction): the editing domain
// whose reads and writes run in transactions under one exclusive lock.
package org.eclipse.emf.transaction;

import org.eclipse.emf.edit.domain.EditingDomain;

public interface TransactionalEditingDomain extends EditingDomain {

	/** Runs {@code read} on the calling thread in a read-only transaction. */
	void runExclusive(Runnable read) throws InterruptedException;

	/** Inside a read-only transaction, lets the threads waiting for the domain run first. */
	void yield();

	interface Lifecycle {
		void addTransactionalEditingDomainListener(TransactionalEditingDomainListenerImpl listener);

		void removeTransactionalEditingDomainListener(TransactionalEditingDomainListenerImpl listener);
	}
}
