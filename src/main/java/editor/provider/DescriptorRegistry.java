package editor.provider;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import editor.provider.ContentDecorator.ProviderRegistry;
import editor.provider.ContentDecorator.ContentDecoratorFactory.DecoratorEntry;
import editor.provider.ContentDecorator.ContentDecoratorFactory.DecoratorEntry.DescriptorSource;
import net.dalvavo.emf.edit.DecoratorRegistryReader.DecoratorDescriptor;

/**
 * Caches decorator descriptors by the identifier of the provider
 * they augment.
 * <p>{@link #lookupRegistry(String)} creates a new {@link ProviderRegistry}
 * and fills it with the stored {@link DecoratorDescriptor}s for that provider.
 */
public class DescriptorRegistry extends AbstractMap<String, List<DecoratorEntry>> implements DescriptorSource {

  /**
   * Cache storage for all used descriptors.
   */
  protected final Map<String, List<DecoratorEntry>> descriptorsByProvider = new HashMap<>();

  /**
   * Adds a {@link DecoratorDescriptor} to this cache.
   *
   * @param descriptor
   *          the descriptor to add
   * @return the result of List#add
   */
  public boolean addDescriptor(DecoratorEntry descriptor) {
    Objects.requireNonNull(descriptor, "descriptor");

    // Every entry is expected to be a DecoratorDescriptor, otherwise this cast fails.
    String providerClass = ((DecoratorDescriptor) descriptor).getProvider();

    List<DecoratorEntry> descriptors = descriptorsByProvider.get(providerClass);
    if (descriptors == null) {
      descriptors = new ArrayList<>();
    }

    boolean result = descriptors.add(descriptor);
    // Stores the list even when it was just created, so the first entry for a provider creates its
    // key.
    descriptorsByProvider.put(providerClass, descriptors);
    return result;
  }

  /**
   * Removes a {@link DecoratorDescriptor} from this cache.
   *
   * @param descriptor
   *          the descriptor to remove
   * @return result of List#remove
   */
  public boolean removeDescriptor(DecoratorEntry descriptor) {
    Objects.requireNonNull(descriptor, "descriptor");

    String providerClass = ((DecoratorDescriptor) descriptor).getProvider();
    List<DecoratorEntry> descriptors = descriptorsByProvider.get(providerClass);
    // Unknown providers report false; an emptied list stays in the map.
    if (descriptors == null) {
      return false;
    }

    boolean result = descriptors.remove(descriptor);
    descriptorsByProvider.put(providerClass, descriptors);
    return result;
  }

  /**
   * Create a new, empty {@link ProviderRegistry} instance for a specific provider an add
   * all entries of the own descriptor-based registry to it.
   *
   * @param provider the augmented provider class name
   */
  @Override
  public ProviderRegistry lookupRegistry(String provider) {
    Objects.requireNonNull(provider, "provider");

    // create new, interim registry implementation
    FactoryRegistry result = new FactoryRegistry(provider);

    // fill with augmented provider's entries stored within this descriptor registry
    List<DecoratorEntry> entries = descriptorsByProvider.get(provider);
    // Provider-specific entries are registered before those stored under the empty name.
    if (entries != null && !entries.isEmpty()) {
      entries.forEach(result::addDescriptor);
    }

    // add entries registered under the empty provider name
    entries = descriptorsByProvider.get("");
    if (entries != null && !entries.isEmpty()) {
      entries.forEach(result::addDescriptor);
    }

    // finally return the filled 'entry source'
    return result;
  }

  @Override
  public Set<Entry<String, List<DecoratorEntry>>> entrySet() {
    // The view is live, so changes to the map show through this entry set.
    return descriptorsByProvider.entrySet();
  }

}
