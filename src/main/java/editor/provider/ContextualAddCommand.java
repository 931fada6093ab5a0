/*
 * Adds values to an owner's feature or to a list, first running a ResolveCopyCommand over the
 * added values. There are two paths. createFromParameter builds a CompoundCommand whose first step
 * is the resolve and whose second step is the domain's plain AddCommand. An instance of this class
 * instead runs the resolve itself in doExecute and keeps it as dependentCommand, so that undo and
 * redo replay it in mirrored order. The context is carried only as the command's target.
 */
package editor.provider;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;

public class ContextualAddCommand
        extends AddCommand
        implements DomainCommand {
    /**
     * Single-value overloads wrap the value in a singleton collection, and NO_INDEX asks
     * AddCommand to append at the end.
     */
    public static Command create(EditingDomain domain,
            Object context,
            Object owner,
            Object feature,
            Object value) {
        return create(domain, context, owner, feature, Collections.singleton(value), CommandParameter.NO_INDEX);
    }

    public static Command create(EditingDomain domain,
            Object context,
            Object owner,
            Object feature,
            Object value,
            int index) {
        return create(domain, context, owner, feature, Collections.singleton(value), index);
    }

    public static Command create(EditingDomain domain,
            Object context,
            Object owner,
            Object feature,
            Collection<?> collection) {
        return create(domain, context, owner, feature, collection, CommandParameter.NO_INDEX);
    }

    public static Command create(EditingDomain domain,
            Object context,
            Object owner,
            Object feature,
            Collection<?> collection,
            int index) {
        OwnedCommandParameter parameter = new OwnedCommandParameter(context, owner, feature, collection, index);
        return CommandDispatch.createCommand(domain, ContextualAddCommand.class, parameter);
    }

    /**
     * When the plain add cannot execute, it is returned unchanged, without a resolve step.
     */
    public static Command createFromParameter(EditingDomain domain, CommandParameter parameter) {
        Command base = domain.createCommand(AddCommand.class, parameter);
        if (base.canExecute()) {
            // resolve the copies of the collection before the add itself
            Command prep = new ResolveCopyCommand(domain, null, parameter.getCollection());

            // Integer.MIN_VALUE is CompoundCommand's last-command-all result index, so the
            // compound reports the add's result rather than the resolve's.
            CompoundCommand compound = new CompoundCommand(Integer.MIN_VALUE);
            // The resolve is appended before the add, so it executes first and is undone last.
            compound.append(new GuardedCommandWrapper(prep));
            compound.append(base);
            return compound;
        }
        else {
            return base;
        }
    }

    protected Object context;

    protected Command dependentCommand; // prep, requires execute/undo/redo

    /**
     * Set only after a successful prepare and add in doExecute; it gates doUndo and doRedo.
     */
    private boolean executed;

    public ContextualAddCommand(EditingDomain domain, Object context, EObject owner, EStructuralFeature feature,
            Object value) {
        this(domain, context, owner, feature, Collections.singleton(value), CommandParameter.NO_INDEX);
    }

    public ContextualAddCommand(EditingDomain domain, Object context, EObject owner, EStructuralFeature feature,
            Object value, int index) {
        this(domain, context, owner, feature, Collections.singleton(value), index);
    }

    public ContextualAddCommand(EditingDomain domain, Object context, EObject owner, EStructuralFeature feature,
            Collection<?> collection) {
        this(domain, context, owner, feature, collection, CommandParameter.NO_INDEX);
    }

    public ContextualAddCommand(EditingDomain domain,
            Object context,
            EObject owner,
            EStructuralFeature feature,
            Collection<?> collection,
            int index) {
        super(domain, owner, feature, collection, index);
        this.context = context;
    }

    /**
     * The list-based constructors add straight into eList, with no owner or feature.
     */
    public ContextualAddCommand(EditingDomain domain, Object context, EList<?> eList, Object value) {
        this(domain, context, eList, Collections.singleton(value), CommandParameter.NO_INDEX);
    }

    public ContextualAddCommand(EditingDomain domain, Object context, EList<?> eList, Object value, int index) {
        this(domain, context, eList, Collections.singleton(value), index);
    }

    public ContextualAddCommand(EditingDomain domain, Object context, EList<?> eList, Collection<?> collection) {
        this(domain, context, eList, collection, CommandParameter.NO_INDEX);
    }

    public ContextualAddCommand(EditingDomain domain,
            Object context,
            EList<?> eList,
            Collection<?> collection,
            int index) {
        super(domain, eList, collection, index);
        this.context = context;
    }

    @Override
    public Object getTarget() {
        return context;
    }

    @Override
    public void doExecute() {
        // AddCommand's prepare is rerun here; when it fails nothing runs and executed stays false,
        // which turns undo and redo into no-ops.
        if (super.prepare()) {
            // resolve the copies of the collection before the add itself
            dependentCommand = new ResolveCopyCommand(domain, null, collection);

            // The resolve runs only when it can, while the add runs regardless.
            if (dependentCommand.canExecute()) {
                dependentCommand.execute();
            }
            super.doExecute();
            executed = true;
        }
    }

    @Override
    public void doUndo() {
        // Undo reverses the execution order: the add is undone before the resolve.
        if (executed) {
            super.doUndo();
            if (dependentCommand.canExecute()) {
                dependentCommand.undo();
            }
        }
    }

    @Override
    public void doRedo() {
        // Redo replays in execution order, with the resolve first and then the add.
        if (executed) {
            if (dependentCommand.canExecute()) {
                dependentCommand.redo();
            }
            super.doRedo();
        }
    }

    @Override
    public void doDispose() {
        super.doDispose();
        // The resolve is created in doExecute, so it is still null when the command never
        // executed.
        if (dependentCommand != null) {
            dependentCommand.dispose();
            dependentCommand = null;
        }
    }
}
