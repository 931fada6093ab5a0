/*
 * Wraps an IItemPropertyDescriptor and forwards every call to it unchanged. A subclass can
 * override just the methods it wants to alter while the rest keep the wrapped behaviour.
 */
package editor.provider;

import java.util.Collection;

import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

public class PropertyDescriptorDecorator implements IItemPropertyDescriptor {
    /**
     * Protected and not final, so subclasses can read it or point the decorator at another
     * descriptor.
     */
    protected IItemPropertyDescriptor propertyDescriptor;

    /**
     * There is no null check: a null descriptor is accepted here and throws NullPointerException
     * only on the first forwarded call.
     */
    public PropertyDescriptorDecorator(IItemPropertyDescriptor propertyDescriptor) {
        this.propertyDescriptor = propertyDescriptor;
    }

    @Override
    public Object getPropertyValue(Object object) {
        return propertyDescriptor.getPropertyValue(object);
    }

    @Override
    public boolean isPropertySet(Object object) {
        return propertyDescriptor.isPropertySet(object);
    }

    @Override
    public boolean canSetProperty(Object object) {
        return propertyDescriptor.canSetProperty(object);
    }

    @Override
    public void resetPropertyValue(Object object) {
        propertyDescriptor.resetPropertyValue(object);
    }

    @Override
    public void setPropertyValue(Object object, Object value) {
        // Writes go straight to the wrapped descriptor; any command or undo handling is whatever
        // that descriptor does.
        propertyDescriptor.setPropertyValue(object, value);
    }

    @Override
    public String getCategory(Object object) {
        return propertyDescriptor.getCategory(object);
    }

    @Override
    public String getDescription(Object object) {
        return propertyDescriptor.getDescription(object);
    }

    @Override
    public String getDisplayName(Object object) {
        return propertyDescriptor.getDisplayName(object);
    }

    @Override
    public String[] getFilterFlags(Object object) {
        return propertyDescriptor.getFilterFlags(object);
    }

    @Override
    public Object getHelpContextIds(Object object) {
        return propertyDescriptor.getHelpContextIds(object);
    }

    @Override
    public String getId(Object object) {
        return propertyDescriptor.getId(object);
    }

    @Override
    public IItemLabelProvider getLabelProvider(Object object) {
        // The wrapped label provider is returned as is, so overriding this method changes how
        // values are shown.
        return propertyDescriptor.getLabelProvider(object);
    }

    @Override
    public boolean isCompatibleWith(Object object, Object anotherObject, IItemPropertyDescriptor anotherDescriptor) {
        // anotherDescriptor is passed through unchanged and may itself be a decorator rather than
        // the descriptor it wraps.
        return propertyDescriptor.isCompatibleWith(object, anotherObject, anotherDescriptor);
    }

    @Override
    public Object getFeature(Object object) {
        return propertyDescriptor.getFeature(object);
    }

    @Override
    public boolean isMany(Object object) {
        return propertyDescriptor.isMany(object);
    }

    @Override
    public Collection< ? > getChoiceOfValues(Object object) {
        // The wrapped descriptor's collection is returned; no filtering or sorting happens here.
        return propertyDescriptor.getChoiceOfValues(object);
    }

    @Override
    public boolean isMultiLine(Object object) {
        return propertyDescriptor.isMultiLine(object);
    }

    @Override
    public boolean isSortChoices(Object object) {
        return propertyDescriptor.isSortChoices(object);
    }
}
