// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction): a transaction.
// A read-write transaction records its changes with a ChangeRecorder, to revert them on rollback;
// the root one also collects the notifications for the pre-commit listeners.
package org.eclipse.emf.transaction.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;

public class TransactionImpl implements InternalTransaction {

	private final TransactionalEditingDomainImpl domain;

	final TransactionImpl parent;

	private final Thread owner = Thread.currentThread();

	private final boolean readOnly;

	private final Map<?, ?> options;

	private IStatus status = Status.OK_STATUS;

	private boolean aborted;

	private boolean rollingBack;

	private boolean closed;

	/** Notifications of the root transaction, nested ones included. */
	private final List<Notification> notifications = new ArrayList<>();

	/** Where a nested transaction's notifications start in the root's list. */
	private final int notificationStart;

	private final ChangeRecorder recorder;

	TransactionImpl(TransactionalEditingDomainImpl domain, TransactionImpl parent, boolean readOnly, Map<?, ?> options) {
		this.domain = domain;
		this.parent = parent;
		this.readOnly = readOnly;
		this.options = options != null ? options : Collections.emptyMap();
		notificationStart = getRoot().notifications.size();
		recorder = readOnly ? null : new ChangeRecorder() {
			@Override
			public void notifyChanged(Notification notification) {
				super.notifyChanged(notification);
				TransactionImpl current = domain.active;
				if (TransactionImpl.this.parent == null && (current == null || !current.rollingBack)) {
					notifications.add(notification);
				}
			}
		};
		if (recorder != null) {
			recorder.beginRecording(Collections.singleton(domain.getResourceSet()));
		}
	}

	/**
	 * Runs {@code body} in this read-write transaction; at the root, and if {@code triggers}, runs
	 * the pre-commit listeners and executes their commands until they return none. On abort, a
	 * listener's RollbackException or a runtime exception, rolls back, closes and throws. Otherwise
	 * returns the executed trigger commands and leaves the transaction open for {@link #close()}.
	 */
	List<Command> run(Runnable body, boolean triggers) throws RollbackException {
		List<Command> executed = new ArrayList<>();
		try {
			body.run();
			for (int from = 0; triggers && parent == null && !aborted && from < notifications.size();) {
				List<Notification> batch = new ArrayList<>(notifications.subList(from, notifications.size()));
				from = notifications.size();
				List<Command> round = new ArrayList<>();
				for (ResourceSetListenerImpl listener : domain.listeners) {
					List<Notification> filtered = batch.stream().filter(listener.getFilter()::matches).collect(Collectors.toList());
					Command command = filtered.isEmpty() ? null
							: listener.transactionAboutToCommit(new ResourceSetChangeEvent(domain, filtered));
					if (command != null) {
						round.add(command);
					}
				}
				for (Command command : round) {
					if (command.canExecute()) {
						command.execute();
						executed.add(command);
					} else {
						command.dispose();
					}
				}
			}
		} catch (RollbackException e) {
			abort(e.getStatus());
		} catch (RuntimeException e) {
			abort(new Status(IStatus.ERROR, "org.eclipse.emf.transaction", String.valueOf(e), e));
		}
		if (aborted) {
			rollingBack = true;
			try {
				recorder.endRecording().applyAndReverse();
			} finally {
				rollingBack = false;
				List<Notification> rootNotifications = getRoot().notifications;
				rootNotifications.subList(notificationStart, rootNotifications.size()).clear();
				close();
			}
			throw new RollbackException(status);
		}
		return executed;
	}

	/** Closes this transaction and releases the lock; after a root one, tells the lifecycle listeners. */
	void close() {
		if (recorder != null) {
			recorder.dispose();
		}
		closed = true;
		domain.active = parent;
		domain.lock.unlock();
		if (parent == null) {
			domain.transactionClosed(this);
		}
	}

	@Override
	public boolean isActive() {
		return !closed;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public Thread getOwner() {
		return owner;
	}

	@Override
	public Map<?, ?> getOptions() {
		return options;
	}

	@Override
	public IStatus getStatus() {
		return status;
	}

	@Override
	public TransactionImpl getRoot() {
		return parent == null ? this : parent.getRoot();
	}

	@Override
	public void abort(IStatus status) {
		if (!aborted) {
			aborted = true;
			this.status = status;
		}
	}

	@Override
	public boolean isRollingBack() {
		return rollingBack;
	}
}
