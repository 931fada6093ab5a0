/*
 * Builds, on demand, the add command that places an owner object, or its nearest writable
 * ancestor, under the context or under an object that CommandDispatch.copyObject returns for an
 * ancestor. The static create hands the context and owner to CommandDispatch, and createCommand
 * runs only when the wrapper is prepared, so the containment chain is read at that time, not at
 * construction.
 */
package editor.provider;

import net.dalvavo.emf.common.ecore.EditPolicy;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandWrapper;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * A ContainerResolveCommand walks up the writable containers of the owner until one has a direct resource
 * or a copy is found, and adds the reached object with a {@link ContextualAddCommand}.
 */
public class ContainerResolveCommand extends CommandWrapper
        implements DomainCommand {
    public static Command create(EditingDomain domain, Object context, Object owner) {
        OwnedCommandParameter parameter = new OwnedCommandParameter(context, owner, null, null, null);
        return CommandDispatch.createCommand(domain, ContainerResolveCommand.class, parameter);
    }

    public ContainerResolveCommand(EditingDomain domain, Object context, EObject owner) {
        editingDomain = domain;
        this.context = context;
        this.owner = owner;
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

    @Override
    protected Command createCommand() {
        EObject container = owner;
        // An owner that is not an InternalEObject, or that is read-only, yields
        // UnexecutableCommand, so nothing is added.
        if ((container instanceof InternalEObject) && isWritable(container)) {
            InternalEObject child = (InternalEObject) container; // != null
            Object duplicate = null;
            // The walk stops at the first object that has its own direct resource; child then
            // holds the deepest object reached so far.
            while (child.eDirectResource() == null) {
                container = child.eInternalContainer();
                if (container == null) {
                    break;
                }
                duplicate = CommandDispatch.copyObject(editingDomain, context, container);
                // On either break, child stays the object just below container: for owner X inside
                // writable Y inside read-only Z, the loop ends with child Y.
                if ((duplicate != null) || !isWritable(container)) {
                    break;
                }
                child = (InternalEObject) container;
            }
            // With no copy, the reached child is added under the context itself, with no feature
            // given.
            if (duplicate == null) {
                return ContextualAddCommand.create(editingDomain, context, context, null, child);
            }
            else {
                // A copy of the container was found: the child is added under that copy.
                return ContextualAddCommand.create(editingDomain, context, duplicate, null, child);
            }
        }
        else {
            return UnexecutableCommand.INSTANCE;
        }
    }

    protected boolean isWritable(EObject object) {
        return !EditPolicy.isReadOnly(editingDomain, object);
    }

    protected EditingDomain editingDomain;

    protected Object context;

    protected EObject owner;
}
