package editor.provider;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * A compound command that the editing domain creates for a single object.
 */
public abstract class AbstractObjectCommand
        extends CompoundCommand {
    /**
     * Creates the command the domain provides for this class and the owner.
     *
     * @param domain
     *            target domain, must not be <code>null</code>
     * @param owner
     *            context object
     * @return the command created by the domain
     */
    public static Command create(EditingDomain domain, EObject owner) {
        // The domain chooses the concrete command from the AbstractObjectCommand class key and a
        // parameter that only has the owner.
        return domain.createCommand(AbstractObjectCommand.class, new CommandParameter(owner));
    }
}
