/*
 * Adapter factory that sits in front of another factory and lets ContentDecorators rewrite tree
 * elements, children and parents. Decorators come from two sources: those added directly, and
 * those the registry's factories create on demand for each target. getDecoratorsFor gathers the
 * decorators for a target's type key and caches that list; adding or removing any decorator clears
 * the cache and fires a full viewer refresh. adapt hands out a DecoratedItemProvider only for
 * types it can satisfy and targets that have decorators; everything else goes straight to the
 * decorated factory.
 */
package editor.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.NotificationImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.IItemProviderDecorator;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.IViewerNotification;
import org.eclipse.emf.edit.provider.ViewerNotification;

/**
 * An adapter factory that lets {@link ContentDecorator}s alter the tree content
 * provided by the decorated factory.
 */
public class DecoratingAdapterFactory extends ChangeNotifyingDecorator {

    /**
     * Decorator lists keyed by the type key from getTypeKey. The cache is cleared whenever the
     * registry is set or any decorator is added or removed.
     */
    final Map<Object, List<ContentDecorator>> cache =
            new HashMap<>();

    protected final List<ContentDecorator> decorators =
            new ArrayList<>();
    protected ContentDecorator.ProviderRegistry registry;
    /**
     * One decorator per registry factory, created on first need and reused for every later target.
     */
    protected final Map<ContentDecorator.ContentDecoratorFactory, ContentDecorator> decoratorsByFactory =
            new HashMap<>();

    public DecoratingAdapterFactory(AdapterFactory decorated) {
        super(decorated);
    }

    public List<ContentDecorator> getDecorators() {
        return Collections.unmodifiableList(decorators);
    }

    public void addDecorator(ContentDecorator decorator) {
        // ArrayList.add always returns true, so adding the same decorator twice keeps both copies
        // and fires twice; removal takes out one copy at a time.
        if (decorators.add(decorator)) {
            decorator.setChangeNotifier(this);
            notifyDecoratorChange(Notification.ADD, null, decorator);
        }
    }

    public void removeDecorator(ContentDecorator decorator) {
        if (decorators.remove(decorator)) {
            decorator.setChangeNotifier(null);
            notifyDecoratorChange(Notification.REMOVE, decorator, null);
        }
    }

    public void addDecorators(Iterable<ContentDecorator> decorators) {
        for (ContentDecorator next : decorators) addDecorator(next);
    }
    public void removeDecorators(Iterable<ContentDecorator> decorators) {
        for (ContentDecorator next : decorators) removeDecorator(next);
    }

    public void setRegistry(ContentDecorator.ProviderRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry");
        clearCache();
    }
    public ContentDecorator.ProviderRegistry getRegistry() { return registry; }


    @Override
    public void dispose() {
        // Both the directly added decorators and the ones created from registry factories are
        // disposed before the superclass disposes.
        decorators.forEach(IDisposable::dispose);
        decorators.clear();
        decoratorsByFactory.values().forEach(IDisposable::dispose);
        decoratorsByFactory.clear();
        super.dispose();
    }

    @Override
    public Object adapt(Object object, Object type) {
        // Example: adapting to ITreeItemContentProvider.class for an object whose type has
        // decorators yields the decorating provider, while an object without decorators gets the
        // decorated factory's own adapter.
        return shouldDecorate(object, type)
                ? super.adapt(object, type)
                : getDecoratedAdapterFactory().adapt(object, type);
    }

    protected void notifyDecoratorChange(int type, ContentDecorator oldDecorator,
            ContentDecorator newDecorator) {

        clearCache();

        // A null element, with content refresh and label update both set, asks viewers to refresh
        // everything, because any element's content may have changed.
        fireNotifyChanged(new ViewerNotification(
                new NotificationImpl(type, oldDecorator, newDecorator),
                null, true, true));
    }

    @Override
    protected IItemProviderDecorator createItemProviderDecorator(Object target, Object type) {
        return new DecoratedItemProvider();
    }

    @Override
    public void notifyChanged(Notification notification) {
        boolean handled = false;
        if (notification instanceof IViewerNotification) {
            IViewerNotification viewerNotification = (IViewerNotification) notification;

            Object element = viewerNotification.getElement();
            if (element != null) {
                // The first decorator that reports it handled the notification consumes it, and it
                // is not passed to the superclass. Notifications without an element always go on.
                for (ContentDecorator decorator : getDecoratorsFor(element)) {
                    if (decorator.handleNotification(viewerNotification)) {
                        handled = true;
                        break;
                    }
                }
            }
        }
        if (!handled) {
            super.notifyChanged(notification);
        }
    }

    protected boolean shouldDecorate(Object target, Object type) {
        return isDecoratedType(type) && hasDecorators(target);
    }

    protected boolean isDecoratedType(Object type) {
        // True for any Class that DecoratedItemProvider can be assigned to, such as
        // ITreeItemContentProvider.class; non-Class keys are never decorated.
        return type instanceof Class<?>
                && ((Class<?>)type).isAssignableFrom(DecoratedItemProvider.class);
    }

    protected boolean hasDecorators(Object object) {
        return !getDecoratorsFor(object).isEmpty();
    }

    protected List<ContentDecorator> getDecoratorsFor(Object target) {
        Object typeKey = getTypeKey(target);

        // Results are stored per type key, so the registry is asked about only the first object of
        // each key until the cache is next cleared.
        List<ContentDecorator> result = cache.get(typeKey);
        if (result != null) return result;

        result = new ArrayList<>();

        for (ContentDecorator next : decorators) {
            if (next.appliesTo(typeKey)) {
                result.add(next);
            }
        }

        if (registry != null) {
            for (ContentDecorator.ContentDecoratorFactory nextFactory : registry.getFactoriesFor(target)) {
                ContentDecorator next = decoratorsByFactory.get(nextFactory);
                if (next == null) {
                    next = nextFactory.createContentDecorator();
                    next.setChangeNotifier(this);
                    // Creating a decorator here clears the whole cache through
                    // notifyDecoratorChange. The list for the current key is still stored below,
                    // after the loop.
                    notifyDecoratorChange(Notification.ADD, null, next);
                    decoratorsByFactory.put(nextFactory, next);
                }

                if (next.appliesTo(typeKey)) {
                    result.add(next);
                }
            }
        }

        // Empty results share the immutable empty list.
        if (result.isEmpty()) {
            result = Collections.emptyList();
        }
        cache.put(typeKey, result);

        return result;
    }

    protected Object getTypeKey(Object target) {
        // The target must not be null. EObjects are keyed by EClass, resources and resource sets
        // by their interface, and anything else by its runtime class.
        return target instanceof EObject ? ((EObject)target).eClass()
                : target instanceof Resource ? Resource.class
                : target instanceof ResourceSet ? ResourceSet.class
                : target.getClass();
    }

    protected void clearCache() {
        cache.clear();
    }

    protected class DecoratedItemProvider extends DecoratorItemProvider implements
            IEditingDomainItemProvider, IStructuredItemContentProvider,
            ITreeItemContentProvider {

        public Collection<?> getElements(Object object) {
            Collection<?> result = fetchElements(object);
            if (result == null) result = Collections.emptyList();

            // A null stream stands for no content, and each decorator receives the previous
            // stream, which may be null. If no decorator replaced it, the fetched collection is
            // returned without copying; for example, with no decorators at all, [a, b] comes back
            // as the same collection.
            Stream<?> initial = result.isEmpty() ? null : result.stream();
            Stream<?> stream = initial;
            for (ContentDecorator next : getDecoratorsFor(object)) {
                stream = next.decorateElements(object, stream);
            }

            // unchanged stream: hand out the original collection; a null stream is empty
            return stream == initial ? result
                    : stream == null ? Collections.emptyList()
                    : stream.collect(Collectors.toList());
        }

        public Collection<?> getChildren(Object object) {
            Collection<?> result = fetchChildren(object);
            if (result == null) result = Collections.emptyList();

            Stream<?> initial = result.isEmpty() ? null : result.stream();
            Stream<?> stream = initial;
            for (ContentDecorator next : getDecoratorsFor(object)) {
                stream = next.decorateChildren(object, stream);
            }

            return stream == initial ? result
                    : stream == null ? Collections.emptyList()
                    : stream.collect(Collectors.toList());
        }

        public boolean hasChildren(Object object) {
            Collection<?> result = fetchChildren(object);
            if (result == null) result = Collections.emptyList();

            Stream<?> stream = result.isEmpty() ? null : result.stream();
            for (ContentDecorator next : getDecoratorsFor(object)) {
                stream = next.decorateChildren(object, stream);
            }

            // Only the first element is pulled, so the decorated children are never collected into
            // a list.
            return stream != null && stream.iterator().hasNext();
        }

        public Object getParent(Object object) {
            Object result = fetchParent(object);

            // Decorators adjust the parent in list order, each one seeing the previous result.
            for (ContentDecorator next : getDecoratorsFor(object)) {
                result = next.adjustParent(object, result);
            }

            return result;
        }

        public boolean isAdapterForType(Object type) {
            // Matches only the enclosing factory instance, not a Class key.
            return type == DecoratingAdapterFactory.this;
        }

    }
}
