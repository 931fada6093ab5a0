/*
 * Content provider whose tree structure comes from registered ContentPaths: the children of an
 * object are the targets of each path's forward direction, and its parent is found through a
 * path's inverse. Each added path registers one listener with an ObjectPath built for the domain's
 * resource set. The handle it returns is kept per path and disposed on removal or on dispose. Path
 * events become viewer notifications for each changed object.
 */
package editor.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.emf.edit.provider.ViewerNotification;

public class PathContentProvider extends AsyncViewerContentProvider {
	protected final EditingDomain editingDomain;
	protected final ObjectPath notifier;
	/**
	 * The map keeps insertion order, so paths are searched in the order they were added, and the
	 * first path that has a parent wins in getParent.
	 */
	protected Map<ContentPath, IDisposable> pathDisposables = new LinkedHashMap<>();
	private final ObjectPath.PathListener notificationListener = event -> {
		for (EObject obj : event.getChangedObjects()) {
			// The arguments ask for a content refresh of each changed object but no label update.
			this.notifyChanged(new ViewerNotification(event.getNotification(), obj, true, false));
		}
	};

	public PathContentProvider(EditingDomain domain, AdapterFactory adapterFactory) {
		super(adapterFactory);
		this.editingDomain = Objects.requireNonNull(domain, "domain");
		this.notifier = ObjectPathUtil.forResourceSet(domain.getResourceSet());
	}

	public EditingDomain getDomain() {
		return this.editingDomain;
	}

	public void addPath(ContentPath path) {
		Objects.requireNonNull(path, "path");
		// Adding a path that is already present keeps the existing listener and does not register
		// a second one.
		this.pathDisposables.computeIfAbsent(path, key -> this.notifier.addPathListener(key, this.notificationListener));
	}

	public void removePath(ContentPath path) {
		IDisposable disposable = this.pathDisposables.remove(path);
		if (disposable != null) {
			disposable.dispose();
		}
	}

	@Override
	public Collection<?> getElements(Object object) {
		return this.getChildren(object);
	}

	@Override
	public Collection<?> getChildren(Object object) {
		// This stays the shared empty set when no path yields children, so the result is read-only
		// in that case.
		Set<Object> children = Collections.emptySet();
		if (object instanceof EObject o) {
			for (ContentPath path : this.pathDisposables.keySet()) {
				Set<Object> childSet = this.getChildSet(path, o);
				if (!childSet.isEmpty()) {
					if (children.isEmpty()) {
						// The first non-empty set is a fresh LinkedHashSet from getChildSet, so
						// sets from later paths can be added into it, and an object reached by
						// several paths appears only once.
						children = childSet;
					} else {
						children.addAll(childSet);
					}
				}
			}
		}
		return children;
	}

	@Override
	public Object getParent(Object object) {
		if (object instanceof EObject o) {
			for (ContentPath path : this.pathDisposables.keySet()) {
				Set<EObject> parentSet = this.getParentSet(path, o);
				if (!parentSet.isEmpty()) {
					// Only the first parent from the first path that has one is returned.
					return parentSet.iterator().next();
				}
			}
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object object) {
		if (object instanceof EObject o) {
			for (ContentPath path : this.pathDisposables.keySet()) {
				Set<Object> childSet = this.getChildSet(path, o);
				if (!childSet.isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void dispose() {
		// Each handle is disposed and removed while iterating, so the map is empty before the
		// superclass disposes.
		for (Iterator<IDisposable> it = this.pathDisposables.values().iterator();  it.hasNext();) {
			it.next().dispose();
			it.remove();
		}
		super.dispose();
	}

	protected Set<Object> getChildSet(ContentPath path, EObject o) {
		return path.getForward().collectTargets(o, null, LinkedHashSet::new);
	}

	protected Set<EObject> getParentSet(ContentPath path, EObject o) {
		return path.getInverse().collectTargets(o, null, LinkedHashSet::new);
	}
}
