/*
 * Makes the EMF resource item provider factory create this package's resource and resource-set
 * providers instead of its defaults.
 */
package editor.provider;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;

public class ResourceAdapterFactory extends ResourceItemProviderAdapterFactory {

  @Override
  public Adapter createResourceAdapter() {
    return new ResourceEditProvider(this);
  }

  @Override
  public Adapter createResourceSetAdapter() {
    return new ResourceSetEditProvider(this);
  }

}
