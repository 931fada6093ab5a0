package editor.provider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Function;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.ComposeableAdapterFactory;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;
import org.eclipse.emf.edit.provider.ViewerNotification;

/**
 * {@link IdentityHashMap} to cache {@link EReference}s for parent-like features.
 */
public class ParentReferenceCache extends IdentityHashMap<EClass, EStructuralFeature> {
  private static final long serialVersionUID = 1L;

  /**
   * Annotation Key to mark {@link EReference}s, which r related to parent-like features
   */
  public static final String PARENT_ANNOTATION_KEY = "parent";

  /**
   * Returns the value of the parent feature from the given object.
   *
   * @param itemAdapter
   *          the current item provider
   * @param object
   *          the object for which the parent is requested
   * @param defaultValue
   *          the default value
   *
   * @return the parent from the given object or the default value
   */
  public Object getFeatureValueOr(ItemProviderAdapter itemAdapter, Object object, Object defaultValue) {
    // A non-null feature means the object is an EObject, so the cast below cannot fail.
    EStructuralFeature feature = getParentFeature(object);
    if (feature != null) {
      EObject eObject = (EObject) object;
      // With isSetRequired() true, an unset feature falls back to the default even if eGet would
      // return a default value.
      if (!isSetRequired() || eObject.eIsSet(feature)) {
        Object value = eObject.eGet(feature);
        if (value != null) {
          return value;
        }
      }
    }
    return defaultValue;
  }

  /**
   * Returns the children of the given object, if there are any inconsistencies.
   *
   * @param itemAdapter
   *          the current item provider
   * @param object
   *          the object for which the children are requested
   * @param children
   *          the original children
   *
   * @return the modified children
   */
  public Collection<?> resolveChildren(ItemProviderAdapter itemAdapter, Object object, Collection<?> children) {
    // Stays null until a change is needed, so the original collection is returned untouched when
    // all children are consistent.
    List<Object> modifiedChildren = null;
    for (Object child : children) {
      if (getParentFeature(child) != null) {
        // Checks if the parent is consistent. If not, remove the child.
        Object parent = getParent(rootAdapterFactory(itemAdapter), child);
        // Identity comparison: a child whose item provider reports another parent is dropped from
        // this object's children.
        if (parent != object) {
          // The copy is made lazily and only once; later removals and additions go to the same
          // unique list.
          modifiedChildren = createUniqueList(children, modifiedChildren);
          modifiedChildren.remove(child);
        }
      }
    }
    // Adds further children that refer to the given object as their parent
    Collection<EStructuralFeature.Setting> nonNavigableInverseReferences = getNonNavigableSettings(object);
    for (EStructuralFeature.Setting setting : nonNavigableInverseReferences) {
      EObject child = setting.getEObject();
      EStructuralFeature parentFeature = setting.getEStructuralFeature();

      // Only settings through the child's own parent feature count; other non-navigable references
      // to this object are ignored.
      if (getParentFeature(child) == parentFeature) {
        // check if they are really related
        Object parent = getParent(rootAdapterFactory(itemAdapter), child);
        if (parent == object) {
          // The unique list ignores a child that is already present, so a child found by both
          // passes appears once.
          modifiedChildren = createUniqueList(children, modifiedChildren);
          modifiedChildren.add(child);
        }
      }
    }

    return modifiedChildren != null ? modifiedChildren : children;
  }

  /**
   * Notifies changes made to a given notification.
   *
   * @param itemAdapter
   *          the current item provider
   * @param notification
   *          the notification
   */
  public void notifyChanged(ItemProviderAdapter itemAdapter, Notification notification) {
    // Touch notifications change no value, so no viewer refresh is needed.
    if (notification.isTouch()) {
      return;
    }

    Collection<?> descendants = Collections.emptyList();

    Object object = notification.getNotifier();
    if (object instanceof EObject) {
      Object feature = notification.getFeature();
      // A change of the parent feature itself refreshes both the old and the new parent (for SET,
      // both values).
      if (getParentFeature(object) == feature) {
        for (Object affected : getAffectedObjects(notification)) {
          fireNotification(itemAdapter, notification, affected);
        }
      } else if (((EStructuralFeature.Internal) feature).isContainment()) {
        descendants = getAffectedObjects(notification);
      }
    } else if (object instanceof Resource) {
      if (notification.getFeatureID(Resource.class) == Resource.RESOURCE__CONTENTS) {
        descendants = getAffectedObjects(notification);
      }
    } else if (object instanceof ResourceSet && notification.getFeatureID(ResourceSet.class) == ResourceSet.RESOURCE_SET__RESOURCES) {
      descendants = getAffectedObjects(notification);
    }
    // Non-containment changes on other features, and other notifiers, end here without any
    // refresh.
    if (descendants.isEmpty()) {
      return;
    }
    // Walks added or removed subtrees, including proxies, so each parent-annotated descendant
    // refreshes the object it reports as parent.
    for (TreeIterator<?> i = EcoreUtil.getAllProperContents(descendants, true); i.hasNext(); ) {
      Object child = i.next();
      if (getParentFeature(child) != null) {
        Object parent = getParent(rootAdapterFactory(itemAdapter), child);
        if (parent != null) {
          fireNotification(itemAdapter, notification, parent);
        }
      }
    }
  }

  /**
   * Returns the feature that represents the parent of the object.
   * <p>
   * Override this to provide a custom property for an object.
   *
   * @param object
   *          the object
   *
   * @return The {@code EReference} that represents the parent
   */
  public EStructuralFeature getParentFeature(Object object) {
    // Non-EObjects never have a parent feature.
    return object instanceof EObject ? findParentFeature(((EObject) object).eClass()) : null;
  }

  /**
   * Returns the parent of the given object
   *
   * @param object
   *          the object for which the parent is requested
   *
   * @return the parent of the given object
   */
  protected Object getParent(AdapterFactory factory, Object object) {
    // Adapting through the root factory finds the provider for the child's own type, not the
    // caller's.
    Object adapter = factory.adapt(object, IEditingDomainItemProvider.class);
    return adapter instanceof IEditingDomainItemProvider ? ((IEditingDomainItemProvider) adapter).getParent(object) : null;
  }

  // *********************************************************************
  // Helper methods
  // *********************************************************************
  // Marker for classes without a parent feature, distinguishable from a missing mapping.
  static final EReference noParentReference = EcoreFactory.eINSTANCE.createEReference();

  /**
   * Picks the first non-derived, single-valued reference without an opposite that carries the
   * "parent" annotation; references are scanned in getEAllReferences order.
   */
  static final Function<EClass, EStructuralFeature> PARENT_FEATURE_FINDER = ec -> {
    for (EReference r : ec.getEAllReferences()) {
      if (!r.isDerived() && r.getEOpposite() == null && !r.isMany() && r.getEAnnotation(PARENT_ANNOTATION_KEY) != null) {
        return r;
      }
    }
    // The marker is cached instead of null, so classes without a parent feature are not searched
    // again.
    return noParentReference;
  };

  /**
   * Get the feature that represents the parent of an instance of the given class.
   * This method caches results based on the parent annotation, keeping track of whether or not a
   * result was calculated at all, and if so, whether or not an actual parent feature exists.
   *
   * @param ec
   *          the class that should have inherited the parent feature
   * @return either an {@code EReference} that represents the parent of this class
   * or {@code null} if no such feature was found
   */
  protected EStructuralFeature findParentFeature(EClass ec) {
    // Each EClass is computed once per cache; the map compares classes by identity.
    EStructuralFeature parentFeature = computeIfAbsent(ec, PARENT_FEATURE_FINDER);
    // Translates the marker back to null for callers.
    return parentFeature != noParentReference ? parentFeature : null;
  }

  /**
   * Get the root adapter factory.
   * This is the root of a {@code ComposeableAdapterFactory} or the factory itself.
   *
   * @param itemAdapter
   *          an item provider
   * @return the root {@code AdapterFactory} associated with the given item provider
   */
  protected static AdapterFactory rootAdapterFactory(ItemProviderAdapter itemAdapter) {
    AdapterFactory af = itemAdapter.getAdapterFactory();
    // Falls back to the factory itself when it is not composed.
    return af instanceof ComposeableAdapterFactory ? ((ComposeableAdapterFactory) af).getRootAdapterFactory() : af;
  }

  /**
   * Get all non-navigable inverse references of the cross referencer for the given object.
   *
   * @param object
   *          the object to get inverse references for
   * @return if the object is a {@link EObject} and {@link ECrossReferenceAdapter} is registered {@link ECrossReferenceAdapter#getNonNavigableInverseReferences(EObject)}, and
   *         otherwise an empty collection.
   */
  protected Collection<EStructuralFeature.Setting> getNonNavigableSettings(Object object) {
    if (object instanceof EObject) {
      EObject eObject = (EObject) object;

      ECrossReferenceAdapter crossReferenceAdapter = ECrossReferenceAdapter.getCrossReferenceAdapter(eObject);
      if (crossReferenceAdapter != null) {
        return crossReferenceAdapter.getNonNavigableInverseReferences(eObject);
      }
    }
    return Collections.emptyList();
  }

  /**
   * Notify the presence if an affected object.
   *
   * @param itemAdapter
   *          the item provider
   * @param notification
   *          the notification
   * @param affectedObject
   *          an affected object
   */
  protected void fireNotification(ItemProviderAdapter itemAdapter, Notification notification, Object affectedObject) {
    itemAdapter.fireNotifyChanged(new ViewerNotification(notification, affectedObject, true, false));
  }

  /**
   * Returns whether or not the value of the parent feature must be set before a parent can be returned.
   * Defaults to {@code true} but might be overwritten when a parent should also be modeled as optional feature.
   *
   * @return {@code true}, if {@link EObject#eIsSet(EStructuralFeature)} must return {@code true}, {@code false} otherwise
   */
  protected boolean isSetRequired() {
    return true;
  }

  static List<Object> createUniqueList(Collection<?> children, List<Object> modifiedChildren) {
    // The copy starts with the original children; FastCompare checks uniqueness by identity.
    return modifiedChildren != null ? modifiedChildren : new UniqueEList.FastCompare<Object>(children);
  }

  /**
   * Returns the affected objects from the given notification.
   *
   * @param notification
   *          the notification
   *
   * @return the affected objects from the given notification
   */
  static Collection<?> getAffectedObjects(Notification notification) {
    // SET and UNSET may report old, new, both or none of the values; null entries are left out.
    switch (notification.getEventType()) {
    case Notification.SET:
    case Notification.UNSET: {
      Object oldValue = notification.getOldValue();
      Object newValue = notification.getNewValue();
      if (oldValue != null) {
        if (newValue != null) {
          return Arrays.asList(oldValue, newValue);
        }
        return Collections.singletonList(oldValue);
      }
      if (newValue != null) {
        return Collections.singletonList(newValue);
      }
      return Collections.emptyList();
    }
    case Notification.ADD:
      // Single ADD and REMOVE may yield a singleton list holding null.
      return Collections.singletonList(notification.getNewValue());
    case Notification.REMOVE:
      return Collections.singletonList(notification.getOldValue());
    case Notification.ADD_MANY:
      // For the *_MANY events the value is expected to be a collection.
      return (Collection<?>) notification.getNewValue();
    case Notification.REMOVE_MANY:
      return (Collection<?>) notification.getOldValue();
    // Moves and other event types affect no objects.
    default:
      return Collections.emptyList();
    }
  }
}
