/*
 * Finds the PropertyHandler for a property of a target object by trying three registries in order
 * and then a parent lookup. The descriptor's feature is first looked up in the value map, then the
 * feature's EType in the type map, and finally each descriptor-filtered handler is asked in turn;
 * the first hit wins. The value and type maps double as caches: a feature or type that once
 * matched is stored as its own key, and a miss may be stored as a null. ROOT_LOOKUP holds the
 * built-in descriptor handlers and is the parent of HandlerLookup.DEFAULT_LOOKUP.
 */
package editor.provider;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dalvavo.emf.common.ecore.EditPolicy;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

import editor.provider.PropertyHandler.DescriptorFilteredHandler;
import editor.provider.PropertyHandler.HandlerCollection;
import editor.provider.PropertyHandler.HandlerHolder;
import editor.provider.PropertyHandler.HandlerLookup;
import editor.provider.PropertyHandler.TypeFilteredHandler;
import editor.provider.PropertyHandler.ValueFilteredHandler;

/**
 * <p>
 * Default implementation of handler provider
 * </p>
 * 
 */
public class DefaultHandlerLookup implements PropertyHandler.HandlerLookup {
    /**
     * Shared top-level lookup with no parent; lookups built with it as parent fall back to its
     * descriptor handlers when their own stages find nothing.
     */
    static final HandlerLookup ROOT_LOOKUP;

    static {
        ROOT_LOOKUP = new DefaultHandlerLookup();
        // The five built-in editors are registered as descriptor-filtered handlers only, so they
        // are reached in the third stage, after any value or type match has had its chance.
        HandlerCollection handlers = ROOT_LOOKUP.descriptorHandlers();
        handlers.add(new CheckBoxEditor.CheckBoxEditorFactory(), 1000);
        handlers.add(new ChoiceEditor.ChoiceEditorFactory(), 1000);
        handlers.add(new ReferencePropertyHandler.Entry(), 1000);
        handlers.add(new TextPropertyHandler.Entry(), 1000);
        handlers.add(new NumberPropertyHandler.Entry(), 1000);
    }

    /**
     * Map of handlers keyed by property feature
     */
    protected Map<Object, Object> valueHandlers;
    /**
     * Map of handlers keyed by feature type
     */
    protected Map<Object, Object> typeHandlers;
    /**
     * Collection of handlers based on item descriptors
     */
    protected HandlerCollection descriptorHandlers;
    /**
     * Reference to parent lookup, or <code>null</code> if lookup is top-level
     */
    protected HandlerLookup parentLookup;

    /**
     * Initializes lookup without parent
     */
    public DefaultHandlerLookup() {
        this(null);
    }

    /**
     * Initializes lookup with given parent lookup
     */
    public DefaultHandlerLookup(HandlerLookup parentLookup) {
        // Insertion-ordered maps make the filter scans in findHandler try handlers in the order
        // they were put, so an earlier matching filter shadows a later one.
        this.valueHandlers = new LinkedHashMap<>();
        this.typeHandlers = new LinkedHashMap<>();
        this.descriptorHandlers = new PredicateDescriptorList();
        this.parentLookup = parentLookup;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public PropertyHandler findHandler(Object target, IItemPropertyDescriptor descriptor) {
        // Stage one keys on the feature object the descriptor returns for the target; a null
        // feature skips straight to the type stage.
        Object value = getFeatureValue(target, descriptor);
        if (value != null) {
            Map map = valueHandlers();
            // A cached null only spares the filter calls; the search goes on with the type stage.
            if (map.get(value) != null) {
                return toHandler(map.get(value));
            } else if (!map.containsKey(value)) {
                // Set when at least one value filter was tried and none matched, so a map that
                // holds no filters at all never records a miss.
                boolean failed = false;
                for (Object handler : map.values()) {
                    if (handler instanceof ValueFilteredHandler) {
                        ValueFilteredHandler valueHandler = (ValueFilteredHandler) handler;
                        if (valueHandler.matchesValue(value)) {
                            // Caches the hit under the feature itself: a filter stored under key K
                            // that accepts feature F adds the entry F to that filter, and the next
                            // call for F returns through toHandler without scanning. Returning
                            // right after the put keeps the loop from iterating on the map it has
                            // just changed.
                            map.put(value, valueHandler);
                            return valueHandler.getHandler();
                        } else {
                            failed = true;
                        }
                    }
                }
                // A miss is stored as null only while caching is enabled; the successful matches
                // above are stored either way.
                if (failed && isCachingEnabled()) {
                    map.put(value, null);
                }
            }
        }
        // Stage two keys on the feature's EType, which getFeatureType derives from the same
        // feature, so it only runs for EStructuralFeature values; the scan and caching follow the
        // same steps as stage one, using matchesType.
        Object type = getFeatureType(target, descriptor);
        if (type != null) {
            Map map = typeHandlers();
            // Same rule as the value stage: a cached null goes on with the descriptor handlers.
            if (map.get(type) != null) {
                return toHandler(map.get(type));
            } else if (!map.containsKey(type)) {
                boolean failed = false;
                for (Object handler : map.values()) {
                    if (handler instanceof TypeFilteredHandler) {
                        TypeFilteredHandler typeHandler = (TypeFilteredHandler) handler;
                        if (typeHandler.matchesType(type)) {
                            map.put(type, typeHandler);
                            return typeHandler.getHandler();
                        } else {
                            failed = true;
                        }
                    }
                }
                if (failed && isCachingEnabled()) {
                    map.put(type, null);
                }
            }
        }
        // Stage three asks each descriptor-filtered handler with the target and descriptor; these
        // results are not cached, so the predicates run on every call that reaches here.
        for (DescriptorFilteredHandler handler : descriptorHandlers) {
            if (handler.matchesDescriptor(target, descriptor)) {
                return handler.getHandler();
            }
        }
        // The parent gets the whole search, including its own value and type maps, only after all
        // local stages fail; a lookup without a parent returns null.
        if (parentLookup != null) {
            return parentLookup.findHandler(target, descriptor);
        }
        return null;
    }

    @Override
    public Map<Object, Object> typeHandlers() {
        return this.typeHandlers;
    }

    @Override
    public Map<Object, Object> valueHandlers() {
        return this.valueHandlers;
    }

    @Override
    public HandlerCollection descriptorHandlers() {
        return this.descriptorHandlers;
    }

    /**
     * The feature returned by the descriptor is both the key for the value map and the source of
     * the type key.
     */
    protected Object getFeatureValue(Object target, IItemPropertyDescriptor descriptor) {
        return descriptor.getFeature(target);
    }

    /**
     * Yields the EType of a structural feature and null for any other feature object, which skips
     * the type stage.
     */
    protected Object getFeatureType(Object target, IItemPropertyDescriptor descriptor) {
        Object value = getFeatureValue(target, descriptor);
        if (value instanceof EStructuralFeature) {
            return ((EStructuralFeature) value).getEType();
        } else {
            return null;
        }
    }

    /**
     * Unwraps cached map entries: a HandlerHolder gives its handler, a bare PropertyHandler is
     * returned as is, and anything else yields null.
     */
    protected PropertyHandler toHandler(Object holder) {
        if (holder instanceof HandlerHolder) {
            holder = ((HandlerHolder) holder).getHandler();
        }
        if (holder instanceof PropertyHandler) {
            return (PropertyHandler) holder;
        }
        return null;
    }

    /**
     * Subclasses can return false to stop storing null misses in the value and type maps.
     */
    protected boolean isCachingEnabled() {
        return true;
    }

    /**
     * Handler that filters based on item type, or more precisely -
     * {@link org.eclipse.emf.ecore.EClass}
     */
    public static class EClassHandlerEntry implements TypeFilteredHandler {
        protected EClass eClass;
        protected PropertyHandler handler;

        /**
         * Initializes entry with given class and handler reference
         */
        public EClassHandlerEntry(EClass eClass, PropertyHandler handler) {
            this.eClass = eClass;
            this.handler = handler;
        }

        /**
         * Accepts only EClass types; the EClass given at construction and the candidate type are
         * passed to EditPolicy.isCompatible in that order.
         */
        @Override
        public boolean matchesType(Object elementType) {
            return elementType instanceof EClass
                    && EditPolicy.isCompatible(eClass, (EClass) elementType);
        }

        @Override
        public PropertyHandler getHandler() {
            return handler;
        }
    }
}
