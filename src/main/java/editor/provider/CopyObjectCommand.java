/*
 * Builds a clipboard copy in which each item's copy command is chosen by dispatching on that item,
 * and a shared owner is carried along with each request.
 */
package editor.provider;

import java.util.Collection;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.command.CopyCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

/** Copies each object of a collection with the copy command created for the given owner.
 *
 */
public class CopyObjectCommand extends ClipboardCopyCommand {

    protected Object owner;

    public static Command copy(EditingDomain domain, Object owner, Collection<?> collection) {
        return new CopyObjectCommand(domain, owner, collection, new RecursiveCopyCommand.UniqueCopyHelper());
    }

    public CopyObjectCommand(EditingDomain domain, Object owner, Collection<?> collection, CopyCommand.Helper copyHelper) {
        super(domain, collection, copyHelper);
        this.owner = owner;
    }

    @Override
    protected Command createItemCommand(EditingDomain domain, Object object, CopyCommand.Helper copyHelper) {
        // The item becomes the EMF owner so that CommandDispatch adapts it, the stored owner goes
        // in as the extra owner, and the copy helper is passed as the value.
        OwnedCommandParameter parameter = new OwnedCommandParameter(owner, object, null, copyHelper);
        return CommandDispatch.createCommand(domain, CopyCommand.class, parameter);
    }

}
