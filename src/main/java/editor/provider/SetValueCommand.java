/*
 * Sets one value of an owner's feature while resolving that value against the context, with
 * createCommand choosing among three commands when the wrapper is prepared. ResolveCopyCommand
 * creates one of these for each reference value. When no copy exists and the value belongs to an
 * editing domain, the value is handed to ContainerResolveCommand, which in turn adds through
 * ContextualAddCommand.
 */
package editor.provider;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandWrapper;
import org.eclipse.emf.common.command.IdentityCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * The getters return the constructor arguments as stored, and getTarget returns the context, not
 * the owner.
 */
public class SetValueCommand extends CommandWrapper
        implements DomainCommand {
    public static Command create(EditingDomain domain,
            Object context,
            Object owner,
            Object feature,
            Object value) {
        return create(domain, context, owner, feature, value, CommandParameter.NO_INDEX);
    }

    public static Command create(EditingDomain domain,
            Object context,
            Object owner,
            Object feature,
            Object value,
            int index) {
        OwnedCommandParameter parameter = new OwnedCommandParameter(context, owner, feature, value, index);
        return CommandDispatch.createCommand(domain, SetValueCommand.class, parameter);
    }

    /**
     * Without an index the value carries NO_INDEX, so SetCommand replaces the whole feature value
     * rather than one list slot.
     */
    public SetValueCommand(EditingDomain domain, Object context, EObject owner, EStructuralFeature feature, Object value) {
        this(domain, context, owner, feature, value, CommandParameter.NO_INDEX);
    }

    public SetValueCommand(EditingDomain domain,
            Object context,
            EObject owner,
            EStructuralFeature feature,
            Object value,
            int index) {
        editingDomain = domain;
        this.context = context;
        this.owner = owner;
        this.feature = feature;
        this.value = value;
        this.index = index;
    }

    @Override
    public EditingDomain getDomain() {
        return editingDomain;
    }

    @Override
    public Object getTarget() {
        return context;
    }

    public EObject getOwner() {
        return owner;
    }

    public EStructuralFeature getFeature() {
        return feature;
    }

    public Object getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    @Override
    protected Command createCommand() {
        // When copyObject returns an object, that object replaces value at index; for index 2 of a
        // many-valued reference, only the third element changes.
        Object duplicate = CommandDispatch.copyObject(editingDomain, context, value);
        if (duplicate != null) {
            return SetCommand.create(editingDomain, owner, feature, duplicate, index);
        }
        else if (AdapterFactoryEditingDomain.getEditingDomainFor(value) == null) {
            // the value belongs to no editing domain, so there is nothing to resolve
            return IdentityCommand.INSTANCE;
        }
        else {
            // Otherwise the value becomes the owner that ContainerResolveCommand climbs from,
            // under the same context.
            return ContainerResolveCommand.create(editingDomain, context, value);
        }
    }

    protected EditingDomain editingDomain;

    protected Object context;

    protected EObject owner;

    protected EStructuralFeature feature;

    protected Object value;

    protected int index;
}
