package editor.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.MoveCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Moves a value from one many-valued subset feature to another of the same many-valued superset,
 * keeping its position in the superset and placing it in the target subset in superset order.
 */
public class MigrateSubsetCommand
        extends CompoundCommand {
    /**
     * Identifies the original order of the migrating object within the {@link #supersetFeature}.
     */
    protected int index;

    /**
     * The actually migrated value.
     */
    protected Object result;

    public MigrateSubsetCommand(EditingDomain domain,
            EObject owner,
            Object value,
            EStructuralFeature superset,
            EStructuralFeature sub,
            EStructuralFeature subNew) {
        super(MIGRATE_LABEL, MIGRATE_DESCRIPTION);
        editingDomain = domain;
        this.owner = owner;
        this.value = value;
        supersetFeature = superset;
        fromFeature = sub;
        toFeature = subNew;
    }

    public EditingDomain getDomain() {
        return editingDomain;
    }

    public EObject getOwner() {
        return owner;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public Collection<?> getResult() {
        return (result != null) ? Collections.singleton(result) : Collections.emptyList();
    }

    @Override
    protected boolean prepare() {
        if ((editingDomain == null) || (owner == null) || //
                (supersetFeature == null) || !supersetFeature.isMany() || //
                (fromFeature == null) || !fromFeature.isMany() || //
                (toFeature == null) || !toFeature.isMany()) {
            return false;
        }

        // Unchecked casts: prepare already checked that all three features are many-valued, so
        // eGet returns lists.
        EList<Object> superset = (EList<Object>) owner.eGet(supersetFeature);
        EList<Object> from = (EList<Object>) owner.eGet(fromFeature);
        EList<Object> to = (EList<Object>) owner.eGet(toFeature);
        if (!from.contains(value)) {
            return false;
        }
        // The superset position is kept so execute can restore it after the add has shuffled the
        // superset.
        int index = superset.indexOf(value);
        if (index < 0) {
            return false;
        }
        // A value already in the target subset is refused, so the migration never creates a
        // duplicate there.
        Object result = mapValue(value);
        if (to.contains(result)) {
            return false;
        }
        // Computed before any command is appended, while the lists still show the state before the
        // migration.
        int toIndex = findInsertionIndex(superset, to, index);

        // Only the source subset loses the value: the superset keeps it, so undoing the add to the
        // target subset and then the remove never puts it into the superset twice.
        removeFromFeature(fromFeature, value, result);
        addToFeature(toFeature, value, result, toIndex);
        if (!super.prepare()) {
            return false;
        }
        // Fields are set only after super.prepare succeeds, so a failed prepare leaves index and
        // result untouched.
        this.index = index;
        this.result = result;
        return true;
    }

    @Override
    public void execute() {
        super.execute();
        // Runs after the compound part because the add puts the value at a subset position, which
        // may differ from its old superset position.
        moveInFeature(supersetFeature, value, result, index);
    }
    
    /**
     * Returns the index in <code>sub</code> of the first element of <code>superset</code> at or after
     * <code>supersetIndex</code> that <code>sub</code> contains, or the size of <code>sub</code> if there is none.
     */
    static int findInsertionIndex(List<?> superset, List<?> sub, int supersetIndex) {
        // Example: superset [a,b,c,d], sub [b,d], supersetIndex 2 scans c then d and returns 1, the
        // index of d in sub; supersetIndex 4 finds nothing and returns 2.
        assert superset.containsAll(sub) : "superset must constains all of subset elements";
        for (Iterator<?> iter = superset.listIterator(supersetIndex); iter.hasNext();) {
            int i = sub.indexOf(iter.next());
            if (i >= 0) {
                return i;
            }
        }
        return sub.size();
    }

    /**
     * Identity here; subclasses may return another object to be added to the target subset instead
     * of the value.
     */
    protected Object mapValue(Object value) {
        return value;
    }

    protected void removeFromFeature(EStructuralFeature feature, Object value, Object result) {
        append(RemoveCommand.create(editingDomain, owner, feature, value));
    }

    protected void addToFeature(EStructuralFeature feature, Object value, Object result, int index) {
        append(AddCommand.create(editingDomain, owner, feature, result, index));
    }

    protected void moveInFeature(EStructuralFeature feature, Object value, Object result, int index) {
        // The move is appended only when needed, so no empty move step is recorded on the undo
        // stack.
        if (((EList<?>) owner.eGet(supersetFeature)).indexOf(result) != index) {
            appendAndExecute(MoveCommand.create(editingDomain, owner, feature, result, index));
        }
    }

    protected static final String MIGRATE_LABEL = "MigrateSubset";

    protected static final String MIGRATE_DESCRIPTION = "Migrate an element to other subsets of the same superset";

    protected EditingDomain editingDomain;

    protected EObject owner;

    protected Object value;

    protected EStructuralFeature supersetFeature;

    protected EStructuralFeature fromFeature, toFeature;
}
