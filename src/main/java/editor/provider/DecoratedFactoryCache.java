/*
 * Keeps, for each resource set, one DecoratingAdapterFactory per tree name, storing itself as an
 * adapter on the resource set so that all editing domains on that set share it. The factories stay
 * alive until the cache is removed from the resource set; setTarget then disposes and drops them.
 */
package editor.provider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Caches, per tree name, the adapter factories of a resource set decorated
 * with {@link ContentDecorator}s.
 */
public class DecoratedFactoryCache extends AdapterImpl {

    private final Map<String, DecoratingAdapterFactory> factoriesByName =
            new HashMap<>();

    /**
     * The domain must be an AdapterFactoryEditingDomain, because its adapter factory is what gets
     * decorated; any other kind fails at the cast.
     */
    public static AdapterFactory getDecoratedFactory(EditingDomain domain,
            String treeName) {

        return getOrCreateCache(domain).getFactoryFor(treeName,
                ((AdapterFactoryEditingDomain)domain).getAdapterFactory());
    }

    private static DecoratedFactoryCache getOrCreateCache(EditingDomain domain) {

        ResourceSet resourceSet = domain.getResourceSet();
        // Finds the cache among the resource set's adapters by type, as matched by
        // isAdapterForType. The first call attaches a new cache.
        Adapter result = EcoreUtil.getAdapter(resourceSet.eAdapters(),
                DecoratedFactoryCache.class);
        if (result == null) {
            result = new DecoratedFactoryCache();
            resourceSet.eAdapters().add(result);
        }
        return (DecoratedFactoryCache) result;
    }

    private DecoratedFactoryCache() { super(); }

    private AdapterFactory getFactoryFor(String treeName, AdapterFactory raw) {
        DecoratingAdapterFactory result = factoriesByName.get(treeName);
        if (result != null) return result;

        ContentDecorator.ProviderRegistry registry =
                ContentDecorator.ContentDecoratorFactory.DecoratorEntry.DescriptorSource.INSTANCE
                        .lookupRegistry(treeName);
        // The registry must be a FactoryRegistry. A tree name without descriptors gets the plain
        // factory and nothing is cached, so the lookup repeats on every call.
        if (((FactoryRegistry)registry).getDescriptors().isEmpty()) {
            return raw;
        }

        result = new DecoratingAdapterFactory(raw) {
            @Override
            public void dispose() {
                // only disposed once the cache is detached from its resource set
                if (DecoratedFactoryCache.this.target == null) super.dispose();
            }
        };
        result.setRegistry(registry);

        factoriesByName.put(treeName, result);
        return result;
    }

    @Override
    public void setTarget(Notifier newTarget) {
        // This must run before disposing, because each factory's dispose checks target and only a
        // null target lets it go through.
        super.setTarget(newTarget);

        if (target == null) {
            for (DecoratingAdapterFactory next : factoriesByName.values()) {
                next.dispose();
            }
            factoriesByName.clear();
        }

    }

    @Override
    public boolean isAdapterForType(Object type) {
        return type == DecoratedFactoryCache.class;
    }

}
