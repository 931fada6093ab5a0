/*
 * Static entry points that route editing requests to the CommandCreator adapter of an object,
 * taken from the editing domain's adapter factory, and that read clipboard fragment data kept
 * beside model objects. Command creation, pruning, copying, related-object lookup and value
 * conversion each adapt one chosen object: the owner, each element, the value or the feature. When
 * no adapter exists they return an unexecutable command, null or the input, or use
 * ExtendedModelElementItemProvider. The fragment lookups go from an EObject to its resource, take
 * the first ClippedFragment among the resource's root objects, and ask it for the matching
 * reference or element.
 */
package editor.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.dalvavo.emf.edit.ClippedFragment;
import net.dalvavo.emf.edit.ClippedReference;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;

public class CommandDispatch {

    /**
     * The parameter's getOwner() is what gets adapted, so with an OwnedCommandParameter the EMF
     * owner picks the creator, not the extra owner. Without an owner or an adapter factory the
     * result is the shared UnexecutableCommand.
     */
    public static Command createCommand(EditingDomain domain, Class<? extends Command> commandClass, CommandParameter parameter) {
        Object owner = parameter.getOwner();
        if (owner != null) {
            AdapterFactory factory = AdapterUtil.adapterFactoryOf(domain);
            if (factory != null) {
                Object adapter = factory.adapt(owner, CommandCreator.class);
                if (adapter instanceof CommandCreator) {
                    return ((CommandCreator) adapter).createCommand(owner, domain, commandClass, parameter);
                } else {
                    // An owner with no CommandCreator adapter still gets a command, built by a
                    // wrapping item provider over the same factory.
                    return new ExtendedModelElementItemProvider(factory).createWrappedCommand(owner, domain, commandClass, parameter);
                }
            }
        }
        return UnexecutableCommand.INSTANCE;
    }
    /** Lets the adapters prune a copy of the collection.
     * Iteration starts over whenever an adapter returns true.
     */
    public static <E> Collection<E> pruneCollection(EditingDomain domain, Class<? extends Command> commandClass, Collection<E> collection) {
        // With no factory, no adapter can prune, so the caller's own collection comes back rather
        // than a copy.
        AdapterFactory factory = AdapterUtil.adapterFactoryOf(domain);
        if (factory == null) {
            return collection;
        }
        // The LinkedHashSet keeps input order and drops duplicates, and this set itself is handed
        // to each adapter as the last argument.
        Set<E> set = new LinkedHashSet<E>(collection);
        restart: while (true) {
            for (E obj : set) {
                Object adapter = factory.adapt(obj, CommandCreator.class);
                if (adapter instanceof CommandCreator) {
                    if (((CommandCreator) adapter).canExecuteCommand(domain, commandClass, obj, set)) {
                        // A true answer restarts the pass from the first element, so the loop ends
                        // only after a full pass in which no adapter answers true.
                        continue restart;
                    }
                }
            }
            return set;
        }
    }

    /** Copy value using the adapter of the value.
     * @return Copied object, or null when there is no adapter
     */
    public static Object copyObject(EditingDomain domain, Object owner, Object value) {
        CommandCreator commandCreator = getAdapter(domain, value);
        if (commandCreator != null) {
            // The clipped counterpart is null when the value is not an EObject, has no resource,
            // or its resource holds no ClippedFragment, and it is passed on in every case.
            EObject clipObj = getClippedObject(value);
            return commandCreator.replaceValue(domain, owner, value, clipObj);
        } else {
            return null;
        }
    }

    /** Get Related objects
     * @return Related objects
     */
    public static Collection<?> getRelatedObjects(EditingDomain domain, Object featureSource, Object value) {
        CommandCreator commandCreator = getAdapter(domain, value);
        if (commandCreator != null) {
            return commandCreator.getValues(domain, featureSource, value);
        } else {
            // Without an adapter, the changeable references come from an item provider built with
            // a null adapter factory.
            return new ExtendedModelElementItemProvider(null).getChangeableReferences(domain, featureSource, value);
        }
    }

    /** Convert object using the adapter of the feature.
     * @return Converted object, or null when there is no adapter
     */
    public static Object convertValue(EditingDomain domain, Object featureSource, Object feature, Object value, boolean undoable) {
        // Unlike copyObject, this looks up the adapter of the feature, not of the value.
        CommandCreator commandCreator = getAdapter(domain, feature);
        if (commandCreator != null) {
            return commandCreator.executeCommand(domain, featureSource, feature, value, undoable);
        } else {
            return null;
        }
    }

    /**
     * Returns the first child that is itself a ClippedFragment, or else the first fragment among
     * the root objects of a child's resource, checking children in iteration order; an empty
     * collection gives null.
     */
    public static ClippedFragment findClippedFragment(Collection<?> children) {
        for (Object obj : children) {
            if (obj instanceof ClippedFragment) {
                return (ClippedFragment) obj;
            }
            if (obj instanceof EObject) {
                Resource resource = ((EObject) obj).eResource();
                if (resource != null) {
                    ClippedFragment fragment = findFragmentInResource(resource);
                    if (fragment != null)
                        return fragment;
                }
            }
        }
        return null;
    }

    public static ClippedFragment findFragmentInResource(Resource resource) {
        // Only the resource's root objects are checked, so a fragment nested deeper is not found.
        for (Iterator<EObject> i = resource.getContents().iterator(); i.hasNext();) {
            EObject obj = i.next();
            if (obj instanceof ClippedFragment)
                return (ClippedFragment) obj;
        }
        return null;
    }

    /** get annotation which is plugged on eAnnotations of object's clipped reference.
     * @param obj
     * @param source
     * @return the annotation, or null
     */
    public static EAnnotation getAnnotation(Object obj, String source) {
        if (obj instanceof EObject) {
            ClippedReference reference = getClippedReference((EObject) obj);
            if (reference != null) {
                return reference.getEAnnotation(source);
            }
        }
        return null;
    }

    /**
     * Null when the object has no resource or its resource has no fragment; otherwise whatever the
     * fragment reports for this object.
     */
    public static ClippedReference getClippedReference(EObject obj) {
        Resource resource = obj.eResource();
        if (resource == null)
            return null;
        ClippedFragment fragment = findFragmentInResource(resource);
        if (fragment == null)
            return null;
        return fragment.getReferenceTo(obj);
    }

    // utility

    public static CommandCreator getAdapter(EditingDomain domain, Object object) {
        return AdapterUtil.adapt(domain, object, CommandCreator.class);
    }

    static EObject getClippedObject(Object obj) {
        if (!(obj instanceof EObject)) {
            return null;
        }
        Resource resource = ((EObject) obj).eResource();
        if (resource == null) {
            return null;
        }
        ClippedFragment clip = findFragmentInResource(resource);
        if (clip == null) {
            return null;
        }
        return clip.findElement((EObject) obj, false);
    }

    /** Collect objects which are all processed by one command.
     * The first adapter that returns a non-empty result ends the search.
     */
    public static <E> Collection<E> collectRelated(EditingDomain domain, Class<? extends Command> commandClass, Collection<E> collection) {
        // With no factory, the result is an empty immutable list rather than a set.
        AdapterFactory factory = AdapterUtil.adapterFactoryOf(domain);
        if (factory == null) {
            return Collections.emptyList();
        }
        Set<E> result = new LinkedHashSet<E>();
        for (Iterator<E> i = collection.iterator(); i.hasNext();) {
            E obj = i.next();
            Object adapter = factory.adapt(obj, CommandCreator.class);
            if (adapter instanceof CommandCreator) {
                // Each adapter receives the whole input collection, not just its own element, and
                // addAll into the set merges duplicate targets.
                result.addAll(((CommandCreator) adapter).getCommandTargets(domain, commandClass, obj, collection));
                // Elements whose adapter returns nothing are passed over, and the first non-empty
                // answer decides the result. For example, with elements a, b and c, where a gives
                // none and b gives {b, c}, the result is {b, c} and c is never asked.
                if (!result.isEmpty()) {
                    break;
                }
            }
        }
        return result;
    }

}
