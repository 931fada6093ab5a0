// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction): a pre-commit
// listener, registered with TransactionalEditingDomainImpl.addResourceSetListener.
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.command.Command;

public class ResourceSetListenerImpl {

	private final NotificationFilter filter;

	protected ResourceSetListenerImpl() {
		this(null);
	}

	/** A {@code null} filter means {@link NotificationFilter#NOT_TOUCH}. */
	protected ResourceSetListenerImpl(NotificationFilter filter) {
		this.filter = filter != null ? filter : NotificationFilter.NOT_TOUCH;
	}

	public NotificationFilter getFilter() {
		return filter;
	}

	/** Post-commit events are not delivered by this replacement, so this is only a flag. */
	public boolean isPrecommitOnly() {
		return false;
	}

	/**
	 * This replacement calls every listener, aggregate or not, when a root transaction commits, with
	 * all its notifications and then with each round of trigger notifications.
	 */
	public boolean isAggregatePrecommitListener() {
		return false;
	}

	/** Returns a trigger command to execute in the committing transaction, or {@code null}. */
	public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {
		return null;
	}

	public void setTarget(TransactionalEditingDomain domain) {
	}

	public void unsetTarget(TransactionalEditingDomain domain) {
	}
}
