package editor.provider;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * {@link CommandFactory} creates a command in an {@link EditingDomain}
 * for the given objects and notifications.
 * 
 *
 */
public interface CommandFactory {
	
	/**
	 * Builds one command for the given objects from the notifications they produced.
	 */
	Command createCommand(EditingDomain domain, Collection<?> objects, List<Notification> notifications);

}
