package editor.provider;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An adapter that keeps the objects taken out of its target's containments; those still out of
 * any container when asked for are the target's garbage.
 */
public class GarbageHolder extends AdapterImpl {
	private final Set<EObject> removed = new LinkedHashSet<>();

	/** Whether the notification takes objects out of a containment. */
	public static boolean isGarbageNotification(Notification notification) {
		Object feature = notification.getFeature();
		if (!(feature instanceof EReference) || !((EReference) feature).isContainment()) {
			return false;
		}
		switch (notification.getEventType()) {
		case Notification.REMOVE:
		case Notification.REMOVE_MANY:
		case Notification.SET:
		case Notification.UNSET:
			return notification.getOldValue() != null;
		default:
			return false;
		}
	}

	/** The holder attached to the notifier, or null. */
	public static GarbageHolder forNotifier(Notifier notifier) {
		return (GarbageHolder) EcoreUtil.getExistingAdapter(notifier, GarbageHolder.class);
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == GarbageHolder.class;
	}

	@Override
	public void notifyChanged(Notification notification) {
		if (isGarbageNotification(notification)) {
			Object old = notification.getOldValue();
			for (Object object : old instanceof Collection ? (Collection<?>) old : Set.of(old)) {
				if (object instanceof EObject) {
					removed.add((EObject) object);
				}
			}
		}
	}

	/** Hands over the removed objects that are still in no container and no resource. */
	public Set<EObject> getGarbage() {
		Set<EObject> garbage = new LinkedHashSet<>();
		for (EObject object : removed) {
			if (object.eContainer() == null && object.eResource() == null) {
				garbage.add(object);
			}
		}
		removed.clear();
		return garbage;
	}
}
