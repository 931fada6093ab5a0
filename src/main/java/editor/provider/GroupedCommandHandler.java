/*
 * Supplies the grouping key for an object and the command for a key; by default a group's command
 * ignores the group's objects and notifications and depends only on the domain and the key.
 */
package editor.provider;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.edit.domain.EditingDomain;

public interface GroupedCommandHandler<Diagram> {
    Diagram keyOf(Object obj);

    Command createCommand(EditingDomain domain, Diagram diagram);

    default Command createGroupCommand(EditingDomain domain, Diagram diagram, Collection<?> objects,
            List<Notification> notifications) {

        return createCommand(domain, diagram);
    }
}
