// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction).
package org.eclipse.emf.transaction;

import java.util.EventObject;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;

public class ResourceSetChangeEvent extends EventObject {

	private final List<Notification> notifications;

	public ResourceSetChangeEvent(TransactionalEditingDomain source, List<Notification> notifications) {
		super(source);
		this.notifications = notifications;
	}

	public TransactionalEditingDomain getEditingDomain() {
		return (TransactionalEditingDomain) getSource();
	}

	/** The committing transaction's notifications that passed the listener's filter. */
	public List<Notification> getNotifications() {
		return notifications;
	}
}
