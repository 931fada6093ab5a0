// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction): the editing domain.
// One fair reentrant lock serves read and write transactions; the domain makes itself findable from
// model objects through an IEditingDomainProvider adapter on its resource set.
package org.eclipse.emf.transaction.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.TransactionalEditingDomainEvent;
import org.eclipse.emf.transaction.TransactionalEditingDomainListenerImpl;

public class TransactionalEditingDomainImpl extends AdapterFactoryEditingDomain
		implements InternalTransactionalEditingDomain, TransactionalEditingDomain.Lifecycle {

	final ReentrantLock lock = new ReentrantLock(true);

	volatile TransactionImpl active;

	final List<ResourceSetListenerImpl> listeners = new CopyOnWriteArrayList<>();

	private final List<TransactionalEditingDomainListenerImpl> lifecycleListeners = new CopyOnWriteArrayList<>();

	private final Adapter provider = new EditingDomainProvider(this);

	/** Creates the domain with a new TransactionalCommandStackImpl. */
	public TransactionalEditingDomainImpl(AdapterFactory adapterFactory, ResourceSet resourceSet) {
		super(adapterFactory, new TransactionalCommandStackImpl(), resourceSet);
		((TransactionalCommandStackImpl) commandStack).domain = this;
		resourceSet.eAdapters().add(provider);
	}

	/**
	 * Opens a transaction, nested in the calling thread's open one if any; waits for the lock. A
	 * read-write transaction cannot nest in a read-only one.
	 */
	TransactionImpl startTransaction(boolean readOnly, Map<?, ?> options) throws InterruptedException {
		lock.lockInterruptibly();
		// Holding the lock, any open transaction is this thread's own.
		TransactionImpl parent = active;
		if (parent != null && parent.isReadOnly() && !readOnly) {
			lock.unlock();
			throw new IllegalStateException("A read-write transaction cannot nest in a read-only one");
		}
		return active = new TransactionImpl(this, parent, readOnly, options);
	}

	void transactionClosed(TransactionImpl transaction) {
		for (TransactionalEditingDomainListenerImpl l : lifecycleListeners) {
			l.transactionClosed(new TransactionalEditingDomainEvent(this, transaction));
		}
	}

	@Override
	public InternalTransaction getActiveTransaction() {
		return active;
	}

	@Override
	public void runExclusive(Runnable read) throws InterruptedException {
		TransactionImpl transaction = startTransaction(true, null);
		try {
			read.run();
		} finally {
			transaction.close();
		}
	}

	@Override
	public void yield() {
		TransactionImpl transaction = active;
		if (transaction == null || transaction.getOwner() != Thread.currentThread()
				|| !transaction.getRoot().isReadOnly() || !lock.hasQueuedThreads()) {
			return;
		}
		int holds = lock.getHoldCount();
		active = null;
		for (int i = 0; i < holds; i++) {
			lock.unlock();
		}
		// The lock is fair, so the threads already waiting get it first.
		for (int i = 0; i < holds; i++) {
			lock.lock();
		}
		active = transaction;
	}

	/** Registers a pre-commit listener and calls its {@code setTarget}. */
	public void addResourceSetListener(ResourceSetListenerImpl listener) {
		listeners.add(listener);
		listener.setTarget(this);
	}

	@Override
	public void addTransactionalEditingDomainListener(TransactionalEditingDomainListenerImpl listener) {
		lifecycleListeners.add(listener);
	}

	@Override
	public void removeTransactionalEditingDomainListener(TransactionalEditingDomainListenerImpl listener) {
		lifecycleListeners.remove(listener);
	}

	/** Tells the lifecycle listeners that the domain is disposing and unsets the listeners. */
	public void dispose() {
		for (TransactionalEditingDomainListenerImpl l : lifecycleListeners) {
			l.editingDomainDisposing(new TransactionalEditingDomainEvent(this, null));
		}
		for (ResourceSetListenerImpl l : listeners) {
			l.unsetTarget(this);
		}
		listeners.clear();
		resourceSet.eAdapters().remove(provider);
	}
}
