package editor.provider;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.IWrapperItemProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some simple utility methods related to EMF adapters or adapter factories.
 */
public class AdapterUtil {

    private static final Logger logger = LoggerFactory.getLogger(AdapterUtil.class);

    /**
     * Get the {@link AdapterFactory} from a given {@link EditingDomain}.
     * If the domain is not an instance of {@link AdapterFactoryEditingDomain} or doesn't return
     * an {@link AdapterFactory} instance with {@link AdapterFactoryEditingDomain#getAdapterFactory()},
     * the method returns <code>null</code>.
     *
     * @param domain The editing domain or <code>null</code>.
     * @return The adapter factory of the domain or <code>null</code>.
     */
    public static AdapterFactory adapterFactoryOf(EditingDomain domain) {
        // The instanceof test also rejects a null domain, so the later branch never sees null.
        if (domain instanceof AdapterFactoryEditingDomain) {
            AdapterFactory factory = ((AdapterFactoryEditingDomain)domain).getAdapterFactory();
            if (factory != null) {
                return factory;
            }
            else if (domain != null) {
                // Warned only when the domain is of the right kind but has no factory; other
                // domain types return null quietly.
                logger.warn("Cannot retrieve AdapterFactory of {}", domain);
            }
        }
        return null;
    }

    /**
     * Get the {@link AdapterFactory} from the {@link EditingDomain} of some {@link EObject}.
     * If the object has no editing domain or the domain is not
     * an {@link AdapterFactoryEditingDomain} the method returns <code>null</code>.
     *
     * @param object The model object or <code>null</code>.
     * @return The adapter factory of the object's domain or <code>null</code>.
     */
    public static AdapterFactory adapterFactoryFor(EObject object) {
        return adapterFactoryOf(AdapterFactoryEditingDomain.getEditingDomainFor(object));
    }

    /**
     * Get the {@link AdapterFactory} from the {@link EditingDomain} of some model object.
     * If the object has no editing domain or the domain is not
     * an {@link AdapterFactoryEditingDomain} the method returns <code>null</code>.
     *
     * @param object The model object or <code>null</code>.
     * @return The adapter factory of the object's domain or <code>null</code>.
     */
    public static AdapterFactory adapterFactoryForObject(Object object) {
        return adapterFactoryOf(AdapterFactoryEditingDomain.getEditingDomainFor(object));
    }

    /**
     * Adapt a given {@link Notifier} with a provider of a given type using a given {@link AdapterFactory}.
     * If the result does not match the requested type the method returns <code>null</code>.
     *
     * @param factory The adapter factory.
     * @param notifier A notifier to adapt.
     * @param adapterType The desired result type.
     * @return The adapter instance or <code>null</code>.
     */
    public static <T> T adapt(AdapterFactory factory, Notifier notifier, Class<T> adapterType) {
        // The factory may return null or an adapter of another type; isInstance rejects both, so
        // the cast below cannot fail.
        Adapter adapter = factory.adapt(notifier, adapterType);
        if (adapterType.isInstance(adapter)) {
            return adapterType.cast(adapter);
        }
        logger.debug("Cannot adapt {} to {}", notifier, adapterType);
        return null;
    }

    /**
     * Adapt a given object with a provider of a given type using a given {@link AdapterFactory}.
     * If the result does not match the requested type the method returns <code>null</code>.
     *
     * @param factory The adapter factory.
     * @param object An object to adapt.
     * @param adapterType The desired result type.
     * @return The adapter instance or <code>null</code>.
     */
    public static <T> T adapt(AdapterFactory factory, Object object, Class<T> adapterType) {
        // This overload also accepts objects that are not Notifiers; what the factory returns for
        // them is checked the same way.
        Object adapted = factory.adapt(object, adapterType);
        if (adapterType.isInstance(adapted)) {
            return adapterType.cast(adapted);
        }
        logger.debug("Cannot adapt {} to {}", object, adapterType);
        return null;
    }

    /**
     * Adapt a given {@link Notifier} with a provider of a given type using a given {@link EditingDomain}.
     * If the result does not match the requested type the method returns <code>null</code>.
     *
     * @param domain The editing domain of the notifier (i.e. the adapter factory is obtained from that domain).
     * @param notifier A notifier to adapt.
     * @param adapterType The desired result type.
     * @return The adapter instance or <code>null</code>.
     */
    public static <T> T adapt(EditingDomain domain, Notifier notifier, Class<T> adapterType) {
        // A domain that is null or not an AdapterFactoryEditingDomain gives null without asking
        // any factory.
        AdapterFactory factory = adapterFactoryOf(domain);
        if (factory != null) {
            return adapt(factory, notifier, adapterType);
        }
        return null;
    }

    /**
     * Adapt a given object with a provider of a given type using a given {@link EditingDomain}.
     * If the result does not match the requested type the method returns <code>null</code>.
     *
     * @param domain The editing domain of the object (i.e. the adapter factory is obtained from that domain).
     * @param object An object to adapt.
     * @param adapterType The desired result type.
     * @return The adapter instance or <code>null</code>.
     */
    public static <T> T adapt(EditingDomain domain, Object object, Class<T> adapterType) {
        AdapterFactory factory = adapterFactoryOf(domain);
        if (factory != null) {
            return adapt(factory, object, adapterType);
        }
        return null;
    }

    /**
     * Adapt a given {@link EObject} with a provider of a given type using the associated
     * {@link AdapterFactory AdapterFactory} of its {@link EditingDomain} returned by
     * {@link AdapterFactoryEditingDomain#getAdapterFactory()}.
     * If the result does not match the requested type the method returns <code>null</code>.
     *
     * @param object The model object.
     * @param adapterType The desired result type.
     * @return The provider instance or <code>null</code>
     */
    public static <T> T adaptEObject(EObject object, Class<T> adapterType) {
        // No debug log here, unlike adaptNotifier and adaptObject, when the object has no editing
        // domain.
        EditingDomain domain = AdapterFactoryEditingDomain.getEditingDomainFor(object);
        if (domain != null) {
            return adapt(domain, object, adapterType);
        }
        return null;
    }

    /**
     * Adapt a given {@link Notifier} with a provider of a given type using the associated
     * {@link AdapterFactory AdapterFactory} of an {@link EditingDomain} returned by
     * {@link AdapterFactoryEditingDomain#getEditingDomainFor(Object)}.
     * If the result does not match the requested type the method returns <code>null</code>.
     *
     * @param notifier A notifier to adapt.
     * @param adapterType The desired result type.
     * @return The provider instance or <code>null</code>
     */
    public static <T> T adaptNotifier(Notifier notifier, Class<T> adapterType) {
        EditingDomain domain = AdapterFactoryEditingDomain.getEditingDomainFor(notifier);
        if (domain != null) {
            return adapt(domain, notifier, adapterType);
        }
        logger.debug("Cannot retrieve EditingDomain for {}", notifier);
        return null;
    }

    /**
     * Adapt a given object with a provider of a given type using the associated
     * {@link AdapterFactory AdapterFactory} of an {@link EditingDomain} obtained from
     * {@link AdapterFactoryEditingDomain#getEditingDomainFor(Object)}.
     * If the result does not match the requested type the method returns <code>null</code>.
     *
     * @param object An object to adapt.
     * @param adapterType The desired result type.
     * @return The provider instance or <code>null</code>
     */
    public static <T> T adaptObject(Object object, Class<T> adapterType) {
        EditingDomain domain = AdapterFactoryEditingDomain.getEditingDomainFor(object);
        if (domain != null) {
            return adapt(domain, object, adapterType);
        }
        logger.debug("Cannot retrieve EditingDomain for {}", object);
        return null;
    }

    /**
     * Unwrap an {@link IWrapperItemProvider} by repeatedly accessing its {@link IWrapperItemProvider#getValue() value}.
     *
     * @param object An object, possibly a wrapper returned by an item content provider.
     * @return The wrapped object or the given object if nothing to unwrap.
     */
    public static Object unwrap(Object object) {
        // Loops because a wrapper may hold another wrapper; stops at the first value that is not a
        // wrapper, which may be null.
        while (object instanceof IWrapperItemProvider) {
            object = ((IWrapperItemProvider)object).getValue();
        }
        return object;
    }
}
