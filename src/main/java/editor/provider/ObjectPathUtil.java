package editor.provider;

import java.util.Objects;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EContentAdapter;

/**
 * A content adapter that feeds the notifications of its content to an {@link ObjectPath}.
 */
public class ObjectPathUtil extends EContentAdapter {
	protected final ObjectPath pathObserver;

	public ObjectPathUtil() {
		this(ObjectPath.create());
	}

	public ObjectPathUtil(ObjectPath pathObserver) {
		this.pathObserver = Objects.requireNonNull(pathObserver, "pathObserver");
	}

	public ObjectPath getPathObserver() {
		return pathObserver;
	}

	/** The adapter of this kind on the notifier, or null. */
	public static ObjectPathUtil findAdapter(Notifier notifier) {
		// Returns the first match, and a subclass instance counts too.
		for (Adapter adapter : notifier.eAdapters()) {
			if (adapter instanceof ObjectPathUtil) {
				return (ObjectPathUtil) adapter;
			}
		}
		return null;
	}

	/** The path observer of the resource set's adapter, which is attached when missing. */
	public static ObjectPath forResourceSet(ResourceSet resourceSet) {
		ObjectPathUtil adapter = findAdapter(resourceSet);
		if (adapter == null) {
			adapter = new ObjectPathUtil();
			// Added to the resource set, the content adapter spreads to its resources and their
			// contents.
			resourceSet.eAdapters().add(adapter);
		}
		return adapter.getPathObserver();
	}

	/** The path observer that gets the object's notifications, or null. */
	public static ObjectPath getObjectPath(Object object) {
		// Looks only at the object's own adapters.
		ObjectPathUtil adapter = object instanceof Notifier ? findAdapter((Notifier) object) : null;
		return adapter != null ? adapter.getPathObserver() : null;
	}

	@Override
	public void notifyChanged(Notification notification) {
		// The superclass runs first, so new content is adapted before the path observer is told.
		super.notifyChanged(notification);

		if (accepts(notification)) {
			pathObserver.notifyChanged(notification);
		}
	}

	/** Whether the notification goes to the path observer; touches change nothing. */
	protected boolean accepts(Notification notification) {
		return !notification.isTouch();
	}
}
