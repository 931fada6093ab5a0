/*
 * Replaces a list feature's contents with a sorted copy through one SetCommand, choosing that
 * command only when sorting changes the order. create filters the argument types, and
 * createCommand, run at prepare time, reads the current list and compares it with the sorted
 * array.
 */
package editor.provider;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandWrapper;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * A SortCommand sorts the values of a list-valued feature of the owner with a comparator.
 */
public class SortCommand extends CommandWrapper {
    /**
     * An owner that is not an EObject, or a feature that is not an EStructuralFeature, yields
     * UnexecutableCommand rather than a SortCommand.
     */
    public static Command create(EditingDomain domain, Object owner, Object feature, Comparator<?> comparator) {
        if ((owner instanceof EObject) && (feature instanceof EStructuralFeature)) {
            return new SortCommand(domain, (EObject) owner, (EStructuralFeature) feature, comparator);
        }
        else {
            return UnexecutableCommand.INSTANCE;
        }
    }

    public SortCommand(EditingDomain domain, EObject owner, EStructuralFeature feature, Comparator<?> comparator) {
        super(SORT_LABEL, SORT_DESCRIPTION);
        editingDomain = domain;
        this.owner = owner;
        this.feature = feature;
        this.comparator = comparator;
    }

    public EditingDomain getDomain() {
        return editingDomain;
    }

    public EObject getOwner() {
        return owner;
    }

    public EStructuralFeature getFeature() {
        return feature;
    }

    public Comparator<?> getComparator() {
        return comparator;
    }

    protected Command createCommand() {
        if ((editingDomain == null) || (feature == null)) {
            return UnexecutableCommand.INSTANCE;
        }
        Object current = owner.eGet(feature);
        if (!(current instanceof List)) {
            return UnexecutableCommand.INSTANCE;
        }
        List<?> oldList = (List<?>) current;
        // Empty and one-element lists cannot change order, so they are refused before sorting.
        if (oldList.size() < 2) {
            return UnexecutableCommand.INSTANCE;
        }
        @SuppressWarnings("unchecked")
        Comparator<Object> objectComparator = (Comparator<Object>) comparator;
        // The sort works on an array copy, leaving the live list untouched until the SetCommand
        // runs. Arrays.sort on objects is stable, so elements the comparator ties keep their
        // order, and a null comparator uses natural ordering.
        Object[] sorted = oldList.toArray();
        Arrays.sort(sorted, objectComparator);
        List<Object> newList = ECollections.asEList(sorted);

        // Example: [b,a,c] sorts to [a,b,c], which differs and yields a SetCommand, while an
        // already sorted [a,b] gives UnexecutableCommand, so no empty edit is produced.
        if (newList.equals(oldList)) {
            return UnexecutableCommand.INSTANCE;
        }
        else {
            return SetCommand.create(editingDomain, owner, feature, newList);
        }
    }

    protected static final String SORT_LABEL = "Sort";

    protected static final String SORT_DESCRIPTION = "Sort the elements of the feature of the owner";

    protected EditingDomain editingDomain;

    protected EObject owner;

    protected EStructuralFeature feature;

    protected Comparator<?> comparator;
}
