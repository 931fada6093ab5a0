package editor.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An adapter that keeps the objects its target stops referring to; those that are still in a
 * resource but that nothing refers to any more are garbage.
 */
public class GarbageHolder extends AdapterImpl {
	private final Set<EObject> dropped = new LinkedHashSet<>();

	/** Whether the notification drops objects from a non-containment reference. */
	public static boolean isGarbageNotification(Notification notification) {
		Object feature = notification.getFeature();
		// Attributes carry no objects, and references that ReferenceUtil excludes are ignored as
		// well.
		if (!(feature instanceof EReference) || ReferenceUtil.isExcludedReference((EReference) feature)) {
			return false;
		}
		switch (notification.getEventType()) {
		case Notification.REMOVE:
		case Notification.REMOVE_MANY:
		case Notification.SET:
		case Notification.UNSET:
			// A SET or UNSET without an old value drops nothing.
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
			// REMOVE_MANY gives a collection of old values; the other kinds give a single value.
			for (Object object : old instanceof Collection ? (Collection<?>) old : Collections.singleton(old)) {
				if (object instanceof EObject) {
					dropped.add((EObject) object);
				}
			}
		}
	}

	/** Hands over the dropped objects that are still in a resource and that nothing refers to. */
	public Set<EObject> getGarbage() {
		Set<EObject> garbage = new LinkedHashSet<>();
		for (EObject object : dropped) {
			Resource resource = object.eResource();
			// Objects outside any resource never count. References are searched across the whole
			// resource set, or across the resource alone when it has no set; any use found keeps
			// the object out.
			if (resource != null && EcoreUtil.UsageCrossReferencer.find(object, Collections.singleton(
					resource.getResourceSet() != null ? resource.getResourceSet() : resource)).isEmpty()) {
				garbage.add(object);
			}
		}
		// Each dropped object is judged once; one that is still referenced is forgotten, not kept
		// for a later call.
		dropped.clear();
		return garbage;
	}
}
