/*
 * Callback through which a contributor adds its entries to a provider registry.
 */
package editor.provider;

public interface RegistryContributor {
  void register(ContentDecorator.ProviderRegistry registry);
}
