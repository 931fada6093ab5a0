/*
 * Wraps an EMF property descriptor whose real delegate is built on demand by the subclass. The
 * constructor stores no delegate; every overridden query and update first calls ensureDelegate,
 * which fills the inherited itemPropertyDescriptor field from createDelegate, and only then
 * forwards to the superclass implementation. Subclasses implement createDelegate, and the first
 * call to any of these methods triggers it.
 */
package editor.provider;

import java.util.Collection;

import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.ItemPropertyDescriptorDecorator;

/**
 * Versão "preguiçosa" do {@link ItemPropertyDescriptorDecorator}, que
 * instancia o delegado somente quando necessário e guarda uma referência
 * sobre este.
 *
 */
public abstract class LazyPropertyDescriptorDecorator extends ItemPropertyDescriptorDecorator {
    
    
    public LazyPropertyDescriptorDecorator(Object featureType) {
        // The delegate slot starts empty; the featureType argument goes to the superclass
        // unchanged.
        super(featureType, null);
    }

    
    /**
     * Each override below keeps this order: fill the delegate first, then call super, which
     * forwards to itemPropertyDescriptor; reversing it would hand the call to a null delegate.
     */
    @Override
    public String getCategory(Object object) {
        ensureDelegate();
        return super.getCategory(object);
    }

    
    @Override
    public String getDescription(Object object) {
        ensureDelegate();
        return super.getDescription(object);
    }

    
    @Override
    public String getDisplayName(Object object) {
        ensureDelegate();
        return super.getDisplayName(object);
    }

    
    @Override
    public String[] getFilterFlags(Object object) {
        ensureDelegate();
        return super.getFilterFlags(object);
    }

    
    @Override
    public String getId(Object object) {
        ensureDelegate();
        return super.getId(object);
    }

    
    @Override
    public Object getHelpContextIds(Object object) {
        ensureDelegate();
        return super.getHelpContextIds(object);
    }

    
    @Override
    public IItemLabelProvider getLabelProvider(Object object) {
        ensureDelegate();
        return super.getLabelProvider(object);
    }

    
    /**
     * Only this descriptor's own delegate is ensured; anotherPropertyDescriptor is passed through
     * as given.
     */
    @Override
    public boolean isCompatibleWith(Object object, Object anotherObject, IItemPropertyDescriptor anotherPropertyDescriptor) {
        ensureDelegate();
        return super.isCompatibleWith(object, anotherObject, anotherPropertyDescriptor);
    }

    
    @Override
    public Object getPropertyValue(Object object) {
        ensureDelegate();
        return super.getPropertyValue(object);
    }

    
    @Override
    public boolean isPropertySet(Object object) {
        ensureDelegate();
        return super.isPropertySet(object);
    }

    
    @Override
    public boolean canSetProperty(Object object) {
        ensureDelegate();
        return super.canSetProperty(object);
    }

    
    @Override
    public void resetPropertyValue(Object object) {
        ensureDelegate();
        super.resetPropertyValue(object);
    }

    
    /**
     * Writes also trigger creation, so a descriptor never read before still has a delegate to set
     * through.
     */
    @Override
    public void setPropertyValue(Object object, Object value) {
        ensureDelegate();
        super.setPropertyValue(object, value);
    }

    
    @Override
    public Object getFeature(Object object) {
        ensureDelegate();
        return super.getFeature(object);
    }

    
    @Override
    public Collection<?> getChoiceOfValues(Object object) {
        ensureDelegate();
        return super.getChoiceOfValues(object);
    }

    
    @Override
    public boolean isMany(Object object) {
        ensureDelegate();
        return super.isMany(object);
    }

    
    @Override
    public boolean isMultiLine(Object object) {
        ensureDelegate();
        return super.isMultiLine(object);
    }

    
    @Override
    public boolean isSortChoices(Object object) {
        ensureDelegate();
        return super.isSortChoices(object);
    }

    
    /**
     * Método a ser implementado pelas subclasses para que essas instanciem e
     * incluam o delegado.
     *
     * @return o delegado.
     */
    protected abstract IItemPropertyDescriptor createDelegate();
    
    
    /**
     * Called at the start of every override; after a non-null result the delegate is kept and
     * createDelegate is not called again.
     */
    private void ensureDelegate() {
        // If createDelegate returns null the field stays null and the next call tries again.
        if (itemPropertyDescriptor == null) {
            itemPropertyDescriptor = createDelegate();
        }
    }

}
