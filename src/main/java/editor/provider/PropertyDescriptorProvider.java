package editor.provider;

import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

/**
 * Extends PropertyDescriptorSource with lookup of a single descriptor by its property object.
 */
public interface PropertyDescriptorProvider extends PropertyDescriptorSource {
    /**
     * Returns the property descriptor for the given property of the object.
     *
     * @param object    the object
     * @param property  the property object
     * @return  a property descriptor for the object
     */
    IItemPropertyDescriptor getPropertyDescriptor(Object object, Object property);
}
