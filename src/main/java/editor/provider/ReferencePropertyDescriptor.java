package editor.provider;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EGenericType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

public abstract class ReferencePropertyDescriptor extends PropertyDescriptorDecorator implements RequirementAwareDescriptor {

  public ReferencePropertyDescriptor(IItemPropertyDescriptor itemPropertyDescriptor) {
    super(itemPropertyDescriptor);
  }

  @Override
  public boolean isRequiredFeature(Object object) {
    return RequirementAwareDescriptor.isFeatureRequired(object, propertyDescriptor);
  }

  @Override
  public boolean isUnmodifiable(Object object) {
    return RequirementAwareDescriptor.isUnmodifiableValue(object, propertyDescriptor);
  }

  @Override
  public void setPropertyValue(Object object, Object value) {
    // The value is checked before it is passed to the decorated descriptor, so an invalid value
    // changes nothing.
    validateValue(object, value);
    super.setPropertyValue(object, value);
  }

  @Override
  public Collection<?> getChoiceOfValues(Object object) {
    EGenericType genericType = getGenericFeatureType(object);
    // Non-EObjects or non-structural features offer no choices.
    if (genericType == null) {
      return new BasicEList.FastCompare<Object>();
    }
    return collectChoices(object, genericType);
  }

  /**
   * @return a {@link Collection} filled by iterating {@link #getContentsIterator(Object) root containment children} that are
   *         {@link #isChoiceAllowed(Object, EObject, EGenericType) allowed} for the specified object
   */
  protected Collection<?> collectChoices(Object object, EGenericType genericType) {
    EList<EObject> result = new BasicEList.FastCompare<>();
    TreeIterator<?> allProperContents = getContentsIterator(object);
    while (allProperContents.hasNext()) {
      if (!(allProperContents.next() instanceof EObject eObject)) {
        continue;
      }
      // Pruning skips only the children; the pruned object itself may still be accepted below.
      if (!isTraversable(object, eObject, genericType)) {
        allProperContents.prune();
      }
      if (isChoiceAllowed(object, eObject, genericType)) {
        result.add(eObject);
      }
    }
    return result;
  }

  protected EGenericType getGenericFeatureType(Object object) {
    Object feature = getFeature(object);
    // getFeatureType resolves the feature's type in the context of the object's class, including
    // bound type parameters.
    return feature instanceof EStructuralFeature && object instanceof EObject ? ((EObject) object).eClass().getFeatureType((EStructuralFeature) feature) : null;
  }

  /**
   * @return iterator over EObject traversing resource set, resource or the proper EObject containment hierarchy if there is no resource set
   *         or resource yet
   */
  @SuppressWarnings("unchecked")
  protected TreeIterator<EObject> getContentsIterator(Object object) {
    // Searches the whole resource set if present, else the resource, else the object's own
    // containment tree.
    return EcoreUtil.getAllContents(getRootContainers(object));
  }

  /**
   * @return {@code true} if the specified EObject may be set for the specified property
   */
  protected boolean isChoiceAllowed(Object object, EObject eObject, EGenericType genericType) {
    return genericType.isInstance(eObject);
  }

  /**
   * @return {@code true} if the children contents of the EObject may be iterated and if the children might comply with the {@link EGenericType} constraints.
   */
  protected boolean isTraversable(Object object, EObject eObject, EGenericType genericType) {
    return true;
  }

  private void validateValue(Object object, Object value) {
    /*
     * check the value before it is set
     */
    EGenericType genericType = getGenericFeatureType(object);
    if (genericType != null) {
      EStructuralFeature feature = (EStructuralFeature) getFeature(object);
      if (feature.isMany()) {
        // Many-valued features expect a collection; each element is checked separately.
        for (Object element : (Collection<?>) value) {
          checkValueType(object, element, genericType);
        }
      } else {
        // A null single value is allowed, so the reference can be cleared.
        if (value != null) {
          checkValueType(object, value, genericType);
        }
      }
    }
  }

  private void checkValueType(Object object, Object element, EGenericType genericType) {
    if (!(element instanceof EObject) || !isChoiceAllowed(object, (EObject) element, genericType)) {
      // Non-EObjects and disallowed objects are both rejected with this exception.
      throw new IllegalArgumentException("Illegal value");
    }
  }

  private List<? extends Object> getRootContainers(Object object) {
    if (object instanceof EObject) {
      Resource resource = ((EObject) object).eResource();
      if (resource != null) {
        ResourceSet resourceSet = resource.getResourceSet();
        return resourceSet != null ? ECollections.<Object> singletonEList(resourceSet) : ECollections.<Object> singletonEList(resource);
      }
    }
    if (object != null) {
      return ECollections.singletonEList(object);
    }
    return ECollections.emptyEList();
  }

}
