/*
 * Adapts an EMF IItemPropertySource for one target object to the editor's property source
 * interfaces. Descriptor queries wrap each IItemPropertyDescriptor in a PropertyItem that shares
 * this adapter's handler lookup and target, while the value methods look the descriptor up by id
 * and call it directly on the target.
 */
package editor.provider;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;

import editor.provider.PropertyHandler.HandlerLookup;

public class PropertySourceAdapter implements PropertySource, EditablePropertySource {
    protected HandlerLookup handlerLookup;
    protected Object target;
    protected IItemPropertySource source;

    /**
     * Initializes instance with target object and property source
     */
    public PropertySourceAdapter(Object target, IItemPropertySource source) {
        this(null, target, source);
    }

    /**
     * Initializes instance with handler lookup, target object and property
     * source
     */
    public PropertySourceAdapter(HandlerLookup lookup, Object target, IItemPropertySource source) {
        // The lookup may be null here; each PropertyItem built later then substitutes
        // HandlerLookup.DEFAULT_LOOKUP.
        this.handlerLookup = lookup;
        this.target = target;
        this.source = source;
    }

    @Override
    public Object getEditableValue() {
        return source.getEditableValue(target);
    }

    @Override
    public List<PropertyElement> getPropertyDescriptors() {
        List<IItemPropertyDescriptor> descriptors = source.getPropertyDescriptors(target);
        if (descriptors == null) {
            // A null list from the source is reported as an empty list.
            return Collections.emptyList();
        }
        // Lists.transform gives a lazy view, so each element read builds a new PropertyItem and
        // changes to the source's list show through; the outer wrapper blocks changes made through
        // this list.
        return Collections.unmodifiableList(Lists.transform(descriptors,
                descriptor -> createPropertyItem(descriptor)));
    }

    @Override
    public PropertyElement getPropertyDescriptor(Object id) {
        IItemPropertyDescriptor descriptor = source.getPropertyDescriptor(target, id);
        if (descriptor != null) {
            return createPropertyItem(descriptor);
        } else {
            return null;
        }
    }

    public PropertyElement getDefaultProperty() {
        // Only sources that implement PropertyDescriptorSource have a default property; otherwise,
        // or when that source has no descriptor, null is returned.
        if (source instanceof PropertyDescriptorSource) {
            IItemPropertyDescriptor descriptor = ((PropertyDescriptorSource) source)
                    .getPropertyDescriptor(target);
            if (descriptor != null) {
                return createPropertyItem(descriptor);
            }
        }
        return null;
    }

    @Override
    public PropertyElement findPropertyDescriptor(Object propertyId) {
        // The lookup goes through PropertyDescriptorProvider rather than the IItemPropertySource
        // method, so a source without that interface gives null.
        if (source instanceof PropertyDescriptorProvider) {
            IItemPropertyDescriptor descriptor = ((PropertyDescriptorProvider) source)
                    .getPropertyDescriptor(target, propertyId);
            if (descriptor != null) {
                return createPropertyItem(descriptor);
            }
        }
        return null;
    }

    protected PropertyElement createPropertyItem(IItemPropertyDescriptor descriptor) {
        return new PropertyItem(handlerLookup, target, descriptor);
    }

    @Override
    public Object getPropertyValue(Object id) {
        // Unlike getPropertyDescriptor, this and the methods below call the descriptor with no null check,
        // so an unknown id throws NullPointerException.
        return source.getPropertyDescriptor(target, id).getPropertyValue(target);
    }

    @Override
    public boolean isPropertySet(Object id) {
        return source.getPropertyDescriptor(target, id).isPropertySet(target);
    }

    public boolean canResetProperty(Object propertyId) {
        IItemPropertyDescriptor descriptor = source.getPropertyDescriptor(target, propertyId);
        // A property can be reset only when it is both settable and currently set.
        return descriptor.canSetProperty(target) && descriptor.isPropertySet(target);
    }

    @Override
    public void resetPropertyValue(Object id) {
        source.getPropertyDescriptor(target, id).resetPropertyValue(target);
    }

    @Override
    public void setPropertyValue(Object id, Object value) {
        source.getPropertyDescriptor(target, id).setPropertyValue(target, value);
    }
}
