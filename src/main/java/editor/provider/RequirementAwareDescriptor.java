package editor.provider;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

/**
 * Item property descriptor with custom or extended required feature or unmodifiable value check.
 *
 */
public interface RequirementAwareDescriptor extends IItemPropertyDescriptor {
    
	/**
	 * Indicates whether the given object has a feature that is required.
	 */
    default boolean isRequiredFeature(Object object) {
        Object feature = getFeature(object);
        if (feature instanceof EStructuralFeature) {
            return ((EStructuralFeature) feature).isRequired();
        } else {
            return false;
        }
    }
    
    /**
     * Indicates whether the given object has an unmodifiable feature.
     */
    default boolean isUnmodifiable(Object object) {
        return false;
    }
    
    /**
     * Descriptors that are not RequirementAwareDescriptor are judged by the EMF required flag of
     * their feature; non-structural features are never required.
     */
    static boolean isFeatureRequired(Object object, IItemPropertyDescriptor propertyDescriptor) {
        if (propertyDescriptor instanceof RequirementAwareDescriptor) {
            return ((RequirementAwareDescriptor) propertyDescriptor).isRequiredFeature(object);
        } else {
            Object feature = propertyDescriptor.getFeature(object);
            if (feature instanceof EStructuralFeature) {
                return ((EStructuralFeature) feature).isRequired();
            } else {
                return false;
            }
        }
    }
    
    /**
     * Only a RequirementAwareDescriptor can report a value as unmodifiable; all others count as
     * modifiable.
     */
    static boolean isUnmodifiableValue(Object object, IItemPropertyDescriptor propertyDescriptor) {
        if (propertyDescriptor instanceof RequirementAwareDescriptor) {
            return ((RequirementAwareDescriptor) propertyDescriptor).isUnmodifiable(object);
        } else {
            return false;
        }
    }

}
