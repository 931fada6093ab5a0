/*
 * Gives an object a new parent through a single-valued EReference of that object. It either sets
 * that reference or, when the reference's opposite is many-valued, adds the object to the opposite
 * list on the new parent. The two append helpers build one command per value of a
 * CommandParameter, keep those that can execute in a CompoundCommand, and return a parameter
 * holding only the values that were not taken. The real command is chosen in createCommand when
 * the wrapper is prepared, and it is refused when either the old or the new parent lies in a
 * read-only resource.
 */
package editor.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandWrapper;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * A SetParentCommand sets a single-valued reference of the owner to the new parent value, or adds the owner
 * to the opposite reference of the value where that one is many-valued.
 */
public class SetParentCommand extends CommandWrapper
        implements EditCommand {
    /**
     * Appends, for each value of the parameter, an executable command that sets its parent to the parameter's owner.
     * 
     * @param domain
     *            target editing domain
     * @param parameter
     *            parameter whose values get the owner as parent
     * @param command
     *            command pool where the executable commands are added with <code>command.appendIfCanExecute</code>
     * @return <code>null</code> if every value was handled, the passed parameter if none was,
     *         else a parameter holding the values that were not handled.
     */
    public static CommandParameter appendParentCommands(EditingDomain domain,
            CommandParameter parameter,
            CompoundCommand command) {
        // A null parameter counts as fully handled.
        if (parameter == null) {
            return null;
        }
        Collection<?> collection = parameter.getCollection();
        // A null or empty collection returns the parameter as it came, meaning nothing was
        // handled.
        if ((collection != null) && !collection.isEmpty()) {
            boolean appended = false;

            Object owner = parameter.getOwner();
            int index = parameter.getIndex();
            List<Object> remaining = new ArrayList<Object>();
            for (Object object : collection) {
                // Roles swap here: each collection element becomes the owner of its
                // SetParentCommand, and the parameter's owner becomes the value, the new parent.
                Command parentCommand = create(domain, object, owner, index);
                if (command.appendIfCanExecute(parentCommand)) {
                    appended = true;
                }
                else {
                    remaining.add(object);
                }
            }
            if (remaining.isEmpty()) {
                return null;
            }
            else if (!appended) {
                return parameter;
            }
            else {
                // Partial case, for example collection [a,b,c] where only b fails: the result
                // keeps the owner, feature and index but holds just [b].
                return new CommandParameter(owner, parameter.getFeature(), remaining, index);
            }
        }
        else {
            return parameter;
        }
    }

    /**
     * Appends, for each value of the parameter, an executable command that unsets its parent.
     */
    public static CommandParameter appendUnsetParents(EditingDomain domain,
            CommandParameter parameter,
            CompoundCommand commands) {
        if (parameter == null) {
            return null;
        }
        boolean appended = false;

        int index = parameter.getIndex();
        List<Object> remaining = new ArrayList<Object>();
        for (Object object : parameter.getCollection()) {
            // Each element gets SetCommand.UNSET_VALUE as its new parent; that marker is not an
            // EObject, so createCommand falls through to a plain SetCommand.
            Command cmdParent = create(domain, object, SetCommand.UNSET_VALUE, index);
            if (commands.appendIfCanExecute(cmdParent)) {
                appended = true;
            }
            else {
                remaining.add(object);
            }
        }
        // An empty collection returns null here, whereas appendParentCommands returns the
        // parameter for it.
        if (remaining.isEmpty()) {
            return null;
        }
        else if (!appended) {
            return parameter;
        }
        else {
            return new CommandParameter(parameter.getOwner(), parameter.getFeature(), remaining, index);
        }
    }

    /**
     * Overloads that omit the feature put null into the parameter handed to the domain, and an
     * omitted index becomes NO_INDEX.
     */
    public static Command create(EditingDomain domain, Object owner, Object value) {
        return create(domain, owner, null, value, CommandParameter.NO_INDEX);
    }

    public static Command create(EditingDomain domain, Object owner, Object value, int index) {
        return create(domain, owner, null, value, index);
    }

    public static Command create(EditingDomain domain, Object owner, Object feature, Object value) {
        return create(domain, owner, feature, value, CommandParameter.NO_INDEX);
    }

    public static Command create(EditingDomain domain, Object owner, Object feature, Object value, int index) {
        CommandParameter parameter = new CommandParameter(owner, feature, value, index);
        // The domain builds the command from the class and the parameter, so the returned object
        // need not be a SetParentCommand.
        return domain.createCommand(SetParentCommand.class, parameter);
    }

    public SetParentCommand(EditingDomain domain, EObject owner, EStructuralFeature feature, Object value, int index) {
        super(PARENT_LABEL, PARENT_DESCRIPTION);
        editingDomain = domain;
        this.owner = owner;
        this.feature = feature;
        this.value = value;
        this.index = index;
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

    public Object getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    @Override
    protected Command createCommand() {
        // A null domain or owner gives UnexecutableCommand, as does a feature that is missing, is
        // not an EReference or is many-valued.
        if (editingDomain == null || owner == null) {
            return UnexecutableCommand.INSTANCE;
        }
        if (!(feature instanceof EReference) || feature.isMany()) {
            return UnexecutableCommand.INSTANCE;
        }
        EReference reference = (EReference) feature;

        // eGet resolves the current parent, and a parent held in a read-only resource refuses the
        // change, since with an opposite reference the old parent's side changes too.
        Object oldValue = owner.eGet(reference);
        if (oldValue instanceof EObject) {
            Resource oldResource = ((EObject) oldValue).eResource();
            if ((oldResource != null) && editingDomain.isReadOnly(oldResource)) {
                return UnexecutableCommand.INSTANCE;
            }
        }

        if (value instanceof EObject) {
            // A value with no resource passes this check.
            Resource resource = ((EObject) value).eResource();
            if ((resource != null) && editingDomain.isReadOnly(resource)) {
                return UnexecutableCommand.INSTANCE;
            }
            // a many-valued opposite is edited from the side of the new parent
            EReference opposite = reference.getEOpposite();
            if ((opposite != null) && opposite.isMany()) {
                // index is used only here, as the position in the parent's list; EMF keeps the
                // owner's reference in step through the opposite, while the SetCommand below
                // ignores index.
                return AddCommand.create(editingDomain, value, opposite, owner, index);
            }
        }
        // This branch is reached for a value that is not an EObject, including null to clear the
        // parent, or when the opposite is absent or single-valued.
        return SetCommand.create(editingDomain, owner, reference, value);
    }

    private static final String PARENT_LABEL = "SetParentCommand";

    private static final String PARENT_DESCRIPTION = "Set the parent to the feature of the owner";

    protected EditingDomain editingDomain;

    protected EObject owner;

    protected EStructuralFeature feature;

    protected Object value;

    protected int index;
}
