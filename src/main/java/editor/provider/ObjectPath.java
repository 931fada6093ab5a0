package editor.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.IDisposable;

/**
 * Maps content paths to listeners and tells them which source objects of a path a change
 * reaches. It is fed the model's notifications through {@link #notifyChanged(Notification)}.
 */
public class ObjectPath {

	/** Listens to changes along a path. */
	@FunctionalInterface
	public interface PathListener {
		void pathChanged(PathChange change);
	}

	/**
	 * A change along a path: the notification and the path's source objects it reaches.
	 */
	public static final class PathChange {
		private final ContentPath path;
		private final Notification notification;
		private final Set<EObject> changedObjects;

		PathChange(ContentPath path, Notification notification, Set<EObject> changedObjects) {
			this.path = path;
			this.notification = notification;
			// A read-only view, not a copy; the caller must not change the set afterwards.
			this.changedObjects = Collections.unmodifiableSet(changedObjects);
		}

		public ContentPath getPath() {
			return path;
		}

		public Notification getNotification() {
			return notification;
		}

		/** The source objects of the path that the change reaches. */
		public Set<EObject> getChangedObjects() {
			return changedObjects;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof PathChange)) {
				return false;
			}
			PathChange other = (PathChange) obj;
			// Notifications compare by identity, matching the identityHashCode used in hashCode.
			return path.equals(other.path) && notification == other.notification
					&& changedObjects.equals(other.changedObjects);
		}

		@Override
		public int hashCode() {
			return Objects.hash(path, System.identityHashCode(notification), changedObjects);
		}
	}

	/**
	 * Guarded by this object's lock; change it only through the add and remove methods.
	 */
	private final Map<ContentPath, List<PathListener>> listeners = new LinkedHashMap<>();

	/** The listeners as the last add or remove left them; each change is told to these. */
	private volatile List<Map.Entry<ContentPath, List<PathListener>>> entries = List.of();

	public static ObjectPath create() {
		return new ObjectPath();
	}

	/**
	 * Tells the listener of changes along the path until the returned object is disposed.
	 */
	public synchronized IDisposable addPathListener(ContentPath path, PathListener listener) {
		Objects.requireNonNull(listener, "listener");
		listeners.computeIfAbsent(Objects.requireNonNull(path, "path"), p -> new ArrayList<>()).add(listener);
		// A fresh copy, so notifyChanged iterates without the lock, and a listener added during a
		// change is first told of the next one.
		entries = snapshot();
		// Each dispose removes one registration; a listener added twice to a path needs two.
		return () -> removePathListener(path, listener);
	}

	synchronized void removePathListener(ContentPath path, PathListener listener) {
		List<PathListener> list = listeners.get(path);
		// A path with no listeners left is dropped, so later changes no longer scan it.
		if (list != null && list.remove(listener) && list.isEmpty()) {
			listeners.remove(path);
		}
		entries = snapshot();
	}

	/**
	 * Tells the listeners of each path that changes a feature of one of its steps which of its
	 * sources reach the changed object.
	 */
	public void notifyChanged(Notification notification) {
		if (!(notification.getNotifier() instanceof EObject)) {
			return;
		}
		EObject notifier = (EObject) notification.getNotifier();
		// Iterates the snapshot, not the map, so listeners may add or remove paths while being
		// told.
		for (Map.Entry<ContentPath, List<PathListener>> entry : entries) {
			ContentPath path = entry.getKey();
			List<ContentPath.Step> steps = path.getSteps();
			Set<EObject> sources = new LinkedHashSet<>();
			for (int i = 0; i < steps.size(); i++) {
				ContentPath.Step step = steps.get(i);
				// Features compare by identity, and the notifier must be an instance of the step's
				// class.
				if (step.getFeature() != notification.getFeature() || !step.getEClass().isInstance(notifier)) {
					continue;
				}
				if (step.isInverse()) {
					// the holder changed its reference, so the referred objects, old and new, are
					// the ones on the path
					for (Object value : values(notification)) {
						if (value instanceof EObject) {
							collectSources(steps, i, (EObject) value, sources);
						}
					}
				} else {
					collectSources(steps, i, notifier, sources);
				}
			}
			fire(entry.getValue(), path, notification, sources);
		}
	}

	/**
	 * Tells the listeners of each path that has {@code element} among its targets which of its
	 * sources lead there, as changes from {@code source}.
	 */
	public void fireChanged(Notification source, Object element) {
		if (!(element instanceof EObject)) {
			return;
		}
		EObject object = (EObject) element;
		for (Map.Entry<ContentPath, List<PathListener>> entry : entries) {
			ContentPath path = entry.getKey();
			List<ContentPath.Step> steps = path.getSteps();
			Set<EObject> sources = new LinkedHashSet<>();
			// Inclusive paths test every step's target; other paths test only the last step's.
			for (int i = path.isInclusive() ? 1 : steps.size(); i <= steps.size(); i++) {
				if (steps.get(i - 1).getTargetType().isInstance(object)) {
					collectSources(steps, i, object, sources);
				}
			}
			fire(entry.getValue(), path, source, sources);
		}
	}

	private List<Map.Entry<ContentPath, List<PathListener>>> snapshot() {
		List<Map.Entry<ContentPath, List<PathListener>>> result = new ArrayList<>();
		for (Map.Entry<ContentPath, List<PathListener>> entry : listeners.entrySet()) {
			result.add(Map.entry(entry.getKey(), new ArrayList<>(entry.getValue())));
		}
		return result;
	}

	private static void fire(List<PathListener> listeners, ContentPath path, Notification notification,
			Set<EObject> sources) {
		// No sources reached, no event.
		if (!sources.isEmpty()) {
			PathChange change = new PathChange(path, notification, sources);
			for (PathListener listener : listeners) {
				listener.pathChanged(change);
			}
		}
	}

	/**
	 * Adds the sources of the path from which its first {@code position} steps lead to
	 * {@code object}.
	 */
	private static void collectSources(List<ContentPath.Step> steps, int position, EObject object,
			Set<EObject> sources) {
		// Walks back from step position - 1 to step 0, each step giving the objects that lead to
		// the current ones.
		Collection<Object> current = Collections.singleton(object);
		for (int i = position - 1; i >= 0; i--) {
			ContentPath.Step step = steps.get(i);
			Collection<Object> previous = new LinkedHashSet<>();
			for (Object o : current) {
				if (o instanceof EObject) {
					step.back((EObject) o, previous);
				}
			}
			current = previous;
		}
		for (Object o : current) {
			// Only objects of the first step's source class count as sources.
			if (o instanceof EObject && steps.get(0).getSourceClass().isInstance(o)) {
				sources.add((EObject) o);
			}
		}
	}

	private static Collection<?> values(Notification notification) {
		List<Object> result = new ArrayList<>();
		// Both old and new values; collections from many-valued changes are flattened and nulls
		// skipped.
		for (Object value : new Object[] { notification.getOldValue(), notification.getNewValue() }) {
			if (value instanceof Collection) {
				result.addAll((Collection<?>) value);
			} else if (value != null) {
				result.add(value);
			}
		}
		return result;
	}
}
