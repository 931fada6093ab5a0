package editor.provider;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationWrapper;

/**
 * A notification of a change along a path, on behalf of one of the path's source objects.
 */
public class PathNotification extends NotificationWrapper {

	public PathNotification(ContentPath path, Object notifier, Notification notification) {
		// The path is not kept; only the notifier and the wrapped notification are.
		super(notifier, notification);
	}
}
