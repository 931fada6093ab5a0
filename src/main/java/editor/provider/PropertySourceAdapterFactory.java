/*
 * Decorates an adapter factory so that only requests for IItemPropertySource go through the
 * inherited decorating adapt, while every other type is answered by the decorated factory
 * directly. The decorator it creates forwards each of its three property calls to an overridable
 * hook on this factory, along with the wrapped provider. By default each hook just calls that
 * provider, so subclasses change descriptors or editable values by overriding the hooks.
 */
package editor.provider;

import java.util.List;
import java.util.Objects;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.IItemProviderDecorator;

public class PropertySourceAdapterFactory extends ChangeNotifyingDecorator {

  /**
   * Constructor using the decorated adapter factory
   *
   * @param factory adapter factory to decorate
   */
  public PropertySourceAdapterFactory(AdapterFactory factory) {
    super(factory);
  }

  @Override
  public Object adapt(Object target, Object type) {
    // The type token is compared by identity, so any type other than the IItemPropertySource class
    // object bypasses decoration entirely.
    if (isPropertySourceType(target, type)) {
      return super.adapt(target, type);
    }
    return getDecoratedAdapterFactory().adapt(target, type);
  }

  protected boolean isPropertySourceType(Object target, Object type) {
    return type == IItemPropertySource.class;
  }

  @Override
  protected IItemProviderDecorator createItemProviderDecorator(Object target, Object type) {
    return new DecoratedPropertySource();
  }

  /** Call the original method */
  protected List<IItemPropertyDescriptor> getPropertyDescriptors(IItemPropertySource source, Object object) {
    return source.getPropertyDescriptors(object);
  }

  /** Call the original method */
  protected IItemPropertyDescriptor getPropertyDescriptor(IItemPropertySource source, Object object, Object propertyId) {
    return source.getPropertyDescriptor(object, propertyId);
  }

  /** Call the original method */
  protected Object getEditableValue(IItemPropertySource source, Object object) {
    return source.getEditableValue(object);
  }

  protected class DecoratedPropertySource extends DecoratorItemProvider implements IItemPropertySource {

    @Override
    public List<IItemPropertyDescriptor> getPropertyDescriptors(Object object) {
      IItemPropertySource source = getPropertySource();
      return PropertySourceAdapterFactory.this.getPropertyDescriptors(source, object);
    }

    @Override
    public IItemPropertyDescriptor getPropertyDescriptor(Object object, Object propertyId) {
      IItemPropertySource source = getPropertySource();
      return PropertySourceAdapterFactory.this.getPropertyDescriptor(source, object, propertyId);
    }

    @Override
    public Object getEditableValue(Object object) {
      IItemPropertySource source = getPropertySource();
      return PropertySourceAdapterFactory.this.getEditableValue(source, object);
    }

    protected IItemPropertySource getPropertySource() {
      // The wrapped provider is cast without a check, so a decorated adapter that is not an
      // IItemPropertySource fails here with a ClassCastException.
      return (IItemPropertySource) getDecoratedItemProvider();
    }
  }

  /**
   * A descriptor matches when the property id equals either its id or its feature for the object;
   * Objects.equals lets a null id match a null id or feature.
   */
  protected boolean isMatchingDescriptor(Object object, Object propertyId, IItemPropertyDescriptor itemPropertyDescriptor) {
    return Objects.equals(propertyId, itemPropertyDescriptor.getId(object))
      || Objects.equals(propertyId, itemPropertyDescriptor.getFeature(object));
  }

}
