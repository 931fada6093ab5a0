package editor.provider;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

/**
 * Abstract class for content filter contributions.
 */
public abstract class AbstractFilterRegistrar implements RegistryContributor {

  /**
   * Enumeration of filter registration phases.
   */
  public enum RegistrationPhase {
    /**
     * Priorities are spaced apart so that other decorators can be placed between phases.
     */
    ADD(1000),
    FILTER(2000),
    ORDER(3000);

    private final int priority;

    RegistrationPhase(int priority) {
      this.priority = priority;
    }

    public int getPriority() {
      return priority;
    }
  }

  /**
   * {@inheritDoc}
   * <p>First calls {@link #registerAdditions(ContentDecorator.ProviderRegistry)},
   * followed by {@link #registerFilters(ContentDecorator.ProviderRegistry)} and
   * {@link #registerOrders(ContentDecorator.ProviderRegistry)}.
   */
  @Override
  public void register(ContentDecorator.ProviderRegistry registry) {
    Objects.requireNonNull(registry, "registry");

    // Additions run before filters, and filters before orders, so filters also see added content.
    registerAdditions(registry);
    registerFilters(registry);
    registerOrders(registry);
  }

  /**
   * Registers new content by EClass.
   *
   * @param registry content decorator registry to register to
   */
  protected void registerAdditions(ContentDecorator.ProviderRegistry registry) {
    // nothing to register by default
  }

  /**
   * Registers exclusion filters by EClass.
   *
   * @param registry
   *          content decorator registry
   *
   * @see #getNonNavigableFilters()
   * @see #getInstanceFilters()
   */
  protected void registerFilters(ContentDecorator.ProviderRegistry registry) {
    // Both maps register at FILTER priority, differing only in the filter applied.
    getNonNavigableFilters().forEach((target, exclusions) ->
      registry.insertFactory(FilteredContentDecorator.excludeEClasses(target, exclusions), RegistrationPhase.FILTER.getPriority()));

    getInstanceFilters().forEach((target, exclusions) ->
      registry.insertFactory(FilteredContentDecorator.excludeInstancesOf(target, exclusions), RegistrationPhase.FILTER.getPriority()));
  }

  /**
   * Registers order decorators, for forced sorting and so on.
   *
   * @param registry
   *          content decorator registry
   */
  protected void registerOrders(ContentDecorator.ProviderRegistry registry) {
    // nothing to register by default
  }

  /**
   * Returns a map with an EClass as key, and a set of other EClass objects
   * to be excluded from the content of this EClass.
   * @return map with EClass key paired with a set of EClass objects
   *         to be excluded from content
   */
  protected Map<EClass, Set<EClass>> getNonNavigableFilters() {
    // Returns a new mutable map, so subclasses may fill the result with addAllToMapSet.
    return new HashMap<>();
  }

  /**
   * Returns a map with an EClass as key, and a set of other EClass objects
   * whose instances are excluded by
   * {@link FilteredContentDecorator#excludeInstancesOf}.
   * @return map with EClass key paired with a set of EClass objects
   */
  protected Map<EClass, Set<EClass>> getInstanceFilters() {
    return new HashMap<>();
  }

  /**
   * Add a collection of exclusions, defined by EClass, to a set for a specific
   * target EClass filter.
   * @param map {@code Map} to add collection to
   * @param target {@code EClass} key to use as target of the filter
   * @param exclusions {@code Collection} of exclusions
   */
  protected <K,E> Map<K, Set<E>> addAllToMapSet(Map<K, Set<E>> map, K target, Collection<E> exclusions) {
    // Merges into an existing set, so repeated calls for one target add up.
    map.computeIfAbsent(target, t -> new HashSet<>()).addAll(exclusions);

    return map;
  }

}
