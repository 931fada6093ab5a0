/*
 * Builds one undoable delete of a selection together with the model objects that must go with it.
 * prepare first computes the dependent set in collectDependents. That method is a fixpoint loop
 * that grows the set from the selected objects through CollectionEditor adapters and through
 * inverse references read from an ECrossReferenceAdapter. prepare then appends commands in a fixed
 * order: remove or unset commands for selected FeatureValues whose values survive, add commands
 * that move surviving contained objects up to a surviving ancestor, and finally one DeleteCommand.
 * dependentsIncluded depends on that order, because it reads the last appended command as the
 * delete. The inner IdentitySet admits only objects that isManaged accepts.
 */
package editor.provider;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.dalvavo.emf.common.ecore.CommandComparators;
import net.dalvavo.emf.common.ecore.EObjectChecks;
import net.dalvavo.emf.common.ecore.EditPolicy;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.DeleteCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * This class copes with one-side references and collection of models.
 */
public class DeleteDependentsCommand extends CompoundCommand {

    private static final Logger logger = LoggerFactory.getLogger(DeleteDependentsCommand.class);

    /**
     * Every log call in this class is tagged with this marker.
     */
    private static final Marker marker = MarkerFactory.getMarker("command");


    public static Command createFor(EditingDomain domain, Object object) {
        // A single object goes through the same path as a collection of one.
        return createForCollection(domain, Collections.singleton(object));
    }


    public static Command createForCollection(EditingDomain domain, Collection<?> collection) {
        return domain.createCommand(DeleteDependentsCommand.class, new CommandParameter(null, null, collection));
    }


    protected EditingDomain domain;

    /**
     * Mixed input: plain EObjects, wrappers unwrapped by the editing domain, Resources (which
     * stand for their root contents) and FeatureValues (which stand for references to cut).
     */
    protected Collection<?> objects;


    public DeleteDependentsCommand(EditingDomain domain, CommandParameter parameter) {
        this(domain, parameter.getCollection());
    }


    public DeleteDependentsCommand(EditingDomain domain, Collection<?> collection) {
        // Integer.MIN_VALUE is the value of CompoundCommand.LAST_COMMAND_ALL, so the result and
        // affected objects come from the last appended command. When one is appended, that is the
        // DeleteCommand.
        super(Integer.MIN_VALUE);
        this.domain = domain;
        this.objects = collection;
    }


    public Collection<?> getObjects() {
        return objects;
    }


    public static boolean allDependentsIncluded(Command command) {
        // Walks every DeleteDependentsCommand nested in the given command and requires each to
        // pass. A command containing none of them yields true.
        return Iterables.all(CommandUtil.getAllCommandsOfType(command, DeleteDependentsCommand.class),
                cmd -> cmd.dependentsIncluded());
    }


    /**
     * @return {@code true} if input objects have all the dependents
     */
    public boolean dependentsIncluded() {
        // included collects items of objects the caller gave directly; dependents collects items
        // of every object in the delete list.
        Set<Object> included = new HashSet<>();
        Set<Object> dependents = new HashSet<>();

        Collection<?> deleteList;
        // After prepare, the delete list is read from the final DeleteCommand. If nothing was
        // deleted, the list is empty and the method returns true. Before prepare, the dependents
        // are recomputed without appending any command.
        if (isPrepared) {
            Command lastCommand = Iterables.getLast(commandList, null);
            deleteList = lastCommand instanceof DeleteCommand ? ((DeleteCommand) lastCommand).getCollection()
                    : Collections.emptySet();
        } else {
            deleteList = collectDependents(objects);
        }

        Set<Object> given = new HashSet<>();
        for (Object obj : objects) {
            // A FeatureValues counts as giving its values, not its owner.
            if (obj instanceof FeatureValues) {
                given.addAll(((FeatureValues) obj).getValues());
            } else {
                given.add(obj);
            }
        }

        for (Object obj : deleteList) {
            CollectionEditor adapter = AdapterUtil.adapt(domain, obj, CollectionEditor.class);
            if (adapter != null) {
                Collection<?> items = adapter.getItems(obj);
                // Example: given A has items {x}, and dependent B (not given) has items {x, y}.
                // Then included is {x}, dependents is {x, y}, and the result is false, because y
                // is reachable only through an object the caller did not choose.
                if (given.contains(obj)) {
                    included.addAll(items);
                }
                dependents.addAll(items);
            }
        }
        return included.containsAll(dependents);
    }


    @Override
    protected boolean prepare() {
        // A null or empty selection makes the command unexecutable before any work is done.
        if (objects == null || objects.isEmpty()) {
            return false;
        }

        // This is computed before anything is appended, so it reflects the model as it is now.
        Collection<EObject> dependents = collectDependents(objects);

        // Remove one-side references
        // Iterate through only selections and append commands to dependent
        for (FeatureValues values : Iterables.filter(objects, FeatureValues.class)) {
            // Appends a remove or unset for each selected reference whose values are not all being
            // deleted.
            removeReferencesOutside(dependents, values);
        }

        // If any surviving subtree has no container that accepts it, the whole command becomes
        // unexecutable.
        if (!reattachDescendants(dependents)) {
            return false;
        }

        // Remove dependents as one command
        List<EObject> commandables = EcoreUtil.filterDescendants(dependents.stream()
                .sorted(CommandComparators.byDepth()).collect(Collectors.toList()));
        if (!commandables.isEmpty()) {
            // The list is sorted by depth, and filterDescendants drops objects whose container is
            // also listed, since deleting the container takes them along. One DeleteCommand then
            // removes all the dependents.
            append(DeleteCommand.create(domain, commandables));
        }

        // The superclass returns false when nothing was appended or when any appended command
        // cannot execute.
        return super.prepare();
    }


    protected Collection<EObject> collectDependents(Collection<?> objects) {
        AdapterFactory adapterFactory = AdapterUtil.adapterFactoryOf(domain);
        if (adapterFactory == null) {
            // With no adapter factory nothing counts as dependent, so prepare only cuts
            // references.
            return newIdentitySet();
        }

        // invRefs maps each referrer to the features through which it points at removables.
        // scanned ensures each removable is indexed only once.
        Map<EObject, Map<EStructuralFeature, Object>> invRefs = newIdentityMap();
        Set<EObject> scanned = newIdentitySet();

        // Only EObjects and Resource roots seed the set; FeatureValues entries are handled
        // separately below.
        Set<EObject> dependents = collectEObjects(objects);

        Set<EObject> allRemovables = new IdentitySet<>(newIdentitySet());
        Set<EObject> eligibles = newIdentitySet();

        // Collects one-side references which could have no opposite
        Set<EObject> candidates = new IdentitySet<>(newIdentitySet());

        // Iterate only selected objects
        for (FeatureValues values : Iterables.filter(objects, FeatureValues.class)) {
            EObject owner = values.getOwner();
            if (!isManaged(owner)) {
                continue;
            }

            // Use CollectionEditor
            Object adapter = adapterFactory.adapt(owner, CollectionEditor.class);

            // Works around the items which to be attached
            Collection<Object> attach = new BasicEList.FastCompare();
            // The owner's editor is given the attach collection, and the owner is kept only if
            // every selected value ends up in it.
            addDependents(adapter, owner, attach);

            // Select collection elements
            // which will become dependents of an element in this collection
            if (!attach.containsAll(values.getValues())) {
                continue;
            }

            // Eligible owners are ignored later when isReferencedBy looks for referrers that still
            // hold a candidate.
            eligibles.add(owner);

            // Selected values become candidates and are deleted only if no other live referrer
            // still holds them.
            candidates.addAll((Collection) values.getValues());

            Map<EStructuralFeature, Object> valueMap = values.asFeatureMap();
            if (providerAllows(adapter, owner, valueMap, (Set) allRemovables)) {
                allRemovables.add(owner);
            }
        }

        int count = 0;
        boolean modified;
        do {
            // Hard cap on iterations; past 10000 the partial set is returned and a warning is
            // logged.
            if (++count > 10000) {
                logger.warn(marker, "Collecting dependent models is not converged: {}", objects);
                return dependents;
            }

            // Allows providers to remove the dependents
            allRemovables.addAll(dependents);

            for (EObject dependent : dependents) {
                Object adapter = adapterFactory.adapt(dependent, CollectionEditor.class);
                // Each dependent's editor may add objects to the removables and take candidates
                // back out of consideration.
                if (adapter instanceof CollectionEditor) {
                    ((CollectionEditor) adapter).addAll(domain, dependent, (Set) allRemovables);
                    ((CollectionEditor) adapter).removeAll(domain, dependent, (Set) candidates);
                }
            }
            // Excludes accepted elements
            candidates.removeAll(allRemovables);

            // Check if one-side references are disposable
            for (EObject candidate : Iterables.filter(candidates, EObject.class)) {
                // A candidate still held by a referrer outside the removables and eligibles stays
                // alive.
                if (!isReferencedBy(adapterFactory, candidate, allRemovables, eligibles)) {
                    allRemovables.add(candidate);
                }
            }

            // Check the referrers to the removables
            for (Object removable : allRemovables) {
                if (removable instanceof EObject && scanned.add((EObject) removable)) {
                    // Records, for every removable not yet scanned, who points at it and through
                    // which feature.
                    indexReferences(invRefs, (EObject) removable);
                }
            }
            // Each referrer that is not already removable is asked, through its provider, whether
            // it may go too, given the features that point at removables.
            for (Map.Entry<EObject, Map<EStructuralFeature, Object>> linkage : invRefs.entrySet()) {
                EObject owner = linkage.getKey();
                if (allRemovables.contains(owner)) {
                    continue;
                }

                Map<EStructuralFeature, Object> value = linkage.getValue();
                Object adapter = adapterFactory.adapt(owner, CollectionEditor.class);
                if (providerAllows(adapter, owner, value, (Set) allRemovables)) {
                    allRemovables.add(owner);
                }
            }

            // Do loop again if something happens
            modified = false;
            for (EObject removable : allRemovables) {
                // dependents is an IdentitySet, so add returns false for duplicates and for
                // unmanaged objects. The loop therefore ends once a full pass adds nothing new.
                modified |= dependents.add(removable);
            }
        } while (modified);

        return dependents;
    }


    protected boolean isReferencedBy(AdapterFactory adapterFactory, EObject object, Collection<?> decidedAsOK,
            Set<?> eligibles) {

        // The buffer is shared across referrers, so the check also sees values added for earlier
        // referrers.
        Set<Object> buffer = new HashSet<>();
        for (Setting setting : getInverseSettings(object)) {
            EObject referrer = setting.getEObject();
            if (decidedAsOK.contains(referrer)) {
                continue;
            }
            if (eligibles.contains(referrer)) {
                continue;
            }

            Object adapter = adapterFactory.adapt(referrer, CollectionEditor.class);
            // The object counts as referenced only if a referrer's editor puts it into the buffer.
            addDependents(adapter, referrer, buffer);
            if (buffer.contains(object)) {
                return true;
            }
        }

        return false;
    }


    protected void indexReferences(Map<EObject, Map<EStructuralFeature, Object>> invRefs, EObject removable) {
        for (Setting setting : getInverseSettings(removable)) {
            EObject refObj = setting.getEObject();

            // remove except already constructed
            Map<EStructuralFeature, Object> categorized = invRefs.get(refObj);
            if (categorized == null && !isManaged(refObj)) {
                continue;
            }

            // classify by feature
            EStructuralFeature refFeature = setting.getEStructuralFeature();
            Object value;
            // For many-valued features, all removables held by one referrer through that feature
            // gather in one list. A single-valued feature keeps just the latest removable.
            if (refFeature.isMany()) { // many
                @SuppressWarnings("unchecked")
                EList<Object> valueList = (EList<Object>) (categorized != null ? categorized.get(refFeature) : null);
                if (valueList == null) {
                    valueList = new UniqueEList.FastCompare();
                }
                valueList.add(removable);
                value = valueList;
            } else { // single
                value = removable;
            }

            // collect removable as referrer
            // detect same feature duplicated
            if (categorized == null || categorized.isEmpty()) {
                // The first feature for a referrer is stored as an immutable singleton map, which
                // also replaces an empty placeholder.
                invRefs.put(refObj, Collections.singletonMap(refFeature, value));
            } else {
                // The same list instance means it was already updated in place. An immutable
                // singleton (size below 2) is first copied into a mutable identity map. Example:
                // feature f then feature g gives singletonMap(f), then a map holding f and g.
                if (categorized.get(refFeature) != value) {
                    if (categorized.size() < 2) {
                        // Expand map
                        Map<EStructuralFeature, Object> expanded = newIdentityMap();
                        invRefs.put(refObj, expanded);
                        expanded.putAll(categorized);
                        categorized = expanded;
                    }
                    categorized.put(refFeature, value);
                }
            }
        }

        for (EObject child : removable.eContents()) {
            invRefs.putIfAbsent(child, Collections.emptyMap());
        }
    }


    protected boolean reattachDescendants(Collection<EObject> dependents) {
        // Contained objects that are not dependents themselves would otherwise be deleted along
        // with their containers.
        Set<EObject> descendants = new IdentitySet<>(newIdentitySet());
        for (TreeIterator<EObject> it = EcoreUtil.getAllContents(dependents); it.hasNext();) {
            EObject obj = it.next();
            if (!dependents.contains(obj)) {
                descendants.add(obj);
            }
        }

        if (descendants.isEmpty()) {
            return true;
        }

        // compute the nearest ancestor of descendants but not in dependents
        Map<EObject, Set<EObject>> nearestAncestors = newIdentityMap();
        // Only the top-most surviving objects are moved, and their own contents travel with them.
        for (EObject descendant : EcoreUtil.filterDescendants(descendants)) {
            EObject ancestor = descendant.eContainer();
            // Climbs past containers that are being deleted. A null result means the chain reached
            // a root, and that subtree is left as it is.
            for (int i = 0; dependents.contains(ancestor) && i < 100000; ++i) {
                ancestor = ancestor.eContainer();
            }
            if (ancestor != null) {
                Set<EObject> toReattach = nearestAncestors.get(ancestor);
                if (toReattach == null) {
                    toReattach = newIdentitySet();
                    nearestAncestors.put(ancestor, toReattach);
                }
                toReattach.add(descendant);
            }
        }

        if (nearestAncestors.isEmpty()) {
            return true;
        }

        // reattach the descendants to the ancestor, or to one of its containers
        for (Map.Entry<EObject, Set<EObject>> subtree : nearestAncestors.entrySet()) {
            List<EObject> descendantList = new ArrayList<>(subtree.getValue());
            // The list is sorted by depth before being passed to AddCommand.
            descendantList.sort(CommandComparators.byDepth());

            int count = 0;
            EObject ancestor = subtree.getKey();
            while (ancestor != null && count < 100000) {
                // The feature is null, so AddCommand chooses the feature itself.
                // appendIfCanExecute adds the command only when it can run; otherwise the next
                // container up is tried.
                if (appendIfCanExecute(AddCommand.create(domain, ancestor, null, descendantList))) {
                    break;
                }
                ++count;
                ancestor = ancestor.eContainer();
            }

            // No container up the chain accepted the subtree, so the caller aborts the whole
            // preparation.
            if (ancestor == null || count >= 100000) {
                return false;
            }
        }

        return true;
    }


    protected void removeReferencesOutside(Collection<EObject> dependents, FeatureValues values) {
        List<Object> removables = new ArrayList<>();
        for (Object value : values.getValues()) {
            // Values that are themselves being deleted need no explicit removal.
            if (!dependents.contains(value)) {
                removables.add(value);
            }
        }
        if (removables.isEmpty()) {
            return;
        }

        // Not contains
        EObject owner = values.getOwner();
        EStructuralFeature feature = values.getFeature();
        // Many-valued features drop only the surviving values; a single-valued feature is unset
        // entirely.
        if (feature.isMany()) {
            append(RemoveCommand.create(domain, owner, feature, removables));
        } else {
            append(SetCommand.create(domain, owner, feature, SetCommand.UNSET_VALUE));
        }
    }


    protected Set<EObject> collectEObjects(Collection<?> wrapped) {
        Set<EObject> collected = new IdentitySet<>(newIdentitySet());
        for (Object object : wrapped) {
            // Wrappers such as those around items from the editing domain are unwrapped before the
            // type check. Resources contribute their root objects, and anything else is ignored.
            object = AdapterFactoryEditingDomain.unwrap(object);
            if (object instanceof EObject) {
                collected.add((EObject) object);
            } else if (object instanceof Resource) {
                collected.addAll(((Resource) object).getContents());
            }
        }
        return collected;
    }


    protected Iterable<Setting> getInverseSettings(EObject owner) {
        if (!EObjectChecks.isExcluded(owner)) {
            // Inverse references come from an ECrossReferenceAdapter on the object. Excluded
            // objects, or objects without the adapter, yield no settings; the latter also logs a
            // warning.
            ECrossReferenceAdapter crossReferencer = ECrossReferenceAdapter.getCrossReferenceAdapter(owner);
            if (crossReferencer != null) {
                // The filter is a lazy view that hides referrers the domain does not allow
                // editing.
                return Iterables.filter(crossReferencer.getInverseReferences(owner),
                        setting -> isManaged(setting.getEObject()));
            } else {
                logger.warn(marker, "ECrossReferenceAdapter is not attached on {}", owner);
            }
        }
        return Collections.emptySet();
    }


    /**
     * Asks the CollectionEditor of the object, or a default provider, whether the object can be removed
     */
    protected boolean providerAllows(Object adapter, EObject removable, Map<EStructuralFeature, Object> fromFeatures,
            Set<Object> alsoRemovables) {
        if (adapter instanceof CollectionEditor) {
            // The editor receives a read-only view, so it cannot change the removable set
            // directly.
            return ((CollectionEditor) adapter).canAddAll(domain, removable, fromFeatures,
                    Collections.unmodifiableSet(alsoRemovables));
        }
        logger.debug(marker, "Use default provider for {}", removable);
        // Without a CollectionEditor, the answer is the isRemovalBlocked result of a fresh
        // ExtendedModelElementItemProvider.
        return (new ExtendedModelElementItemProvider(null)).isRemovalBlocked(domain, removable, fromFeatures,
                alsoRemovables);
    }


    protected void addDependents(Object adapter, EObject owner, Collection<Object> dependents) {
        if (adapter instanceof CollectionEditor) {
            ((CollectionEditor) adapter).removeAll(domain, owner, dependents);
        }
    }


    /**
     * Same as {@link EditPolicy#isEditable(EditingDomain,EObject)}
     */
    private boolean isManaged(Object object) {
        // Null and non-EObject values are never managed.
        return object instanceof EObject && EditPolicy.isEditable(domain, (EObject) object);
    }


    private <K, V> Map<K, V> newIdentityMap() {
        return Maps.newIdentityHashMap();
    }


    private <E> Set<E> newIdentitySet() {
        return Sets.newIdentityHashSet();
    }


    /**
     * Stands for some values held by one owner through one feature. Values sit in a HashSet, so
     * duplicates collapse and order is not kept.
     */
    public static class FeatureValues {
        private final EObject owner;
        private final EStructuralFeature feature;
        private final Collection<Object> values;

        public FeatureValues(EObject owner, EStructuralFeature feature, Object value) {
            this.owner = Objects.requireNonNull(owner, "owner");
            this.feature = Objects.requireNonNull(feature, "feature");
            this.values = new HashSet<>();
            this.values.add(Objects.requireNonNull(value, "value"));
        }


        public FeatureValues(EObject owner, EStructuralFeature feature, Collection<?> values) {
            this.owner = Objects.requireNonNull(owner, "owner");
            this.feature = Objects.requireNonNull(feature, "feature");
            this.values = new HashSet<>(Objects.requireNonNull(values, "collection"));
        }


        public static boolean addValue(Collection<Object> destination, EObject owner, EStructuralFeature feature,
                Object value) {
            // The value is wrapped as a singleton after a null check.
            return addValues(destination, owner, feature, Collections.singleton(Objects.requireNonNull(value, "value")));
        }


        public static boolean addValues(Collection<Object> destination, EObject owner, EStructuralFeature feature,
                Collection<?> values) {
            Objects.requireNonNull(destination, "collection");
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(feature, "feature");
            Objects.requireNonNull(values, "values");

            // Merges into the first entry with the identical owner and feature. The method returns
            // false when that entry already holds every value, and appends a new entry when none
            // matches.
            for (FeatureValues found : Iterables.filter(destination, FeatureValues.class)) {
                if (owner != found.owner || feature != found.feature) {
                    continue;
                }

                if (found.values.containsAll(values)) {
                    return false;
                }

                return found.values.addAll(values);
            }

            return destination.add(new FeatureValues(owner, feature, values));
        }


        public EObject getOwner() {
            return this.owner;
        }


        public EStructuralFeature getFeature() {
            return this.feature;
        }


        public Collection<?> getValues() {
            return this.values;
        }


        Map<EStructuralFeature, Object> asFeatureMap() {
            // A single-valued feature maps to one value, taken as the first in HashSet order when
            // several are held.
            if (feature.isMany()) {
                return Collections.singletonMap(feature, values);
            }
            return Collections.singletonMap(feature, Iterables.getFirst(values, null));
        }
    }


    /**
     * A non-static view over another set whose add passes elements through the enclosing command's
     * isManaged. Because AbstractSet.addAll goes through add, bulk adds are filtered too.
     */
    private class IdentitySet<E> extends AbstractSet<E> {

        final Set<E> underlying;


        IdentitySet(Set<E> instance) {
            underlying = Objects.requireNonNull(instance, "underlying");
        }


        @Override
        public Iterator<E> iterator() {
            return underlying.iterator();
        }


        @Override
        public boolean isEmpty() {
            return underlying.isEmpty();
        }


        @Override
        public int size() {
            return underlying.size();
        }


        @Override
        public boolean add(E e) {
            return isManaged(e) && underlying.add(e);
        }


        @Override
        public boolean remove(Object o) {
            return underlying.remove(o);
        }


        @Override
        public boolean contains(Object o) {
            return underlying.contains(o);
        }
    }
}
