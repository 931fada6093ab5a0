package editor.provider;

import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IItemProviderDecorator;

/**
 * Item provider decorator whose provider lookups all go to the single decorated provider. The
 * object passed to findProvider plays no part.
 */
public abstract class DecoratorItemProvider extends DelegatingItemProvider implements IItemProviderDecorator {
    protected IChangeNotifier decoratedItemProvider;

    @Override
    public IChangeNotifier getDecoratedItemProvider() {
        return this.decoratedItemProvider;
    }

    @Override
    public void setDecoratedItemProvider(IChangeNotifier decoratedItemProvider) {
        this.decoratedItemProvider = decoratedItemProvider;
    }

    /**
     * Returns the decorated item provider cast to {@code type}, or {@code null} if it is
     * not an instance of that type.
     *
     * @param <T>       the requested provider type
     * @param object    the object a provider is looked up for
     * @param type      the requested provider class
     * @return          the decorated item provider as {@code type}, or {@code null}
     */
    @Override
    protected <T> T findProvider(Object object, Class<T> type) {
        // isInstance is false for null, so with no decorated provider every lookup returns null.
        if (type.isInstance(this.decoratedItemProvider)) {
            return type.cast(this.decoratedItemProvider);
        }
        return null;
    }
}
