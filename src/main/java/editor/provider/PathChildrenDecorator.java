package editor.provider;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Iterables;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import net.dalvavo.emf.common.ecore.EditPolicy;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.emf.edit.provider.ViewerNotification;

/**
 * {@link ContentDecorator} implementation adding children from a {@link ContentPath}.
 * Those children are appended and are filtered by the child class.
 */
public class PathChildrenDecorator extends AbstractNotifyingProvider
    implements ObjectPath.PathListener {

  /**
   * Builds a children decorator for the given path.
   * <p>The parent and child classes default to the source and target classes of the path.</p>
   * @param referencePath A path whose last segment is a reference
   * @return An instance of {@link ContentDecorator.ContentDecoratorFactory} building {@link PathChildrenDecorator}
   */
  public static ContentDecorator.ContentDecoratorFactory ofPath(final ContentPath referencePath) {
    return new PathChildrenDecoratorFactory(referencePath, null, null);
  }

  /**
   * Builds a children decorator for the given path.
   * @param referencePath A path whose last segment is a reference
   * @param parentClass An expected common interface of all relevant parents, or null for the path's source class
   * @param childClass A common class of all decorated children, or null for the path's target type
   * @return An instance of {@link ContentDecorator.ContentDecoratorFactory} building {@link PathChildrenDecorator}
   */
  public static ContentDecorator.ContentDecoratorFactory create(final ContentPath referencePath, final EClass parentClass, final EClass childClass) {
    return new PathChildrenDecoratorFactory(referencePath, parentClass, childClass);
  }

  /**
   * Lazily caches per {@link EClass} whether it has a containment of the child class.
   */
  private final Map<EClass, Boolean> containmentCache = new IdentityHashMap<>();

  /**
   * Maps each ObjectPath instance to {@link IDisposable} listeners.
   */
  private final Map<ObjectPath, IDisposable> pathListeners = new IdentityHashMap<>();

  protected final ContentPath path;
  protected final EClass parentClass;
  protected final EClass childClass;

  protected PathChildrenDecorator(
      final ContentPath path,
      final EClass parentClass,
      final EClass childClass) {
    this.path = path;
    this.parentClass = parentClass;
    this.childClass = childClass;
  }

  /*
   * NOTE: Content decorators are also used to register listeners.
   */

  @Override
  public Stream<?> decorateContent(final Object object, Stream<?> children) {
    // Only instances of parentClass that have an item provider receive path children and a path
    // listener.
    if (parentClass.isInstance(object) && hasDescriptor(object)) {
      EObject parent = (EObject) object;
      /* Ensure to initially listen to this objects's path for changes. */
      registerPathListener(parent);
      /* Append the path children of the child type. */
      Set<EObject> pathChildren = resolveChildren(parent);
      if (!pathChildren.isEmpty()) {
        // Path children go after the existing ones, and only those of childClass are kept.
        children = concatStreams(children, pathChildren.stream().filter(childClass::isInstance));
      }
    }
    /* Drop children which the path assigns to another parent. */
    if (children != null && isContainerObject(object)) {
      return children.filter(c -> {
        Object parent = resolveParentOrDefault(c, null);
        // Children with no parent from the path stay where they are.
        return parent == null || parent == object;
      });
    }
    return children;
  }

  @Override
  public Object resolveParentOrDefault(final Object object, final Object parent) {
    if (childClass.isInstance(object) && hasDescriptor(object)) {
      EObject realParent = getParentElement((EObject) object);
      // The owner from the path is reported as the parent only when it is a parentClass; otherwise
      // the default passed in is returned.
      if (parentClass.isInstance(realParent)) {
        return realParent;
      }
    }
    return parent;
  }

  @Override
  public void pathChanged(final ObjectPath.PathChange change) {
    // Each changed object is filtered again by parentClass.
    for (EObject parent : change.getChangedObjects()) {
      if (parentClass.isInstance(parent)) {
        notifyPathChanged(parent, change.getNotification());
      }
    }
  }

  @Override
  public void dispose() {
    // consumingIterable removes each entry while iterating, so every listener is disposed exactly
    // once and the map ends empty.
    for (IDisposable r : Iterables.consumingIterable(pathListeners.values())) {
      r.dispose();
    }
    super.dispose();
  }

  @Override
  protected boolean matchesEClass(final EClass eClass) {
    return EditPolicy.isSuperTypeOf(parentClass, eClass)
        || EditPolicy.isSuperTypeOf(childClass, eClass)
        || hasContainmentPath(eClass);
  }

  protected boolean isContainerObject(final Object object) {
    if (object instanceof EObject) {
      return hasContainmentPath(((EObject) object).eClass());
    } else if (object instanceof Resource) {
      return true;
    }
    return false;
  }

  protected boolean hasContainmentPath(final EClass eClass) {
    Boolean result = containmentCache.get(eClass);
    if (result != null) {
      return result;
    }
    result = hasContainmentOf(eClass, childClass);
    // The map is neither synchronized nor concurrent, so this cache assumes access from a single
    // thread.
    containmentCache.putIfAbsent(eClass, result);
    return result;
  }

  @Override
  protected boolean matchesClass(final Class<?> javaClass) {
    return Resource.class.isAssignableFrom(javaClass);
  }

  protected void registerPathListener(final EObject object) {
    ObjectPath objectPath = ObjectPathUtil.getObjectPath(object);
    if (objectPath != null) {
      // One listener per ObjectPath; computeIfAbsent keeps repeated decorateContent calls from
      // registering duplicates.
      pathListeners.computeIfAbsent(objectPath, p -> p.addPathListener(path, this));
    }
  }

  protected void notifyPathChanged(final EObject parent, final Notification notification) {
    // Refreshes the parent's content but not its label.
    fireNotification(new ViewerNotification(notification, parent, true, false));
  }

  Set<EObject> resolveChildren(final EObject object) {
    Set<Object> children = path.getForward()
        .collectTargets(object, null, LinkedHashSet::new);
    return path.filterObjects(children);
  }

  EObject getParentElement(final EObject object) {
    return path.resolveOwner(object);
  }

  boolean hasContainmentOf(final EClass start, final EClass child) {
    for (EReference r : start.getEAllContainments()) {
      // A containment whose type matches the child class makes instances of start containers that
      // may hold children the path reassigns.
      if (EditPolicy.isCompatible(child, (EClass) r.getEType())) {
        return true;
      }
    }
    return false;
  }

  static Stream<?> concatStreams(final Stream<?> stream1, final Stream<?> stream2) {
    if (stream1 == null) {
      return stream2;
    } else if (stream2 == null) {
      return stream1;
    }
    return Stream.concat(stream1, stream2);
  }

  /**
   * {@link ContentDecorator.ContentDecoratorFactory} implementation creating {@link PathChildrenDecorator} instances.
   */
  public static class PathChildrenDecoratorFactory implements ContentDecorator.ContentDecoratorFactory {

    protected final ContentPath childrenPath;
    protected final EClass parentClass;
    protected final EClass childClass;

    public PathChildrenDecoratorFactory(
        final ContentPath childrenPath,
        final EClass parentClass,
        final EClass childClass) {
      validatePath(childrenPath);
      this.childrenPath = childrenPath;
      // A null parent or child class falls back to the path's source or target type; the target
      // type is cast to EClass, which the reference check in validatePath supports.
      this.parentClass = MoreObjects.firstNonNull(parentClass, childrenPath.getSourceClass());
      this.childClass = MoreObjects.firstNonNull(childClass, (EClass) childrenPath.getTargetType());
    }

    @Override
    public ContentDecorator createContentDecorator() {
      return new PathChildrenDecorator(childrenPath, parentClass, childClass);
    }

    void validatePath(final ContentPath path) {
      Objects.requireNonNull(path, "childrenPath");
      // Rejected because resolveOwner must give a child a single owner.
      if (path.isInclusive()) {
        throw new IllegalArgumentException("childrenPath: must not be inclusive");
      }
      if (path.isInverseMany(false)) {
        throw new IllegalArgumentException("childrenPath: must not be inverse many");
      }
      if (!(path.getLastSegment().getFeature() instanceof EReference)) {
        throw new IllegalArgumentException("childrenPath: last segment must be reference");
      }
    }

  }

}
