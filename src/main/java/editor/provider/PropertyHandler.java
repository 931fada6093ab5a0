package editor.provider;

import java.util.Collection;
import java.util.Map;

import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

/**
 * <p>
 * Responsible for creating corresponding PropertyEditor instances for
 * properties of various kinds.
 * 
 */
@Deprecated
public interface PropertyHandler {
    /**
     * Builds the editor for one property of the given target.
     */
    PropertyEditor createEditor(Object target, IItemPropertyDescriptor descriptor);

    /**
     * Base interface for handler holder
     */
    public static interface HandlerHolder {
        PropertyHandler getHandler();
    }

    /**
     * Base interface for handlers filtered by item descriptor
     */
    public static interface DescriptorFilteredHandler extends HandlerHolder {
        boolean matchesDescriptor(Object target, IItemPropertyDescriptor descriptor);
    }

    /**
     * Base interface for handlers filtered by property feature
     */
    public static interface ValueFilteredHandler extends HandlerHolder {
        boolean matchesValue(Object value);
    }

    /**
     * Base interface for handlers filtered by feature type
     */
    public static interface TypeFilteredHandler extends HandlerHolder {
        /**
         * The element type is the feature's EMF type as found by the lookup; non-EClass types may
         * be passed.
         */
        boolean matchesType(Object elementType);
    }

    /**
     * Collection of descriptor-filtered handlers
     */
    public static interface HandlerCollection extends Collection<DescriptorFilteredHandler> {
        /**
         * Adds handler with index 0
         */
        default boolean addHandler(DescriptorFilteredHandler handler) {
            return add(handler, 0);
        }

        boolean add(DescriptorFilteredHandler handler, int index);

        @Override
        boolean remove(Object handler);
    }

    /**
     * Holds various kinds of handlers and finds the appropriate one for a
     * given property
     */
    public static interface HandlerLookup {
        /**
         * Default handler lookup
         */
        public static final HandlerLookup DEFAULT_LOOKUP = new DefaultHandlerLookup(
                DefaultHandlerLookup.ROOT_LOOKUP);

        /**
         * Finds handler for given item (if any)
         */
        PropertyHandler findHandler(Object target, IItemPropertyDescriptor descriptor);

        /**
         * Handlers keyed by property feature
         */
        Map<Object, Object> valueHandlers();

        /**
         * Handlers keyed by feature type
         */
        Map<Object, Object> typeHandlers();

        /**
         * Collection of descriptor-filtered handlers
         */
        HandlerCollection descriptorHandlers();
    }
}
