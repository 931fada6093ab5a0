// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction).
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.notify.Notification;

public abstract class NotificationFilter {

	/** Lets every notification through except touches. */
	public static final NotificationFilter NOT_TOUCH = new Custom() {
		@Override
		public boolean matches(Notification notification) {
			return !notification.isTouch();
		}
	};

	public abstract boolean matches(Notification notification);

	public abstract static class Custom extends NotificationFilter {
	}
}
