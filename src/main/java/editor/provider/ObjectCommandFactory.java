/*
 * Casts the owner to EObject and asks the domain for the command registered under
 * AbstractObjectCommand; an owner that is not an EObject throws ClassCastException at the cast.
 */
package editor.provider;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.EditingDomain;

public class ObjectCommandFactory
        implements Reactor {

    public Command createObjectCommand(EditingDomain domain, EObject owner) {
        return AbstractObjectCommand.create(domain, owner);
    }

    @Override
    public Command createCommandFor(EditingDomain domain, Object owner) {
        return createObjectCommand(domain, (EObject) owner);
    }
}
