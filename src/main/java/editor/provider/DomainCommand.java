package editor.provider;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * A command interface to recognize command of a domain object.
 */
public interface DomainCommand extends Command {
    /**
     * The domain object this command acts on.
     */
    public Object getTarget();


    /**
     * The editing domain the command runs in.
     */
    public EditingDomain getDomain();
}
