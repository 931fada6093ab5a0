package editor.provider;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import net.dalvavo.emf.edit.EMFEditExtensionPlugin;

import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.emf.edit.provider.IViewerNotification;

/**
 * Alters the elements, children and parent that a DecoratingAdapterFactory reports for objects
 * whose type key it applies to.
 */
public interface ContentDecorator extends IDisposable {
    IChangeNotifier getChangeNotifier();
    void setChangeNotifier(IChangeNotifier changeNotifier);

    /**
     * The key comes from DecoratingAdapterFactory.getTypeKey: an EClass, Resource.class,
     * ResourceSet.class or the runtime class.
     */
    boolean appliesTo(Object typeKey);

    /**
     * The incoming stream is null when the provider had no items. Returning the given stream
     * unchanged makes the caller hand out the original collection. A decorator may return null
     * only when it was given null.
     */
    Stream<?> decorateElements(Object element, Stream<?> elements);
    Stream<?> decorateChildren(Object parent, Stream<?> children);
    /**
     * Receives the parent as left by earlier decorators, which may be null.
     */
    Object adjustParent(Object child, Object parent);

    /**
     * Returning true consumes the notification: later decorators are not asked and the factory
     * does not forward it.
     */
    boolean handleNotification(IViewerNotification notification);

    /**
     * Factory interface for {@link ContentDecorator} instances.
     */
    public static interface ContentDecoratorFactory {

        /**
         * Creates a new instance of the content decorator managed by this
         * factory.
         *
         * @return the new content decorator.
         */
        ContentDecorator createContentDecorator();

        /**
         * Configuration entry for instances of {@link ContentDecoratorFactory} for
         * use with {@link ProviderRegistry}.
         */
        interface DecoratorEntry {
            interface DescriptorSource {
                DescriptorSource INSTANCE = EMFEditExtensionPlugin.getContentDecoratorRegistry();

                ProviderRegistry lookupRegistry(String treeName);
            }

            boolean isDecorating(Object tree);
            void configure(ProviderRegistry registry);
        }
    }

    public static interface ProviderRegistry extends Collection<ContentDecoratorFactory> {

        /**
         * Creates a new decorator from every factory each time the stream is consumed.
         */
        default Stream<ContentDecorator> getDecorators() {
            return stream().map(ContentDecoratorFactory::createContentDecorator);
        }

        /**
         * Inserts the given factory at index {@code 0}.
         *
         * @param factory the object to put.
         */
        default boolean addFactory(ContentDecoratorFactory factory) {
            // Index 0 puts the most recently added factory first in iteration order.
            return insertFactory(factory, 0);
        }

        /**
         * Inserts the given factory at the given index.
         *
         * @param factory the object to put.
         * @param index the index at which the factory is to be inserted.
         */
        boolean insertFactory(ContentDecoratorFactory factory, int index);

        /**
         * Removes the given factory.
         *
         * @param factory the object to be removed.
         */
        boolean removeFactory(ContentDecoratorFactory factory);

        /**
         * Collects a list of content factories that apply to the given
         * {@code object}.
         *
         * @param object an object for which to retrieve factories
         *
         * @return the list of factories, probably empty
         */
        List<ContentDecoratorFactory> getFactoriesFor(Object object);

        /**
         * The default registry of content decorator factories.
         */
        ProviderRegistry DEFAULT = new FactoryRegistry();

    }
}
